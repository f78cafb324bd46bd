/*
 * Resolves a settlement name, optionally qualified by municipality and region names, or a
 * settlement id into matching admin-area objects, and turns a resolved settlement into a geocoder
 * address. resolve() reads the in-memory admin-area cache or the country's area table, depending
 * on the country profile. The database path goes either to an id lookup or to one of several name
 * queries, chosen by which qualifiers are set and which levels are cached. When settlements may
 * also count as cities, both paths gather same-named municipalities too, and a municipality
 * replaces a settlement beneath it that has the same real name. Constructors either take search
 * names or wrap an AdminArea, looking up parent real names through Region or Municipality.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

/**
 * A search request and also a resolved result at the country profile's settlement level. The
 * inherited area fields carry the row data, and the fields below add the parent names that act as
 * search filters and end up in the address.
 */
public class Settlement extends AdminArea
{
    /**
     * Receives the database and connection errors that the resolve methods catch and do not
     * rethrow.
     */
    private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.Settlement");

    /**
     * Supplies the admin levels, caching flags, area table name and connections used by every
     * resolve path.
     */
    CountryProfile countryProfile = null;
    /**
     * As a search input, a null value means no municipality filter. On a resolved settlement it
     * holds the matched municipality's real name.
     */
    String municipalityName = null;
    /**
     * Region filter for searches, or the region real name on a resolved settlement; null means
     * absent.
     */
    String regionName       = null;
    long   regionId         = -1;
    /**
     * Starts true and is only cleared in resolve(), when the database search falls back to the
     * municipality.
     */
    private boolean foundSettlement = true;

    /**
     * Search constructor with both filters; a name that Road.stringsAreEqual treats as equal to
     * null is stored as null, so resolve() treats that filter as absent.
     */
    public Settlement(CountryProfile countryProfile, String areaName, 
                      String municipalityName, String regionName)
    {
        this.countryProfile = countryProfile;
        this.areaName = areaName;
        if(Road.stringsAreEqual(municipalityName, null))
          this.municipalityName = null;
        else this.municipalityName = municipalityName;
        if(Road.stringsAreEqual(regionName, null))
          this.regionName = null;
        else this.regionName = regionName;
    }

    /**
     * Same normalization as above, without a region filter, so regionName stays null.
     */
    public Settlement(CountryProfile countryProfile, String areaName, String municipalityName)
    {
        this.countryProfile = countryProfile;
        this.areaName = areaName;
        this.municipalityName = municipalityName;
        if(Road.stringsAreEqual(municipalityName, null))
          this.municipalityName = null;
        else this.municipalityName = municipalityName;
    }

    /**
     * Settlement name only; with both filters null, resolveInDB takes its unqualified query.
     */
    public Settlement(CountryProfile countryProfile, String areaName)
    {
        this.countryProfile = countryProfile;
        this.areaName = areaName;
    }

    /**
     * Wraps an already resolved area; municipalityName is not set here, and the region real name
     * is looked up only when the profile defines a region level.
     */
    public Settlement(CountryProfile countryProfile, AdminArea adminArea)
    {
        copyFromArea(adminArea);
        if(countryProfile.getRegionLevel() > 0)
        {
            // Region-level parent id of the wrapped area, which is then resolved by id in this
            // object's dca and language.
            long parentId = adminArea.getParentAreaId(countryProfile.getRegionLevel());
            Region region = new Region(countryProfile, parentId, dca, languageCode);
            ArrayList regionList = region.resolve();
            if(regionList != null && regionList.size() > 0)
            {
                // Only the first resolved region is used; an empty or null result leaves
                // regionName null.
                region = (Region)regionList.get(0);
                this.regionName = region.getRealName();
            }
            else this.regionName = null;
        }
        // Assigned last; the lookup above uses the constructor argument, not the field.
        this.countryProfile = countryProfile;
    }

    /**
     * Wraps a resolved area with known parent real names. If no region name is given, the region
     * is looked up as in the two-argument form, this time through getParentAreaId on this object
     * after the copy.
     */
    public Settlement(CountryProfile countryProfile, AdminArea adminArea, String muniRealName, String regRealName)
    {
        copyFromArea(adminArea);
        if(Road.stringsAreEqual(muniRealName, null))
          this.municipalityName = null;
        else this.municipalityName = muniRealName;

        if(Road.stringsAreEqual(regRealName, null))
        {
            // Without a region level, regionName is set to null explicitly; when the lookup finds
            // nothing, it keeps whatever value it already had.
            if(countryProfile.getRegionLevel() > 0)
            {
                long parentId = getParentAreaId(countryProfile.getRegionLevel());
                Region region = new Region(countryProfile, parentId, dca, languageCode);
                ArrayList regionList = region.resolve();
                if(regionList != null && regionList.size() > 0)
                {
                    region = (Region)regionList.get(0);
                    this.regionName = region.getRealName();
                }
            }
            else this.regionName = null;
        }
        else this.regionName = regRealName;

        this.countryProfile = countryProfile;
    }

