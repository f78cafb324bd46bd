/*
 * Drives the in-database geocoder through SQL calls to the SDO_GCDR functions on one shared
 * connection, and checks results by attribute number or by field of the semicolon-delimited
 * record. The select helper runs a one-row query with positional arguments, and geoAddr builds on
 * it to read an SDO_GEO_ADDR. The last three tests call SQLGeocoderStub directly, with no
 * database. They check its logger, how it reads an address STRUCT, and that one record buffer
 * parses the same through the server's and the thin client's loadAddresses.
 */
package oracle.spatial.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.client.ThinClientGeocoder;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;
import oracle.sql.STRUCT;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-database geocoder: SDO_GCDR called from SQL as the data user, on the sample data.
 */
public class SdoGcdrTest
{
  /**
   * Opened once by connect before any test runs; select, and so every SQL test, runs on it.
   */
  static Connection conn = null;

  @BeforeClass
  public static void connect() throws Exception
  {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@localhost:1521:gcdemo");
    ds.setUser("scott");
    ds.setPassword("tiger");
    conn = ds.getConnection();
  }

  /** the value of a one-row query */
  static Object select(String sql, Object... args) throws SQLException
  {
    // Try-with-resources closes the statement once the first value has been returned.
    try (PreparedStatement ps = conn.prepareStatement(sql))
    {
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      // The result of next() is not checked, so callers rely on the query giving a row.
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getObject(1);
    }
  }

  /** the SDO_GEO_ADDR a call returns, its attributes as strings from 1 (ID) to 31 (SRID) */
  static String[] geoAddr(String sql, Object... args) throws SQLException
  {
    // The returned object is read as a ResultSet whose single row holds the address attributes by
    // column index.
    ResultSet row = (ResultSet)select(sql, args);
    row.next();
    // Slot 0 stays unused, so attrs[i] is attribute number i from 1 to 31.
    String[] attrs = new String[32];
    for (int i = 1; i < attrs.length; i++)
      attrs[i] = row.getString(i);
    return attrs;
  }

  /**
   * Twelve fields, each ended by a semicolon: id, country, match mode, two empty fields, the
   * street line, three empty fields, city, region and postal code. Twenty empty fields follow, for
   * 32 in all.
   */
  static final String FORMATTED = "1;US;DEFAULT;;;150 Main St;;;;San Francisco;CA;94102;" + ";".repeat(20);

  @Test
  public void batchGeocodeAnswersEachAddressInOrderUnderItsId() throws Exception
  {
    // Records 2 and 3 have four fields; the fourth holds the address lines, each ended by a colon.
    // The third address is expected to get no street.
    String in = FORMATTED + "2;US;DEFAULT;120 Polk St:San Francisco, CA 94102:;" + "3;US;DEFAULT;10 Elm St:Boston, MA 02101:;";
    Object[] out = (Object[])((Array)select("select sdo_gcdr.batch_geocode(?, ?, ?) from dual", in, "SCOTT", 1)).getArray();
    assertEquals(3, out.length);
    // A limit of -1 keeps trailing empty strings, so the length below counts every field.
    String[] a = ((String)out[0]).split(";", -1), b = ((String)out[1]).split(";", -1), c = ((String)out[2]).split(";", -1);
    assertEquals("1", a[0]);
    assertEquals("MAIN ST", a[5]);
    assertEquals("150", a[15]);
    assertEquals("37.78", a[29]);
    assertEquals("2", b[0]);
    assertEquals("POLK ST", b[5]);
    assertEquals("120", b[15]);
    assertEquals("3", c[0]);
    assertEquals("", c[5]);
    assertEquals("0", c[26]);
    // 32 semicolon-ended fields give 33 pieces: the empty text after the last semicolon is the
    // 33rd.
    assertEquals(33, c.length);
  }

