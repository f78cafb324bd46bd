package oracle.spatial.geocoder.common;

import java.util.Hashtable;

/**
 * The country names known to the geocoder, as the loaded parser profiles
 * register them: code2, code3, name, other names. Look-ups ignore case and
 * give null for what is not known.
 */
public class CountryNameTable
{
  /** key is any name or code in upper case, value is the country's entry */
  private static Hashtable countryHash = new Hashtable(30);

  public static void addCountryEntry(String[] entry)
  {
    if (entry == null || entry.length < 3)
      return;
    String[] row = new String[entry.length];
    for (int i = 0; i < entry.length; i++)
      row[i] = (entry[i] == null) ? null : entry[i].trim().toUpperCase();
    for (int i = 0; i < row.length; i++)
      if (row[i] != null && row[i].length() > 0)
        countryHash.put(row[i], row);
  }

  private static String[] getEntry(String country)
  {
    if (country == null)
      return null;
    return (String[])countryHash.get(country.trim().toUpperCase());
  }

  /** @return the ISO 3166 two letter code of the country */
  public static String getCountryCode2(String country)
  {
    String[] row = getEntry(country);
    return (row == null) ? null : row[0];
  }

  /** @return the country's name */
  public static String getCountryName(String country)
  {
    String[] row = getEntry(country);
    return (row == null) ? null : row[2];
  }
}
