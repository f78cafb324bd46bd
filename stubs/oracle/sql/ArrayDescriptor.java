// Stand-in for Oracle's oracle.sql.ArrayDescriptor (the driver), over the H2 database 2.3.232,
// with only the members this project calls: it holds the name of an SQL collection type
// (e.g. MDSYS.SDO_KEYWORDARRAY). Own code.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

public class ArrayDescriptor {
  private final String name;

  public ArrayDescriptor(String name, Connection conn) throws SQLException {
    if (name == null || name.isBlank()) {
      throw new SQLException("No array type name given", "42000");
    }
    this.name = name.toUpperCase(Locale.ROOT);
  }

  public static ArrayDescriptor createDescriptor(String name, Connection conn)
      throws SQLException {
    return new ArrayDescriptor(name, conn);
  }

  public String getName() {
    return name;
  }
}
