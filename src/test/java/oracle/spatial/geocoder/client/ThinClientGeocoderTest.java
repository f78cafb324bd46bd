/*
 * Runs the JDBC client against the gcdemo database as scott and reuses the HTTP test's helpers, so
 * both clients must give the same answers for the same inputs. Each test opens its own client, and
 * the constructor already connects.
 */
package oracle.spatial.geocoder.client;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.LBSException;

import org.junit.Test;

/**
 * The JDBC client library against the stand-in database's SDO_GCDR.
 */
public class ThinClientGeocoderTest
{
  @Test
  public void geocodesThroughTheDatabase() throws Exception
  {
    ThinClientGeocoder client = new ThinClientGeocoder("localhost", "1521", "gcdemo", "scott", "tiger", "thin");
    // Only US data is loaded, so the country list prints as [US].
    assertEquals("[US]", client.getCountryList().toString());
    HttpClientGeocoderTest.geocodesAddressesAndPoints(client);
    GeocoderAddress noPostalCode = HttpClientGeocoderTest.address(5, "150 Main St", "San Francisco", null);
    assertEquals("MAIN ST", ((GeocoderAddress)client.geocode(noPostalCode).get(0)).getStreet());
    // An empty batch returns an empty list rather than null.
    assertEquals(0, client.batchGeocode(new ArrayList()).size());
  }

  /** an address read from a fixed-width column, blank-padded to 4000 characters, is sent alone */
  @Test(timeout = 60000)
  public void blankPaddedAddressIsGeocoded() throws Exception
  {
    ThinClientGeocoder client = new ThinClientGeocoder("localhost", "1521", "gcdemo", "scott", "tiger", "thin");
    ArrayList list = new ArrayList();
    // %-4000s left-justifies the street and pads it with blanks to 4000 characters. The timeout
    // fails the test if the client stalls on it, and the second address checks that the batch
    // still returns one result per input, in order.
    list.add(HttpClientGeocoderTest.address(1, String.format("%-4000s", "150 Main St"), "San Francisco", "94102"));
    list.add(HttpClientGeocoderTest.address(2, "20 Polk St", "San Francisco", "94103"));
    ArrayList results = client.batchGeocode(list);
    assertEquals(2, results.size());
    assertEquals("MAIN ST", ((GeocoderAddress)((ArrayList)results.get(0)).get(0)).getStreet());
    assertEquals("POLK ST", ((GeocoderAddress)((ArrayList)results.get(1)).get(0)).getStreet());
  }

  @Test(expected = LBSException.class)
  public void refusedConnectionIsAnLBSException() throws Exception
  {
    // The wrong password must fail in the constructor, before any geocode call.
    new ThinClientGeocoder("localhost", "1521", "gcdemo", "scott", "wrong", "thin");
  }
}
