// Stand-in for Oracle's oracle.jdbc.pool.OracleConnectionCacheManager (the driver), over the H2
// database 2.3.232, with only the members this project calls: there is no implicit connection
// cache here, so every count is 0. Own code.
package oracle.jdbc.pool;

import java.sql.SQLException;

public class OracleConnectionCacheManager {
  private static final OracleConnectionCacheManager INSTANCE = new OracleConnectionCacheManager();

  private OracleConnectionCacheManager() {
  }

  public static OracleConnectionCacheManager getConnectionCacheManagerInstance()
      throws SQLException {
    return INSTANCE;
  }

  public int getNumberOfAvailableConnections(String cacheName) throws SQLException {
    return 0;
  }

  public int getNumberOfActiveConnections(String cacheName) throws SQLException {
    return 0;
  }
}
