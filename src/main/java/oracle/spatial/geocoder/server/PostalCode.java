/*
 * Holds one postal-code row with its settlement, municipality and region, and resolves a partly
 * filled instance (code, addon, language, optional settlement) into matching rows. resolve reads
 * from the country's PostalCodeCache when the profile caches postal codes, and otherwise queries
 * the profile's postal code table. getPostalCodesByLanguage then cuts the rows down to one per
 * area, preferring the requested language. On the database path, findPostalCode writes its rows
 * into the shared list field, so resolveInDB reads list after every call; Canadian codes get extra
 * retries. Matched rows become a GeocoderAddress through toAddress, or a Settlement or
 * Municipality through toArea.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.util.Logger;

/**
 * The <code>PostalCode</code> represents a postal code record together with
 * the settlement, municipality and region it belongs to.
 * The class also serves as the <code>PostalCode</code> cache entry for quick
 * postal code range query.
 */
public class PostalCode {
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AdminAreaTable");

  /**
   * Supplies table names, cache access and admin-level rules, and toAddress and toArea dereference
   * it. Rows built by the 14-argument constructor get it assigned afterwards by findPostalCode or
   * by the cache loader.
   */
  CountryProfile countryProfile = null;

  String postalCode = null;
  String addonCode = null;
  String settlementName = null;
  String municipalityName = null;
  String regionName = null;
  String languageCode = null;
  long settlementId = -1;
  long municipalityId = -1;
  long regionId = -1;
  /**
   * 1000 lies outside the valid range of both longitude and latitude, so an instance built by the
   * short constructors has no usable center.
   */
  double centerLongitude = 1000;
  double centerLatitude = 1000;
  long roadSegmentId = -1;
  String countryCode2 = null;
  /**
   * Filled from the profile's partition key column (column 13 of both queries) and used in every
   * deduplication key alongside the area IDs.
   */
  int dca = 0;
  /**
   * When true, toArea leaves isPostalCodeArea on the returned area as the area's constructor set
   * it, ignoring the argument.
   */
  boolean doNotSetIsPostalCodeArea = false;
  /**
   * Holds the rows of the last findPostalCode call. Each call replaces it with a new list, so
   * resolveInDB must read it straight after each query.
   */
  ArrayList list = null; 
  /** 
   * Constructor with countryProfile, postalCode, addonCode and languageCode 
   */ 
  public PostalCode(CountryProfile countryProfile,
                    String postalCode,
                    String addonCode,  
                    String languageCode) {
      // A query instance: its IDs stay at -1 and its names at null until resolve returns full
      // rows.
      this.countryProfile = countryProfile;
      this.postalCode = postalCode;
      this.addonCode = addonCode;
      this.languageCode = languageCode;
  }
  /** 
   * Constructor with countryProfile, postalCode, addonCode, languageCode, and 
   * settlementName 
   */ 
  public PostalCode(CountryProfile countryProfile,
                    String postalCode,
                    String addonCode, 
                    String languageCode, 
                    String settlementName) {
      this.countryProfile = countryProfile;
      this.postalCode = postalCode;
      this.addonCode = addonCode;
      this.languageCode = languageCode;
      this.settlementName = settlementName;
  }

  /** 
   * Constructor with postalCode addonCode settlementName municipalityName 
   * regionName languageCode settlementId municipalityId regionId centerLongitude 
   * centerLatitude roadSegmentId countryCode2 dca 
   */ 
  public PostalCode(String postalCode,
            String addonCode,
            String settlementName,
            String municipalityName,
            String regionName,
            String languageCode,
            long settlementId,
            long municipalityId,
            long regionId,
            double centerLongitude,
            double centerLatitude,
            long roadSegmentId,
            String countryCode2,
            int dca) {
    // A full row as read from the postal code table. countryProfile stays null here and must be
    // set before toAddress or toArea run.
    this.postalCode = postalCode;
    this.addonCode = addonCode;
    this.settlementName = settlementName;
    this.municipalityName = municipalityName;
    this.regionName = regionName;
    this.languageCode = languageCode;
    this.settlementId = settlementId;
    this.municipalityId = municipalityId;
    this.regionId = regionId;
    this.centerLongitude = centerLongitude;
    this.centerLatitude = centerLatitude;
    this.roadSegmentId = roadSegmentId;
    this.countryCode2 = countryCode2;
    this.dca = dca;
  }

