/*
 * Holds one administrative area row (id, name, optional real name, language, level, up to seven
 * ancestor ids, center point, road segment, postal code, country code and dca value) and turns it
 * into a GeocoderAddress. Instances are built through a constructor and then filled by setCenter
 * and setParentAreaIds, or cloned field by field from another area with copyFromArea. isRegion,
 * isMunicipality, isSettlement and resolve return fixed defaults here (false, false, false, null).
 */
package oracle.spatial.geocoder.server;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;

//internal lookup structure to store administrative areas at all levels
public class AdminArea {
	/**
	 * Stays -1 when the no-argument constructor is used.
	 */
	long areaId=-1L;
	String areaName;
	String realName = null;
	String languageCode;
	String transliterationType=null;
	int adminLevel;
	long level1AreaId;
	long level2AreaId;
	long level3AreaId;
	long level4AreaId;
	long level5AreaId;
	long level6AreaId;
	long level7AreaId;
	
	double centerLongitude;
	double centerLatitude;
	long roadSegmentId;
	String postalCode;
	String countryCode2;
	/**
	 * Stays -1 until a constructor sets it; AdminAreaCache uses it as the first part of its lookup
	 * key.
	 */
	int dca = -1;
	
	boolean isPostalCodeArea = false;

	public AdminArea() {
	}
	
	/**
	 * Delegates to the full constructor with a null transliteration type.
	 */
	public AdminArea(long id, String name, String rlnm, String langCode, int level, long resegid, String postalCode, String countryCode2,int dca) {
		this(id, name, rlnm, langCode, null, level, resegid, postalCode, countryCode2, dca);
	}
	
	public AdminArea(long id, String name, String rlnm, String langCode, String transType, int level, long resegid, String postalCode, String countryCode2,int dca) {
		this.areaId = id;
		this.areaName = name;
		this.realName = rlnm;
		this.languageCode = langCode;
		this.transliterationType = transType;
		this.adminLevel = level;
		roadSegmentId = resegid;
		this.postalCode = postalCode;
		this.countryCode2 = countryCode2;
		this.dca = dca;
	}
	
	/**
	 * Parameter n is stored as the level n ancestor id, which getParentAreaId reads back by level.
	 */
	public void setParentAreaIds(long level1Id, long level2Id, long level3Id, long level4Id, long level5Id, long level6Id, long level7Id) {
		this.level1AreaId = level1Id;
		this.level2AreaId = level2Id;
		this.level3AreaId = level3Id;
		this.level4AreaId = level4Id;
		this.level5AreaId = level5Id;
		this.level6AreaId = level6Id;
		this.level7AreaId = level7Id;
	}
	
	public void setCenter(double longitude, double latitude) {
		this.centerLongitude = longitude;
		this.centerLatitude = latitude;
	}
	
	public long getAreaId() {
		return this.areaId;
	}
	
	public int getDca() {
		return this.dca;
	}
	
	public String getCountryCode2() {
		return this.countryCode2;
	}
	
	public String getLangCode() {
		return this.languageCode;
	}
	public String getTranslitType()
	{
		return this.transliterationType;
	}
	public String getName() {
		return this.areaName;
	}
	
	/**
	 * Returns areaName whenever no real name was given, so the result is null only if both are
	 * null.
	 */
	public String getRealName() {
		if (this.realName == null)
		   return this.areaName;
		else
		   return this.realName;
	}
	public int getAdminLevel() {
		return this.adminLevel;
	}
	
	/**
	 * Any level outside 1 to 7 returns 0. For example, getParentAreaId(8) gives 0, and callers
	 * pass that value on as-is.
	 */
	public long getParentAreaId(int level) {
		long pid = 0L;
		switch (level) {
		case 1: pid = this.level1AreaId; break;
		case 2: pid = this.level2AreaId; break;
		case 3: pid = this.level3AreaId; break;
		case 4: pid = this.level4AreaId; break;
		case 5: pid = this.level5AreaId; break;
		case 6: pid = this.level6AreaId; break;
		case 7: pid = this.level7AreaId; break;
		default:
		}
		return pid;
	}
	
	/**
	 * Overwrites identity, names, level, ancestor ids, center, segment, postal code, country and
	 * dca with otherArea's values; the strings are shared references, not copies.
	 */
	public void copyFromArea(AdminArea otherArea) {
		areaId = otherArea.areaId;
		areaName = otherArea.areaName;
		realName =otherArea.realName;
		languageCode = otherArea.languageCode;
		transliterationType=otherArea.transliterationType;
		adminLevel = otherArea.adminLevel;
		
		level1AreaId = otherArea.level1AreaId;
		level2AreaId = otherArea.level2AreaId;
		level3AreaId = otherArea.level3AreaId;
		level4AreaId = otherArea.level4AreaId;
		level5AreaId = otherArea.level5AreaId;
		level6AreaId = otherArea.level6AreaId;
		level7AreaId = otherArea.level7AreaId;
		
		centerLongitude = otherArea.centerLongitude;
		centerLatitude = otherArea.centerLatitude;

		roadSegmentId = otherArea.roadSegmentId;
		postalCode = otherArea.postalCode;
		countryCode2 = otherArea.countryCode2;
		dca = otherArea.dca;
	}
	
	public boolean isRegion() {
		return false;
	}
	
	public boolean isMunicipality() {
		return false;
	}
	
	public boolean isSettlement() {
		return false;
	}
	
	/**
	 * Builds a new address and leaves refAddress unchanged. Only id and matchMode come from
	 * refAddress, the srid comes from the country profile, and everything else comes from this
	 * area.
	 */
	public GeocoderAddress toAddress(CountryProfile countryProfile, GeocoderAddress refAddress) {
		GeocoderAddress address = new GeocoderAddress();
		address.id = refAddress.id;
		address.order1 = getRealName();
		address.postalCode = postalCode;
		// Index 0 holds the longitude and index 1 the latitude.
		address.coordinates = new double[2];
		address.coordinates[0] = centerLongitude;
		address.coordinates[1] = centerLatitude;
		address.edgeId = roadSegmentId;
		address.country = countryCode2;
		address.matchMode = refAddress.matchMode;
		address.dca=dca;
		address.side = 'L';
		// Starts from a fixed template and always sets index 10 to 'B'; index 15 is changed only
		// when the postal codes agree, and the match code is then computed from the finished
		// string.
		address.errorMessage = new StringBuffer("???????????281C??");
		address.errorMessage.setCharAt(10, 'B');
		// Index 15 becomes 'P' when the request carried an empty postal code or one equal to this
		// area's.
		if (Road.stringsAreEqual(refAddress.postalCode, "") || Road.stringsAreEqual(postalCode, refAddress.postalCode))
			address.errorMessage.setCharAt(15, 'P');
		address.matchCode = Road.getMatchCode(address.errorMessage);
		address.srid = countryProfile.getSridInt();
		return address;
	}
	
	public ArrayList resolve() {
		return null;
	}
}
