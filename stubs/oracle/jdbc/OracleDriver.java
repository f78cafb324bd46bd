// Stand-in for Oracle's oracle.jdbc.OracleDriver (the driver), over the H2 database 2.3.232 in
// Oracle mode, with only the members this project calls (plus java.sql.Driver, which the data
// sources of oracle.jdbc.pool go through). Own code, written from the project's callers.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
  private static final String H2_OPTIONS = ";MODE=Oracle;DEFAULT_CONNECTION=TRUE;NON_KEYWORDS=OFFSET";
  // a database setting: given once on creation (H2 refuses it in the URL of a non-admin user)
  private static final String KEEP_OPEN = ";DB_CLOSE_DELAY=-1";
  private static final String INIT_SCRIPT = "/db/init.sql";
  // jdbc:oracle:thin:@HOST:PORT:SID (host and port are ignored: the database is in this JVM)
  private static final Pattern THIN =
      Pattern.compile("(?i)jdbc:oracle:thin:@(?://)?[^:/@]*(?::\\d*)?[:/]([A-Za-z_][\\w$#]*)");
  private static final Set<String> CREATED = new HashSet<>();
  private static final org.h2.Driver H2 = new org.h2.Driver();

  public OracleDriver() {
  }

  /** The calling session's connection inside a Java function call (H2's jdbc:default:connection). */
  public Connection defaultConnection() throws SQLException {
    return Proxies.defaultConnection();
  }

  /** Opens jdbc:oracle:thin:@HOST:PORT:SID as the H2 in-memory database SID of this JVM. */
  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    Matcher m = THIN.matcher(url);
    if (!m.matches()) {
      throw new SQLException("Only jdbc:oracle:thin:@HOST:PORT:SID URLs are served here, not "
          + url, "08001");
    }
    String h2Url = "jdbc:h2:mem:" + m.group(1) + H2_OPTIONS;
    create(m.group(1), h2Url);
    Connection c = H2.connect(h2Url, info);
    try (Statement s = c.createStatement()) {
      String schema = '"' + c.getMetaData().getUserName().replace("\"", "\"\"") + '"';
      s.execute("SET SCHEMA " + schema);
      s.execute("SET SCHEMA_SEARCH_PATH " + schema + ", PUBLIC");
    } catch (SQLException e) {
      c.close();
      throw e;
    }
    return Proxies.connection(c);
  }

  /** Creates the database SID on its first use in this JVM and runs /db/init.sql when present. */
  private static synchronized void create(String sid, String h2Url) throws SQLException {
    if (CREATED.contains(sid)) {
      return;
    }
    Properties sa = new Properties();
    sa.setProperty("user", "SA");
    sa.setProperty("password", "");
    try (Connection c = H2.connect(h2Url + KEEP_OPEN, sa); Statement s = c.createStatement()) {
      if (OracleDriver.class.getResource(INIT_SCRIPT) != null) {
        try {
          s.execute("RUNSCRIPT FROM 'classpath:" + INIT_SCRIPT + "'");
        } catch (SQLException e) {
          try {
            s.execute("SHUTDOWN"); // drop the half-made database, so that the next use retries
          } catch (SQLException x) {
            e.addSuppressed(x);
          }
          throw e;
        }
      }
    }
    CREATED.add(sid);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.regionMatches(true, 0, "jdbc:oracle:", 0, 12);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
