package oracle.spatial.geocoder.server;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import oracle.jdbc.OracleDriver;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/**
 * One geocoder configuration: a &lt;geocoder&gt; element of the config file,
 * <pre>
 * &lt;geocoder&gt;
 *   &lt;database name="demo" load_db_parser_profiles="true"&gt;
 *     &lt;non_container_pool jdbc_host="localhost" jdbc_port="1521" jdbc_sid="orcl"
 *         jdbc_user="scott" jdbc_passwd="tiger" jdbc_mode="thin"/&gt;
 *     (or &lt;container_ds data_source_name="jdbc/geocoder"/&gt;)
 *   &lt;/database&gt;
 *   &lt;parameters debug_level="0" cache_admin_area="false" cache_postal_code="false"
 *       fuzzy_string_distance="75" fuzzy_leading_chars="4"/&gt;
 * &lt;/geocoder&gt;
 * </pre>
 * or the geocoder running inside the database.
 */
public class GeocoderConfig implements Serializable
{
  public String country = null;
  public String dbHost = null;
  public String dbPort = null;
  public String dbSid = null;
  public String dbUser = null;
  public String dbPassword = null;
  public String dbMode = null;
  /** JNDI name of a container data source */
  public String dataSourceName = null;
  public boolean loadDBParserProfiles = false;
  public boolean cacheAdmin = false;
  public boolean cachePostalCode = false;
  public int debug = 0;
  /** lowest name similarity (0 to 100) of a fuzzy match */
  public int fuzzyStrDist = 75;
  /** number of leading characters a fuzzy name must share */
  public int fuzzyLeadingCharMatch = 4;
  public transient ConnectionManager connManager = new ConnectionManager();
  /** true inside the database: connections are the session's own */
  private boolean inDatabase = false;

  public GeocoderConfig(XMLNode element)
    throws GeocoderException, XSLException, IOException, SQLException
  {
    XMLElement dbElement = (XMLElement)element.selectSingleNode("database");
    if (dbElement == null)
    {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "Geocoder Configuration XML";
      ge.severityLevel = 50;
      ge.description = "no database element in geocoder";
      throw ge;
    }
    country = dbElement.getAttribute("name");
    loadDBParserProfiles = "true".equalsIgnoreCase(dbElement.getAttribute("load_db_parser_profiles"));
    XMLElement pool = (XMLElement)dbElement.selectSingleNode("non_container_pool");
    if (pool != null)
    {
      dbHost = pool.getAttribute("jdbc_host");
      dbPort = pool.getAttribute("jdbc_port");
      dbSid = pool.getAttribute("jdbc_sid");
      dbUser = pool.getAttribute("jdbc_user");
      dbPassword = pool.getAttribute("jdbc_passwd");
      dbMode = pool.getAttribute("jdbc_mode");
    }
    else
    {
      XMLElement ds = (XMLElement)dbElement.selectSingleNode("container_ds");
      if (ds != null)
        dataSourceName = ds.getAttribute("data_source_name");
    }

    XMLElement parmElement = (XMLElement)element.selectSingleNode("parameters");
    if (parmElement != null)
    {
      debug = intAttribute(parmElement, "debug_level", debug);
      fuzzyStrDist = intAttribute(parmElement, "fuzzy_string_distance", fuzzyStrDist);
      fuzzyLeadingCharMatch = intAttribute(parmElement, "fuzzy_leading_chars", fuzzyLeadingCharMatch);
      cacheAdmin = "true".equalsIgnoreCase(parmElement.getAttribute("cache_admin_area"));
      cachePostalCode = "true".equalsIgnoreCase(parmElement.getAttribute("cache_postal_code"));
    }
  }

  /**
   * the geocoder inside the database
   *
   * @param fuzzyStrDist lowest name similarity of a fuzzy match
   * @param fuzzyLeadingCharMatch leading characters a fuzzy name must share
   */
  public GeocoderConfig(int fuzzyStrDist, int fuzzyLeadingCharMatch)
  {
    this.fuzzyStrDist = fuzzyStrDist;
    this.fuzzyLeadingCharMatch = fuzzyLeadingCharMatch;
    inDatabase = true;
  }

  private static int intAttribute(XMLElement elmt, String name, int value)
  {
    try
    {
      return Integer.parseInt(elmt.getAttribute(name).trim());
    }
    catch (NumberFormatException e)
    {
      return value;
    }
  }

  public Connection getConnection() throws SQLException, NamingException
  {
    if (inDatabase)
      return new OracleDriver().defaultConnection();
    if (dataSourceName != null && dataSourceName.length() > 0)
      return connManager.getConnection(dataSourceName);
    return connManager.getConnection(dbHost, dbPort, dbSid, dbUser, dbPassword, dbMode);
  }

  public void release(Connection conn) throws SQLException
  {
    if (conn != null)
      conn.close();
  }

  /**
   * @return false: this configuration parses the addresses itself
   */
  public boolean isThinClient()
  {
    return false;
  }
}
