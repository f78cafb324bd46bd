package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * The match mode of a geocode request: which address parts must match.
 * EXACT: all; RELAX_STREET_TYPE: not the street type, prefix, suffix;
 * RELAX_POI_NAME: not the POI name; RELAX_HOUSE_NUMBER: nor the house number;
 * RELAX_BASE_NAME: nor the base name; RELAX_POSTAL_CODE (= DEFAULT, ADMIN_BOUND,
 * POSTALCODE, PARSE_ONLY): nor the postal code; RELAX_BUILTUP_AREA: nor the city;
 * RELAX_ALL: nothing. RELAX_MASK=n relaxes one part per bit of n: 1 house number,
 * 2 street type, 4 prefix and suffix, 8 base name, 16 postal code, 32 city, 64 POI name.
 * Null or unknown is DEFAULT.
 */
public class MatchMode implements Serializable
{
  public String matchModeStr = "DEFAULT";
  public boolean parseOnly = false;
  public boolean matchHouseNumber = true;
  public boolean matchStreetType = true;
  public boolean matchStreetSuffixPrefix = true;
  public boolean matchBaseName = true;
  public boolean matchPostalCode = true;
  public boolean matchBuiltupArea = true;
  public boolean matchPoiName = true;

  public MatchMode(String mode)
  {
    if (mode != null && mode.trim().length() > 0)
      matchModeStr = mode.trim().toUpperCase();
    int relax;
    if (matchModeStr.equals("EXACT"))
      relax = 0;
    else if (matchModeStr.equals("RELAX_STREET_TYPE"))
      relax = 2 | 4;
    else if (matchModeStr.equals("RELAX_POI_NAME"))
      relax = 64;
    else if (matchModeStr.equals("RELAX_HOUSE_NUMBER"))
      relax = 1 | 2 | 4;
    else if (matchModeStr.equals("RELAX_BASE_NAME"))
      relax = 1 | 2 | 4 | 8;
    else if (matchModeStr.equals("RELAX_BUILTUP_AREA"))
      relax = 1 | 2 | 4 | 8 | 16 | 32;
    else if (matchModeStr.equals("RELAX_ALL"))
      relax = 127;
    else if (matchModeStr.startsWith("RELAX_MASK="))
    {
      try { relax = Integer.parseInt(matchModeStr.substring(11).trim()); }
      catch (NumberFormatException e) { relax = 1 | 2 | 4 | 8 | 16; }
    }
    else
    {
      if (!(matchModeStr.equals("RELAX_POSTAL_CODE") || matchModeStr.equals("ADMIN_BOUND")
            || matchModeStr.equals("POSTALCODE") || matchModeStr.equals("PARSE_ONLY")))
        matchModeStr = "DEFAULT";
      parseOnly = matchModeStr.equals("PARSE_ONLY");
      relax = 1 | 2 | 4 | 8 | 16;
    }
    matchHouseNumber = (relax & 1) == 0;
    matchStreetType = (relax & 2) == 0;
    matchStreetSuffixPrefix = (relax & 4) == 0;
    matchBaseName = (relax & 8) == 0;
    matchPostalCode = (relax & 16) == 0;
    matchBuiltupArea = (relax & 32) == 0;
    matchPoiName = (relax & 64) == 0;
  }
}
