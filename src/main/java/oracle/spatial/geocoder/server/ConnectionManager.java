/*
 * Hands out JDBC connections from data sources that are created on first use and kept in a static
 * table shared by all instances, keyed either by connection parameters or by a JNDI name. The
 * overloads that take host details or a connect alias both go through one private method, which
 * builds the key and URL and creates an OracleConnectionPoolDataSource when none exists for that
 * key. The JNDI overload looks up a container DataSource instead. closeAll closes the Oracle
 * sources and empties the table, and getConnStr and getConnParam build and parse Oracle connection
 * strings.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.util.Logger;

/**
 * This class is for managing all the OracleDataSource connection objects.<br>
 *
 */
public class ConnectionManager {
	private static Logger log = 
		Logger.getLogger("oracle.spatial.geocoder.server.ConnectionManager");
	public final static String CACHE_NAME = "GCDS_CACHE";

    public final static int MAX_CONNECTION=100;
    /**
     * In seconds; applied to every data source this class creates or looks up.
     */
    public final static int LOGIN_TIMEOUT = 30;
    public final static int INACTIVITY_TIMEOUT = 30*60;
    public final static int PROP_CHECK_INTERVAL = 60;
    public final static int ABAND_CONN_TIMEOUT = 15*60;
	Connection conn = null;
	/**
	 * Shared by all instances. Values are either OracleConnectionPoolDataSource objects or
	 * container DataSource objects.
	 */
	static Hashtable masterPool = new Hashtable(3);

	public ConnectionManager(){}

	/**
	 * Wraps an existing connection, which the no-argument getConnection then returns.
	 */
	public ConnectionManager(Connection conn) {
		this.conn = conn;
	}
	/**
	 * Releases the supplied connection to the pool<br>
	 *
	 */
	public synchronized void release(Connection conn){
		// Errors on close are logged, not thrown.
		if(conn != null){
			try{conn.close();}catch(Exception e){log.error(e);}
		}
	}
	/**
	* Returns the connection this manager was created with.
	*
	* @return object of type <code>Connection</code>
	*/
	public synchronized Connection getConnection() throws SQLException {
		return conn;
	}
	public synchronized Connection getConnection(String machine,
												String port,
												String sidName,
												String user,
												String passwd,
												String protocol) throws SQLException {
			return getConnection(machine, port, sidName, user, passwd, protocol, null);

	}
	public synchronized Connection getConnection(String connectAlias,
												String user,
												String passwd) throws SQLException {
		// Host, port, SID and protocol are null, so the private method takes the alias branch.
		return getConnection(null, null, null, user, passwd, null, connectAlias);
	}
    private synchronized Connection getConnection(String machine,
										    String port,
										    String sidName,
										    String user,
										    String passwd,
										    String protocol,
										    String connectAlias) throws SQLException {

		String connStr = null;
		String key = null;
		OracleConnectionPoolDataSource cpoolDS = null; // Unified pooled datasource

		// A non-blank alias takes priority; otherwise the key is built from six parts and the URL
		// comes from getConnStr.
		if(connectAlias!=null&&connectAlias.trim().length()!=0){
			key = constructKey( connectAlias, user, passwd );
			connStr = connectAlias;
		} else {
			key = constructKey(machine, port, sidName, user, passwd, protocol);
			connStr = getConnStr(protocol, machine, port, sidName);
		}

		// Reuses the data source for identical parameters, so the URL, user and password are set
		// only once per key.
		cpoolDS = (OracleConnectionPoolDataSource) masterPool.get(key);
		if( cpoolDS == null ) {
			cpoolDS = new OracleConnectionPoolDataSource();
			log.debug( "Adding a OracleDataSource:" + connStr + "," + user);
			cpoolDS.setURL(connStr);
			cpoolDS.setNetworkProtocol("tcp");
            cpoolDS.setUser(user);
            cpoolDS.setPassword(passwd);
			cpoolDS.setLoginTimeout(LOGIN_TIMEOUT);
			masterPool.put(key,cpoolDS);
		}
		try {
			// Each call opens a new pooled connection from the source and returns its logical
			// connection.
			return cpoolDS.getPooledConnection().getConnection();
		} catch ( UnsatisfiedLinkError e ) {
			log.error(e.toString());
			connStr = getConnStr( "thin", machine, port, sidName );
			log.warn( "Trying to get pooled connection for a second time [key="+
			connStr+","+user+"].");
			cpoolDS.setURL( connStr );
			return cpoolDS.getPooledConnection().getConnection();
		} catch ( SQLException e ) {
			log.error(e);
			log.warn( "Trying to get pooled connection for a second time [key="+
			connStr+","+user+"].");
			return cpoolDS.getPooledConnection().getConnection();
		}
    }