    /**
     * Id search constructor: a positive settlementId makes the cache path and resolveInDB look the
     * area up by id instead of by name.
     */
    public Settlement(CountryProfile countryProfile, long settlementId, int dca, String languageCode)
    {
        this.countryProfile = countryProfile;
        this.areaId = settlementId;
        this.dca = dca;
        this.languageCode = languageCode;
    }

    /**
     * Always true for this class, so callers can tell settlement results apart from other admin
     * areas.
     */
    public boolean isSettlement()
    {
      return true;
    }

    /**
     * Builds a geocoder result from this resolved settlement. The coordinates are the area center
     * in longitude, latitude order, the side is fixed to 'L', and the match code is derived from a
     * template that is adjusted where the input agreed with this match.
     */
    public GeocoderAddress toAddress(CountryProfile profile, GeocoderAddress parsedAddr)
    {
        GeocoderAddress address = new GeocoderAddress();

        address.id = parsedAddr.id;
        address.postalCode = postalCode;

        address.coordinates    = new double[2];
        address.coordinates[0] = centerLongitude;
        address.coordinates[1] = centerLatitude;
        address.edgeId         = roadSegmentId;
        address.country      = countryCode2;
        address.dca = dca;
        address.side         = 'L';
        address.settlement   = realName;
        // The municipality field is filled only when the profile both allows municipalities and
        // treats settlements as cities.
        if(countryProfile.municipalityIsAllowed() && countryProfile.treatSettlementAsCity())
          address.municipality = municipalityName;
        // When the input named a sub-area and a municipality is known, the municipality becomes
        // the built-up area and the settlement becomes the sub-area; otherwise the settlement
        // itself is the built-up area.
        if(municipalityName != null && countryProfile.municipalityIsAllowed() &&
           !Road.stringsAreEqual(parsedAddr.subArea, null))
        {
            address.builtUpArea  = municipalityName;
            address.subArea      = realName;
        }
        else address.builtUpArea  = realName;

        address.order1  = regionName;

        // Template whose characters are changed below; Road.getMatchCode turns the final buffer
        // into the match code.
        address.errorMessage = new StringBuffer("???????????281C??");
        // Position 10 becomes 'B' when the input gave no settlement, or gave one equal to this
        // area name ignoring case.
        if(Road.stringsAreEqual(null, parsedAddr.getSettlement()) ||
           areaName.equalsIgnoreCase(parsedAddr.getSettlement()))
          address.errorMessage.setCharAt(10, 'B');
        // Position 15 becomes 'P' when the input postal code compares equal to the empty string or
        // to this settlement's postal code.
        if(Road.stringsAreEqual(parsedAddr.postalCode, "") ||
           Road.stringsAreEqual(postalCode, parsedAddr.postalCode))
          address.errorMessage.setCharAt(15, 'P');
        address.matchCode = Road.getMatchCode(address.errorMessage);
        // Match mode and input vector are carried over from the parsed input.
        address.matchMode = parsedAddr.matchMode;
        address.setInputVector(parsedAddr.getInputVector());
        // The SRID comes from the profile argument, while the municipality checks above use the
        // stored profile.
        address.srid      = profile.getSridInt();

        return address;
    }

    // Remove duplicate areas.
    public ArrayList resolve()
    {
        // With no name and a negative id there is nothing to search, so null is returned; an id of
        // zero still proceeds.
        if(areaName == null && areaId < 0)
          return null;

        ArrayList list = null;

        // Cache path when the profile keeps settlements in memory, database path otherwise; only
        // the database path has the municipality fallback.
        if(countryProfile.settlementIsCached())
          list = resolveInMemory();
        else
        {
            list = resolveInDB();
            // No settlement under the given municipality: fall back to the municipality itself.
            if((list == null || list.size() == 0) && areaName != null && municipalityName != null)
            {
                // Lets foundSettlementArea() tell the caller that the returned entries are
                // municipalities, not settlements.
                foundSettlement = false;
                return new Municipality(countryProfile, municipalityName, regionName).resolve();
            }
        }

        // A null result from either path is passed on unchanged.
        if(list == null)
        {
            return list;
        }

        // Pairwise removal of duplicates: a later entry with the same area id, dca and language
        // code (ignoring case) is dropped and the first is kept, so order is preserved. Example:
        // entries with ids 5, 7, 5 and matching dca and language end as 5, 7.
        for(int i = 0; i < list.size(); i ++)
        {
            for(int j = i + 1; j < list.size(); j ++)
            {
                if(((AdminArea)list.get(i)).areaId ==
                   ((AdminArea)list.get(j)).areaId &&
                   ((AdminArea)list.get(i)).dca ==
                   ((AdminArea)list.get(j)).dca &&
                   ((AdminArea)list.get(i)).languageCode.equalsIgnoreCase(
                   ((AdminArea)list.get(j)).languageCode))
                {
                    list.remove(j);
                    // Steps back because remove(j) shifted the next entry into slot j, which must
                    // also be checked.
                    j --;
                }
            }
        }

        return list;
    }

