package oracle.spatial.geocoder.server;

import static org.junit.Assert.assertEquals;

import oracle.spatial.geocoder.common.CountryNameTable;

import org.junit.Test;

/**
 * Areas found by id from the database: their parent areas come from the row read.
 */
public class AdminAreaTest
{
  @Test
  public void settlementByIdHasItsCountyAndState() throws Exception
  {
    CountryNameTable.addCountryEntry(new String[] {"US", "USA", "UNITED STATES"});
    GeocoderConfigList configs = new GeocoderConfigList("<GeocoderConfig><geocoder><database name=\"t\">"
      + "<non_container_pool jdbc_host=\"localhost\" jdbc_port=\"1521\" jdbc_sid=\"gcdemo\" jdbc_user=\"scott\""
      + " jdbc_passwd=\"tiger\" jdbc_mode=\"thin\"/></database></geocoder></GeocoderConfig>");
    CountryProfile cp = new CountryProfileList((GeocoderConfig)configs.geocoderConfigList.get(0)).getCountryProfile("US");
    Settlement city = (Settlement)new Settlement(cp, 3, 1, "ENG").resolve().get(0);
    assertEquals("SAN FRANCISCO", city.realName);
    assertEquals("SAN FRANCISCO COUNTY", city.municipalityName);
    assertEquals("CA", city.regionName);
  }
}
