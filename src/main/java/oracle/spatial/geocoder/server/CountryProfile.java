/*
 * Holds one country's geocoder settings, filled by setters after construction, and derives from
 * them the qualified names of the country's data tables, its SRID as a number, and whether each
 * admin level is cached, allowed or required. A table name is the owner prefix, a GC_ base name
 * and the table suffix, so setGCUsername and setTableSuffix must run before any name is read. The
 * admin area and postal code caches are built from a caller's connection and count as cached only
 * while they report themselves valid. Flag setters take only a trimmed "Y", in either case, as
 * true.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;

/**
 * The geocoder's settings for one country: a row of GC_COUNTRY_PROFILE,
 * the names of the country's data tables, its caches and its database.
 */
public class CountryProfile
{
  private GeocoderConfig config = null;
  private String countryName = null;
  private String countryCode2 = null;
  private String countryCode3 = null;
  /**
   * Four slots with the primary language first; getPrimaryLangCode reads slot 0, which is null
   * until setLanguageCode runs.
   */
  private String[] langCodes = new String[4];
  private int numberAdminLevels = 0;
  private int settlementLevel = 0;
  private int municipalityLevel = 0;
  private int regionLevel = 0;
  private boolean settlementOptional = false;
  private boolean municipalityOptional = false;
  private boolean regionOptional = false;
  private boolean postalCodeInSettlement = false;
  private boolean settlementAsCity = false;
  private String tableSuffix = "";
  private boolean separatePrefix = true;
  private boolean separateSuffix = true;
  /**
   * The three separation flags start true, but setSeperateFields turns each one off unless its
   * flag is "Y", including when the flag is null.
   */
  private boolean separateStreetType = true;
  private String dbHost = "";
  private String dbSid = "";
  private String dbPort = "";
  private String dbMode = null;
  private String dbUser = "";
  private String dbPassword = null;
  /** "" or the owner of the geocoder tables with a trailing dot */
  private String gcUsername = "";
  private boolean useSoundex = false;
  /**
   * Kept when setVersion gets null or blank text.
   */
  private String version = "0.1";
  private boolean timeZoneAllowed = false;
  private int cachedAdminAreaLevel = 0;
  private AdminAreaCache adminAreaCache = null;
  private PostalCodeCache postalCodeCache = null;
  /**
   * Null until setSrid runs; getSridInt then gives 0.
   */
  private String srid = null;

  public CountryProfile(String countryName, String countryCode2, String countryCode3, GeocoderConfig config)
  {
    this.countryName = countryName;
    // Only code2 is trimmed and upper-cased, and a null code2 throws NullPointerException; the
    // name and code3 are stored as given.
    this.countryCode2 = countryCode2.trim().toUpperCase();
    this.countryCode3 = countryCode3;
    this.config = config;
  }

  /**
   * " y " gives true; null, "N" and "YES" give false.
   */
  private static boolean isYes(String flag)
  {
    return flag != null && flag.trim().equalsIgnoreCase("Y");
  }

  public void setLanguageCode(String lang1, String lang2, String lang3, String lang4)
  {
    langCodes = new String[] {lang1, lang2, lang3, lang4};
  }

  public void setAdminLevel(int numberAdminLevels, int settlementLevel, int municipalityLevel, int regionLevel)
  {
    this.numberAdminLevels = numberAdminLevels;
    this.settlementLevel = settlementLevel;
    this.municipalityLevel = municipalityLevel;
    this.regionLevel = regionLevel;
  }

  public void setOptionalAdminLevel(String settlement, String municipality, String region)
  {
    settlementOptional = isYes(settlement);
    municipalityOptional = isYes(municipality);
    regionOptional = isYes(region);
  }

  public void setPostalCodeInSettlement(String flag)
  {
    postalCodeInSettlement = isYes(flag);
  }

  public void setSettlementAsCity(String flag)
  {
    settlementAsCity = isYes(flag);
  }

  public void setTableSuffix(String suffix)
  {
    tableSuffix = (suffix == null) ? "" : suffix.trim();
  }

  public void setSeperateFields(String prefix, String suffix, String streetType)
  {
    separatePrefix = isYes(prefix);
    separateSuffix = isYes(suffix);
    separateStreetType = isYes(streetType);
  }

  public void setDBConnectionInfo(String host, String sid, String port, String mode, String user, String password)
  {
    // Null host, SID, port and user become empty strings, while a null mode or password stays
    // null.
    dbHost = (host == null) ? "" : host;
    dbSid = (sid == null) ? "" : sid;
    dbPort = (port == null) ? "" : port;
    dbMode = mode;
    dbUser = (user == null) ? "" : user;
    dbPassword = password;
  }

  public void setGCUsername(String gcUsername)
  {
    // " gc " becomes "GC.", so getAreaTableName returns "GC.GC_AREA" plus the suffix; null or
    // blank leaves the table names unqualified.
    if (gcUsername == null || gcUsername.trim().length() == 0)
      this.gcUsername = "";
    else
      this.gcUsername = gcUsername.trim().toUpperCase() + ".";
  }