    /**
     * Cache-based resolution: each named level is looked up in the AdminAreaCache, then
     * settlements are kept whose parent ids at the municipality and region levels match those
     * lookups, wrapped with the matched parent names. Returns null as soon as a named filter has
     * no match.
     */
    private ArrayList resolveInMemory()
    {
        ArrayList bufList = new ArrayList(2);

        AdminAreaCache areaCache = countryProfile.getAdminAreaCache();
        // An id lookup returns the single cached area, wrapped with its region name, without any
        // name checks.
        if(areaId > 0)
        {
            bufList.add(new Settlement(countryProfile, areaCache.getAreaById(dca, areaId, languageCode)));
            return bufList;
        }

        int regionLevel    = countryProfile.getRegionLevel();
        int municipalityLevel  = countryProfile.getMunicipalityLevel();
        int settlementLevel = countryProfile.getSettlementLevel();

        AdminArea[] regionList = null;
        AdminArea[] municipalityList = null;
        AdminArea[] settlementList = null;

        boolean sameNameMunicipality = false;

        // A region name counts only if the profile allows regions; an unknown region ends the
        // search with null.
        if(regionName != null && countryProfile.regionIsAllowed())
        {
            regionList = areaCache.getAreaByName(regionName, countryProfile.getRegionLevel());
            if(regionList == null || regionList.length == 0)
              return null;
        }

        // A municipality name filters even when municipalities are not allowed by the profile; an
        // unknown municipality ends the search with null.
        if(municipalityName != null)
        {
            municipalityList = areaCache.getAreaByName(municipalityName,
                             countryProfile.getMunicipalityLevel());
            if(municipalityList == null || municipalityList.length == 0)
              return null;
        }

        // With no municipality filter and settlements treated as cities, the settlement name is
        // also looked up as a municipality. A non-empty result sets sameNameMunicipality, which
        // makes the loops below treat these municipalities as candidates rather than as parent
        // filters.
        if(municipalityName == null && countryProfile.treatSettlementAsCity())
        {
            municipalityList = areaCache.getAreaByName(areaName,
                             countryProfile.getMunicipalityLevel());
            // An empty array is turned into null, so the flag and the later checks see only real
            // matches.
            if(municipalityList != null && municipalityList.length == 0)
              municipalityList = null;
            if(municipalityList != null)
              sameNameMunicipality = true;
        }

        // The search fails only if neither settlements nor municipalities were found.
        settlementList = areaCache.getAreaByName(areaName,
                         countryProfile.getSettlementLevel());
        if(municipalityList == null &&
           (settlementList == null || settlementList.length == 0))
          return null;

        // Only a null settlement array returns the municipalities alone. An empty array falls
        // through: the same-name step below then adds every municipality, while a municipality
        // filter yields an empty list.
        if(settlementList == null)
        {
            for(int i = 0; i < municipalityList.length; i ++)
            {
                bufList.add(new Municipality(countryProfile, municipalityList[i],
                                             regionName));
            }
            return bufList;
        }

        // Each settlement takes one of three branches. With no municipality filter (or only
        // same-name candidates) and no region list, it is kept as is. With a real municipality
        // filter, it is kept once per municipality equal to its municipality-level parent, limited
        // further to matching regions when a region list exists. Otherwise it is kept once per
        // region equal to its region-level parent.
        for(int i = 0; i < settlementList.length; i ++)
        {
            if((municipalityList == null || sameNameMunicipality) && regionList == null)
            {
                bufList.add(new Settlement(countryProfile, settlementList[i]));
            }
            else if(municipalityList != null && !sameNameMunicipality)
            {
                for(int j = 0; j < municipalityList.length; j ++)
                {
                    if(municipalityList[j].getAreaId() ==
                       settlementList[i].getParentAreaId(municipalityLevel))
                    {
                        if(regionList != null)
                        {
                            for(int k = 0; k < regionList.length; k ++)
                            {
                                if(regionList[k].getAreaId() ==
                                   settlementList[i].getParentAreaId(regionLevel))
                                {
                                    // The settlement carries the municipality's real name but the
                                    // region name exactly as given by the caller.
                                    bufList.add(new Settlement(countryProfile, 
                                                settlementList[i], 
                                                municipalityList[j].getRealName(), 
                                                regionName));
                                }
                            }
                        }
                        else bufList.add(new Settlement(countryProfile, 
                                         settlementList[i], 
                                         municipalityList[j].getRealName(), 
                                         null));
                    }
                }
            }
            else
            {
                // Region-only filter; this branch is also taken for same-name candidates when a
                // region list exists.
                for(int k = 0; k < regionList.length; k ++)
                {
                    if(regionList[k].getAreaId() ==
                       settlementList[i].getParentAreaId(regionLevel))
                    {
                        bufList.add(new Settlement(countryProfile, settlementList[i],
                                    null, regionName));
                    }
                }
            }
        }

        // Merge step for same-name municipalities. A settlement whose municipality parent is one
        // of them, and whose real name equals that municipality's real name, is replaced by the
        // municipality, which is added once per area id and dca through the 'id:dca' table key. A
        // municipality with no settlement beneath it is added as well. One whose settlements
        // beneath it all have other names is not added.
        if(sameNameMunicipality)
        {
            ArrayList normalMunicipalityList = new ArrayList();
            Hashtable table = new Hashtable();
            boolean identical = true;
            for(int k = 0; k < municipalityList.length; k ++)
            {
                identical = false;
                for(int j = 0; j < bufList.size(); j ++)
                {
                    Settlement settlement = (Settlement)bufList.get(j);
                    if(settlement.getParentAreaId(municipalityLevel) ==
                       municipalityList[k].getAreaId())
                    {
                        identical = true;
                        if(settlement.getRealName().equals(municipalityList[k].getRealName()))
                        {
                            // Steps back after removal so the element shifted into slot j is still
                            // checked.
                            bufList.remove(j);
                            j --;

                            if(table.get(municipalityList[k].getAreaId() +
                               ":" + municipalityList[k].getDca()) == null)
                            {
                                Municipality municipality =
                                  new Municipality(countryProfile,
                                  municipalityList[k], regionName);
                                normalMunicipalityList.add(municipality);
                                // This repeats the condition that set sameNameMunicipality, so on
                                // this path the municipality is always linked to the settlement it
                                // replaced.
                                if(municipalityName == null &&
                                   countryProfile.treatSettlementAsCity())
                                  municipality.sameNameSettlement = settlement;
                                table.put(municipalityList[k].getAreaId() +
                                          ":" + municipalityList[k].getDca(), "");
                            }
                        }
                    }
                }

                if(!identical)
                  normalMunicipalityList.add(new Municipality(countryProfile, municipalityList[k],
                                               regionName));
            }

            // Municipalities follow the remaining settlements in the result.
            bufList.addAll(normalMunicipalityList);
        }

        return bufList;
    }

