// Part of the stand-in for Oracle's JDBC driver, over the H2 database 2.3.232: wraps the H2
// connections, statements and result sets it hands out so that they behave as this project
// expects of Oracle's (OracleResultSet, typed oracle.sql.ARRAY, Oracle SQL forms). Own code.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.sql.ARRAY;

final class Proxies implements InvocationHandler {
  private static final org.h2.Driver H2 = new org.h2.Driver();
  private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall",
      "nativeSQL", "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");
  // literals, quoted identifiers and comments (kept); :N bind markers; alias.column.sdo_attr paths
  private static final Pattern SQL = Pattern.compile("'[^']*+(?:''[^']*+)*+'?|\"[^\"]*+\"?"
      + "|--[^\\n]*+|/\\*(?s:.*?)(?:\\*/|\\z)|(?<!:):\\d++"
      + "|(?<![\\w$#.])([A-Za-z_][\\w$#]*+\\.[A-Za-z_][\\w$#]*+)(\\.(?i:sdo_)\\w++)(?![\\w$#]|\\s*+\\()");

  private final Object target; // null: the caller's default connection, resolved on each call
  private final Object parent; // what Statement.getConnection() / ResultSet.getStatement() give

  private Proxies(Object target, Object parent) {
    this.target = target;
    this.parent = parent;
  }

  static Connection connection(Connection c) {
    return (Connection) proxy(c, null, Connection.class);
  }

  static Connection defaultConnection() {
    return (Connection) proxy(null, null, Connection.class);
  }

  private static Object proxy(Object target, Object parent, Class<?> type) {
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type},
        new Proxies(target, parent));
  }

  /** Oracle SQL to H2: each :N bind marker becomes ?, a.geometry.sdo_x becomes (a.geometry).sdo_x. */
  static String rewrite(String sql) {
    return SQL.matcher(sql).replaceAll(m -> Matcher.quoteReplacement(m.group().startsWith(":") ? "?"
        : m.group(1) != null ? "(" + m.group(1) + ")" + m.group(2) : m.group()));
  }

  /** H2's connection of the session whose Java function call runs in this thread, or null. */
  private static Connection callersConnection() throws SQLException {
    return H2.connect("jdbc:default:connection", null);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    if (method.getDeclaringClass() == Object.class) {
      return name.equals("equals") ? proxy == args[0]
          : name.equals("hashCode") ? System.identityHashCode(proxy) : "OracleStandIn:" + target;
    }
    Connection caller = callersConnection();
    Object t = target;
    if (t == null) {
      if (name.equals("isClosed")) {
        return caller == null || caller.isClosed();
      } else if (name.equals("close")) {
        return null; // as in the database: closing the session's own connection does nothing
      } else if (caller == null) {
        throw new SQLException("No default connection: not inside a Java function call", "08003");
      }
      t = caller;
    }
    if (t instanceof Statement && name.equals("getConnection")
        || t instanceof ResultSet && name.equals("getStatement")) {
      return parent;
    }
    if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(name)) {
      args[0] = rewrite((String) args[0]);
    }
    Object result;
    try {
      result = method.invoke(t, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    } finally {
      // H2 forgets the default connection when a nested Java function call returns: restore it
      if (caller != null && callersConnection() == null) {
        org.h2.Driver.setDefaultConnection(caller);
      }
    }
    if (result instanceof ResultSet && t instanceof Statement) {
      return proxy(result, proxy, OracleResultSet.class);
    } else if (result instanceof Statement && t instanceof Connection) {
      return proxy(result, proxy, result instanceof CallableStatement ? CallableStatement.class
          : result instanceof PreparedStatement ? PreparedStatement.class : Statement.class);
    } else if (result instanceof Array && !(result instanceof ARRAY)) {
      return new ARRAY((Array) result);
    }
    return result;
  }
}
