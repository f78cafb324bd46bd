// Stand-in for Oracle's oracle.sql.ARRAY (the driver), over the H2 database 2.3.232, with only the
// members this project calls: a collection value, built from elements or wrapping H2's array,
// whose getArray() is typed as Oracle's is (String[] for character, BigDecimal[] for numeric
// elements). An H2 Java function may return it as an SQL ARRAY. Own code.
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

public class ARRAY extends Datum implements Array {
  private final String typeName; // the SQL collection type, when built from a descriptor
  private final Object[] elements;
  private final Array wrapped;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
    super(elements);
    if (elements != null && !(elements instanceof Object[])) {
      throw new SQLException("ARRAY elements must be an object array", "22018");
    }
    this.typeName = descriptor == null ? null : descriptor.getName();
    this.elements = (Object[]) elements;
    this.wrapped = null;
  }

  /** Wraps another driver's array (H2's). */
  public ARRAY(Array array) {
    super(array);
    this.typeName = null;
    this.elements = null;
    this.wrapped = array;
  }

  public String getSQLTypeName() {
    // Null for a wrapped array, where Oracle's ARRAY reports its SQL type name.
    return typeName;
  }

  @Override
  public Object getArray() throws SQLException {
    Object[] a = wrapped != null ? (Object[]) wrapped.getArray() : elements;
    if (a == null) {
      return null;
    }
    int type = getBaseType();
    Class<?> c = isCharacter(type) ? String.class : isNumeric(type) ? BigDecimal.class : null;
    if (c == null || c == a.getClass().getComponentType()) {
      return a;
    }
    Object[] typed = (Object[]) java.lang.reflect.Array.newInstance(c, a.length);
    for (int i = 0; i < a.length; i++) {
      Object x = a[i];
      typed[i] = x == null || c.isInstance(x) ? x
          : c == String.class ? x.toString() : new BigDecimal(x.toString());
    }
    return typed;
  }

  @Override
  public Object getArray(Map<String, Class<?>> map) throws SQLException {
    return getArray();
  }

  @Override
  public Object getArray(long index, int count) throws SQLException {
    Object[] a = (Object[]) getArray();
    return a == null ? null : Arrays.copyOfRange(a, (int) index - 1, (int) index - 1 + count);
  }

  @Override
  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
    return getArray(index, count);
  }

  @Override
  public int getBaseType() throws SQLException {
    if (wrapped != null) {
      return wrapped.getBaseType();
    }
    // The element type is guessed from the Java array's component type, not read from the
    // descriptor as Oracle's ARRAY does.
    boolean numeric = elements != null
        && Number.class.isAssignableFrom(elements.getClass().getComponentType());
    return numeric ? Types.NUMERIC : Types.VARCHAR; // the project's only type is a VARCHAR2 varray
  }

  @Override
  public String getBaseTypeName() throws SQLException {
    return wrapped != null ? wrapped.getBaseTypeName() : JDBCType.valueOf(getBaseType()).getName();
  }

  @Override
  public ResultSet getResultSet() throws SQLException {
    return wrappedArray().getResultSet();
  }

  @Override
  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
    return wrappedArray().getResultSet(map);
  }

  @Override
  public ResultSet getResultSet(long index, int count) throws SQLException {
    return wrappedArray().getResultSet(index, count);
  }

  @Override
  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map)
      throws SQLException {
    return wrappedArray().getResultSet(index, count, map);
  }

  @Override
  public void free() throws SQLException {
    if (wrapped != null) {
      wrapped.free();
    }
  }

  private Array wrappedArray() throws SQLException {
    // Only wrapped arrays give a result set here; Oracle's ARRAY gives one for arrays built from
    // elements too.
    if (wrapped == null) {
      throw new SQLFeatureNotSupportedException("getResultSet on an ARRAY built from elements");
    }
    return wrapped;
  }

  private static boolean isCharacter(int type) {
    return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR
        || type == Types.NCHAR || type == Types.NVARCHAR || type == Types.LONGNVARCHAR;
  }

  private static boolean isNumeric(int type) {
    return type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER
        || type == Types.BIGINT || type == Types.SMALLINT || type == Types.TINYINT
        || type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL;
  }
}
