package oracle.spatial.geocoder.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.common.GeocoderAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The address parser with the shipped US profile.
 */
public class AddressParserPoolTest
{
  static AddressParserPool pool = new AddressParserPool();

  @BeforeClass
  public static void loadProfiles()
  {
    AddressParserConfig.profilePath = "src/main/webapp/WEB-INF/parser_profiles";
    pool.loadProfilesFromFiles();
  }

  @Test
  public void parsesUnformattedLines()
  {
    GeocoderAddress a = pool.parse(new String[] {"123 N Main St Apt 4", "San Francisco, CA 94102"}, "US");
    assertEquals("123", a.houseNumber);
    assertEquals("N", a.streetPrefix);
    assertEquals("MAIN", a.baseName);
    assertEquals("ST", a.streetType);
    assertEquals("APT 4", a.secUnit);
    assertEquals("SAN FRANCISCO", a.builtUpArea);
    assertEquals("CA", a.order1);
    assertEquals("94102", a.postalCode);

    a = pool.parse(new String[] {"500 Market Street", "Springfield, Massachusetts 01101-1234"}, "United States");
    assertEquals("MARKET", a.baseName);
    assertEquals("MA", a.order1);
    assertEquals("01101", a.postalCode);
    assertEquals("1234", a.postalAddonCode);
  }

  @Test
  public void countryWithoutProfileGivesNull()
  {
    assertNull(pool.parse(new String[] {"1 Hauptstrasse", "10115 Berlin"}, "DE"));
  }

  @Test
  public void regionNotInListStaysOutOfTheCity()
  {
    GeocoderAddress a = new GeocoderAddress();
    a.street = "12 Oak Ave";
    a.builtUpArea = "Boston";
    a.order1 = "Mass";
    a.country = "US";
    pool.parse(a);
    assertEquals("BOSTON", a.builtUpArea);
    assertEquals("MASS", a.order1);
  }

  @Test
  public void parserFromTheProfileTablesParsesAsTheFileOne() throws Exception
  {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@localhost:1521:gcdemo");
    ds.setUser("scott");
    ds.setPassword("tiger");
    AddressParser db = new AddressParserPool().addParserFromDB(ds.getConnection(), "US", "SCOTT");
    String[][] inputs = {{"123 N Main St Apt 4", "San Francisco, CA 94102"},
                         {"PO Box 77", "Springfield, Massachusetts 01101-1234"}};
    for (int i = 0; i < inputs.length; i++)
    {
      GeocoderAddress a = pool.parse(inputs[i], "US");
      GeocoderAddress b = new GeocoderAddress();
      b.unformattedAddressLines = inputs[i];
      b.country = "US";
      db.parse(b);
      assertEquals(a.toString(), b.toString());
    }
  }
}
