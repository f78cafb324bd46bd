/*
 * Loads geocoder country profiles from the gc_country_profile table and finds a profile either by
 * country name or by a map coordinate. Each row becomes a CountryProfile configured from its
 * columns and from the database's index and metadata views. The profile is then stored in this
 * instance's hash and list and in a static hash shared by all instances. During loading, each
 * host:sid:owner:suffix key is checked for address point and road segment tables, and its table
 * extent is stored under a numeric index in two static hashes. The coordinate lookup scans those
 * extents and maps the chosen index back to a profile through the shared hash, so it only sees
 * extents recorded by earlier loads.
 */
package oracle.spatial.geocoder.server;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.util.Logger;

public class CountryProfileList
{
    private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.CountryProfileList");

    /** key is the country code, value is a CountryProfile object */
    private Hashtable countryProfileHash = null;
    /** all country codes in this country profile list */
    private ArrayList countryList = null;

    private String countryCode = null;

	/**
	 * Key of the last host:sid:owner:suffix combination seen by checkedDBString; it is null during
	 * the load started by a constructor and set to an empty string afterwards.
	 */
	private String dbConnStr = null;
    /**
     * Base name of the geometry table used for extent and SRID lookups; insertGeomTables changes
     * it when it finds a table, and because it is static the choice carries over to later profiles
     * and instances.
     */
    private static String geomTable = "GC_ROAD_SEGMENT";

    /** key is the country code, value is a CountryProfile object */
    private static Hashtable allCountryProfileHash = new Hashtable(30);
    /**
     * Maps an Integer index, starting at 1, to an upper-case HOST:SID:OWNER:SUFFIX key;
     * findProfile splits this key back into its four parts.
     */
    private static Hashtable tabExtHash = new Hashtable(5);
    /**
     * Maps the same Integer index to the extent text "xmin ymin xmax ymax", which
     * getCountryProfile(double, double) parses in that order.
     */
    private static Hashtable tabMBRHash = new Hashtable(5);
    /**
     * Next free index for the two hashes above; it advances only after an extent string has been
     * stored.
     */
    private static int tabMBRcount = 1;


	/**
	 * Map the upper-case connection key to the name of the address point or road segment table
	 * found for it; a key is absent when that table was not found.
	 */
	protected static Hashtable addressTableHash = new Hashtable(5);
    protected static Hashtable roadSegmentTableHash = new Hashtable(5);


    public CountryProfileList(GeocoderConfig config)
    {
        // The containers must exist before loading, because loadCountryProfiles adds to them for
        // each row.
        countryProfileHash = new Hashtable(30);
        countryList = new ArrayList();
        loadCountryProfiles(config);
		// Resetting the key after the load means a later explicit loadCountryProfiles call
		// compares its first key against an empty string.
		dbConnStr = "";
    }
    
    public CountryProfileList(GeocoderConfig config, String gcUserName)
    {
        countryProfileHash = new Hashtable(30);
        countryList = new ArrayList();
        loadCountryProfiles(config, gcUserName);
        dbConnStr = "";
    }

    public CountryProfileList(GeocoderConfig config, String gcUserName,
        String gcCountryName)
    {
        countryProfileHash = new Hashtable(30);
        countryList = new ArrayList();
        loadCountryProfiles(config, gcUserName, gcCountryName);
        dbConnStr = "";
    }


    /**
     * Passes null for both the GC user and the country, so all rows of the connecting user's
     * profile table are loaded.
     */
    public void loadCountryProfiles(GeocoderConfig config)
    {
        loadCountryProfiles(config, null, null);
    }
    
    public void loadCountryProfiles(GeocoderConfig config, String gcUserName)
    {
        loadCountryProfiles(config, gcUserName, null);
    }