  /**
   * Return the area ID for this <code>PostalCode</code> whichever is treated
   * as the AREA.
   * @return  the <code>areaId</code>. A Long.
   */ 
  public long getAreaId() {
    // Uses the same Road.stringsAreEqual null test as toArea, so the ID returned matches the kind
    // of area toArea builds from this row.
    if (!Road.stringsAreEqual( null, settlementName)) {
        return settlementId;
    }
    else {
        return municipalityId;
    }
  }
  /**
   * Convert to Address given the input address from which user requests this
   * <code>PostalCode</code>.
   */
  public GeocoderAddress toAddress(CountryProfile countryProfile, 
                                   GeocoderAddress inputAddress) {
    // Copies only id, match mode and input vector from inputAddress; its subArea and builtUpArea
    // steer the choices below. The SRID comes from the countryProfile argument, while the
    // municipality rules come from this.countryProfile.
    GeocoderAddress ga = new GeocoderAddress();
    ga.id = inputAddress.id;
    ga.postalCode = postalCode;
    ga.country = countryCode2;
    ga.dca = dca;
    ga.edgeId = roadSegmentId;
    ga.side = 'L';
    ga.settlement = settlementName;
    // municipality is filled only when the profile both allows municipalities and treats
    // settlements as cities.
    if (this.countryProfile.municipalityIsAllowed()) {
        if (this.countryProfile.treatSettlementAsCity() ) {
            ga.municipality = municipalityName;
        } 
    }
    // If a municipality exists and is allowed, the settlement is the built-up area only when the
    // input's subArea compares equal to null, municipality is not required and a settlement
    // exists. Otherwise the municipality is the built-up area and the settlement is the sub-area.
    // Example: input without sub-area, municipality optional, settlement X, municipality Y gives
    // builtUpArea X and no subArea.
    if (municipalityName != null && 
        this.countryProfile.municipalityIsAllowed()) {
        if ( (Road.stringsAreEqual(inputAddress.subArea,null)) &&
             !this.countryProfile.municipalityIsRequired() && 
             settlementName != null ) {
            ga.builtUpArea = settlementName;
        }
        else {
            ga.builtUpArea = municipalityName;
            ga.subArea = settlementName;
        }
    }
    else {
        ga.builtUpArea = settlementName;
    }
    ga.order1 = regionName;
    ga.coordinates = new double[2];
    ga.coordinates[0] = centerLongitude;
    ga.coordinates[1] = centerLatitude;

    // A template whose positions are overwritten below. The finished buffer is turned into
    // matchCode by Road.getMatchCode.
    ga.errorMessage = new StringBuffer("???????????281C??");

    // for match code
    ga.errorMessage.setCharAt(15, 'P');  // postal specified
    // BA - smart match builtuparea

    if ( inputAddress.builtUpArea == null) {
        // input has no built up area specified
        ga.errorMessage.setCharAt(10, 'B'); 
    }
    else if ( (municipalityName != null) &&
         municipalityName.equalsIgnoreCase(inputAddress.builtUpArea)) {
        ga.errorMessage.setCharAt(10, 'B'); 
    }
    else if ( (settlementName != null) &&
        settlementName.equalsIgnoreCase(inputAddress.builtUpArea)) {
        ga.errorMessage.setCharAt(10, 'B'); 
    }
    // Position 10 holds 'B' only if the input had no built-up area or it equals, ignoring case,
    // the municipality or settlement name. matchCode must be derived after all positions are
    // final.
    ga.matchCode = Road.getMatchCode(ga.errorMessage);
    ga.matchMode = inputAddress.matchMode;
    ga.setInputVector(inputAddress.getInputVector());
    ga.srid = countryProfile.getSridInt();
    return ga;
  }
  /**
   * Convert it to <code>AdminArea</code>: a <code>Settlement</code> when a
   * settlement name is present, otherwise a <code>Municipality</code>.
   */
  public AdminArea toArea(boolean isPostalCodeArea) {
     // A Settlement is built unless Road.stringsAreEqual finds settlementName equal to null;
     // otherwise a Municipality. Both copy the center, codes, language, region and road segment
     // from this row.
     if (!Road.stringsAreEqual(settlementName,  null)) {
         Settlement s =  
             new Settlement(countryProfile, settlementName, 
                            municipalityName, regionName); 
         if (!doNotSetIsPostalCodeArea) {
             s.isPostalCodeArea = isPostalCodeArea;
         }
         s.adminLevel = countryProfile.getSettlementLevel();
         s.areaId = settlementId;
         s.areaName = settlementName;
         s.realName = settlementName;
         s.centerLatitude = centerLatitude;
         s.centerLongitude = centerLongitude;
         s.countryCode2 = countryCode2;
         s.countryProfile = countryProfile;
         s.dca = dca;
         s.languageCode = languageCode;
         s.regionId = regionId;
         s.regionName = regionName;
         s.roadSegmentId = roadSegmentId;
         s.postalCode = postalCode;
         // The settlement's municipalityName is assigned here only when the profile allows
         // municipalities.
         if (countryProfile.municipalityIsAllowed()) {
             s.municipalityName = municipalityName;
         }
         // The municipality ID goes into the levelN slot that matches the profile's municipality
         // level; for example, level 3 fills level3AreaId. Any level outside 1 to 7 records no
         // municipality ID.
         int mLevel = countryProfile.getMunicipalityLevel();
         if (mLevel == 1) {
             s.level1AreaId = municipalityId;
         }
         else if (mLevel == 2) {
             s.level2AreaId = municipalityId;
         }
         else if (mLevel == 3) {
             s.level3AreaId = municipalityId;
         }
         else if (mLevel == 4) {
             s.level4AreaId = municipalityId;
         }
         else if (mLevel == 5) {
             s.level5AreaId = municipalityId;
         }
         else if (mLevel == 6) {
             s.level6AreaId = municipalityId;
         }
         else if (mLevel == 7) {
             s.level7AreaId = municipalityId;
         }
         return s;
        }
        else {
         // With no settlement the municipality is the area: adminLevel is the profile's
         // municipality level and areaId is municipalityId.
         Municipality m = 
             new Municipality(countryProfile,  municipalityName,  regionName);
             if (!doNotSetIsPostalCodeArea) {
                 m.isPostalCodeArea = isPostalCodeArea;
             }
             m.adminLevel = countryProfile.getMunicipalityLevel();
             m.areaId = municipalityId;
             m.areaName = municipalityName;
             m.realName = municipalityName;
             m.centerLatitude = centerLatitude;
             m.centerLongitude = centerLongitude;
             m.countryCode2 = countryCode2;
             m.countryProfile = countryProfile;
             m.dca = dca;
             m.languageCode = languageCode;
             m.postalCode = postalCode;
             m.regionId = regionId;
             m.regionName = regionName;
             m.roadSegmentId = roadSegmentId;
             return m;
        }
    }