  @Test
  public void geocodeAddressLinesOrOneDelimitedAddress() throws Exception
  {
    // Attribute numbers follow geoAddr: 4 street, 7 city, 9 region, 11 postal code, 15 house
    // number, 26 match count, 28 and 29 longitude and latitude, 31 SRID.
    String[] a = geoAddr("select sdo_gcdr.geocode('SCOTT', SDO_KEYWORDARRAY('150 Main St', 'San Francisco, CA 94102'), 'US', 'DEFAULT') from dual");
    assertEquals("MAIN ST", a[4]);
    assertEquals("150", a[15]);
    assertEquals("SAN FRANCISCO", a[7]);
    assertEquals("CA", a[9]);
    assertEquals("94102", a[11]);
    assertEquals("1", a[26]);
    assertTrue(a[28], Double.parseDouble(a[28]) > -122.42 && Double.parseDouble(a[28]) < -122.415);
    assertEquals("37.78", a[29]);
    assertEquals("8307", a[31]);

    // The same function also takes one whole delimited record as a single string argument.
    a = geoAddr("select sdo_gcdr.geocode('SCOTT', ?) from dual", FORMATTED);
    assertEquals("150", a[15]);
    assertEquals("MAIN ST", a[4]);
  }

  @Test
  public void reverseGeocodeGivesTheNearestAddress() throws Exception
  {
    String[] a = geoAddr("select sdo_gcdr.reverse_geocode('SCOTT', MDSYS.SDO_GEOMETRY(2001, 8307,"
      + " MDSYS.SDO_POINT_TYPE(-122.4175, 37.7801, NULL), NULL, NULL), 'US') from dual");
    assertEquals("MAIN ST", a[4]);
    assertEquals("151", a[15]);
    // Attribute 22 gives the side of the street; the point lies just north of the segment.
    assertEquals("L", a[22]);
    assertEquals("94102", a[11]);
    assertEquals("37.78", a[29]);
  }

  @Test
  public void parseAddressLines() throws Exception
  {
    String[] a = geoAddr("select sdo_gcdr.parse_address('SCOTT', SDO_KEYWORDARRAY('123 N Main St Apt 4', 'San Francisco, CA 94102-1234'), 'US') from dual");
    assertEquals("123", a[15]);
    assertEquals("N", a[20]);
    assertEquals("MAIN", a[16]);
    assertEquals("ST", a[17]);
    assertEquals("APT 4", a[6]);
    assertEquals("SAN FRANCISCO", a[7]);
    assertEquals("CA", a[9]);
    assertEquals("94102", a[11]);
    assertEquals("1234", a[12]);
    // Parsing alone finds no location, so the longitude reads as 0.0.
    assertEquals("0.0", a[28]);

    // An XML geocode request is accepted as well; the accented city name must come back intact in
    // upper case.
    a = geoAddr("select sdo_gcdr.parse_address('SCOTT', ?, 'US') from dual", "<geocode_request><address_list><input_location id=\"1\">"
      + "<input_address><unformatted><address_line value=\"150 Main St\"/><address_line value=\"San José, CA 95110\"/></unformatted></input_address>"
      + "</input_location></address_list></geocode_request>");
    assertEquals("MAIN", a[16]);
    assertEquals("SAN JOSÉ", a[7]);
  }

