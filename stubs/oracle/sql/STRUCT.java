// Stand-in for Oracle's oracle.sql.STRUCT (the driver), over the H2 database 2.3.232, with only
// the members this project calls: an object-type value built from a type name and its
// attributes (H2 has no object types, and nothing builds one at run time). Own code.
package oracle.sql;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

public class STRUCT extends Datum implements Struct {
  private final String typeName;
  private final Object[] attributes;

  public STRUCT(String typeName, Object[] attributes) {
    super(attributes);
    this.typeName = typeName;
    this.attributes = attributes.clone();
  }

  public Datum[] getOracleAttributes() throws SQLException {
    Datum[] d = new Datum[attributes.length];
    for (int i = 0; i < d.length; i++) {
      Object a = attributes[i];
      d[i] = a == null || a instanceof Datum ? (Datum) a
          : a instanceof Array ? new ARRAY((Array) a) : new Datum(a);
    }
    return d;
  }

  @Override
  public String getSQLTypeName() {
    return typeName;
  }

  @Override
  public Object[] getAttributes() {
    return attributes.clone();
  }

  @Override
  public Object[] getAttributes(Map<String, Class<?>> map) {
    return getAttributes();
  }
}