  /**
   * Resolves the PostalCode, either from the in-memory cache or from the
   * database, and filters the result by language.
   */
   public 
   ArrayList resolve(AddressFormat af) {
    // A null result from either path is passed through as null by getPostalCodesByLanguage.
    ArrayList al = null;
    if ( countryProfile.postalCodeIsCached() ) {
        al = resolveInMemory();
    }
    else { // from DB
        al = resolveInDB(af);
    }
    return getPostalCodesByLanguage(al,  this.languageCode);
  }
  
  /*
  *Filter the input ArrayList of postal code and return one per area, preferring
  *the requested language.
  *
  *@param al ArrayList of postal codes 
  *@param languageCode for a specific language, <code>null</code> for any
  * one available and the call will change the input al too.
  * Note: the postal codes that are returned are removed from the input list.
  */
  
  public static ArrayList getPostalCodesByLanguage(ArrayList al, 
                                                   String languageCode) {
      if (al == null) {
          return null;
      }
      // Keys combine the area's getDca() and getAreaId() from toArea. Example with language FR and
      // rows (area 5, EN), (area 5, FR), (area 7, FR): the first pass keeps (5,FR) and (7,FR). The
      // second pass skips (5,EN) because area 5 is already covered, so (5,EN) stays behind in al.
      ArrayList alNew = new ArrayList(1); 
      Hashtable byAreaAndLanguage = new Hashtable(10);
      Hashtable byArea = new Hashtable(10);
      PostalCode p = null;
      if (languageCode != null) {
          // find all postal code for this language  
          for (int i = 0; i < al.size(); i++) {
              p = (PostalCode)al.get(i);
              if (p.languageCode.equalsIgnoreCase(languageCode)) {
                  AdminArea a = p.toArea(true);
                  if (byArea.get(a.getDca() + ":" + a.getAreaId() + "") == null) {
                      alNew.add(p); 
                      // Removing at i and then stepping i back keeps the loop on the element that
                      // shifted into slot i. This is why kept rows vanish from the caller's list.
                      al.remove(i);
                      byAreaAndLanguage.put(a.getDca() + ":" + a.getAreaId() + languageCode,  p);
                      byArea.put(a.getDca() + ":" + a.getAreaId() + "",  p);
                      i--;
                  }
              }
          }
          // fill in areas not covered by the requested language
          for (int i = 0; i < al.size(); i++) {
              p = (PostalCode)al.get(i);
              AdminArea a = p.toArea(true);
              if (byArea.get(a.getDca() + ":" + a.getAreaId() + "") == null) {
                  alNew.add(p); 
                  al.remove(i);
                  byArea.put(a.getDca() + ":" + a.getAreaId() + "",  p);
                  i--;
              }
          }
      } // end of language code handling
      else { // keep one postal code per area and language
          // Without a language, one row is kept per area and language pair, so the same area can
          // appear once for each language.
          for (int i = 0; i < al.size(); i++) {
              p = (PostalCode)al.get(i);
              AdminArea a = p.toArea(true);
              if (byAreaAndLanguage.get(a.getDca() + ":" + a.getAreaId() + p.languageCode) == null) {
                  alNew.add(p); 
                  al.remove(i);
                  byAreaAndLanguage.put(a.getDca() + ":" + a.getAreaId() + p.languageCode,  p);
                  i--;
              }
          }
      }
      return alNew;
  }