	/**
	 * dataSource is a JNDI name and also serves as its key in masterPool.
	 */
	public synchronized Connection getConnection( String dataSource ) throws SQLException,NamingException {
		log.debug( "Getting pooled connection [key="+dataSource+"]" );

		DataSource ds = (DataSource) masterPool.get( dataSource );
		try {
			if( ds == null ) {
				InitialContext ic = new InitialContext();
				ds = (DataSource)ic.lookup( dataSource );
				ds.setLoginTimeout(LOGIN_TIMEOUT);
				log.debug("Adding container datasource "+dataSource);
				masterPool.put( dataSource, ds );
				ic.close();
			}
			return ds.getConnection();
	    } catch( SQLException e ) {
			if( ds != null ) {
				return ds.getConnection();
		    } else {
				return null;
			}
        }
    }

	/**
	 * Entries that are not OracleDataSource are skipped via ClassCastException but still removed
	 * by the final clear.
	 */
	public static void closeAll() {
		log.warn( "closing all connection caches and their pooled connections." );
		Iterator iterator = masterPool.values().iterator();
		Object o;
		while(iterator.hasNext()) {
			o = iterator.next();
			if ( o != null ) {
				try {
					((OracleDataSource)o).close();
				} catch ( ClassCastException e ) {
					continue;
				} catch ( SQLException e ) {
					e.printStackTrace();
					log.error("error closing a connection");
				}
			}
		}
		masterPool.clear();
	}
	/**
	 * This method returns a unique key for the conection parameters passed to it.<br>
	 *
	 * @param host - Host name for the instance
	 * @param port - Port number for connecting to the instance
	 * @param instanceName - Instance name or SID
	 * @param user - Database schema to which the connection is requested
	 * @param passwd - Password
	 * @param protocol - Connection protocol for the connection
	 * @return A connection key for this set of parameters
	 */
    private String constructKey(String host,
								String port,
								String instanceName,
								String user,
								String passwd,
								String protocol) {
		// The password is part of the key, so the same user with a different password gets a
		// separate data source.
		return host + "_" + instanceName + "_"  + port + "_" + user + "_" + passwd + "_" + protocol;
	}
    private String constructKey(String connStr,
                                String user,
    							String passwd) {
		return connStr + "_"  + user + "_" + passwd;
	}
    public String reportStatus() {
		return "Connection manager has "+masterPool.size()+" connection caches.";
	}

	public static String getConnStr(String protocol, String host, String port, String instance) {
		String connStr;
		if( host == null || host.length() == 0
		|| port == null || port.length() == 0
		|| instance == null || instance.length() == 0
		|| protocol == null) {
			return "jdbc:oracle:oci8:@";
		}
		if( protocol.equalsIgnoreCase("default")) {
			connStr = "jdbc:oracle:oci8:@";
		} else if( protocol.equalsIgnoreCase("thin")) {
			connStr = "jdbc:oracle:thin:@"+host+":"+port+":"+instance;
		} else if( protocol.equalsIgnoreCase("oci8") || protocol.equalsIgnoreCase("oci")) {
			connStr = "jdbc:oracle:oci8:@"+
				"(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)"+
				"(HOST = "+host+")"+
				"(PORT = "+port+")))"+
				"(CONNECT_DATA = (SID = "+instance+")))";
		} else if(protocol.equalsIgnoreCase("kprb")) {
			connStr = null;
		} else {
			connStr = null;
		}
		return connStr;
	}
	/**
	 * Finds name case-insensitively, then returns the trimmed text between the first '=' and the
	 * first ')' after it. For example, ("HOST", "(HOST = h)(PORT = 1)") gives "h"; it returns null
	 * when name is absent.
	 */
	public static String getConnParam(String name, String connStr) {
		int index0 = connStr.toUpperCase().indexOf(name.toUpperCase());
		if( index0 == -1 ) return null;
		String s1 = connStr.substring(index0 + name.length(), connStr.length());
		int index1 = s1.indexOf("=");
		int index2 = s1.indexOf(")");
		String param = s1.substring(index1+1, index2 ).trim();
		return param;
	}
	
	static int connectionCacheCount = 0;
	/**
	 * Logs available and active counts for caches named CACHE_NAME followed by 0 through
	 * connectionCacheCount - 1. Errors are only logged.
	 */
	public static void logConnectionCacheStatus() {
		OracleConnectionCacheManager cacheManager;
		try {
			cacheManager = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
			for( int i = 0; i < connectionCacheCount; i++ ) {
				log.debug( cacheManager.getNumberOfAvailableConnections( CACHE_NAME+i )
				+ " connections are available in cache "+CACHE_NAME );
				log.debug( cacheManager.getNumberOfActiveConnections( CACHE_NAME+i )
				+ " connections are active" );
			}
		} catch (Exception e) {
			log.error(e);
		}
	}
}
