/*
 * Tests address parsing with the US profile files of the web application, and with the same
 * profile read from the SCOTT schema's tables. The shared pool loads the profiles once, after
 * profilePath is set. usProfileWith makes variants by replacing text in us.ppr and loading the
 * result from a temporary file, so a test can add sections or formats without touching the shipped
 * file.
 */
package oracle.spatial.geocoder.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.common.GeocoderAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The address parser with the shipped US profile.
 */
public class AddressParserPoolTest
{
  /**
   * Shared by all tests; it holds the parsers loaded from the profile files.
   */
  static AddressParserPool pool = new AddressParserPool();

  @BeforeClass
  public static void loadProfiles()
  {
    // Must be set before loadProfilesFromFiles, which reads this directory; usProfileWith also
    // reads us.ppr from here.
    AddressParserConfig.profilePath = "src/main/webapp/WEB-INF/parser_profiles";
    pool.loadProfilesFromFiles();
  }

  /** The US profile with some of its text replaced (pairs of what, by what), read from a file. */
  static AddressFormatProfile usProfileWith(String... replacements) throws Exception
  {
    String text = new String(Files.readAllBytes(new File(AddressParserConfig.profilePath, "us.ppr").toPath()), "UTF-8");
    // Pairs are applied in order, each to the result of the one before, and String.replace
    // substitutes every occurrence. An odd count of arguments throws on the last pair.
    for (int i = 0; i < replacements.length; i += 2)
      text = text.replace(replacements[i], replacements[i + 1]);
    // The file is removed only when the JVM exits, so each call leaves a new one until then.
    File file = File.createTempFile("test", ".ppr");
    file.deleteOnExit();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return new AddressFormatProfile(file.getPath());
  }

  @Test
  public void parsesUnformattedLines()
  {
    // The first line holds the street, the last the city, state and ZIP. Compass words, street
    // types and the unit are split out and upper-cased.
    GeocoderAddress a = pool.parse(new String[] {"123 N Main St Apt 4", "San Francisco, CA 94102"}, "US");
    assertEquals("123", a.houseNumber);
    assertEquals("N", a.streetPrefix);
    assertEquals("MAIN", a.baseName);
    assertEquals("ST", a.streetType);
    assertEquals("APT 4", a.secUnit);
    assertEquals("SAN FRANCISCO", a.builtUpArea);
    assertEquals("CA", a.order1);
    assertEquals("94102", a.postalCode);

    // The country may be given by name. The full state name becomes MA, and a ZIP+4 splits into
    // 01101 and 1234.
    a = pool.parse(new String[] {"500 Market Street", "Springfield, Massachusetts 01101-1234"}, "United States");
    assertEquals("MARKET", a.baseName);
    assertEquals("MA", a.order1);
    assertEquals("01101", a.postalCode);
    assertEquals("1234", a.postalAddonCode);

    // APT12, without a blank, is still recognized as the unit, and street holds the prefix-free
    // "POLK ST".
    a = pool.parse(new String[] {"20 Polk St Apt12", "San Francisco, CA 94103"}, "US");
    assertEquals("POLK ST", a.street);
    assertEquals("APT12", a.secUnit);

    // A line holding only the country's name is kept as the built-up area, not dropped as the
    // country.
    a = pool.parse(new String[] {"United States"}, "US");
    assertEquals("UNITED STATES", a.builtUpArea);
  }

  @Test
  public void countryWithoutProfileGivesNull()
  {
    // No DE profile is loaded, so parse returns null rather than using the US rules.
    assertNull(pool.parse(new String[] {"1 Hauptstrasse", "10115 Berlin"}, "DE"));
  }