  /**
   * Resolves the PostalCode from the in-memory cache.
   */
  private  ArrayList resolveInMemory() {
    return 
        countryProfile.getPostalCodeCache().getPostalCode(postalCode, addonCode, languageCode);
  }

  private 
  ArrayList resolveInDB(AddressFormat af) {
    ArrayList al = null;
    String sql2=null; // for CA postal code only
    String countryCode2 = countryProfile.getCountryCode2();
    String pc1 = postalCode;
    String pc2 = postalCode;
    String sql = "select " + 
    "/*+ INDEX(pt, IDX" + countryProfile.getTableSuffix() + 
          "_POSTCODE) */ " +
    "POSTAL_CODE,SETTLEMENT_NAME,MUNICIPALITY_NAME,REGION_NAME," + 
    "LANG_CODE,SETTLEMENT_ID,MUNICIPALITY_ID,REGION_ID,CENTER_LONG," +
    "CENTER_LAT,ROAD_SEGMENT_ID,COUNTRY_CODE_2," +
    countryProfile.getPartitionKeyColumnName() +
    " from " + 
    countryProfile.getPostalCodeTableName() + " pt" + 
    " WHERE COUNTRY_CODE_2 = :1 ";
    // When the query instance carries a non-blank settlement name, rows without a settlement name
    // are excluded.
    String settlementCond = ""; 
    if (this.settlementName != null && 
        this.settlementName.trim().length() > 0) {
        settlementCond = " AND settlement_name IS NOT NULL";
    }
    // If the partition key column is DCA no ordering is requested; otherwise rows with more
    // streets come first.
    String orderBy = 
    ("DCA".equalsIgnoreCase(countryProfile.getPartitionKeyColumnName()))?"":
        " order by num_streets desc";
    // With an addon code the postal code is matched as a prefix, and the addon is checked against
    // row endings further down. Example: code A1 with addon 23 queries LIKE 'A1%' and then prefers
    // rows ending in 23.
    if (this.addonCode != null && 
        this.addonCode.trim().length() > 0) {
        sql += "and postal_code LIKE :2" + settlementCond +  
                orderBy;
        pc1 = pc1 + "%";
    } else {
        if (countryCode2.equalsIgnoreCase("CA")) {
            // prefix query on the first three characters, used as fallback
            sql2 = sql + "and postal_code LIKE :2" + settlementCond + 
            orderBy;
            // pc2 is cut only when it has at least three characters; a shorter code goes to the
            // LIKE without a wildcard.
            if (pc2 != null && pc2.length() > 2) {
                pc2 = pc2.substring(0, 3) + "%";
            }
        }
        sql += "and postal_code = :2" + settlementCond + 
        orderBy; 
    }
    // findPostalCode stores its rows in this.list rather than returning them, so list is checked
    // after each call. A failed query is only logged and leaves list empty or partly filled.
    findPostalCode(sql, countryCode2, pc1,  af);
    // workaround for finding Canadian postal codes
    // CA: M5A1C5 => M5A 1C5, then M5A%
    if (this.list.size() == 0 && countryCode2.equalsIgnoreCase("CA") ) {
        // check whether it has space in the middle of postal code
        if (pc1 != null 
              && pc1.indexOf(" ") == -1 
          && pc1.length() == 6) 
        {
            // Only a six-character code without a space gets the spaced retry; any other Canadian
            // code goes straight to the prefix query.
            findPostalCode(sql,  countryCode2, 
                     pc1.substring(0,  3) + " " + 
                     pc1.substring(3, pc1.length()),  af);
            if (this.list.size() == 0) {
                findPostalCode(sql2,  countryCode2, pc2,  af);
            }
        }
        else {
            findPostalCode(sql2,  countryCode2, pc2,  af);
        }
        if (this.list.size() == 0 ) return null;
    }
    else if (this.list.size() == 0 ) {
       return null;
    }

    // Narrowing runs in order. Rows ending with the addon replace the candidates if any exist.
    // Then rows in the requested language are kept, or all rows when no language was given. If
    // none match the language, every row is kept. addToResult drops repeats.
    al = new ArrayList(1);
    if (this.addonCode != null && 
        this.addonCode.trim().length() > 0) {
        for (int i = 0; i < this.list.size(); i++) {
            PostalCode p = (PostalCode)this.list.get(i);
            if (p.postalCode.endsWith(this.addonCode)) {
                addToResult(al, p);
            }
        }
    }
    if (al.size() > 0) {
        // al is reused as the next output list, so it must be emptied once it has become
        // this.list.
        this.list = al; // replace
        al = new ArrayList(1);
    }
    for (int i = 0; i < this.list.size(); i++) {
        PostalCode p = (PostalCode)this.list.get(i);
        if (p.languageCode.equals(languageCode) || languageCode == null) {
            addToResult(al, p);
        }
    }
    if (al.size() == 0) {
        // no match for the requested language, take all
        for (int i = 0; i < this.list.size(); i++) {
            PostalCode p = (PostalCode)this.list.get(i);
            addToResult(al,  p);
        }
    }
    return al;
  }