  @Test
  public void unknownCountryOrUserGivesTheGeocodersError() throws Exception
  {
    String[] calls = {"select sdo_gcdr.geocode('SCOTT', SDO_KEYWORDARRAY('150 Main St', 'San Francisco'), 'XX', 'DEFAULT') from dual",
                      "select sdo_gcdr.geocode('NOBODY', SDO_KEYWORDARRAY('150 Main St', 'San Francisco'), 'US', 'DEFAULT') from dual",
                      "select sdo_gcdr.batch_geocode('1;US;DEFAULT;150 Main St:San Francisco:;', 'NOBODY', 1) from dual"};
    // Matched to calls by index; an unknown user is expected to appear quoted in the message.
    String[] errors = {"Country name not recoganized:XX", "\"NOBODY\"", "\"NOBODY\""};
    for (int i = 0; i < calls.length; i++)
    {
      try
      {
        select(calls[i]);
        // Reached only when the call raised no SQLException; the SQL text becomes the failure
        // message.
        fail(calls[i]);
      }
      catch (SQLException e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains(errors[i]));
      }
    }
  }

  /** SQLGeocoderStub's loggers have a level of their own and write where the geocoder's log goes */
  @Test
  public void loggerOfItsOwnLevelWritesToTheGlobalOutput() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Captures the global output, and the finally block restores System.out so later tests log as
    // usual.
    Logger.setGlobalOutputStream(new PrintStream(out, true));
    try
    {
      Logger.getLogger(SQLGeocoderStub.class.getName(), Logger.LEVEL_DEBUG).debug("Input address:");
    }
    finally
    {
      Logger.setGlobalOutputStream(System.out);
    }
    assertTrue(out.toString(), out.toString().contains("Input address:"));
  }

  /** an address object of 30 attributes, as load(STRUCT) reads them: 28 the edge id, 29 the error message */
  @Test
  public void loadReadsEachAttributeFromItsPlace() throws Exception
  {
    // Indexes here count from 0, unlike geoAddr: 1 holds the street, 28 the edge id and 29 the
    // error message; the rest stay null.
    Object[] attrs = new Object[30];
    attrs[1] = "MAIN ST";
    attrs[28] = 101;
    attrs[29] = "Not found";
    GeocoderAddress a = SQLGeocoderStub.load(new STRUCT("ADDRESS", attrs));
    assertEquals("MAIN ST", a.street);
    assertEquals(101, a.edgeId);
    assertEquals("Not found", a.errorMessage.toString());
  }

  /** the ;-delimited record: what one end writes the other reads, field for field */
  @Test
  public void recordsRoundTrip() throws Exception
  {
    GeocoderAddress a = new GeocoderAddress();
    a.id = 7;
    a.country = "US";
    a.street = "150 MAIN ST";
    a.settlement = "SAN FRANCISCO";
    a.houseNumber = "150";
    a.lastline = "A;B:C";
    a.coordinates = new double[] {-122.4, 37.7};
    a.srid = 8307;
    GeocoderAddress b = new GeocoderAddress();
    b.id = 8;
    b.unformattedAddressLines = new String[] {"1 Oak Ave", "San Francisco"};
    StringBuffer buf = new StringBuffer();
    // Address a is written twice so that the record at index 1 is read after another one. Its
    // lastline holds both delimiters, ';' and ':', which must survive the round trip.
    SQLGeocoderStub.putAddressIntoStringBuffer(buf, a);
    SQLGeocoderStub.putAddressIntoStringBuffer(buf, a);
    SQLGeocoderStub.putAddressIntoStringBuffer(buf, b);

    // The server-side reader gets three addresses back, in the order written.
    List server = SQLGeocoderStub.loadAddresses(buf.toString());
    assertEquals(3, server.size());
    GeocoderAddress s = (GeocoderAddress)server.get(1);
    assertEquals(7, s.id);
    assertEquals("150 MAIN ST", s.street);
    assertEquals("A;B:C", s.lastline);
    assertEquals(37.7, s.coordinates[1], 0);
    assertEquals("1 OAK AVE", ((GeocoderAddress)server.get(2)).unformattedAddressLines[0]);

    // The thin client parses the same buffer into its own address type, with getters in place of
    // fields.
    List client = ThinClientGeocoder.loadAddresses(buf.toString());
    assertEquals(3, client.size());
    oracle.spatial.geocoder.client.GeocoderAddress c = (oracle.spatial.geocoder.client.GeocoderAddress)client.get(1);
    assertEquals(7, c.getId());
    assertEquals("US", c.getCountry());
    assertEquals("150", c.getHouseNumber());
    assertEquals("A;B:C", c.getLastLine());
    assertEquals(8, ((oracle.spatial.geocoder.client.GeocoderAddress)client.get(2)).getId());
  }
}
