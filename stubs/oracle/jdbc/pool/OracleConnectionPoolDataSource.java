// Stand-in for Oracle's oracle.jdbc.pool.OracleConnectionPoolDataSource (the driver), over the H2
// database 2.3.232, with only the members this project calls: each getPooledConnection()
// .getConnection() opens a new connection (no pooling). Own code.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Each getConnection of its PooledConnection opens a new connection from this data source, unlike
 * JDBC's single physical connection per PooledConnection.
 */
public class OracleConnectionPoolDataSource extends OracleDataSource
    implements ConnectionPoolDataSource {

  public OracleConnectionPoolDataSource() throws SQLException {
  }

  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    return new Pooled(null, null, false);
  }

  @Override
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    return new Pooled(user, password, true);
  }

  private final class Pooled implements PooledConnection {
    private final String user;
    private final String password;
    private final boolean own;

    Pooled(String user, String password, boolean own) {
      this.user = user;
      this.password = password;
      this.own = own;
    }

    @Override
    public Connection getConnection() throws SQLException {
      return own ? OracleConnectionPoolDataSource.this.getConnection(user, password)
          : OracleConnectionPoolDataSource.this.getConnection();
    }

    /**
     * Does nothing, unlike JDBC, where close ends the physical connection.
     */
    @Override
    public void close() {
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
    }
  }
}