  private void findPostalCode(String sql,  String countryCode2, 
                                                         String pc1,  AddressFormat af) {
      // Binds the country code to :1 and the code or pattern to :2. The row-building getter
      // indexes 1 to 13 must follow the SELECT column order.
      Connection con = null;
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      // Reset first, so a failing query never leaves the previous call's rows behind.
      this.list = new ArrayList(1);
      PostalCode pc = null;
      Hashtable h = new Hashtable(100);
      try {
          con = countryProfile.getConfig().getConnection();
          pstmt = con.prepareStatement(sql);
          pstmt.setString(1, countryCode2);
          pstmt.setString(2,  pc1);
          rs = pstmt.executeQuery();
          while (rs.next()) {
              pc = new PostalCode(rs.getString(1),
                                  null,
                                  rs.getString(2),
                                  rs.getString(3),
                                  rs.getString(4),
                                  rs.getString(5),
                                  rs.getLong(6),
                                  rs.getLong(7),
                                  rs.getLong(8),
                                  rs.getDouble(9),
                                  rs.getDouble(10),
                                  rs.getLong(11),
                                  rs.getString(12),
                                  rs.getInt(13));
              // filter duplicates by area and language
              if (h.get(pc.dca + ":" + pc.settlementId + ":" + 
                        pc.municipalityId + ":" + pc.languageCode) == null) {
                  // Rows are deduplicated on dca, settlement ID, municipality ID and language, and
                  // the first row wins. With the num_streets ordering, that is the row with the
                  // most streets.
                  h.put(pc.dca + ":" + pc.settlementId + ":" + 
                        pc.municipalityId + ":" + pc.languageCode,  pc);
                  pc.countryProfile = countryProfile;
                  // When an AddressFormat is given, the region name is replaced by its
                  // abbreviation if af.getRegionAbbr returns one.
                  if (af != null && pc.regionName != null) {
                      String regionAbbr = af.getRegionAbbr(pc.regionName);
                      if (regionAbbr != null) {
                        pc.regionName = regionAbbr;
                      }
                  }
                  list.add(pc);
              }
          }
      } catch ( Exception e) {
      log.error(e);
      } finally {
          if (rs != null) {
              try {
                  rs.close();
                  rs = null;
              } catch (Exception e) {
                  log.error(e);
              } 
              
          }
          if (pstmt != null) {
              try {
                  pstmt.close();
                  pstmt = null;
              } catch (Exception e) {
                  log.error(e);
              } 
          }
          if (con != null) {
              try {
                  // Connections are obtained from and handed back to the profile's config instead
                  // of being closed here.
                  countryProfile.getConfig().release( con);
                  con = null;
              } catch (Exception e) {
                  log.error(e);
              } 
          }
      }

  }
  /**
   * Rows count as the same when settlement, municipality, region and language match, with a null
   * language matching only null. Unlike PostalCodeCache.addToResult, dca is not compared.
   */
  private void addToResult(ArrayList al,  PostalCode p) {
      for (int i = 0; i < al.size(); i++) {
          PostalCode pp = (PostalCode)al.get(i);
          if (pp.settlementId == p.settlementId &&
              pp.municipalityId == p.municipalityId && 
              pp.regionId == p.regionId &&
              (pp.languageCode == null ? p.languageCode == null
                                       : pp.languageCode.equals(p.languageCode))) {
              return;
          }
      }
      al.add(p);
  }
}