  public void setUseSoundex(boolean useSoundex)
  {
    this.useSoundex = useSoundex;
  }

  public void setVersion(String version)
  {
    if (version != null && version.trim().length() > 0)
      this.version = version.trim();
  }

  /**
   * Can only switch the flag on; nothing here switches it off again.
   */
  public void setTimeZoneAllowed()
  {
    timeZoneAllowed = true;
  }

  public void setSrid(String srid)
  {
    this.srid = srid;
  }

  /** caches the admin areas up to the level */
  public void loadAdminArea2Cache(Connection conn, int level)
  {
    // The level is recorded before the cache is built, because isCached compares each admin level
    // against it.
    cachedAdminAreaLevel = level;
    adminAreaCache = new AdminAreaCache(conn, this);
  }

  public void loadPostalCode2Cache(Connection conn)
  {
    postalCodeCache = new PostalCodeCache(conn, this);
  }

  public GeocoderConfig getConfig() { return config; }
  public String getCountryCode2() { return countryCode2; }
  public String getPrimaryLangCode() { return langCodes[0]; }
  public String getTableSuffix() { return tableSuffix; }
  public String getGCUsername() { return gcUsername; }
  public String getDBUser() { return dbUser; }
  public String getDBHost() { return dbHost; }
  public String getDBSid() { return dbSid; }
  /**
   * A fixed column name; ReverseGeocoder joins road segments to roads on it.
   */
  public String getPartitionKeyColumnName() { return "PARTITION_ID"; }
  public String getVersion() { return version; }
  public String getSrid() { return srid; }

  public int getSridInt()
  {
    try
    {
      // Null or non-numeric text gives 0, so " 4326 " gives 4326 and a missing SRID gives 0.
      return Integer.parseInt(srid.trim());
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * With owner "GC." and suffix "_US" this gives "GC.GC_AREA_US"; the other table names below
   * follow the same pattern.
   */
  public String getAreaTableName() { return gcUsername + "GC_AREA" + tableSuffix; }
  public String getRoadTableName() { return gcUsername + "GC_ROAD" + tableSuffix; }
  public String getRoadSegmentTableName() { return gcUsername + "GC_ROAD_SEGMENT" + tableSuffix; }
  public String getAddressPointTableName() { return gcUsername + "GC_ADDRESS_POINT" + tableSuffix; }
  public String getIntersectionTableName() { return gcUsername + "GC_INTERSECTION" + tableSuffix; }
  public String getPOITableName() { return gcUsername + "GC_POI" + tableSuffix; }
  public String getPostalCodeTableName() { return gcUsername + "GC_POSTAL_CODE" + tableSuffix; }

  public int getSettlementLevel() { return settlementLevel; }
  public int getMunicipalityLevel() { return municipalityLevel; }
  public int getRegionLevel() { return regionLevel; }
  public int getCachedAdminAreaLevel() { return cachedAdminAreaLevel; }
  public AdminAreaCache getAdminAreaCache() { return adminAreaCache; }
  public PostalCodeCache getPostalCodeCache() { return postalCodeCache; }

  private boolean isCached(int level)
  {
    // A level counts as cached only when it lies between 1 and the cached level and the cache is
    // valid: with cached level 2, region 1, municipality 2 and settlement 3, the region and
    // municipality count as cached and the settlement does not.
    return adminAreaCache != null && adminAreaCache.isValid() && level > 0 && level <= cachedAdminAreaLevel;
  }

  public boolean regionIsCached() { return isCached(regionLevel); }
  public boolean municipalityIsCached() { return isCached(municipalityLevel); }
  public boolean settlementIsCached() { return isCached(settlementLevel); }
  public boolean postalCodeIsCached() { return postalCodeCache != null && postalCodeCache.isValid(); }

  /**
   * A level of 0 means the country has no such area, so it is neither allowed nor required.
   */
  public boolean regionIsAllowed() { return regionLevel > 0; }
  public boolean municipalityIsAllowed() { return municipalityLevel > 0; }
  public boolean regionIsOptional() { return regionOptional; }
  public boolean municipalityIsOptional() { return municipalityOptional; }
  /**
   * Required means allowed and not flagged optional; a region at level 0 is not required even when
   * the optional flag is off.
   */
  public boolean regionIsRequired() { return regionIsAllowed() && !regionOptional; }
  public boolean municipalityIsRequired() { return municipalityIsAllowed() && !municipalityOptional; }
  public boolean treatSettlementAsCity() { return settlementAsCity; }

  public boolean seperatePrefix() { return separatePrefix; }
  public boolean seperateSuffix() { return separateSuffix; }
  public boolean seperateStreetType() { return separateStreetType; }
  public boolean useSoundex() { return useSoundex; }
  public boolean timeZoneAllowed() { return timeZoneAllowed; }
}