    /**
     * Builds one CountryProfile per profile row and registers each one in the instance and shared
     * hashes. SQL and other errors are logged and swallowed, so rows read before a failure stay
     * loaded, and the connection is still released.
     */
    public void loadCountryProfiles(GeocoderConfig config, String gcUserName, String gcCountryName)
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        CountryProfile profile = null;
        String sqlstr = "";
        int gcTableSuffixStartIndex = 0;
		String gcTableSuffix = "";
        String ownerName="";
        String hostName="";
        String sid="";
        // ownerName is the upper-case schema used in the all_objects checks and in the connection
        // key; it stays empty when neither a GC user nor config.dbUser is given.
        if (gcUserName != null && gcUserName.trim().length() != 0)
        {
            ownerName = gcUserName.toUpperCase();
        }
        else if (config.dbUser != null)
        {
            ownerName = config.dbUser.toUpperCase();
        }
        boolean versionColFound = false;   
        // Column positions here fix the indexes read below: 1 name, 2 and 3 codes, 4 to 7
        // languages, 8 to 11 levels, 12 and 13 settlement flags, 14 cached admin level, 15 suffix,
        // 16 to 18 optional flags, 19 to 21 separate fields, and 22 version when that column is
        // queried.
        String colsquery = "select COUNTRY_NAME, COUNTRY_CODE_2, "
            + "COUNTRY_CODE_3, LANG_CODE_1, LANG_CODE_2, "
            + "LANG_CODE_3, LANG_CODE_4, NUMBER_ADMIN_LEVELS, "
            + "SETTLEMENT_LEVEL, MUNICIPALITY_LEVEL, REGION_LEVEL, "
            + "POSTCODE_IN_SETTLEMENT, SETTLEMENT_AS_CITY, "
            + "CACHED_ADMIN_AREA_LEVEL, "
            + "GC_TABLE_SUFFIX, SETTLEMENT_IS_OPTIONAL, "
            + "MUNICIPALITY_IS_OPTIONAL, REGION_IS_OPTIONAL, "
            + "SEPARATE_PREFIX, SEPARATE_SUFFIX, SEPARATE_STYPE ";