  @Test
  public void regionNotInListStaysOutOfTheCity()
  {
    // Parsing fields already split: MASS is not in the state list, so it stays in order1,
    // upper-cased, and is not merged into the city.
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
    // The parser from SCOTT's tables must give the same toString as the file parser, for a street
    // address and for a PO box.
    AddressParser db = new AddressParserPool().addParserFromDB(scott(), "US", "SCOTT");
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

  @Test
  public void streetTypeRowWithoutPositionReadsAsTheFileRow() throws Exception
  {
    // A one-row STREET_TYPE_KEYWORD result with a NULL position must convert to the same array as
    // the file line whose first field is empty.
    ResultSet rs = scott().createStatement().executeQuery("select 'STREET_TYPE_KEYWORD' section_label,"
      + " null position, 'S' separateness, 'ST' output_keyword, SDO_KEYWORDARRAY('STREET', 'ST') keywords from dual");
    AddressFormatProfile profile = new AddressFormatProfile();
    assertArrayEquals(profile.readStringArray(", S, ST, STREET, ST"), profile.updateTableDB(rs, null)[0]);
  }

  @Test
  public void attachedStreetTypeBeforeTheBaseName() throws Exception
  {
    // Inserts an IN_LINE_STREET_TYPE_KEYWORD section with RUE and WEG ahead of
    // STREET_TYPE_KEYWORD. A street written as one word must then be split, e.g. Rueroyale into
    // type RUE and base name ROYALE.
    GenericAddressParser parser = new GenericAddressParser(usProfileWith("STREET_TYPE_KEYWORD\n",
      "IN_LINE_STREET_TYPE_KEYWORD\n{\nP, N, RUE, RUE\nB, N, WEG, WEG\n}\n\nSTREET_TYPE_KEYWORD\n"));
    String[][] streets = {{"Rueroyale", "RUE", "ROYALE"}, {"Wegberg", "WEG", "BERG"}};
    for (int i = 0; i < streets.length; i++)
    {
      GeocoderAddress a = new GeocoderAddress();
      a.street = streets[i][0];
      parser.parse(a);
      assertEquals(streets[i][1], a.streetType);
      assertEquals(streets[i][2], a.baseName);
    }
  }

  @Test
  public void formatsOfTheProfile() throws Exception
  {
    // Adds a common dictionary mapping SAINT to ST, a PO box form led by a secondary unit, and a
    // house-number form "#0*" that is effective for 1-2.
    AddressFormat format = new AddressFormat(usProfileWith(
      "ADDRESS_FORMAT_STRING", "COMMON_KEYWORD_DICTIONARY\n{\nSAINT, ST\n}\n\nADDRESS_FORMAT_STRING",
      "<format form=\"$[PB] 0*\"/>", "<format form=\"$[PB] 0*\"/><format form=\"$[SU] 2* $[PB] 0*\"/>",
      "<format form=\"0*\"/>", "<format form=\"0*\"/><format form=\"#0*\" effective=\"1-2\"/>"));
    // The look-up goes from the short form back to the word: ST gives SAINT.
    assertEquals("SAINT", format.lookupCommonDictionary("ST"));

    String[] tokens = {"STE", "4", "POST", "OFFICE", "BOX", "12"};
    // All six tokens are consumed, and tokens[0] takes the whole match with POST OFFICE BOX
    // shortened to PO BOX.
    assertEquals(6, format.matchAndReplacePoBox(tokens, 0));
    assertEquals("STE 4 PO BOX 12", tokens[0]);

    tokens = new String[] {"#12", "MAIN", "ST"};
    // One token is consumed, and the # is stripped so that tokens[0] becomes 12.
    assertEquals(1, format.matchAndReplaceHouseNumber(tokens, 0));
    assertEquals("12", tokens[0]);
  }

  @Test(timeout = 10000)
  public void dollarSignOfTheInputIsNotExpandedAgain() throws Exception
  {
    // The output puts the matched house number after NO. For the input 12$, the result is NO 12$:
    // the $ coming from the input is kept as it is, and the timeout fails the test if substitution
    // keeps going.
    AddressFormat format = new AddressFormat(usProfileWith("<format form=\"0*\"/>", "<format form=\"0*3\" output=\"NO $\"/>"));
    assertEquals("NO 12$", format.getHouseNumber("12$"));
  }

  /**
   * Opens a new connection to gcdemo as scott on each call; callers do not close it.
   */
  static Connection scott() throws Exception
  {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@localhost:1521:gcdemo");
    ds.setUser("scott");
    ds.setPassword("tiger");
    return ds.getConnection();
  }
}