    /**
     * Loads one area row by id from the area table, preferring the row in this object's language,
     * then wraps it with parent names that depend on which levels the profile allows. Returns null
     * if no row was read.
     */
    private ArrayList resolveByIdInDB()
    {
        Connection     conn   = null;
        Statement      statement = null;
        ResultSet      resultSet = null;

        int regionLevel    = countryProfile.getRegionLevel();
        int municipalityLevel  = countryProfile.getMunicipalityLevel();

        ArrayList bufList = new ArrayList(1);

        AdminArea area = null;

        // Column order fixes the indexes read below: 1 to 4 are id, name, language and level; 5 to
        // 11 are the seven parent ids by level; 12 and 13 are the center; 14 is the road segment;
        // 15 the postal code; 16 the country code; 17 the partition key; 18 the real name.
        String sql = new String(
             "select /*1*/ AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,"
           + "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,"
           + "LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,"
           + "LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,"
           + "POSTAL_CODE,COUNTRY_CODE_2," 
           + countryProfile.getPartitionKeyColumnName() + ",REAL_NAME from "
           + countryProfile.getAreaTableName()
           + " WHERE area_id = " + areaId);

        try
        {
            conn = countryProfile.getConfig().getConnection();

            statement = conn.createStatement();
            resultSet = statement.executeQuery(sql);
            // Rows are read until one is in languageCode; if none is, area holds the last row
            // read.
            while(resultSet.next())
            {
                area = new AdminArea(resultSet.getLong(1), resultSet.getString(2),
                                     resultSet.getString(18), resultSet.getString(3),
                                     resultSet.getInt(4), resultSet.getLong(14),
                                     resultSet.getString(15), resultSet.getString(16),
                                     resultSet.getInt(17));
                area.setCenter(resultSet.getDouble(12), resultSet.getDouble(13));
                area.setParentAreaIds(resultSet.getLong(5), resultSet.getLong(6), 
                 resultSet.getLong(7), resultSet.getLong(8), resultSet.getLong(9), 
                 resultSet.getLong(10), resultSet.getLong(11));
                if(area.getLangCode().equals(languageCode))
                  break;
            }
            resultSet.close();
            resultSet = null;
            statement.close();
            statement = null;
        }
        catch(Exception e)
        {
            // Errors are logged and swallowed, so a failed query leaves area null or set to the
            // last row read before the failure.
            e.printStackTrace();
            log.error(e);
        }finally
        {
            if (resultSet != null)
            {
                try{ resultSet.close(); resultSet = null;}
                catch(Exception sqle){
                    log.error(sqle);
                }
            }
            if (statement != null)
            {
                try{ statement.close(); statement = null;}
                catch(Exception sqle){
                    log.error(sqle);
                }
            }
            if (conn != null) 
            {
                try{ 
                    countryProfile.getConfig().release(conn);
                    conn = null;}
                catch(Exception ee){
                    log.error(ee);
                }
            }
            conn = null;
        }

        // A missing row yields null, which resolve() returns when no municipality fallback
        // applies.
        if(area == null)
          return null;
        Settlement settlement = null;
        // Parent names are filled by level: through the municipality's own resolution when
        // municipalities are allowed, through a region when only regions are allowed, and left
        // null otherwise.
        if(countryProfile.municipalityIsAllowed())
        {
            long parentId = area.getParentAreaId(municipalityLevel);
            Municipality muni = new Municipality(countryProfile, parentId, 
                                                 dca, languageCode);
            // Only the first resolved municipality is used; its search name and region name become
            // this settlement's filters.
            muni = (Municipality)muni.resolve().get(0);

            settlement = new Settlement(countryProfile, area, muni.areaName, 
                                        muni.regionName);
        }
        else if(countryProfile.regionIsAllowed())
        {
            long parentRegionId = getParentAreaId(regionLevel);
            Region region = new Region(countryProfile, parentRegionId, dca, languageCode);

            settlement = new Settlement(countryProfile, area, null, region.areaName);
        }
        else
        {
            settlement = new Settlement(countryProfile, area, null, null);
        }
        bufList.add(settlement);

        return bufList;
    }

