/*
 * Exercises the HTTP geocoder client against the embedded web server, which WebServer.start
 * launches once per JVM and returns from at once on later calls. The shared helper
 * geocodesAddressesAndPoints takes any GeocoderClient, so the JDBC client test in this package
 * runs the same checks through the database. The helper address builds the US inputs that both
 * tests send.
 */
package oracle.spatial.geocoder.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import oracle.spatial.geocoder.WebServer;
import oracle.spatial.geocoder.common.LBSException;

import org.junit.Test;

/**
 * The HTTP client library against the running web server.
 */
public class HttpClientGeocoderTest
{
  /**
   * Package-visible so that ThinClientGeocoderTest can build the same inputs; the city goes in as
   * the built-up area, and the country is always US.
   */
  static GeocoderAddress address(long id, String street, String city, String zip)
  {
    GeocoderAddress a = new GeocoderAddress();
    a.setId(id);
    a.setCountry("US");
    a.setStreet(street);
    a.setBuiltUpArea(city);
    a.setPostalCode(zip);
    return a;
  }

  /** a batch of an address, one not in the data and a point, then the point alone */
  static void geocodesAddressesAndPoints(GeocoderClient client) throws Exception
  {
    GeocoderAddress point = new GeocoderAddress();
    point.setId(3);
    point.setCoordinates(-122.4151, 37.7725);
    // Results come back by position: result i is the list of matches for element i, so index 0 is
    // Main St, index 1 the unknown road and index 2 the point.
    ArrayList list = new ArrayList();
    list.add(address(1, "150 Main St", "San Francisco", "94102"));
    list.add(address(2, "99 Nowhere Rd", "Springfield", "62701"));
    list.add(point);
    ArrayList results = client.batchGeocode(list);
    assertEquals(3, results.size());
    GeocoderAddress a = (GeocoderAddress)((ArrayList)results.get(0)).get(0);
    assertEquals("MAIN ST", a.getStreet());
    assertEquals("150", a.getHouseNumber());
    assertEquals("SAN FRANCISCO", a.getSettlement());
    assertEquals("94102", a.getPostalCode());
    // Only the latitude is compared, to 1e-9, so the match for 150 Main St must carry exactly
    // 37.78.
    assertEquals(37.78, a.getCoordinates()[1], 1e-9);
    // An address not in the data still gets an entry that keeps its id, with no street and null
    // coordinates, rather than an empty list.
    a = (GeocoderAddress)((ArrayList)results.get(1)).get(0);
    assertEquals(2, a.getId());
    assertTrue(a.getStreet() == null || a.getStreet().length() == 0);
    assertNull(a.getCoordinates());
    // A point with only coordinates set is answered with the street and house number at that
    // place, here 51 Polk St.
    a = (GeocoderAddress)client.geocode(point).get(0);
    assertEquals("POLK ST", a.getStreet());
    assertEquals("51", a.getHouseNumber());
  }

  @Test
  public void geocodesOverHttp() throws Exception
  {
    WebServer.start();
    HttpClientGeocoder client = new HttpClientGeocoder(WebServer.url + "gcserver", null, 0);
    geocodesAddressesAndPoints(client);
    GeocoderAddress parseOnly = address(4, "150 Main St", "San Francisco", "94102");
    // PARSE_ONLY still returns the fields parsed from the input, so the house number 150 comes
    // back.
    parseOnly.setMatchMode("PARSE_ONLY");
    assertEquals("150", ((GeocoderAddress)client.geocode(parseOnly).get(0)).getHouseNumber());
  }

  @Test(expected = LBSException.class)
  public void serverNotRunningIsAnLBSException() throws Exception
  {
    // Nothing is expected to listen on port 1, so the connection failure itself must reach the
    // caller as an LBSException.
    new HttpClientGeocoder("http://localhost:1/geocoder/gcserver", null, 0).geocode(address(1, "150 Main St", "San Francisco", null));
  }

  @Test
  public void serverErrorIsAnLBSException() throws Exception
  {
    WebServer.start();
    // DE is not in the server's country data, so the server answers with an error; the client must
    // raise it as an LBSException whose message keeps the server's text.
    GeocoderAddress a = address(1, "Unter den Linden 1", "Berlin", "10117");
    a.setCountry("DE");
    try
    {
      new HttpClientGeocoder(WebServer.url + "gcserver", null, 0).geocode(a);
      // fail throws an AssertionError, which is not an LBSException, so it passes the catch and
      // fails the test.
      fail("no LBSException");
    }
    catch (LBSException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Unknown country name:DE"));
    }
  }
}
