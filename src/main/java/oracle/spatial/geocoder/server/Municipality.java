/*
 * Turns a municipality name or area id into a list of Municipality objects, and can turn one of
 * them into a GeocoderAddress. resolve() chooses between the country profile's admin-area cache
 * and a database query, then removes entries that share both area id and dca. When a region name
 * is known and the profile allows regions, candidates are kept only if their parent at the region
 * level is a region with that name. Constructors that copy an AdminArea fill regionName themselves
 * when none is given, by resolving the parent region by id.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

public class Municipality extends AdminArea {
	private static Logger log = Logger
	.getLogger("oracle.lbs.geocoder.server.Municipality");
	CountryProfile countryProfile = null;
	String regionName = null;
	
	long regionId = -1;
	/**
	 * When set, toAddress takes its coordinates from this settlement's center instead of the
	 * municipality's own center, and also fills the settlement field.
	 */
	Settlement sameNameSettlement = null;
	
	public Municipality(CountryProfile countryProfile, String areaName, String regionName) {
		this.countryProfile = countryProfile;
		this.areaName = areaName;
		// The region name is stored only when Road.stringsAreEqual does not match it against null;
		// otherwise the field stays null.
		if(Road.stringsAreEqual(regionName, null))
			this.regionName = null;		
		else
			this.regionName = regionName;
	}

	public Municipality(CountryProfile countryProfile, String areaName) {
		this.countryProfile = countryProfile;
		this.areaName = areaName;
	}
	
	/**
	 * Copies the area, then, if the profile has a region level above zero, resolves the area's
	 * parent at that level, using the copied dca and language. The first result's real name
	 * becomes regionName. If nothing resolves, regionName stays null.
	 */
	public Municipality(CountryProfile countryProfile, AdminArea area){
		copyFromArea(area);
		if(countryProfile.getRegionLevel() > 0){
			long regionId = area.getParentAreaId(countryProfile.getRegionLevel());
			Region r = new Region(countryProfile, regionId, dca, this.languageCode);
			ArrayList result = r.resolve();
			if(result != null && result.size() > 0){
				AdminArea ra = (AdminArea)result.get(0);
				regionName = ra.getRealName();
			}
		}
		this.countryProfile = countryProfile;
	}
	
	/**
	 * A region name that Road.stringsAreEqual does not match against null wins. Otherwise the name
	 * is looked up from the copied parent id, as in the two-argument copy constructor, and it is
	 * null when the profile has no region level.
	 */
	public Municipality(CountryProfile countryProfile, AdminArea area, String r){
		copyFromArea(area);
		this.regionName = r;
		
		this.countryProfile = countryProfile;
		if(Road.stringsAreEqual(r, null)){
			if(countryProfile.getRegionLevel() > 0){
				long regionId = this.getParentAreaId(countryProfile.getRegionLevel());
				Region rr = new Region(countryProfile, regionId, dca, this.languageCode);
				ArrayList result = rr.resolve();
				if(result != null && result.size() > 0){
					Region ra = (Region)result.get(0);
					regionName = ra.getRealName();
				}
			}else{
				regionName = null;
			}
		}else
			regionName = r;
	}

	/**
	 * Id-only form: resolve() on this instance takes the by-id path, because areaId is set and
	 * areaName is null.
	 */
	public Municipality(CountryProfile countryProfile, long areaId, int dca, String languageCode){
		this.countryProfile = countryProfile;
		this.areaId = areaId;
		this.dca = dca;
		this.languageCode = languageCode;
	}
	
	public long getMunicipalityId()
	{
		return areaId;
	}
	
	public boolean isMunicipality(){
		return true;
	}
	
	/**
	 * Coordinates are stored longitude first, then latitude.
	 */
	public GeocoderAddress toAddress(CountryProfile countryProfile, GeocoderAddress address) {
		GeocoderAddress result = new GeocoderAddress();
		result.id = address.id;
		result.municipality = realName;
		result.postalCode = postalCode;
		
		result.coordinates = new double[2];
		if(sameNameSettlement != null){
			result.coordinates[0] = sameNameSettlement.centerLongitude;
			result.coordinates[1] = sameNameSettlement.centerLatitude;	
			result.settlement = realName;
		}else{
			result.coordinates[0] = centerLongitude;
			result.coordinates[1] = centerLatitude;
		}
		result.edgeId = roadSegmentId;
		
		result.country = countryCode2;
		result.dca = dca;
		result.side = 'L';
		result.builtUpArea = realName;
		result.order1 = regionName;
		
		//set match code
		result.errorMessage = new StringBuffer("???????????281C??");
		// Position 10 of the buffer is always set to 'B'. Position 15 is set to 'P' when the input
		// had an empty postal code or the same one as this area. Road.getMatchCode then derives
		// matchCode from the finished buffer.
		result.errorMessage.setCharAt(10, 'B');		
		if(Road.stringsAreEqual(address.postalCode, "") || Road.stringsAreEqual(postalCode, address.postalCode))
			result.errorMessage.setCharAt(15, 'P');
		
		result.matchCode = Road.getMatchCode(result.errorMessage);
		result.matchMode = address.matchMode;
		result.setInputVector(address.getInputVector());
		result.srid = countryProfile.getSridInt();
		return result;
	}
	
	public ArrayList resolve(){
		ArrayList result = null;
		// Null is returned only when there is neither a name nor a non-negative id.
		if(areaName == null && areaId < 0)
			return null;
		
		if(countryProfile.municipalityIsCached())
			result = resolveInMemory();
		else
			result = resolveInDB();
		if(result == null)
			return null;
		//drop duplicates with the same area id and dca
		for(int i=0;i<result.size();i++){
			for(int j=i+1;j<result.size();j++){
				AdminArea ai = (AdminArea)result.get(i);
				AdminArea aj = (AdminArea)result.get(j);
				if(ai.areaId == aj.areaId && ai.dca == aj.dca){
					result.remove(j);
					j--;
				}
			}
		}
		return result;
	}
	
	private ArrayList resolveInMemory(){
		AdminAreaCache cache = countryProfile.getAdminAreaCache();
		AdminArea[] r = null;
		
		// A positive id bypasses name matching and yields exactly one entry, built from the cached
		// area.
		if(areaId > 0)
		{
			ArrayList result = new ArrayList(1);
			result.add(new Municipality(countryProfile, cache.getAreaById(dca, areaId, languageCode)));
			return result;
		}
		
		int regionLevel = countryProfile.getRegionLevel();
		// Region names are looked up first, and the method returns null if none match. Each
		// municipality found by name is then paired with every region whose id equals its parent
		// id at the region level. For example, regions 10 and 20 and municipalities with parents
		// 10 and 30 give one result. If no pair matches, an empty list, not null, is returned.
		if(regionName != null && countryProfile.regionIsAllowed()){
			r = cache.getAreaByName(regionName, countryProfile.getRegionLevel());
			if(r == null || r.length == 0)
				return null;

			AdminArea[] result = cache.getAreaByName(areaName, countryProfile.getMunicipalityLevel());
			if(result == null || result.length == 0)
				return null;
			
			ArrayList resultList = new ArrayList(result.length);
			for(int i=0;i<r.length;i++){
				for(int j=0;j<result.length;j++){
					if(r[i].getAreaId() == result[j].getParentAreaId(regionLevel))
						resultList.add(new Municipality(countryProfile, result[j], r[i].getRealName()));
				}
			}
			
			return resultList;
		}else{
			//region name is null or region not allowed
			r = cache.getAreaByName(areaName, countryProfile.getMunicipalityLevel());
			
			if(r == null || r.length == 0)
				return null;

			ArrayList result = new ArrayList(r.length);
			for(int i=0;i<r.length;i++){
				// The two-argument copy constructor resolves each candidate's region name from its
				// parent id.
				result.add(new Municipality(countryProfile, r[i]));
			}
			return result;
		}

	}
	
	private ArrayList resolveByIdInDB(){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		String sql=null;
		int regionLevel = countryProfile.getRegionLevel();
		ArrayList result = new ArrayList(1);
		
		AdminArea a = null;
		// The id is concatenated into the SQL, not bound. The column order here fixes the
		// rs.getXxx indexes used below.
		sql="select AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,"
		+"LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,"
		+"CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,"+countryProfile.getPartitionKeyColumnName()+",REAL_NAME"
		+ " from "+countryProfile.getAreaTableName() +" WHERE area_id = "+areaId;
		try
		{
			conn = countryProfile.getConfig().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			AdminArea ta = null;
			// Each row overwrites a, so when no row has the requested language code, the last row
			// is used. A row in the requested language ends the loop at once. With no rows, a
			// stays null.
			while(rs.next()){
				ta=new AdminArea(rs.getLong(1), rs.getString(2),
						rs.getString(18),
						rs.getString(3), rs.getInt(4), rs.getLong(14), rs.getString(15), rs.getString(16), rs.getInt(17));
						ta.setCenter(rs.getDouble(12), rs.getDouble(13));
						ta.setParentAreaIds(rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getLong(9), rs.getLong(10),rs.getLong(11));
						a = ta;
			
				if(ta.getLangCode().equals(languageCode))
				{
					a = ta;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			// Each close sits in its own try, so a failure on the result set or statement still
			// lets the connection be released.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e1) {
				log.error(e1);
			}
			try {
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
			} catch (Exception e1) {
				log.error(e1);
			}
	
			try {
				if (conn != null){
					countryProfile.getConfig().release(conn);
					conn = null;
				}
			} catch (Exception e1) {
				log.error(e1);
			}
		}	
		
		Municipality m = null;
		if(countryProfile.regionIsAllowed()){
			// The region comes from this instance's parent id at the region level, not from the
			// fetched row. Its areaName field is passed as is to the three-argument constructor.
			Region r = new Region(countryProfile, this.getParentAreaId(regionLevel), dca, languageCode);
			m = new Municipality(countryProfile, a, r.areaName);
		}else{
			m = new Municipality(countryProfile, a, null);
		}
		result.add(m);		
		return result;
	}
	
	
	private ArrayList resolveInDB(){
		// A positive id takes the single-row path, and the name-based queries below are skipped.
		if(areaId > 0)
			return resolveByIdInDB();
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;	
		
		String sql=null;
		int regionLevel = countryProfile.getRegionLevel();
		int municipalityLevel = countryProfile.getMunicipalityLevel();
		String cc = countryProfile.getCountryCode2();
		ArrayList params = new ArrayList();
		
		if(regionName != null && countryProfile.regionIsAllowed()){
			//region name not null and allowed, add region condition in query
			if(countryProfile.regionIsCached()){
				Region r = new Region(countryProfile, regionName);
				ArrayList regions = r.resolve();
				if(regions==null || regions.size()==0){
					return null;
				}
				
				String regionIdCondition="(";
				for(int i=0;i<regions.size();i++){
					if(i==0)
						regionIdCondition += ((Region)regions.get(i)).getRegionId();
					else
						regionIdCondition += ","+((Region)regions.get(i)).getRegionId();
				}
				regionIdCondition += ")";
				sql = "select AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,"
						+"LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,"
						+"CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,"+countryProfile.getPartitionKeyColumnName()+",REAL_NAME"
						+ " from "+countryProfile.getAreaTableName() +" WHERE COUNTRY_CODE_2 = ?"
						+ " and admin_level="+municipalityLevel
						+ " and area_name=?"
						+ " and level"+regionLevel+"_area_id in "+regionIdCondition;
				params.add(cc);
				params.add(areaName);
			}else{
				// Without a region cache, the area table is self-joined. Alias a is the
				// municipality row, and alias b is its parent region, matched by name at the
				// region level.
				sql = "select a.AREA_ID,a.AREA_NAME,a.LANG_CODE,a.ADMIN_LEVEL,a.LEVEL1_AREA_ID,a.LEVEL2_AREA_ID,"
						+"a.LEVEL3_AREA_ID,a.LEVEL4_AREA_ID,a.LEVEL5_AREA_ID,a.LEVEL6_AREA_ID,a.LEVEL7_AREA_ID,"
						+"a.CENTER_LONG,a.CENTER_LAT,a.ROAD_SEGMENT_ID,a.POSTAL_CODE,a.COUNTRY_CODE_2,a."+countryProfile.getPartitionKeyColumnName()+",a.REAL_NAME"
						+ " from "+countryProfile.getAreaTableName() +" a, "+countryProfile.getAreaTableName()+" b "
						+ " WHERE a.COUNTRY_CODE_2 = ?"
						+ " and a.admin_level="+municipalityLevel
						+ " and a.area_name=?"
						+ " and a.level"+regionLevel+"_area_id=b.area_id"
						+ " and b.COUNTRY_CODE_2 = ?"
						+ " and b.admin_level="+regionLevel
						+ " and b.area_name=?";
				// Parameter order must follow the order of the ? placeholders: country code,
				// municipality name, country code, region name.
				params.add(cc);
				params.add(areaName);
				params.add(cc);
				params.add(regionName);
			}
		}else{
			//region not allowed or region name is null, no region condition in query
			sql = "select AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,"
				+"LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,"
				+"CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,"+countryProfile.getPartitionKeyColumnName()+",REAL_NAME"
				+ " from "+countryProfile.getAreaTableName() +" WHERE COUNTRY_CODE_2 = ?"
				+ " and admin_level="+municipalityLevel
				+ " and area_name=?";
			params.add(cc);
			params.add(areaName);
		}

		ArrayList result = new ArrayList();
		try
		{
			conn = countryProfile.getConfig().getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			stmt = ps;
			// Every bind value is a String, set in list order from position 1.
			for(int i=0;i<params.size();i++){
				ps.setString(i+1, (String)params.get(i));
			}
			rs = ps.executeQuery();
			while(rs.next()){
				AdminArea a=new AdminArea(rs.getLong(1), rs.getString(2),
						rs.getString(18),
						rs.getString(3), rs.getInt(4), rs.getLong(14), rs.getString(15), rs.getString(16), rs.getInt(17));
						a.setCenter(rs.getDouble(12), rs.getDouble(13));
						a.setParentAreaIds(rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getLong(9), rs.getLong(10),rs.getLong(11));
			
				Municipality m=null;
				// When the region was part of the query, its name is passed through. Otherwise
				// each row's region name is resolved from its parent id by the two-argument copy
				// constructor.
				if(regionName!=null && countryProfile.regionIsAllowed()){
					m=new Municipality(countryProfile, a, regionName);
				}
				else{
					m=new Municipality(countryProfile, a);
				}
				
				result.add(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e1) {
				log.error(e1);
			}
			try {
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
			} catch (Exception e1) {
				log.error(e1);
			}
	
			try {
				if (conn != null){
					countryProfile.getConfig().release(conn);
					conn = null;
				}
			} catch (Exception e1) {
				log.error(e1);
			}
		}
		// This path returns an empty list, never null, when no row matches.
		return result;
	}
}
