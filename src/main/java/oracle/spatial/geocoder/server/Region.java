/*
 * Resolves a region name or id to candidate region-level areas of a country and turns a resolved
 * region into a geocoder result. resolve checks that the input and the country profile permit a
 * lookup. It then reads either the profile's in-memory area cache or the profile's area table, and
 * drops entries that repeat the same area id, partition key and language. Every match comes back
 * as a new Region bound to the same profile. The database paths borrow a connection from the
 * profile's config and give it back in finally, whatever the query outcome.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

public class Region extends AdminArea {
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.Region");
 
  /**
   * Source of the area cache, table and partition key column names, region level, SRID and
   * connection pool; every resolve path dereferences it.
   */
  CountryProfile countryProfile = null;

  public Region(CountryProfile countryProfile, String areaName) {
    this.countryProfile = countryProfile;
    this.areaName = areaName;
  }

  /**
   * Wraps an area found by a lookup, copying its fields first and then attaching the profile.
   */
  public Region(CountryProfile countryProfile, AdminArea adminArea) {
    copyFromArea(adminArea);
    this.countryProfile = countryProfile;
  }

  /**
   * Id-based lookup: areaName stays unset, so resolve uses the id paths when regionId is positive.
   */
  public Region(CountryProfile countryProfile, long regionId, int dca, String lang) {
    this.countryProfile = countryProfile;
    this.areaId = regionId;
    this.dca = dca;
    this.languageCode = lang;
  }
 
  /**
   * Places the region's center as longitude then latitude and its realName in order1, with side
   * fixed to 'L'. The match code comes from the fixed error-message pattern via Road.getMatchCode,
   * and the SRID comes from the countryProfile argument rather than the field.
   */
  public GeocoderAddress toAddress(CountryProfile countryProfile, GeocoderAddress input) {
    GeocoderAddress output = new GeocoderAddress();

    output.id = input.id;
    output.coordinates = new double[2];
    output.coordinates[0] = centerLongitude;
    output.coordinates[1] = centerLatitude;
    output.edgeId = roadSegmentId;
    output.country = countryCode2;
    output.dca = dca;
    output.side = 'L';
    output.order1 = realName;
    output.errorMessage = new StringBuffer("?????????????1C??");
    output.matchCode = Road.getMatchCode(output.errorMessage);
    output.matchMode = input.matchMode;
    output.setInputVector(input.getInputVector());
    output.srid = countryProfile.getSridInt();

    return output;
  }

  public boolean isRegion() {
    return true;
  }

  /**
   * Returns null when the name is null and the id is negative, when the profile disallows regions,
   * or when nothing is found. An id of 0 with a null name passes this check and falls to the name
   * lookup in both paths.
   */
  public ArrayList resolve() {
    ArrayList results = null;

    if (areaName == null && areaId < 0) return null;

    if (!countryProfile.regionIsAllowed()) return null;

    if (countryProfile.regionIsCached()) {
      results = resolveInMemory();
    } else {
      results = resolveInDB();
    }
    
    //remove the duplicates;    
    if (results == null) return results;
    
    // Quadratic dedupe that keeps the first occurrence of each area id, partition key and language
    // (compared case-insensitively). Stepping j back after a removal re-checks the element that
    // shifted into slot j; for ids [5,5,5] with equal keys, i=0 removes index 1 twice, leaving
    // [5].
    for (int i = 0; i < results.size(); i++) {
        for (int j = (i + 1); j < results.size(); j++) {
            if ((((AdminArea)results.get(i)).areaId == ((AdminArea)results.get(j)).areaId) &&
                ((((AdminArea)results.get(i)).dca == ((AdminArea)results.get(j)).dca)) && 
                ((((AdminArea)results.get(i)).languageCode.equalsIgnoreCase(((AdminArea)results.get(j)).languageCode)))){
                results.remove(j);
                j--;
            }
        }
    }
    
    return results;
  }

  public long getRegionId() {
    return areaId;
  }

  //////////////// private methods ////////////////
  private ArrayList resolveInMemory() {
    AdminAreaCache adminAreaCache = countryProfile.getAdminAreaCache();
    AdminArea[] adminAreas = null;

    // A positive id selects the exact cache lookup, which yields at most one area. Otherwise every
    // area with this name at the profile's region level is returned.
    if (areaId > 0) {
      AdminArea area = adminAreaCache.getAreaById(dca, areaId, languageCode);
      if (area == null) return null;
      ArrayList al = new ArrayList(1);
      al.add(new Region(countryProfile, area));
      return al;
    } else {
      adminAreas = adminAreaCache.getAreaByName(areaName, countryProfile.getRegionLevel());

      if (adminAreas == null || adminAreas.length == 0) return null;

      ArrayList al1 = new ArrayList(adminAreas.length);

      for (int i =0; i < adminAreas.length; i++) {
        al1.add(new Region(countryProfile, adminAreas[i]));
      }

      return al1;
    }
  }
  
    /**
     * Queries the area table by id, adding a partition key filter only when dca is 0 or more. It
     * stops at the first row whose language code equals languageCode exactly, case-sensitively; if
     * none matches, the last row read is used. Errors are logged and swallowed, so a failed query
     * yields null.
     */
    private ArrayList resolveByIdInDB() {
    String sql;
    Connection conn = null;
    Statement stmt = null;
    ResultSet rset = null;
    ArrayList results = null;
    AdminArea tempAdminArea = null;

    sql = "select AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID," +
          "LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID," +
          "CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE," +
          "COUNTRY_CODE_2," + countryProfile.getPartitionKeyColumnName() + ",REAL_NAME " +
          "from " + countryProfile.getAreaTableName() + " WHERE area_id=" + areaId + (dca >= 0 ? " and " +
          countryProfile.getPartitionKeyColumnName() + "=" + dca : "");

    try {
      conn = countryProfile.getConfig().getConnection();
      stmt = conn.createStatement();

      rset = stmt.executeQuery(sql);

      while (rset.next()) {
        // Argument order maps area id, name, real name (column 18), language code, level, road
        // segment (14), postal code (15), country code (16) and partition key read as an int (17).
        tempAdminArea = new AdminArea(rset.getLong(1), rset.getString(2), rset.getString(18), rset.getString(3),
                                      rset.getInt(4), rset.getLong(14),
                                      rset.getString(15),rset.getString(16),rset.getInt(17));

        // Center is longitude then latitude, columns 12 and 13.
        tempAdminArea.setCenter(rset.getDouble(12), rset.getDouble(13));

        // Parent area ids for levels 1 through 7 come from columns 5 to 11.
        tempAdminArea.setParentAreaIds(rset.getLong(5),rset.getLong(6),rset.getLong(7),rset.getLong(8),
                                     rset.getLong(9),rset.getLong(10),rset.getLong(11));
        if(tempAdminArea.getLangCode().equals(languageCode)){
            break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      log.error(e);
    }finally {
      // Resources are freed in reverse order, each in its own try so one failure does not skip the
      // rest; the connection is handed back to the config rather than closed.
      if (rset != null) {
        try {
          rset.close();
          rset = null;
        } catch (Exception e) {
          log.error(e);
        }
      }

      if (stmt != null) {
        try {
          stmt.close();
          stmt = null;
        } catch (Exception e) {
          log.error(e);
        }
      }

      if (conn != null) {
        try {
          countryProfile.getConfig().release(conn);
          conn = null;
        } catch (Exception e) {
          log.error(e);
        }
      }
    }
    // Null when no row was read, including when the query failed before the first row.
    if (tempAdminArea == null) return null;
    results = new ArrayList(1);
    results.add(new Region(countryProfile, tempAdminArea));
    return results;
  }

  /**
   * The name path matches the exact area_name, bound as a parameter, within the profile's country
   * code and region level, and keeps every row as its own Region. An exception leaves the rows
   * added so far.
   */
  private ArrayList resolveInDB() {
    if (areaId > 0) return resolveByIdInDB();

    String sql;
    PreparedStatement pstmt = null;
    Connection conn = null;
    ResultSet rset = null;
    ArrayList results = null;
    AdminArea tempAdminArea = null;

    sql = "select AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID," +
          "LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID," +
          "CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE," +
          "COUNTRY_CODE_2," + countryProfile.getPartitionKeyColumnName() + ",REAL_NAME " +
          "from " + countryProfile.getAreaTableName() + " WHERE COUNTRY_CODE_2 = '" +
          countryProfile.getCountryCode2() + "' and admin_level=" + countryProfile.getRegionLevel() +
          " and area_name= ? ";

    results = new ArrayList();

    try {
      conn = countryProfile.getConfig().getConnection();

      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, areaName);
      rset = pstmt.executeQuery();
            
      while (rset.next()) {
        tempAdminArea = new AdminArea(rset.getLong(1), rset.getString(2), rset.getString(18), rset.getString(3),
                                      rset.getInt(4), rset.getLong(14),
                                      rset.getString(15),rset.getString(16),rset.getInt(17));

        tempAdminArea.setCenter(rset.getDouble(12), rset.getDouble(13));

        tempAdminArea.setParentAreaIds(rset.getLong(5),rset.getLong(6),rset.getLong(7),rset.getLong(8),
                                     rset.getLong(9),rset.getLong(10),rset.getLong(11));

        results.add(new Region(countryProfile, tempAdminArea));
      }
    } catch (Exception e) {
      e.printStackTrace();
      log.error(e);
    }finally {
      if (rset != null) {
        try {
          rset.close();
          rset = null;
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

      if (conn != null) {
        try {
          countryProfile.getConfig().release(conn);
          conn = null;
        } catch (Exception e) {
          log.error(e);
        }
      }
    }

    // An empty list, including one left by an early failure, is reported as null to match the
    // other paths.
    return results.size() > 0 ? results : null;
  }
}
