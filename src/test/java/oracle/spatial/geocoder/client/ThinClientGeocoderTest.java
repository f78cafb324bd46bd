package oracle.spatial.geocoder.client;

import static org.junit.Assert.assertEquals;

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
    assertEquals("[US]", client.getCountryList().toString());
    HttpClientGeocoderTest.geocodesAddressesAndPoints(client);
  }

  @Test(expected = LBSException.class)
  public void refusedConnectionIsAnLBSException() throws Exception
  {
    new ThinClientGeocoder("localhost", "1521", "gcdemo", "scott", "wrong", "thin");
  }
}