    /**
     * Name-based database resolution. The query depends on which filters are present and whether
     * the filter's level is cached: cached levels are first resolved to ids for an IN list, and
     * uncached ones are matched by name through self-joins of the area table. Settlement-level
     * rows become Settlement objects and other rows become Municipality objects, which are then
     * merged as in the cache path.
     */
    private ArrayList resolveInDB()
    {
        // A positive id bypasses every name query.
        if(areaId > 0)
          return resolveByIdInDB();

        Connection     conn   = null;
        PreparedStatement pstmt = null;
        ResultSet      resultSet = null;

        int regionLevel    = countryProfile.getRegionLevel();
        int municipalityLevel  = countryProfile.getMunicipalityLevel();
        int settlementLevel = countryProfile.getSettlementLevel();
        String country2     = countryProfile.getCountryCode2();

        ArrayList municipalityList = new ArrayList();
        ArrayList settlementList = new ArrayList();
        ArrayList bindValues = new ArrayList();

        // Levels to fetch: normally the settlement level only, for example (4). When settlements
        // may be cities and no municipality is named, both levels are fetched, for example (3,4),
        // so that same-named municipalities come back in the same query.
        String levelList = "(" + settlementLevel + ")";
        if(municipalityName == null && countryProfile.treatSettlementAsCity())
          levelList = "(" + municipalityLevel + "," + settlementLevel + ")";
        String sql = null;
        // Query choice: municipality and region both named, region only, municipality only, or
        // neither; a region name is ignored unless the profile allows regions.
        if((regionName != null && countryProfile.regionIsAllowed()) ||
            municipalityName != null)
        {
            if((regionName != null && countryProfile.regionIsAllowed()) &&
                municipalityName != null)
            {
                // With municipalities cached, the named municipality within the region is resolved
                // first and its ids form an IN list, so only the settlement name is bound.
                // Example: municipality ids 11 and 12 at municipality level 3 give 'level3_area_id
                // in (11,12)'.
                if(countryProfile.municipalityIsCached())
                {
                    Municipality muni = new Municipality(countryProfile, 
                                          municipalityName, regionName);
                    ArrayList list = muni.resolve();
                    if(list == null || list.size() == 0)
                      return null;

                    String municipalityIdSet = "(";
                    if(list == null || list.size() == 0)
                      return null;
                    for(int i = 0; i < list.size(); i ++)
                    {
                        if(i == 0)
                          municipalityIdSet += ((Municipality)list.get(i)).getMunicipalityId();
                        else municipalityIdSet += "," + ((Municipality)list.get(i)).getMunicipalityId();
                    }
                    municipalityIdSet += ")";
                    bindValues.add(areaName);
                    sql = new String(
                      "select /*3*/ AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,"
                    + "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,"
                    + "LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,"
                    + "LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,"
                    + "POSTAL_CODE,COUNTRY_CODE_2,"
                    + countryProfile.getPartitionKeyColumnName() + ",REAL_NAME from "
                    + countryProfile.getAreaTableName()
                    + " WHERE COUNTRY_CODE_2 = '" + country2 + "'"
                    + " and admin_level="  + settlementLevel + " and area_name=?"
                    + " and " + "level" + municipalityLevel + "_area_id in " + municipalityIdSet);
                    // Null makes the merge after the query skip; only settlement-level rows are
                    // requested here, so the row loop never adds to this list.
                    municipalityList = null;
                }
                else
                {
                    // Uncached: a three-way self-join ties the settlement to its municipality
                    // through the municipality-level parent id, and the municipality to the
                    // region. The settlement, municipality and region names are bound in that
                    // order, matching the placeholders.
                    bindValues.add(areaName);
                    bindValues.add(municipalityName);
                    bindValues.add(regionName);
                    sql = new String(
                      "select /*4*/ a.AREA_ID,a.AREA_NAME,a.LANG_CODE,a.ADMIN_LEVEL,"
                    + "a.LEVEL1_AREA_ID,a.LEVEL2_AREA_ID,a.LEVEL3_AREA_ID,"
                    + "a.LEVEL4_AREA_ID,a.LEVEL5_AREA_ID,a.LEVEL6_AREA_ID,"
                    + "a.LEVEL7_AREA_ID,a.CENTER_LONG,a.CENTER_LAT,a.ROAD_SEGMENT_ID,"
                    + "a.POSTAL_CODE,a.COUNTRY_CODE_2,a."
                    + countryProfile.getPartitionKeyColumnName() + ",a.REAL_NAME from "
                    + countryProfile.getAreaTableName() + " a, " 
                    + countryProfile.getAreaTableName() + " b, " 
                    + countryProfile.getAreaTableName() + " c "
                    + " WHERE a.COUNTRY_CODE_2 = '" + country2 + "'"
                    + " and a.admin_level="  + settlementLevel + " and a.area_name=? "
                    + " and a.level" + municipalityLevel + "_area_id=b.area_id"
                    + " and b.COUNTRY_CODE_2 = '" + country2 + "'"
                    + " and b.admin_level="  + municipalityLevel + " and b.area_name=?"
                    + " and " + "b.level" + regionLevel + "_area_id=c.area_id"
                    + " and c.COUNTRY_CODE_2 = '" + country2 + "'"
                    + " and c.admin_level="  + regionLevel + " and c.area_name=?");
                }
            }
            else if(regionName != null && countryProfile.regionIsAllowed())
            {
                // Region-only search; with regions cached, their ids form the IN list, otherwise a
                // two-way join matches the region by name.
                if(countryProfile.regionIsCached())
                {
                    Region region = new Region(countryProfile, regionName);
                    ArrayList list = region.resolve();
                    String regionIdSet = "(";
                    if(list == null || list.size() == 0)
                      return null;
                    for(int i = 0; i < list.size(); i ++)
                    {
                        if(i == 0)
                          regionIdSet += ((Region)list.get(i)).getRegionId();
                        else regionIdSet += "," + ((Region)list.get(i)).getRegionId();
                    }
                    regionIdSet += ")";

                    // With settlements treated as cities and municipalities cached, same-named
                    // municipalities in the region come from the cache. If any were found, the
                    // query is narrowed back to the settlement level so that they are not fetched
                    // a second time.
                    if(countryProfile.treatSettlementAsCity() && countryProfile.municipalityIsCached())
                    {
                        Municipality muni = new Municipality(countryProfile, areaName, regionName);
                        municipalityList = muni.resolve();
                        if(municipalityList != null && municipalityList.size() > 0)
                          levelList = "(" + settlementLevel + ")";
                    }

                    bindValues.add(areaName);
                    sql = new String(
                      "select /*5*/ AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,"
                    + "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,"
                    + "LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,"
                    + "LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,"
                    + "POSTAL_CODE,COUNTRY_CODE_2,"
                    + countryProfile.getPartitionKeyColumnName() + ",REAL_NAME from "
                    + countryProfile.getAreaTableName()
                    + " WHERE COUNTRY_CODE_2 = '" + country2 + "' and admin_level in " 
                    + levelList + " and area_name=?"
                    + " and " + "level" + regionLevel + "_area_id in " + regionIdSet);
                }
                else
                {
                    bindValues.add(areaName);
                    bindValues.add(regionName);
                    sql = new String(
                      "select /*6*/ a.AREA_ID,a.AREA_NAME,a.LANG_CODE,a.ADMIN_LEVEL,"
                    + "a.LEVEL1_AREA_ID,a.LEVEL2_AREA_ID,a.LEVEL3_AREA_ID,"
                    + "a.LEVEL4_AREA_ID,a.LEVEL5_AREA_ID,a.LEVEL6_AREA_ID,"
                    + "a.LEVEL7_AREA_ID,a.CENTER_LONG,a.CENTER_LAT,a.ROAD_SEGMENT_ID,"
                    + "a.POSTAL_CODE,a.COUNTRY_CODE_2,a."
                    + countryProfile.getPartitionKeyColumnName() + ",a.REAL_NAME from "
                    + countryProfile.getAreaTableName() + " a, "
                    + countryProfile.getAreaTableName() + " b "
                    + " WHERE a.COUNTRY_CODE_2 = '" + country2 + "' and a.admin_level in " 
                    + levelList + " and a.area_name=? "
                    + " and a.level" + regionLevel + "_area_id=b.area_id"
                    + " and b.COUNTRY_CODE_2 = '" + country2 + "'"
                    + " and b.admin_level="  + regionLevel + " and b.area_name=?");

                }
            }
            else
            {
                // Municipality-only search, with the same split as the combined case between a
                // cached IN list and an uncached join, minus the region.
                if(countryProfile.municipalityIsCached())
                {
                    Municipality muni = new Municipality(countryProfile, municipalityName);
                    ArrayList list = muni.resolve();
                    if(list == null || list.size() == 0)
                      return null;
                    String municipalityIdSet = "(";
                    if(list == null || list.size() == 0)
                      return null;
                    for(int i = 0; i < list.size(); i ++)
                    {
                        if(i == 0)
                          municipalityIdSet += ((Municipality)list.get(i)).getMunicipalityId();
                        else municipalityIdSet += "," + ((Municipality)list.get(i)).getMunicipalityId();
                    }
                    municipalityIdSet += ")";
                    bindValues.add(areaName);
                    sql = new String(
                      "select /*7*/ AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,"
                    + "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,"
                    + "LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,"
                    + "LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,"
                    + "POSTAL_CODE,COUNTRY_CODE_2,"
                    + countryProfile.getPartitionKeyColumnName() + ",REAL_NAME from "
                    + countryProfile.getAreaTableName()
                    + " WHERE COUNTRY_CODE_2 = '" + country2 + "'"
                    + " and admin_level="  + settlementLevel + " and area_name=?"
                    + " and " + "level" + municipalityLevel + "_area_id in " + municipalityIdSet);
                    // As in the combined case, no municipality rows come back, so the merge is
                    // skipped.
                    municipalityList = null;
                }
                else
                {
                    bindValues.add(areaName);
                    bindValues.add(municipalityName);
                    sql = new String(
                      "select /*8*/ a.AREA_ID,a.AREA_NAME,a.LANG_CODE,a.ADMIN_LEVEL,"
                    + "a.LEVEL1_AREA_ID,a.LEVEL2_AREA_ID,a.LEVEL3_AREA_ID,"
                    + "a.LEVEL4_AREA_ID,a.LEVEL5_AREA_ID,a.LEVEL6_AREA_ID,"
                    + "a.LEVEL7_AREA_ID,a.CENTER_LONG,a.CENTER_LAT,a.ROAD_SEGMENT_ID,"
                    + "a.POSTAL_CODE,a.COUNTRY_CODE_2,a."
                    + countryProfile.getPartitionKeyColumnName() + ",a.REAL_NAME from "
                    + countryProfile.getAreaTableName() + " a, " 
                    + countryProfile.getAreaTableName() + " b "
                    + " WHERE a.COUNTRY_CODE_2 = '" + country2 + "'"
                    + " and a.admin_level="  + settlementLevel + " and a.area_name=? "
                    + " and a.level" + municipalityLevel + "_area_id=b.area_id"
                    + " and b.COUNTRY_CODE_2 = '" + country2 + "'"
                    + " and b.admin_level="  + municipalityLevel + " and b.area_name=?");
                }
            }
        }
        else
        {
            // Unqualified search: same-named municipalities come from the cache when one is found
            // there; otherwise the wider level list makes the query return municipality-level rows
            // too.
            if(countryProfile.treatSettlementAsCity() && countryProfile.municipalityIsCached())
            {
                Municipality muni = new Municipality(countryProfile, areaName);
                municipalityList = muni.resolve();
                if(municipalityList != null && municipalityList.size() > 0)
                  levelList = "(" + settlementLevel + ")";
            }
            bindValues.add(areaName);
            sql = new String(
              "select /*2*/ AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,"
            + "LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,"
            + "LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,"
            + "LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,"
            + "POSTAL_CODE,COUNTRY_CODE_2,"
            + countryProfile.getPartitionKeyColumnName() + ",REAL_NAME from "
            + countryProfile.getAreaTableName()
            + " WHERE COUNTRY_CODE_2 = '" + country2 + "' and admin_level in " + levelList
            + " and area_name=?");
        }

        try
        {
            conn = countryProfile.getConfig().getConnection();

            pstmt = conn.prepareStatement(sql);
            // Values are bound in the order they were added, which matches the order of the ?
            // markers in the chosen query.
            for(int i = 0; i < bindValues.size(); i ++)
              pstmt.setString(i + 1, (String)bindValues.get(i));
            resultSet = pstmt.executeQuery();
            while(resultSet.next())
            {
                AdminArea area = new AdminArea(resultSet.getLong(1), resultSet.getString(2),
                                     resultSet.getString(18), resultSet.getString(3),
                                     resultSet.getInt(4), resultSet.getLong(14),
                                     resultSet.getString(15), resultSet.getString(16),
                                     resultSet.getInt(17));
                area.setCenter(resultSet.getDouble(12), resultSet.getDouble(13));
                area.setParentAreaIds(resultSet.getLong(5), resultSet.getLong(6), 
                 resultSet.getLong(7), resultSet.getLong(8), resultSet.getLong(9), 
                 resultSet.getLong(10), resultSet.getLong(11));

                // Rows are split by admin level: settlement rows keep this search's filters as
                // their names, and any other row becomes a Municipality with the region name.
                if(area.getAdminLevel() == settlementLevel)
                  settlementList.add(new Settlement(countryProfile, area, municipalityName, regionName));
                else 
                  municipalityList.add(new Municipality(countryProfile, area, regionName));
            }
            resultSet.close();
            resultSet = null;
            pstmt.close();
            pstmt = null;
        }
        catch(Exception e)
        {
            // Errors are logged and swallowed; whatever rows were read before the failure are
            // still returned.
            e.printStackTrace();
            log.error(e);
        }finally
        {
            if (resultSet != null)
            {
                try{ resultSet.close(); resultSet = null;}
                catch(Exception sqle){
                    log.error(sqle);
                }
            }
            if (pstmt != null)
            {
                try{ pstmt.close(); pstmt = null;}
                catch(Exception sqle){
                    log.error(sqle);
                }
            }
            if (conn != null) 
            {
                try{ 
                    countryProfile.getConfig().release(conn);
                    conn = null;}
                catch(Exception ee){
                    log.error(ee);
                }
            }
            conn = null;
        }

        ArrayList bufList = new ArrayList();

        // Keys are 'id:dca:language', so a municipality is added only once even when several
        // settlements match it.
        Hashtable table = new Hashtable();

        // Merge: a settlement whose municipality-level parent is the municipality, and whose real
        // name and language match it, is replaced by the municipality. A municipality is appended
        // if nothing beneath it was found and it is not already in the list, matched by id, dca
        // and language. One with only differently named settlements beneath it is dropped.
        if(settlementList != null && municipalityList != null
           && municipalityList.size() > 0)
        {
            for(int i = 0; i < municipalityList.size(); i ++)
            {
                Municipality municipality = (Municipality)municipalityList.get(i);
                boolean identical = false;
                for(int j = 0; j < settlementList.size(); j ++)
                {
                    Object bufObject = settlementList.get(j);

                    if(bufObject instanceof Settlement)
                    {
                        Settlement settlement = (Settlement)bufObject;

                        if(settlement.getMunicipalityId() ==
                           municipality.getMunicipalityId())
                        {
                            identical = true;
                            if(settlement.getRealName().equals(municipality.getRealName()) &&
                               settlement.languageCode.equalsIgnoreCase(municipality.languageCode))
                            {
                                settlementList.remove(j);
                                // Steps back so the element shifted into slot j is not skipped.
                                j --;

                                if(table.get(municipality.getAreaId() + ":" +
                                   municipality.getDca() + ":" +
                                   municipality.languageCode) == null)
                                {
                                    bufList.add(municipality);
                                    if(municipalityName == null && countryProfile.treatSettlementAsCity())
                                      municipality.sameNameSettlement = settlement;
                                    table.put(municipality.getAreaId() + ":" +
                                              municipality.getDca() + ":" + municipality.languageCode, "");
                                }
                            }
                        }
                    }
                    else
                    {
                        Municipality municipality1 = (Municipality)bufObject;
                        if(municipality1.areaId == municipality.areaId &&
                           municipality1.dca == municipality.dca &&
                           municipality1.languageCode.equalsIgnoreCase(municipality.languageCode))
                        {
                            identical = true;
                            break;
                        }
                    }
                }
                if(!identical)
                  settlementList.add(municipality);
            }
            // Replacing municipalities go after all other entries.
            settlementList.addAll(bufList);
        }

        // Never null on this path; an empty list makes resolve() try the municipality fallback.
        return settlementList;

    }

    /**
     * Parent id at the municipality level, used to match settlements against municipalities.
     */
    public long getMunicipalityId()
    {
       return getParentAreaId(countryProfile.getMunicipalityLevel());
    }

    public long getSettlementId()
    {
       return areaId;
    }

    /**
     * Doubles every single quote for use inside a SQL string literal; null and strings without
     * quotes come back unchanged. Example: it's has its quote at index 2, so the buffer receives
     * it, then two quotes, then s from index 3 onward.
     */
    public static String escapeSingleQuote(String inputString)
    {
        if(inputString == null)
          return inputString;

        int index = inputString.indexOf("'");
        if (index <  0)
        {
            return inputString;
        }
        else
        {
            StringBuffer buffer = new StringBuffer(inputString.length() + 10);
            int startIndex = 0;
            while(index >= 0)
            {
                buffer.append(inputString.substring(startIndex,index));
                buffer.append("''");
                startIndex = index+ 1;
                index = inputString.indexOf("'", startIndex);
            }
            buffer.append(inputString.substring(startIndex));
            return new String(buffer);
        }
    }

    /**
     * False once resolve() has returned municipalities in place of settlements on the database
     * path.
     */
    public boolean foundSettlementArea()
    {
      return foundSettlement;
    }

}
