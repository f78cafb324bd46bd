/*
 * Checks how MatchMode turns a mode name into seven match flags, and how CountryNameTable maps
 * codes and names. flags renders the flags in a fixed order so that each mode takes one assert.
 */
package oracle.spatial.geocoder.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The match mode flags and the country look-ups the geocoder relies on.
 */
public class MatchModeTest
{
  private static String flags(MatchMode m)
  {
    // The order is house number, street type, suffix/prefix, base name, postal code, built-up area
    // and POI name; T means that part must match.
    return "" + (m.matchHouseNumber ? 'T' : 'F') + (m.matchStreetType ? 'T' : 'F')
      + (m.matchStreetSuffixPrefix ? 'T' : 'F') + (m.matchBaseName ? 'T' : 'F')
      + (m.matchPostalCode ? 'T' : 'F') + (m.matchBuiltupArea ? 'T' : 'F') + (m.matchPoiName ? 'T' : 'F');
  }

  @Test
  public void eachModeRelaxesItsParts()
  {
    assertEquals("TTTTTTT", flags(new MatchMode("EXACT")));
    // A lower-case name is accepted, and relaxing the street type also clears the suffix/prefix
    // flag.
    assertEquals("TFFTTTT", flags(new MatchMode("relax_street_type")));
    assertEquals("TTTTTTF", flags(new MatchMode("RELAX_POI_NAME")));
    assertEquals("FFFTTTT", flags(new MatchMode("RELAX_HOUSE_NUMBER")));
    assertEquals("FFFFTTT", flags(new MatchMode("RELAX_BASE_NAME")));
    assertEquals("FFFFFTT", flags(new MatchMode("RELAX_POSTAL_CODE")));
    assertEquals("FFFFFFT", flags(new MatchMode("RELAX_BUILTUP_AREA")));
    assertEquals("FFFFFFF", flags(new MatchMode("RELAX_ALL")));
    // With mask 66, only the street type and the POI name are relaxed.
    assertEquals("TFTTTTF", flags(new MatchMode("RELAX_MASK=66")));
  }

  @Test
  public void nullOrUnknownIsDefault()
  {
    // For null, the name becomes DEFAULT and the flags equal RELAX_POSTAL_CODE's. An unknown name
    // such as NEAREST falls back to DEFAULT as well.
    MatchMode m = new MatchMode(null);
    assertEquals("DEFAULT", m.matchModeStr);
    assertEquals(flags(new MatchMode("RELAX_POSTAL_CODE")), flags(m));
    assertEquals("DEFAULT", new MatchMode("NEAREST").matchModeStr);
    assertFalse(m.parseOnly);
    assertTrue(new MatchMode("PARSE_ONLY").parseOnly);
  }

  @Test
  public void countryNamesAndCodes()
  {
    // The table is static, so this entry stays for the rest of the JVM. Look-ups ignore case and
    // surrounding blanks, match the two-letter code, the three-letter code or any name, and return
    // names upper-cased.
    CountryNameTable.addCountryEntry(new String[] {"NZ", "NZL", "New Zealand", "Aotearoa"});
    assertEquals("NZ", CountryNameTable.getCountryCode2("nzl"));
    assertEquals("NZ", CountryNameTable.getCountryCode2(" aotearoa "));
    assertEquals("NZ", CountryNameTable.getCountryCode2("NZ"));
    assertEquals("NEW ZEALAND", CountryNameTable.getCountryName("Nz"));
    // An unknown name, and likewise a null code, give null rather than an exception.
    assertNull(CountryNameTable.getCountryCode2("Atlantis"));
    assertNull(CountryNameTable.getCountryName(null));
  }
}
