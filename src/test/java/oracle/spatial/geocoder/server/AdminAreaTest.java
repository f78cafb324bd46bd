/*
 * Resolves administrative areas of the US sample data, by id from the database and by name from
 * the cache. us builds a fresh CountryProfile from an inline config on the gcdemo connection, with
 * optional parameters such as cache_admin_area. A cache therefore holds the rows present when that
 * profile was made.
 */
package oracle.spatial.geocoder.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.CountryNameTable;

import org.junit.Test;

/**
 * Areas found by id from the database: their parent areas come from the row read;
 * and by name from the cache.
 */
public class AdminAreaTest
{
  /** the US profile of the sample data, with the given geocoder parameters */
  static CountryProfile us(String parameters) throws Exception
  {
    // Registers US in the static country table so that the profile list can resolve it.
    CountryNameTable.addCountryEntry(new String[] {"US", "USA", "UNITED STATES"});
    GeocoderConfigList configs = new GeocoderConfigList("<GeocoderConfig><geocoder><database name=\"t\">"
      + "<non_container_pool jdbc_host=\"localhost\" jdbc_port=\"1521\" jdbc_sid=\"gcdemo\" jdbc_user=\"scott\""
      + " jdbc_passwd=\"tiger\" jdbc_mode=\"thin\"/></database>" + parameters + "</geocoder></GeocoderConfig>");
    return new CountryProfileList((GeocoderConfig)configs.geocoderConfigList.get(0)).getCountryProfile("US");
  }

  @Test
  public void settlementByIdHasItsCountyAndState() throws Exception
  {
    CountryProfile cp = us("");
    // Area 3 resolves to San Francisco, and its county and state names come from the same row.
    Settlement city = (Settlement)new Settlement(cp, 3, 1, "ENG").resolve().get(0);
    assertEquals("SAN FRANCISCO", city.realName);
    assertEquals("SAN FRANCISCO COUNTY", city.municipalityName);
    assertEquals("CA", city.regionName);
  }

  @Test
  public void regionOfAnUnknownIdIsNotFound() throws Exception
  {
    // An unknown id gives null whether or not areas are cached.
    assertNull(new Region(us(""), 99, 1, "ENG").resolve());
    assertNull(new Region(us("<parameters cache_admin_area=\"true\"/>"), 99, 1, "ENG").resolve());
  }

  @Test
  public void cachedCityNameFindsTheMunicipalityOfThatName() throws Exception
  {
    CountryProfile cp = us("<parameters cache_admin_area=\"true\"/>");
    // With settlements treated as cities and the cache on, a name that matches a municipality
    // returns that municipality.
    cp.setSettlementAsCity("Y");
    assertTrue(cp.settlementIsCached());
    ArrayList list = new Settlement(cp, "SAN FRANCISCO COUNTY", null, "CA").resolve();
    assertEquals(1, list.size());
    assertEquals("SAN FRANCISCO COUNTY", ((Municipality)list.get(0)).getRealName());

    // a municipality SAN FRANCISCO too: it and the city of SAN FRANCISCO COUNTY are both candidates
    Connection conn = cp.getConfig().getConnection();
    Statement st = conn.createStatement();
    // The row adds a municipality (admin level 2) also named SAN FRANCISCO. cp2 is built after the
    // insert so that its cache includes it.
    st.executeUpdate("insert into GC_AREA_US (AREA_ID, AREA_NAME, REAL_NAME, LANG_CODE, ADMIN_LEVEL, LEVEL1_AREA_ID,"
      + " LEVEL2_AREA_ID, COUNTRY_CODE_2, PARTITION_ID) values (4, 'SAN FRANCISCO', 'SAN FRANCISCO', 'ENG', 2, 1, 4, 'US', 1)");
    try
    {
      CountryProfile cp2 = us("<parameters cache_admin_area=\"true\"/>");
      cp2.setSettlementAsCity("Y");
      list = new Settlement(cp2, "SAN FRANCISCO", null, null).resolve();
      // The settlement (area 3) comes first, then the municipality (area 4).
      assertEquals(2, list.size());
      assertEquals(3, ((Settlement)list.get(0)).getAreaId());
      assertEquals(4, ((Municipality)list.get(1)).getAreaId());
    }
    finally
    {
      // The delete runs even when an assert fails, so later tests and reruns see the original
      // data. The connection goes back to the config it came from.
      st.executeUpdate("delete from GC_AREA_US where AREA_ID = 4");
      st.close();
      cp.getConfig().release(conn);
    }
  }
}