        // A non-blank gcUserName qualifies the table as gcUserName.gc_country_profile; otherwise
        // the name is resolved in the connecting user's schema.
        String fromStatement = "FROM " 
            + ((gcUserName != null && gcUserName.trim().length() != 0) ? gcUserName + "." : "") 
            + "gc_country_profile";
        String whereStatement = "";
        if (gcCountryName != null)
        {
            // A name that CountryNameTable resolves is replaced by its two-letter code; an
            // unresolved value is bound to the filter as given.
            String code2 = CountryNameTable.getCountryCode2(gcCountryName);
            if (code2 != null)
                gcCountryName = code2;
            whereStatement = " WHERE COUNTRY_CODE_2 = ?";
        }
        try
        {
            conn = config.getConnection();
            boolean isRoadTimeZone = false;
            // The presence of GC_TIMEZONE under the owner is checked once and applied to every
            // profile loaded in this call.
            pstmt = conn.prepareStatement("SELECT COUNT(1) FROM all_objects" + 
                                            " WHERE object_name=?" + 
                                            " AND owner=?" + 
                                            " AND object_type IN ('TABLE','SYNONYM','VIEW')");

            pstmt.setString(1, "GC_TIMEZONE");
            pstmt.setString(2, ownerName);
            rs = pstmt.executeQuery();
            rs.next();
            if (rs.getInt(1) > 0)
                isRoadTimeZone = true;
            rs.close();
            pstmt.close();
            rs = null;
            pstmt = null;

            int mmajor = 0;
			String mversion;

			pstmt = conn.prepareStatement("SELECT sdo_version FROM DUAL");
			rs = pstmt.executeQuery();
			rs.next();

			mversion = rs.getString(1);

			// Only the text before the first dot is parsed into the major number, which must
			// exceed 10 for extents to be recorded; a value without a dot is parsed whole.
			mmajor = Integer.parseInt(new StringTokenizer(mversion, ".").nextToken());

			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
            // The first attempt includes the version column; versionColFound is set only after
            // that query executes, and it decides whether column 22 is read for each row.
            try
            {
			    sqlstr =  colsquery + ", version " + fromStatement + whereStatement;
                pstmt = conn.prepareStatement(sqlstr);
                if (gcCountryName != null)
                    pstmt.setString(1, gcCountryName);
                rs = pstmt.executeQuery();
				versionColFound = true;
            }
			catch (SQLException sqlexcp)
			{
				// older profile tables have no version column
				if (pstmt != null)
				    pstmt.close();
				sqlstr = colsquery + fromStatement + whereStatement;
                pstmt = conn.prepareStatement(sqlstr);
                if (gcCountryName != null)
                    pstmt.setString(1, gcCountryName);
                rs = pstmt.executeQuery();
			}
            // Each row yields one profile; a repeated two-letter code replaces the earlier profile
            // in both hashes but is added to countryList again.
            while (rs.next())
            {
                profile = new CountryProfile(rs.getString(1), rs.getString(2), rs.getString(3), config);
                
                profile.setLanguageCode(rs.getString(4), rs.getString(5), 
                    rs.getString(6), rs.getString(7));
                profile.setAdminLevel(rs.getInt(8), rs.getInt(9), 
                    rs.getInt(10), rs.getInt(11));
                
				profile.setOptionalAdminLevel(rs.getString(16), 
                    rs.getString(17), rs.getString(18));
                profile.setPostalCodeInSettlement(rs.getString(12));
                profile.setSettlementAsCity(rs.getString(13));

				gcTableSuffixStartIndex = 15;
                
				profile.setTableSuffix(rs.getString(gcTableSuffixStartIndex));
                profile.setSeperateFields(rs.getString(19), 
                    rs.getString(20), rs.getString(21));
                // Connection details, table suffix and GC user name must be set before
                // setUseSoundex and setSrid below, which read them to pick the owner and build
                // index and table names.
                profile.setDBConnectionInfo(config.dbHost, config.dbSid, 
                    config.dbPort, config.dbMode, config.dbUser, 
                    config.dbPassword);
                profile.setGCUsername(gcUserName);
                setUseSoundex(profile, conn);
				if (versionColFound)
				    profile.setVersion(rs.getString(22));

				if (isRoadTimeZone)
				    profile.setTimeZoneAllowed();

				// JDBC reads a null column as 0, so a null or zero CACHED_ADMIN_AREA_LEVEL skips
				// admin area caching even when the config enables it.
				int cacheAdminLevel = rs.getInt(14);

                if (config.cacheAdmin && cacheAdminLevel > 0)
                {
                    profile.loadAdminArea2Cache(conn, cacheAdminLevel);
                }
            
                if (config.cachePostalCode)
                {
                    profile.loadPostalCode2Cache(conn);
                }
                // The instance hash serves name lookups, while the static hash is the one
                // findProfile searches, so a later load of the same code from any instance
                // replaces the profile found there.
                countryProfileHash.put(profile.getCountryCode2(), profile);

                countryList.add(profile.getCountryCode2());
                allCountryProfileHash.put(profile.getCountryCode2(), profile);
				gcTableSuffix = profile.getTableSuffix().toUpperCase();
				// Host and sid fall back to empty strings so the key can be built without nulls.
				if(config.dbHost != null)
				  hostName = config.dbHost;
				if(config.dbSid != null)
				  sid = config.dbSid;
				// Table checks run only when this key differs from the previous row's key, so
				// consecutive rows sharing host, sid, owner and suffix are checked once.
				if (!checkedDBString(hostName, sid, ownerName, gcTableSuffix))
				{
                    insertGeomTables(conn, hostName, sid, ownerName, gcTableSuffix);

					// Extents are recorded only with a non-blank host and sid and a spatial major
					// version above 10; insertMBR itself skips keys already stored.
					if(hostName.trim().length() != 0
					  && sid.trim().length() != 0
					   && mmajor > 10)
					{
                       insertMBR(conn, hostName, sid, ownerName, gcTableSuffix, geomTable);
					}
				}

				// geomTable is read after insertGeomTables may have changed it, so the SRID comes
				// from the road segment table if found, else from the address point table, else
				// from whatever earlier calls left.
				setSrid(profile, geomTable, conn);

            }
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            log.error(e);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            log.error(ex);
        }
        finally
        {
            // Cleanup closes whatever is still open after an exception and hands the connection
            // back through config.release rather than closing it.
            if (rs != null)
            {
                try
                {
                    rs.close();
                    rs = null;
                }
                catch (Exception ce1)
                {
                    ce1.printStackTrace();
                    log.error(ce1);
                }
            }
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                    pstmt = null;
                }
                catch (Exception ce3)
                {
                    ce3.printStackTrace();
                    log.error(ce3);
                }
            }
            if (conn != null)
            {
                try
                {
                    config.release(conn);
                    conn = null;
                }
                catch (Exception ce4)
                {
                    ce4.printStackTrace();
                    log.error(ce4);
                }
            }
        }
    }



    /** Stores the extent of the geometry table under the next table index, unless the key is already known. */
    private void insertMBR(Connection conn, String hostName, String sid, String ownerName, String gcTableSuffix, String tab)
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
		boolean isExist = false;
		// The key is upper-cased, so comparisons against it must ignore case, as findProfile does.
		String extStr = (hostName.trim() + ":" + sid.trim() + ":" + ownerName.trim() + ":" + gcTableSuffix.trim()).toUpperCase().trim(); 
		// A linear scan over indexes 1 to tabMBRcount - 1 finds a key stored by an earlier call
		// from any instance.
		for (int i = 1; i < tabMBRcount; i++) {
			if (tabExtHash.get(new Integer(i)) != null 
			&& ((String)tabExtHash.get(new Integer(i))).equals(extStr))
			{
				isExist = true;
				break;
			}
		}
        try
		{
		  if (!isExist)
		  {
			// The key is stored before the query; if the query throws, tabMBRcount is not
			// advanced, so the next new key overwrites this index and no extent string is stored
			// for it.
			tabExtHash.put(new Integer(tabMBRcount), extStr);
			// The whole-world extent is kept when the extent query returns no row.
			double xmin = -180.0; 
			double ymin = -90.0; 
			double xmax = 180.0; 
			double ymax = 90.0;
			
            pstmt = 
                conn.prepareStatement("SELECT " +
                                      "SDO_GEOM.SDO_MIN_MBR_ORDINATE(geom, 1) xmin, " +
                                      "SDO_GEOM.SDO_MIN_MBR_ORDINATE(geom, 2) ymin, " +
                                      "SDO_GEOM.SDO_MAX_MBR_ORDINATE(geom, 1) xmax, " +
                                      "SDO_GEOM.SDO_MAX_MBR_ORDINATE(geom, 2) ymax " +
                                      "FROM (SELECT SDO_TUNE.EXTENT_OF(?, 'GEOMETRY','TRUE') geom FROM DUAL)");
			// The bound name is the base table plus the suffix; for example GC_ROAD_SEGMENT with
			// suffix _A gives GC_ROAD_SEGMENT_A.
			pstmt.setString(1,tab+gcTableSuffix);
			
			rs = pstmt.executeQuery();
			
			if (rs.next())
			{
			    xmin = rs.getDouble("xmin");
			    ymin = rs.getDouble("ymin");
			    xmax = rs.getDouble("xmax");
			    ymax = rs.getDouble("ymax");
			}
			// Stored space-separated in min x, min y, max x, max y order, the order
			// getCountryProfile(double, double) reads back.
			String str = xmin + " " + ymin + " " + xmax + " " + ymax;
            tabMBRHash.put(new Integer(tabMBRcount), str);
            tabMBRcount = tabMBRcount + 1;
			rs.close();
			pstmt.close();
          }
		}
        catch (SQLException e)
        {
		    e.printStackTrace();
            log.error(e);
        }
        catch (Exception e)
        {
		    e.printStackTrace();
            log.error(e);
        }
        finally
        {
            // Cleanup runs only when a connection was passed, and the connection itself stays open
            // for the caller.
            if (conn != null)
            {
                try
                {
                    if (rs != null)
                    {
                        rs.close();
                        rs = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    log.error(e);
                }
                try
                {
                    if (pstmt != null)
                    {
                        pstmt.close();
                        pstmt = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    log.error(e);
                }
            }
        }
    }



    /** Records which address point and road segment tables exist for the given connection key. */
    private void insertGeomTables(Connection conn, String hostName, String sid, String ownerName, String gcTableSuffix)
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
		// Uses the same key format as insertMBR and checkedDBString, so all the key-based hashes
		// agree.
		String extStr = (hostName.trim() + ":" + sid.trim() + ":" + ownerName.trim() + ":" + gcTableSuffix.trim()).toUpperCase().trim(); 
        try
		{
// ADDRESS
            String tableName = "GC_ADDRESS_POINT" + gcTableSuffix.trim();
            // check if table exists
            pstmt = 
                conn.prepareStatement("SELECT COUNT(1) FROM all_objects" + 
                                                " WHERE object_name=?" + 
                                                " AND owner=?" + 
                                                " AND object_type IN ('TABLE','SYNONYM','VIEW')");

                // Counts tables, views or synonyms of that name owned by ownerName; any count
                // above zero registers the address point table and makes it the geometry table.
                pstmt.setString(1, tableName);
                pstmt.setString(2, ownerName);
                rs = pstmt.executeQuery();
                rs.next();
                if (rs.getInt(1) > 0)
                {
					addressTableHash.put(extStr, tableName);
                    geomTable = "GC_ADDRESS_POINT";
                }
                rs.close();
                pstmt.close();
                rs = null;
                pstmt = null;
// ROAD
            tableName = "GC_ROAD_SEGMENT" + gcTableSuffix.trim();
            // check if table exists
            pstmt = 
                conn.prepareStatement("SELECT COUNT(1) FROM all_objects" + 
                                                " WHERE object_name=?" + 
                                                " AND owner=?" + 
                                                " AND object_type IN ('TABLE','SYNONYM','VIEW')");

                // Checked after the address point table, so when both exist the road segment table
                // ends up as geomTable.
                pstmt.setString(1, tableName);
                pstmt.setString(2, ownerName);
                rs = pstmt.executeQuery();
                rs.next();
                if (rs.getInt(1) > 0)
                {
					roadSegmentTableHash.put(extStr, tableName);
                    geomTable = "GC_ROAD_SEGMENT";
                }
            rs.close();
			pstmt.close();
		}
        catch (SQLException e)
        {
		    e.printStackTrace();
            log.error(e);
        }
        catch (Exception e)
        {
		    e.printStackTrace();
            log.error(e);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    if (rs != null)
                    {
                        rs.close();
                        rs = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    log.error(e);
                }
                try
                {
                    if (pstmt != null)
                    {
                        pstmt.close();
                        pstmt = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    log.error(e);
                }
            }
        }
    }

    /** Returns true if the key equals the last one seen; otherwise remembers it and returns false. */
    private boolean checkedDBString(String hostName, String sid, String ownerName, String gcTableSuffix)
	{
		// Only the single most recent key is remembered, so alternating keys such as A, B, A are
		// each reported as new; insertMBR's own scan still prevents duplicate extents.
		String str = (hostName.trim() + ":" + sid.trim() + ":" + ownerName.trim() + ":" + gcTableSuffix.trim()).toUpperCase().trim(); 
		if (str.equals(dbConnStr))
		  return true;
		dbConnStr = str;
		return false;
	}


    /**
     * Looks only in this instance's profiles; returns null when the name does not resolve to a
     * two-letter code or no profile was loaded for it.
     */
    public CountryProfile getCountryProfile(String countryName)
    {
        CountryProfile profile = null;
        String countryCode2 = CountryNameTable.getCountryCode2(countryName);
        if (countryCode2 == null)
            return null;
        profile = (CountryProfile)countryProfileHash.get(countryCode2);
        return profile;
    }


    /** returns the country profile whose table extent contains x, y
     *  (the smallest one if several do), otherwise the one with the nearest extent.
     */
    public CountryProfile getCountryProfile(double x, double y)
    {
		String t = "";
		// tabCount holds the index of the smallest extent containing the point and nearestTab the
		// index of the extent with the closest edge; both stay -1 when nothing qualifies.
		int tabCount = -1;
		int tabCount2 = -1;

		double lenMin = 0;
		double lenMin2 = 0;
		int nearestTab = -1;
		int nearestTab2 = -1;
		int mtl = 0;
		double minDist = 0.0D;

        // Indexes 1 to size() are visited, which relies on extents being stored under consecutive
        // indexes from 1, as insertMBR stores them.
        for (int j = 1; j < tabMBRHash.size()+1; j++)
		{
		    double defMinX = -180.0; 
		    double defMinY = -90.0; 
		    double defMaxX = 180.0; 
		    double defMaxY = 90.0; 
            t = (String)tabMBRHash.get(new Integer(j));
		    StringTokenizer st2 = new StringTokenizer(t," \n\r\t");
            double minX = Double.parseDouble(st2.nextToken());
            double minY = Double.parseDouble(st2.nextToken());
            double maxX = Double.parseDouble(st2.nextToken());
            double maxY = Double.parseDouble(st2.nextToken());

			boolean val = insideMBR(x, y, minX, minY, maxX, maxY);
			if (val)
			{
			   // Area decides among containing extents, and a lenMin of 0 means none has been
			   // taken yet. For extents -10 -10 10 10 (area 400) and 0 0 5 5 (area 25), the point
			   // 1, 1 lies in both and the second wins.
			   double lenth = (maxX-minX)*(maxY-minY);
			   if (lenMin == 0.0D || lenth < lenMin)
			   {
				   lenMin = lenth;
				   tabCount = j;
			   }
			}
			else
			{
			   // mtl counts the extents that do not contain the point; it lets the first such
			   // extent seed minDist.
			   mtl = mtl + 1;
			   // distance to each edge of the extent
			   double distBottom = ptDistanceToSegment(minX, minY, maxX, minY, x, y);
			   double distRight = ptDistanceToSegment(maxX, minY, maxX, maxY, x, y);
			   double distTop = ptDistanceToSegment(maxX, maxY, minX, maxY, x, y);
			   double distLeft = ptDistanceToSegment(minX, maxY, minX, minY, x, y);
			   // && binds tighter than ||, so this reads as first outside extent or closer bottom
			   // edge. Strict comparisons keep the earlier index on ties: for extents 0 0 10 10
			   // and 20 0 30 10 and the point 15, 5, both give 5, so index 1 stays.
			   if (minDist == 0.0D && mtl == 1 || distBottom < minDist)
			   {
				   minDist = distBottom;
				   nearestTab = j;
			   }
			   if (distRight < minDist)
			   {
				   minDist = distRight;
				   nearestTab = j;
			   }
			   if (distTop < minDist)
			   {
				   minDist = distTop;
				   nearestTab = j;
			   }
			   if (distLeft < minDist)
			   {
				   minDist = distLeft;
				   nearestTab = j;
			   }
			}
	   }
	   // A containing extent always beats a nearby one; the chosen index is mapped through
	   // findProfile, which can itself return null.
	   if (tabCount > 0)
         return findProfile(tabCount);
	   else if (nearestTab > 0)
         return findProfile(nearestTab);
	   else
         return null;
    }

    /**
     * Bounds are inclusive, so a point on an edge or corner counts as inside.
     */
    private boolean insideMBR(double x, double y, double minX, double minY, double maxX, double maxY)
    {
        if ((x >= minX) && (x <= maxX) && (y >= minY) && (y <= maxY))
            return true;
        return false;
    }

    /** Finds the loaded profile matching the host, sid, owner and table suffix stored for the table index. */
    private CountryProfile findProfile(int tabCount)
    {
		String t = "";
		String dbStr = "";
		String hstStr = "";
		String sidStr = "";
		String ownStr = "";
		String tabStr = "";
	    CountryProfile profile = null; 
	    String user = "";
        // The stored key is split on colons into host, sid, owner and suffix, the order insertMBR
        // built it in.
        t = (String)tabExtHash.get(new Integer(tabCount));
		StringTokenizer st2 = new StringTokenizer(t,":");
        String hst = st2.nextToken();
        String sid = st2.nextToken();
        String ownr = st2.nextToken();
        String tab = st2.nextToken();

        // Searches the static hash, so profiles from any instance can match; Hashtable iteration
        // order is unspecified, so the first match in that order is returned.
        Set cpKeys = allCountryProfileHash.keySet();
		for (Iterator it=cpKeys.iterator(); it.hasNext(); ) {
                profile = (CountryProfile)allCountryProfileHash.get(it.next());

				// The owner to compare is the GC user name up to its last dot, or the trimmed DB
				// user; user keeps the previous profile's value when neither applies.
				if (profile.getGCUsername() != null && profile.getGCUsername().trim().length() != 0)
                {
                    user = profile.getGCUsername().substring(0, profile.getGCUsername().lastIndexOf("."));
                }
                else if (profile.getDBUser() != null)
                {
                    user = profile.getDBUser().trim();
                }
				
				// Comparisons ignore case because the stored key was upper-cased.
				if (profile.getDBHost().trim().equalsIgnoreCase(hst) 
				    && profile.getDBSid().trim().equalsIgnoreCase(sid)
					&& user.trim().equalsIgnoreCase(ownr)  
					&& profile.getTableSuffix().trim().equalsIgnoreCase(tab))
				{
					return profile;
				}
				else
				{
		            // Clearing profile here makes the method return null when no profile matches.
		            profile = null;
				}
		}
		return profile;
    }

    /**
     * Projects the point onto the line through the segment and clamps the projection to the ends.
     * For segment 0,0 to 10,0 and point 15,5: dx 10, dot 150, lenSq 100, ratio 1.5, so end 10,0 is
     * closest and the distance is about 7.07. A zero-length segment gives NaN.
     */
    private static double ptDistanceToSegment(double x1, double y1, double x2, double y2, double px, double py)
    {
        Point2D start = new Point2D.Double(x1, y1);
        Point2D end = new Point2D.Double(x2, y2);
        Point2D point = new Point2D.Double(px, py);
        double dx = end.getX() - start.getX();
        double dy = end.getY() - start.getY();
        double dot = (point.getX() - start.getX()) * dx + (point.getY() - start.getY()) * dy;
        double lenSq = dx * dx + dy * dy;
        double ratio = dot / lenSq;

        Point2D closest = null;
        if (ratio < 0.0D)
            closest = start;
        else if (ratio > 1.0D)
            closest = end;
        else
            closest = new Point2D.Double(start.getX() + ratio * dx, start.getY() + ratio * dy);
        return closest.distance(point);
    }

    /**
     * Returns this instance's list itself, so changes made by a caller are visible to this object.
     */
    public ArrayList getCountryList()
    {
        return countryList;
    }
    
	/** Enables soundex when all three soundex road indexes exist for the owner or the road table's synonym owner. */
	private void setUseSoundex(CountryProfile prfl, Connection conn)
	{
		String sqlstr = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ResultSet rsOwner = null;
		String owner = null;
		String owner2 = null;
		// The owner is the upper-case GC user name without a trailing dot, or the DB user when no
		// GC user name is set; a null owner switches the count to user_indexes.
		if (prfl.getGCUsername().length() == 0)
		{
			owner = prfl.getDBUser();
		}
		else
		{
			owner = prfl.getGCUsername().toUpperCase();
			if (owner.endsWith("."))
				owner = owner.substring(0,owner.length()-1);
		}

		if (owner != null)
		{
            // The upper-case suffix is inserted into the three index names; for suffix _a they
            // become IDX_A_ROAD_SETBNSD, IDX_A_ROAD_MUNBNSD and IDX_A_ROAD_PARBNSD.
            sqlstr ="select count(1) from all_indexes where owner= ? and index_name in ('IDX" + prfl.getTableSuffix().toUpperCase() + "_ROAD_SETBNSD','IDX" + prfl.getTableSuffix().toUpperCase() + "_ROAD_MUNBNSD','IDX" + prfl.getTableSuffix().toUpperCase() + "_ROAD_PARBNSD')";
		}
		else
		{
			sqlstr ="select count(1) from user_indexes where index_name in ('IDX" + prfl.getTableSuffix().toUpperCase() + "_ROAD_SETBNSD','IDX" + prfl.getTableSuffix().toUpperCase() + "_ROAD_MUNBNSD','IDX" + prfl.getTableSuffix().toUpperCase() + "_ROAD_PARBNSD')";
		}
		try
		{
			pstmt = conn.prepareStatement(sqlstr);
			if (owner != null)
		      pstmt.setString(1, owner.toUpperCase());
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// Soundex is enabled only when all three indexes are found, that is, a count of
				// exactly 3.
				prfl.setUseSoundex(rs.getInt(1) == 3 ? true : false);
			}
			// When the owner lacks the indexes, the road table may be a synonym, so its table
			// owner is looked up and the indexes are counted again under that owner.
			if (owner != null && !prfl.useSoundex())
			{
                rs.close();
                pstmt.close();
                rs = null;
                pstmt = null;
				String rdOwner = "SELECT DISTINCT(table_owner) FROM all_synonyms WHERE table_name=? AND synonym_name=? ";
				String rdOwnerTbl = prfl.getRoadTableName().toUpperCase();
				// Any schema prefix is removed so the name can match the unqualified table_name
				// and synonym_name values.
				if (rdOwnerTbl.indexOf(".") > -1)
				    rdOwnerTbl = rdOwnerTbl.substring(rdOwnerTbl.indexOf(".")+1, rdOwnerTbl.length()) ;
                pstmt = conn.prepareStatement(rdOwner);

				pstmt.setString(1, rdOwnerTbl);
                pstmt.setString(2, rdOwnerTbl);
                rs = pstmt.executeQuery();
                if (rs.next())
                {
                    // Only the first table owner returned is used.
                    owner2 = rs.getString(1).toUpperCase();
    				if(owner2 != null && owner2.length() > 0)
                    {
                        rs.close();
                        pstmt.close();
                        rs = null;
                        pstmt = null;
                		sqlstr ="select count(1) from all_indexes where owner= ? and index_name in ('IDX" + prfl.getTableSuffix().toUpperCase() + "_ROAD_SETBNSD','IDX" + prfl.getTableSuffix().toUpperCase() + "_ROAD_MUNBNSD','IDX" + prfl.getTableSuffix().toUpperCase() + "_ROAD_PARBNSD')";
		                pstmt = conn.prepareStatement(sqlstr);
		                pstmt.setString(1, owner2);
		                rs = pstmt.executeQuery();
		                if (rs.next()) {
			                prfl.setUseSoundex(rs.getInt(1) == 3 ? true : false);
		                }
                    }
                }
			}
		}
		catch(Exception e)
		{
		    // Errors are only logged, so the profile keeps whatever soundex setting it had when
		    // the failure happened.
		    log.error(e);
		}
		finally
		{
           try
           {
              if (rs != null)
                rs.close();
           }
           catch (Exception e1)
           {
              log.error(e1);
           }
           try
           {
              if (pstmt != null)
                pstmt.close();
           }
           catch (Exception e2)
           {
              log.error(e2);
           }
			
		}
	}
    /**
     * Reads the SRID registered in the spatial metadata for the geometry table plus suffix, using
     * the same owner rules as setUseSoundex; when no metadata row exists or the query fails, the
     * profile's SRID is left unchanged.
     */
    private void setSrid(CountryProfile prfl, String tab, Connection conn)
	{
		String sqlstr = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String owner = null;
		if (prfl.getGCUsername().length() == 0)
		{
			owner = prfl.getDBUser();
		}
		else
		{
			owner = prfl.getGCUsername().toUpperCase();
			if (owner.endsWith("."))
				owner = owner.substring(0,owner.length()-1);
		}

		String tableName = tab.toUpperCase() + prfl.getTableSuffix().toUpperCase();
		if (owner != null)
		{
            sqlstr ="select srid from all_sdo_geom_metadata where owner=? and table_name=?" ;
		}
		else
		{
			sqlstr ="select srid from user_sdo_geom_metadata where table_name=?" ;
		}
		try
		{
			stmt = conn.prepareStatement(sqlstr);
			// paramIndex puts the table name at position 2 when the owner is bound first, and at
			// position 1 otherwise.
			int paramIndex = 1;
			if (owner != null)
			    stmt.setString(paramIndex++, owner);
			stmt.setString(paramIndex, tableName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				prfl.setSrid(rs.getString(1));
			}
		}
		catch(Exception e)
		{
		    log.error(e);
		}
		finally
		{
           try
           {
              if (rs != null)
                rs.close();
           }
           catch (Exception e1)
           {
              log.error(e1);
           }
           try
           {
              if (stmt != null)
                stmt.close();
           }
           catch (Exception e3)
           {
              log.error(e3);
           }
        }
	}
}
