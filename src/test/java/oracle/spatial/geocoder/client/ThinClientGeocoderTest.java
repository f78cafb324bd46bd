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
  public void geocodesAddressesAndPoints() throws Exception
  {
    ThinClientGeocoder client = new ThinClientGeocoder("localhost", "1521", "gcdemo", "scott", "tiger", "thin");
    assertEquals("[US]", client.getCountryList().toString());
    GeocoderAddress point = new GeocoderAddress();
    point.setId(3);
    point.setCoordinates(-122.4151, 37.7725);
    ArrayList list = new ArrayList();
    list.add(HttpClientGeocoderTest.address(1, "150 Main St", "San Francisco", "94102"));
    list.add(HttpClientGeocoderTest.address(2, "99 Nowhere Rd", "Springfield", "62701"));
    list.add(point);
    ArrayList results = client.batchGeocode(list);
    assertEquals(3, results.size());
    GeocoderAddress a = (GeocoderAddress)((ArrayList)results.get(0)).get(0);
    assertEquals("MAIN ST", a.getStreet());
    assertEquals("150", a.getHouseNumber());
    assertEquals("SAN FRANCISCO", a.getSettlement());
    assertEquals("94102", a.getPostalCode());
    assertEquals(37.78, a.getCoordinates()[1], 1e-9);
    a = (GeocoderAddress)((ArrayList)results.get(1)).get(0);
    assertEquals(2, a.getId());
    assertEquals("", a.getStreet());
    a = (GeocoderAddress)client.geocode(point).get(0);
    assertEquals("POLK ST", a.getStreet());
    assertEquals("51", a.getHouseNumber());
  }

  @Test(expected = LBSException.class)
  public void refusedConnectionIsAnLBSException() throws Exception
  {
    new ThinClientGeocoder("localhost", "1521", "gcdemo", "scott", "wrong", "thin");
  }
}
