/*
 * Loads every area of one country up to the profile's cached admin level into memory once, during
 * construction. A count query sizes the array and hash table, then a second query fills both with
 * rows sorted by area name. Areas are found by id through the hash, using the key
 * "dca:areaId:langCode", or by name through a binary search over the sorted array that widens to
 * neighbours with the same name. getParentArea goes through the id lookup and retries in the
 * country's primary language.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.spatial.geocoder.util.Logger;

public class AdminAreaCache {
	private static Logger log = 
		Logger.getLogger("oracle.spatial.geocoder.server.AdminAreaCache");
	
	/**
	 * Row count from the first query. Loading is skipped when it is zero or less, and it is reset
	 * to 0 when loading fails, which makes getAreaByName return null.
	 */
	int areaNumber = 0;
	boolean isValid=true;
    /**
     * Ordered by area name through the query's order by clause; getAreaByName's binary search
     * depends on that order.
     */
    AdminArea areaArray[] = null;	
	/**
	 * Keys are strings of the form "dca:areaId:langCode", mapped to the AdminArea.
	 */
	Hashtable areaIdHash = null;
	CountryProfile countryProfile = null;

	public AdminAreaCache(Connection conn, CountryProfile countryProfile) {
	
		String lookupQuery;
		java.sql.Statement stmt = null;
		ResultSet result = null;
		this.countryProfile = countryProfile;
		
		// Counts the same rows that loadAdminArea fetches (same table, country and level filter)
		// so that the array is sized for them. For example, a cached level of 3 adds
		// "admin_level<=3".
		lookupQuery = "select count(1) from " +
						countryProfile.getAreaTableName() +
						" WHERE country_code_2 = '" +
						countryProfile.getCountryCode2() + 
						"' and admin_level<=" + countryProfile.getCachedAdminAreaLevel();
		
		try {
			stmt = conn.createStatement();
			result = stmt.executeQuery(lookupQuery);
			if (result.next())
				areaNumber = result.getInt(1);

		} catch (SQLException e) {
			log.error(e);
			log.error(lookupQuery);
		} finally {
			if (result != null) 
				try {result.close(); result = null;} catch (Exception e) { log.error(e);}
			if (stmt != null) 
				try {stmt.close(); stmt = null;} catch (Exception e) { log.error(e);}
		}
		// Must follow the count, because areaArray and the hash are sized from areaNumber.
		loadAdminArea(conn);
	}
	
	void loadAdminArea(Connection conn) {
	
		if (areaNumber <= 0)
			return;
			
		areaArray = new AdminArea[areaNumber];
		areaIdHash = new Hashtable(areaNumber);
		String lookupQuery;
		java.sql.Statement stmt = null;
		ResultSet result = null;
		
		// The loop reads columns by position, so this order matters: column 17 is the profile's
		// partition key column, stored as dca, and column 18 is REAL_NAME.
		lookupQuery = "select AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL," +
						"LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID," +
						"CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,"+countryProfile.getPartitionKeyColumnName()+",REAL_NAME " +
						"from " +
						countryProfile.getAreaTableName() +
						" WHERE country_code_2 = '" +
						countryProfile.getCountryCode2() + 
				"' and admin_level<=" + countryProfile.getCachedAdminAreaLevel()+
				" order by area_name";
						
		try {
			stmt = conn.createStatement();
			result = stmt.executeQuery(lookupQuery);
			AdminArea area;
			int idx = 0;
			while (result.next()) {
				area = new AdminArea(result.getLong(1),	//id
									result.getString(2),		//name
									result.getString(18),     //real name
									result.getString(3),		//language
									result.getInt(4),			//level
									result.getLong(14),		//resegid
									result.getString(15),		//postal code
									result.getString(16),	//country code 2
									result.getInt(17));	//dca
				area.setCenter(result.getDouble(12),
							result.getDouble(13));
				area.setParentAreaIds(	result.getLong(5),	//parent level 1
									result.getLong(6),		//parent level 2	
									result.getLong(7),		//parent level 3
									result.getLong(8),		//parent level 4
									result.getLong(9),		//parent level 5
									result.getLong(10),		//parent level 6
									result.getLong(11));	//parent level 7
				
				areaArray[idx] = area;
				// A later row with the same dca, id and language replaces the earlier hash entry,
				// while both rows stay in the array.
				areaIdHash.put((area.getDca()+":"+area.getAreaId()+":"+area.getLangCode()), area);
				
				idx++;
			}

		} catch (SQLException e) {
			log.error(e);
			log.error(lookupQuery);
			// Zeroing the count makes getAreaByName return null even for rows already stored.
			areaNumber = 0;
		} finally {
			if (result != null) 
				try {result.close(); result = null;} catch (Exception e) { log.error(e);}
			if (stmt != null) 
				try {stmt.close(); stmt = null;} catch (Exception e) { log.error(e);}
		}
	
	}
	
	/**
	 * netId is matched against the dca part of the key. Returns null before loading or when no
	 * entry matches.
	 */
	public AdminArea getAreaById(int netId, long areaId, String langCode) {
		if (areaIdHash != null)
			return (AdminArea)areaIdHash.get(netId+":"+areaId+":"+langCode);
		
		return null;
	}
	
	/**
	 * Looks up the ancestor at ppLevel in the area's own language first, then in the primary
	 * language if that differs. The area's language code must not be null.
	 */
	public AdminArea getParentArea(AdminArea self, int ppLevel) {
		AdminArea parentArea = getAreaById(self.getDca(), self.getParentAreaId(ppLevel), self.getLangCode());
		if (parentArea == null && !self.getLangCode().equals(countryProfile.getPrimaryLangCode()))
			parentArea = getAreaById(self.getDca(), self.getParentAreaId(ppLevel), countryProfile.getPrimaryLangCode());
		return parentArea;
	}
	
	public AdminArea[] getAreaByName(String areaName) {
		return getAreaByName(areaName, -1);
	}
	
	/**
	 * A level of zero or less matches areas of any level.
	 */
	public AdminArea[] getAreaByName(String areaName, int level) {
		if (areaNumber <= 0 || areaName == null || areaArray == null)
			return null;
		//binary search
		int left = 0;
		int right = areaNumber-1;
		int current = (left+right)/2;
		boolean found = false;
		
		int rc;
		// Checking both ends first rejects names outside the array's range. If the first name
		// sorts after the target or the last sorts before it, the target cannot be present.
		rc = areaArray[left].getName().compareTo(areaName);
		if (rc > 0) 
			return null;
		else if (rc == 0) { found = true; current = left; }
		rc = areaArray[right].getName().compareTo(areaName);
		if (rc < 0) 
			return null;
		else if (rc == 0) { found = true; current =right; }
		
		// Keeps name[left] < target < name[right] and stops when the two indexes are adjacent. For
		// 5 areas the first probe is index 2; if that name is smaller, left becomes 2 and the next
		// probe is index 3.
		while (!found && left < right-1) {
			current = (left+right)/2;
			rc = areaArray[current].getName().compareTo(areaName);
			if (rc == 0) {
				found = true;
				break;
			}
			else if (rc < 0)
				left = current;
			else
				right = current;
		}
		
		if (!found)
			return null;
		
		// The hit can be anywhere inside a run of equal names, so the code counts outward from it
		// in both directions.
		int matchCount = 0;
		if (level <= 0) 
			matchCount = 1;
		else {
			if (areaArray[current].getAdminLevel() == level)
				matchCount = 1;
		}
		// Walks left until a different name appears; startPnt ends on the first index of the run.
		int pos = current-1;
		while (pos >=0) {
			if (areaArray[pos].getName().equals(areaName)) {
				if (level <= 0) 
					matchCount ++;
				else {
					if (areaArray[pos].getAdminLevel() == level)
						matchCount ++;
				}
				pos--;
			} else
				break;
		}
		int startPnt = pos+1;
		
		// Walks right the same way; endPnt is one past the last index of the run.
		pos = current + 1;
		while (pos < areaNumber) {
			if (areaArray[pos].getName().equals(areaName)) {
				if (level <= 0) 
					matchCount ++;
				else {
					if (areaArray[pos].getAdminLevel() == level)
						matchCount ++;
				}
				pos++;
			} else
				break;
		}
		int endPnt = pos;
		
		if (startPnt<0) startPnt = 0;
		// Sized by the count of level matches. With level <= 0 this equals the whole run length,
		// endPnt - startPnt.
		AdminArea[] results = new AdminArea[matchCount];
		if (level <= 0) {
			for (int i = 0; i < endPnt-startPnt; i++)
				results[i] = areaArray[startPnt+i];
		} else {
			int cnt = 0;
			for (int i = 0; i < endPnt-startPnt; i++) {
				if (areaArray[startPnt+i].getAdminLevel() == level) {
					results[cnt] = areaArray[startPnt+i];
					cnt++;
				}
			}
		}
		
		return results;
	}
	
	public boolean isValid() {
		return isValid;
	}
}
