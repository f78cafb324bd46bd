/*
 * Geocodes one address or a batch by first resolving postal codes and administrative areas
 * (regions, municipalities, settlements). It then matches an intersection, a POI name or a street
 * against those areas, falling back to area-level or postal-code-level results when nothing finer
 * is found. geocode normalizes the country, takes an address parser from the shared pool and the
 * country profile, then delegates to geocodeLoc. Afterwards it abbreviates region names and fills
 * time zones. The query GeocoderAddress is mutated along the way (country, settlement,
 * addressFormat, street, baseName, foundSubArea), so later steps see what earlier steps wrote. The
 * configuration, parser pool and country profiles are shared by every call on an instance.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.NamingException;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.util.Logger;

public class GenericGeocoder implements Geocoder{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GenericGeocoder");



  /**
   * Per-country settings; geocode looks up the profile for the normalized two-letter country code
   * and fails when none exists.
   */
  private CountryProfileList countryProfiles=null;

  /**
   * Supplies the debug level, the database connection manager, and the configuration passed to
   * POI, Road and Intersection resolution.
   */
  public GeocoderConfig cfg =null;
  /**
   * Parsers are obtained per call from this pool, keyed by country code and dbUser.
   */
  AddressParserPool parserPool=null;
  /**
   * Schema name given to the constructor; used only as the second key when asking the parser pool
   * for a parser.
   */
  String dbUser = null;

  public GenericGeocoder(GeocoderConfig cfg, AddressParserPool parserPool, CountryProfileList profiles,String schema) 
throws GeocoderException{
    this.parserPool = parserPool;
    this.cfg = cfg;
    this.countryProfiles = profiles;
    this.dbUser= schema;
  }

  public GeocoderConfig getConfig(){
    return cfg;
  }

  /**
   * Each call asks the configuration for a connection.
   */
  public Connection getConnection() throws SQLException, NamingException{
    return  cfg.getConnection();
  }

  /**
   * Closes every connection held by the configuration's connection manager, not just one obtained
   * through getConnection.
   */
  public void closeConnection(){
    ConnectionManager connManager = cfg.connManager;
    connManager.closeAll();
  }


  /**
   * Produces one inner list per input address, in input order, so result index i always belongs to
   * addresses.get(i). A null input yields an empty list rather than an error.
   */
  public ArrayList batchGeocode(ArrayList addresses) throws LBSException{
   if (addresses == null) return new ArrayList();
   GeocoderAddress geocoderAddress = null;
   ArrayList resultList = new ArrayList(addresses.size());
   ArrayList resAddressList = null;
   for (int i=0; i<addresses.size(); i++){
     geocoderAddress =  (GeocoderAddress) addresses.get(i);
     resAddressList = geocode(geocoderAddress);
     // geocode may return an empty list or, for some paths, an empty result; both are normalized
     // so every slot holds a non-empty list.
     if (resAddressList == null) {
       resAddressList = new ArrayList(1);
     }
     if (resAddressList.size() == 0) {
       // Placeholder for an unmatched address: it carries only the caller's id and matchCode 100,
       // letting callers pair results with inputs even when nothing was found.
       GeocoderAddress addr = new GeocoderAddress();
       addr.id = geocoderAddress.id;
       addr.matchCode = 100;
       resAddressList.add(addr);
     }
     resultList.add(resAddressList);
   }
   return resultList;
  }

  public ArrayList geocode(GeocoderAddress geocoderAddress) throws LBSException{
    // Read before any processing because it later caps how many results get a time zone.
    int nMultiMatch = geocoderAddress.nMultiMatch; 
    ArrayList resultList = null;
    if (cfg.debug >= 1){
      log.info ("**" + geocoderAddress.name + " " + geocoderAddress.street + " ("+geocoderAddress.intersectStreet +") "
                + geocoderAddress.builtUpArea + " " + geocoderAddress.postalCode + " " + " " + geocoderAddress.country+"**");
    }
    // An empty address returns immediately, before country normalization, so its country field is
    // left unchanged.
    if (geocoderAddress.isEmpty()){
      return new ArrayList(0);
    }
    // Converts whatever country form was supplied into a two-letter code; a blank result falls
    // back to "US" on the next line, so the rest of the method always has a country.
    geocoderAddress.country =CountryNameTable.getCountryCode2(geocoderAddress.country);
    if (isNull(geocoderAddress.country)) geocoderAddress.country ="US";

    CountryProfile countryProfile = null;
    AddressParser parser = null;
  
    // formatTable is taken only from a GenericAddressParser. A null parser fails the instanceof
    // test, so formatTable stays null until the null check below throws.
    parser = parserPool.getParser(geocoderAddress.country,this.dbUser);
    AddressFormat formatTable= null;
    if(parser instanceof GenericAddressParser)
      formatTable= ((GenericAddressParser)parser).getAddressFormat();

    if (parser ==null){ 
      GeocoderException ge =new oracle.spatial.geocoder.server.GeocoderException();
      ge.description ="GenericGeocoder.geocode(): cannot find AddressParser for "+geocoderAddress.country;
      throw ge;
    }
  
    // A missing profile is fatal; without it no area or road resolution can run.
    countryProfile =countryProfiles.getCountryProfile(geocoderAddress.country);
    if ( countryProfile ==null){
       GeocoderException ge =new oracle.spatial.geocoder.server.GeocoderException();
       ge.description ="GenericGeocoder.geocode(): No country";
       throw ge;
    }

    // geocodeLoc does the actual matching; everything after it only post-processes the returned
    // list.
    resultList = geocodeLoc(geocoderAddress, countryProfile, parser,formatTable);
    if(resultList!=null)
    {
     // Replaces each result's full region name with the abbreviation from the parser's format
     // table. A name with no known abbreviation is left as is.
     for(int i=0; i<resultList.size();i++)
     { 
       GeocoderAddress address= (GeocoderAddress) resultList.get(i);
       if(!isNull(address.getRegion())){
         String rabbr= formatTable.getRegionAbbr(address.getRegion());
         if(rabbr!=null)address.setRegion(rabbr);
       }
     }
    }
      
    // Time zones are set only when the query asks for them and the country profile allows them.
    if (resultList != null && geocoderAddress.timeZoneIsRequired() && countryProfile.timeZoneAllowed()){
      TimeZone timeZone = new TimeZone(countryProfile);
      GeocoderAddress addr = null;
      // Only the first nMultiMatch results are processed; for example, nMultiMatch 3 with 5
      // results updates results 0..2, and nMultiMatch 0 updates none. Results without coordinates
      // are skipped.
      int min = Math.min (nMultiMatch, resultList.size());
      for (int i=0; i<min; i++){
         addr = (GeocoderAddress) resultList.get(i);
        if (addr.coordinates != null) timeZone.setTimeZone(addr);
      }
    }


    return  resultList;
  }


  /**
   * Decides how to geocode from which fields are present. Postal code places are resolved first,
   * then cities from builtUpArea, subArea and region. The query is then dispatched to
   * intersection, POI, street or city-only matching, each with its own fallbacks. Returns an empty
   * list when the query cannot be placed in any area.
   */
  public ArrayList geocodeLoc(GeocoderAddress geocoderAddress, CountryProfile countryProfile, AddressParser parser,
                          AddressFormat formatTable) throws LBSException{

    AdminArea area = null;
    // Stored on the query so later resolution steps that receive only the query can reach the
    // format table.
    geocoderAddress.addressFormat = formatTable;
    boolean pass1;
    pass1 = false;
    ArrayList places = null,cities =null,areas =null;

    // Returns empty when none of builtUpArea, order1, subArea, name or postalCode is present; a
    // street alone is not enough to proceed, because every match needs an area to search in.
    ArrayList resultList = null;
    // empty address
    if (isNull(geocoderAddress.builtUpArea) && isNull(geocoderAddress.order1) && isNull(geocoderAddress.subArea) &&
        isNull(geocoderAddress.name) && isNull(geocoderAddress.postalCode))
      return new ArrayList();


  //resolve the zip code first
    if ( !isNull(geocoderAddress.postalCode)){
       // Settlement is filled from the address only when unset, so resolveZipcode can narrow the
       // postal code lookup by settlement.
       if(geocoderAddress.settlement ==null) geocoderAddress. settlement = geocoderAddress.getSettlement();
       places = resolveZipcode(geocoderAddress,countryProfile,formatTable);
       pass1 =true;
    }

    // Postal code is the only locality information given. With no places found, a named POI query
    // gives up here. A street query continues with cities still null and is stopped at the check
    // after removeDuplicatePostaCodes.
    if (isNull(geocoderAddress.subArea) && isNull(geocoderAddress.builtUpArea) && !isNull(geocoderAddress.postalCode)){
       if (places ==null ||places.size()==0) {
         if (!isNull(geocoderAddress.name)) {
         return new ArrayList();
         }
       }
       // Both subArea and builtUpArea are blank on this branch, so isCity is false here.
       cities =postalCodes2Cities(places,!isNull(geocoderAddress.subArea)||!isNull(geocoderAddress.builtUpArea));
    }
  
    if ((!isNull(geocoderAddress.order1)) ||(!isNull(geocoderAddress.builtUpArea)) || (! isNull(geocoderAddress.subArea))) {
      // Skipped when the postal-code-only branch above already built cities; in that case subArea
      // and builtUpArea are blank, so only the region is present.
      if (cities == null) {
        // first check if builtUpArea is postal code for specified region or not
        area = findPostalCodeByCity(places,geocoderAddress,countryProfile);

        // Resolves cities by name independently of the postal code, then drops ones without
        // coordinates (or keeps all if none have coordinates).
        areas = resolveCity(countryProfile, geocoderAddress,formatTable);
        areas = removeInvalidCities(areas);

        // A postal code whose city name matches the query was found. Without a street, that area
        // plus the named cities is enough. With a street, every postal code area is merged, so the
        // road search covers all places sharing the code.
        if (area != null) {
          ArrayList tempList = new ArrayList(1);
          tempList.add(area);
          if( ( Road.stringsAreEqual(geocoderAddress.street,null))&& 
              Road.stringsAreEqual(geocoderAddress.baseName,null)) {
            cities = addCitiesIntoList(tempList, areas);
          } else {
          cities = addPostalCodesIntoList(areas, places,!isNull(geocoderAddress.builtUpArea)||(!isNull(geocoderAddress.subArea)));
          }
        } else {
          // isCity is true when any locality name was given; it controls how each postal code is
          // converted into an area.
          boolean isCity = (!isNull(geocoderAddress.builtUpArea)) || (!isNull(geocoderAddress.subArea));
          // Only when builtUpArea was copied from the region; postal codes in that region get a
          // flag that changes how their areas are built later.
          if ( geocoderAddress.builtUpCopiedFromRegion && places != null) {
            // it is possible it is code for different region with same builtUpArea name
            checkPostalCodesByRegion(places, geocoderAddress.getRegion());
          }

          cities = addPostalCodesIntoList(areas, places,isCity);
        }

        // No city could be built from names, so the postal code places alone become the cities. A
        // query with no places and no POI name ends here with no results.
        if ((cities ==null || cities.size()==0) && !isNull(geocoderAddress.postalCode)){
          if (places ==null ||places.size()==0) {
            if (isNull(geocoderAddress.name)) {
              return new ArrayList();
            }
          }
          cities =postalCodes2Cities(places,!isNull(geocoderAddress.builtUpArea)||(!isNull(geocoderAddress.subArea)));
       }
        // Filters the merged list again, because postal code areas added above may have no
        // coordinates.
        cities = removeInvalidCities(cities);

        // Nothing to search in and no POI name: a given region still yields region-level
        // addresses, otherwise the result is empty.
        if ((cities ==null || cities.size()==0)
             && isNull(geocoderAddress.name)) {
          if (!isNull(geocoderAddress.order1)) {
            return  cities2Addresses(resolveRegion(countryProfile, geocoderAddress), geocoderAddress, countryProfile);
          } else {
             return new ArrayList();
          }
        }
        // treat an unmatched subArea as the street
        if (geocoderAddress.isUnformatted() && !isNull(geocoderAddress.subArea) && (!geocoderAddress.foundSubArea)
            &&isNull(geocoderAddress.street)) {
          // Unformatted input whose subArea matched no settlement and that has no street: the
          // subArea text is reused as the street so the road search below can try it.
          geocoderAddress.street = geocoderAddress.subArea;
          geocoderAddress.baseName = geocoderAddress.subArea;
        }
      }
    }

    // Postal code places deduplicated by dca, area id and language. They serve as a fallback
    // source of areas for roads and for postal-code-level results.
    ArrayList residentialList = removeDuplicatePostaCodes(places);

    // Without a POI name, matching needs at least one city; a street query with no resolvable city
    // returns empty here.
    if (isNull(geocoderAddress.name) && (cities == null || cities.size() == 0)) {
      return new ArrayList();
    }


    // A non-empty cross street takes priority over name, street and city-only matching.
    if (geocoderAddress.intersectStreet != null && !geocoderAddress.intersectStreet.equals("")) {
      resultList =  matchIntersection(countryProfile, parser, cities, geocoderAddress);
    }

    else if (!isNull(geocoderAddress.name)){
       // POI first. Without street information, an unformatted query that finds no POI retries the
       // name as a street base name. With street information, street matches are merged in unless
       // some POI already matched well.
       resultList = matchPOI(countryProfile,cities,geocoderAddress, parser);
       if (isNull(geocoderAddress.street) && isNull(geocoderAddress.baseName)) {
         if( resultList.size() == 0 && geocoderAddress.isUnformatted() &&
            cities != null &&cities.size() >0 ){
           // try to match name as first part of street
           geocoderAddress.baseName = geocoderAddress.name;
           // Only when cities are known, since matchStreetAddress returns empty without them.
           resultList = matchStreetAddress(countryProfile, cities, geocoderAddress, residentialList);
         } 
       }else {
         if (!hasGoodPOIMatch(resultList)) {
           ArrayList streetResultList = null;
           streetResultList = matchStreetAddress(countryProfile, cities, geocoderAddress, residentialList);
           // Street results whose edgeId is already among the POI results are not added again.
           resultList = addStreetResultToPOIResult(resultList, streetResultList);
         }
       }
    }

    else  if (!isNull(geocoderAddress.street) || !isNull(geocoderAddress.baseName)) {
       // Street matching with up to two retries using the unmatched subArea as street text, then a
       // POI attempt when a name is present. This branch always returns its own result and never
       // reaches the generic fallback at the end.
       resultList = matchStreetAddress(countryProfile, cities, geocoderAddress, residentialList);
       if (resultList.size() == 0 ){ 
         // The first retry runs only when the subArea matched no settlement; the inner else-if
         // below repeats the same check when the result is still empty.
         if ( geocoderAddress.isUnformatted() && !isNull(geocoderAddress.subArea) && (!geocoderAddress.foundSubArea)){
           geocoderAddress.street = geocoderAddress.subArea;
           geocoderAddress.baseName = geocoderAddress.subArea;
           resultList = matchStreetAddress(countryProfile, cities, geocoderAddress, residentialList);
         }
         
         // The name test below is always false here, because a non-blank name selects the POI
         // branch earlier.
         if (resultList.size() == 0 ) {  // might be place name 

            if (!isNull(geocoderAddress.name)){
              // first try to match as a POI
                resultList = matchPOI(countryProfile, cities, geocoderAddress, parser);
            }
            else if (geocoderAddress.isUnformatted() && !isNull(geocoderAddress.subArea) && (!geocoderAddress.foundSubArea)){
               geocoderAddress.street = geocoderAddress.subArea;
               geocoderAddress.baseName = geocoderAddress.subArea;
               resultList = matchStreetAddress(countryProfile, cities, geocoderAddress, residentialList);
            }
         }
       }

       // No street match: report the best area found, preferring the postal code city, then the
       // resolved cities, then the postal code places.
       if (resultList.size() == 0) {
         if (area != null ){
            resultList = new ArrayList(1);
            resultList.add(area.toAddress(countryProfile, geocoderAddress));
         } else if (areas != null &&areas.size() > 0){
           resultList = cities2Addresses(areas, geocoderAddress, countryProfile);
         } else {
           resultList = postalCodes2Addresses(residentialList, geocoderAddress, countryProfile);
         }
       }
       return resultList;

    }

   else if(!isNull(geocoderAddress.builtUpArea)) {
      // City-only query; when the profile requires a region, the query must also supply one,
      // otherwise resultList stays null and the fallback below decides.
      if (!countryProfile.regionIsRequired() || (countryProfile.regionIsRequired()&& !isNull(geocoderAddress.order1)) ) {
      if (cities != null && cities.size() > 0) {
         resultList = cities2Addresses(cities, geocoderAddress, countryProfile);
       } else {
          resultList = postalCodes2Addresses(residentialList, geocoderAddress, countryProfile);
       }
      }
    }

    // Shared fallback for the intersection, POI and city-only branches: merged cities first, then
    // name-resolved areas, then postal code places.
    if (resultList ==null || resultList.size()==0) {
      if (cities != null && cities.size() > 0) {
        resultList = cities2Addresses(cities, geocoderAddress, countryProfile);
      } else if (areas != null && areas.size() > 0) {
        resultList = cities2Addresses(areas, geocoderAddress, countryProfile);
      } else {
         resultList = postalCodes2Addresses(residentialList, geocoderAddress, countryProfile);
      }
    }

    return resultList;
  }

  /**
   * Returns l1's areas followed by those of l2 whose (areaId, dca) pair is not already present. If
   * either list is null the other is returned unchanged. For example, l1 [id 7/dca 1] and l2 [7/1,
   * 9/1] give [7/1, 9/1].
   */
  private ArrayList addCitiesIntoList(ArrayList l1, ArrayList l2 ) {
    if (l1 == null ) {
      return l2;
    }
    if (l2 == null) {
      return l1;
    }
    int i,j;
    ArrayList res = new ArrayList(l1.size() + l2.size());
    res.addAll(l1);
    AdminArea area = null;
    for (i=0; i< l2.size(); i++) {
      for (j=0;j<res.size();j++) {
        if (((AdminArea) l2.get(i)).getAreaId() == ((AdminArea) res.get(j)).getAreaId()&&
            ((AdminArea) l2.get(i)).getDca() == ((AdminArea) res.get(j)).getDca()) {
          break;
        }
      }
      if (j >= res.size()) {
        res.add(l2.get(i));
      }
    }
    return res;
  }

  /**
   * Marks every postal code whose region name equals region, ignoring case; region is
   * dereferenced, so it must not be null. Nothing is removed from places.
   */
  private void checkPostalCodesByRegion(ArrayList places, String region) {
    int i;
    PostalCode code = null;
    for (i=0;i<places.size(); i++) {
      code = (PostalCode)places.get(i);
      if (region.equalsIgnoreCase(code.regionName)){
        code.doNotSetIsPostalCodeArea = true;
      }
    }
    return;
  }

  /**
   * Merges postal code areas into the name-resolved areas. A postal area with the same id and dca
   * as an existing area is not added; instead its postal code, center and road segment overwrite
   * the existing area's fields. A settlement whose parent municipality is already present is also
   * dropped.
   */
  private ArrayList addPostalCodesIntoList(ArrayList areas, ArrayList places, boolean isCity) {
    if (areas == null) return postalCodes2Cities(places, isCity);
    if (places ==null) return areas;
    ArrayList res = new ArrayList(areas.size() + places.size());
    res.addAll(areas);
    int i;
    int j;
    // size is captured before the loop, so each postal code area is compared only with the
    // original areas, not with postal areas appended during this loop.
    int size = res.size();
    boolean addThis;
    for (i=0;i<places.size(); i++) {
      PostalCode pc = (PostalCode)places.get(i);
      AdminArea area =pc.toArea(isCity);
      addThis = true;
      for (j=0;j<size; j++) {
         AdminArea area1 = (AdminArea)res.get(j);
         if ((area.getAreaId() == area1.getAreaId()) && (area.getDca()==area1.getDca())) {
            addThis = false;
            // duplicate use PostalCode
            area1.postalCode = area.postalCode;
            area1.centerLatitude = area.centerLatitude;
            area1.centerLongitude = area.centerLongitude;
            area1.roadSegmentId = area.roadSegmentId;
            break;
         } else if (area1.isMunicipality() && area.isSettlement()) {
            if ( (area1.getAreaId()== pc.municipalityId) && (area1.getDca() == pc.dca)) {
              addThis = false;
              break;
            }
         }
        
      }
    if (addThis) {
      res.add(area);
      }
      
    }
    return res;
  }

   /**
    * Returns the first postal code in the query's region (or in any region when order1 is blank)
    * whose locality names match the query, as an area built with isCity false. With a subArea, the
    * settlement must equal the subArea. Without one, the settlement must equal builtUpArea, or be
    * null while the municipality equals builtUpArea.
    */
   private AdminArea findPostalCodeByCity(ArrayList places, GeocoderAddress godecoderAddress, CountryProfile cp) {
     if (places ==null) return null;
     int i;
     for (i=0; i< places.size(); i++) {
       PostalCode pc = (PostalCode)places.get(i);
       if (Road.stringsAreEqual(godecoderAddress.order1, null) ||
           Road.stringsAreEqual(pc.regionName,godecoderAddress.order1)) {
         // we have region
         if (godecoderAddress.subArea != null && godecoderAddress.subArea.length() != 0) {

           if (Road.stringsAreEqual(pc.municipalityName, godecoderAddress.builtUpArea) &&
               Road.stringsAreEqual(pc.settlementName,godecoderAddress.subArea)) {
             return pc.toArea(false);
           } else if (Road.stringsAreEqual(pc.settlementName,godecoderAddress.subArea)) {
             return pc.toArea(false);
           }
           // A postal code in the right region whose settlement does not match the subArea is
           // skipped; the municipality alone is not enough when a subArea was given.
           continue;
         } else {
          if ( Road.stringsAreEqual(pc.settlementName,godecoderAddress.builtUpArea)) {
             return pc.toArea(false);
           } else if (pc.settlementName == null  && 
                      Road.stringsAreEqual(pc.municipalityName,godecoderAddress.builtUpArea)) {
            return pc.toArea(false);
           }

         }
       }
     }
     return null;
   }

  /**
   * Resolves the query's postal code and add-on in the primary language. Any hit gives
   * postal-code-level addresses; otherwise addresses come from the given cities.
   */
  public ArrayList matchZipCode(CountryProfile cp, GeocoderAddress geocoderAddress,ArrayList cities, AddressFormat ft ) throws oracle.spatial.geocoder.server.GeocoderException
  { PostalCode pc=new PostalCode(cp,geocoderAddress.postalCode, geocoderAddress.postalAddonCode,cp.getPrimaryLangCode());
    ArrayList zipCodes=pc.resolve(ft);
    if (zipCodes!=null && zipCodes.size()>0)
      {
         return postalCodes2Addresses(zipCodes,geocoderAddress,cp);
      }
    else
       return    cities2Addresses(cities,geocoderAddress,cp);

  }


  private ArrayList removeResolvedCity(ArrayList places, ArrayList cities) {
    if ( places == null || places.size() ==0
       || cities == null || cities.size()==0) return null;
    int i,j;
    ArrayList removedPC = new ArrayList(0);
    for (i=0; i< places.size(); i++) {
      PostalCode pc = (PostalCode) places.get(i); 
      for (j=0; j<cities.size(); j++) {
        AdminArea area = (AdminArea) cities.get(j);
        if (area.isMunicipality() && area.areaId == pc.municipalityId) {
            removedPC.add(places.remove(i));
            i--;
            break;
        } else if (area.isSettlement() && area.areaId == pc.settlementId) {
            removedPC.add(places.remove(i));
            i--;
            break;
        }
      }
    }
    return removedPC;
  }

  /**
   * Turns postal code places into addresses, at most one per area id. When builtUpArea is given,
   * the first place whose municipality or settlement equals it becomes the single result.
   * Otherwise places are narrowed to the primary language and deduplicated. For US profiles,
   * settlements whose parent municipality is also present are removed.
   */
  private ArrayList postalCodes2Addresses(ArrayList places,  GeocoderAddress query, CountryProfile cp) {
    if (places == null) {
      return new ArrayList(0);
    }

    // An empty input is returned as the same list object, not a new one.
    if (places.size() == 0) return places;

    ArrayList addlist  = new ArrayList(places.size());
    ArrayList areaList = new ArrayList(places.size());
    Hashtable ht  = new Hashtable(places.size());
    GeocoderAddress addr = null;
    PostalCode pc = null;
    ArrayList tplaces = null;
  
    if (!isNull(query.builtUpArea)){
    
      // in terms of "1 route 1, qc, CA, U.S.A", "city" is a postal code city.
      for (int i=0; i<places.size(); i++){
        // ht is empty on each check here, so the first place whose name matches returns
        // immediately as a one-element list built from its city area.
        pc = (PostalCode) places.get(i);
        if (Road.stringsAreEqual(query.builtUpArea, pc.municipalityName) ||Road.stringsAreEqual(query.builtUpArea, pc.settlementName) ){
          long id = pc.getAreaId();
          if (ht.get(id+"") == null){
            ht.put(id+"",pc);
            addr = pc.toAddress(cp, query);
            addr.errorMessage.setCharAt(10, 'B');  
            addlist.add(pc.toArea(true).toAddress(cp, query));
            return addlist;
          }
        }
      }
      // No name matched: every place, narrowed to the primary language, is used instead.
      tplaces = PostalCode.getPostalCodesByLanguage(places,cp.getPrimaryLangCode());

      for (int i=0; i<tplaces.size(); i++){
        pc = (PostalCode) tplaces.get(i);
        long id = pc.getAreaId();
        if (ht.get(id+"") == null){
          ht.put(id+"", new Integer("1"));       
          addr = pc.toAddress(cp, query);
          addlist.add(addr);
          areaList.add(pc.toArea(true));
        }
      }
    }

    else {

      // assume it is not the case of 1999 route 1, Qebec, Canada.
      tplaces = PostalCode.getPostalCodesByLanguage(places,cp.getPrimaryLangCode());
      // Area id keys are strings so that long ids can be stored in the Hashtable; the value only
      // marks the id as seen.
      for (int i=0; i<tplaces.size(); i++){
        pc = (PostalCode) tplaces.get(i);
        long id = pc.getAreaId();
        if (ht.get(id+"") == null){
          ht.put(id+"", new Integer("1"));      
          addr = pc.toAddress(cp, query);
          // Unlike the builtUpArea branch, every address built here gets this flag in its
          // errorMessage.
          addr.errorMessage.setCharAt(10, 'B');  
          addlist.add(addr);
          areaList.add(pc.toArea(true));
        }
      }
    }

   // areaList and addlist are appended together, so index i refers to the same place in both;
   // every removal below is done on both lists to keep them aligned.
   if (cp.getCountryCode2().equalsIgnoreCase("US")) {
     int i,j;
     AdminArea area = null;
     AdminArea area1 = null;
     for (i=0; i<areaList.size();i++) {
       area = (AdminArea)areaList.get(i);
       for (j=i+1; j<areaList.size();j++) {
         area1 = (AdminArea) areaList.get(j);
         // A settlement followed by its own municipality: the later municipality entry is removed
         // and j steps back to recheck the shifted element.
         if (area instanceof Settlement && area1 instanceof Municipality) {
           // if settlement has parent, must be the parent has picked
           if (((Settlement)area).getMunicipalityId() == area1.getAreaId()) {
             areaList.remove(j);
             addlist.remove(j);
             j--;
           }
         } else  if (area1 instanceof Settlement && area instanceof Municipality) {
           // A municipality followed by one of its settlements: the municipality at i is removed
           // and the inner loop restarts for the element now at i.
           if (((Settlement)area1).getMunicipalityId() == area.getAreaId()) {
             areaList.remove(i);
             addlist.remove(i);
             i--;
             break;
           }
         }  
       }
     }
   }

    return addlist;
  }   


  /**
   * Drops areas whose center is exactly (0.0, 0.0). If that would drop everything, the original
   * list is returned, so a non-empty input never becomes empty; null or empty input gives null.
   */
  private ArrayList removeInvalidCities(ArrayList list) {
    if (list ==null || list.size() ==0) return null;
    ArrayList  validList = new ArrayList(list.size()); 
    int i;
    AdminArea area = null;
    for (i=0;i <list.size(); i++){
      area = (AdminArea)list.get(i);
      if (area.centerLatitude ==0.0 && area.centerLongitude ==0.0) {  // is a invalid city
        continue;
      } else {
        validList.add(list.get(i));
      }
    }
    if (validList.size()>0) return validList;
    return list;
  }

  /**
   * Keeps the first postal code for each key built from dca, area id and language; for example dca
   * 5, area 12 and language ENG give the key "5:12ENG". Null input returns null.
   */
  private ArrayList removeDuplicatePostaCodes(ArrayList postalCodes) {
    if (postalCodes ==null) return postalCodes;
    ArrayList list= new ArrayList(1);;
    Hashtable ht = new Hashtable(10);;
    AdminArea area = null;
    PostalCode code = null;
    for (int i=0;i<postalCodes.size();i++) {
      code = (PostalCode) postalCodes.get(i);
      area = code.toArea(true);
      if ( (ht.get(area.getDca() + ":" +area.getAreaId() + area.languageCode)) ==null) {
        list.add(code);
        ht.put(area.getDca()+":" + area.getAreaId()+area.languageCode,code);
      }
    }
    return list;
  }

  /**
   * Converts each place to an area in input order; null or empty input returns null rather than an
   * empty list, which callers test for.
   */
  private  ArrayList postalCodes2Cities(ArrayList places, boolean isCity) {
    if (places == null || places.size() == 0) {
      return null;
    }
    ArrayList  cities= new ArrayList(places.size());
  
    for (int i=0;i <places.size(); i++){
      PostalCode pc = (PostalCode)places.get(i);
      cities.add(pc.toArea(isCity));
    }
    return cities;
  }



  /**
   * Chooses what to look up. Without a subArea it looks up a municipality when the profile allows
   * and requires one, else a settlement named builtUpArea. With a subArea it looks up a settlement
   * by subArea inside builtUpArea. It also records whether the subArea was found, and abbreviates
   * region names when the query has no region.
   */
  public ArrayList resolveCity(CountryProfile cp, GeocoderAddress ga, AddressFormat ft)
             throws oracle.spatial.geocoder.server.GeocoderException{
    ArrayList list = null; 
    // find municipality first
    AdminArea address =null;

    if (isNull(ga.subArea)) {
      // if no subArea specified, first resolve municipality if municipality is allowed
      if (cp.municipalityIsAllowed() && !cp.municipalityIsOptional()) {
         address = new Municipality(cp, ga.builtUpArea, ga.order1);
      } else {  //  else resolve settlement using builtUpArea
         address = new Settlement(cp, ga.builtUpArea, null, ga.order1);
      }
    } else {  // if subArea specified, resovle settlement using subArea and builtUpArea
       address = new Settlement(cp, ga.subArea, ga.builtUpArea, ga.order1);
    }
    list = address.resolve();
    // Retry as a settlement only when nothing was found, the region is optional, and the region
    // text differs from the city text.
    if ((list ==null || list.size()==0) && isNull(ga.subArea) && cp.regionIsOptional() && 
        !isNull(ga.order1) && !ga.order1.equals(ga.builtUpArea)) {
      // no municipal found with region, try remove region
       address = new Settlement(cp, ga.builtUpArea, ga.order1, ga.order1);
       list = address.resolve();
    }
    // foundSubArea is set only for settlement lookups with a subArea; geocodeLoc reads it to
    // decide whether to reuse the subArea as a street.
    if (address instanceof  Settlement && !isNull(ga.subArea)) {
      if (((Settlement)address).foundSettlementArea()) {
        ga.foundSubArea = true;
      } else {
        ga.foundSubArea = false;
      }
    }
    // Without a query region the resolved areas keep their own region names, which are abbreviated
    // here so results look the same as when the region came from the query.
    if ( isNull(ga.order1) && cp.getRegionLevel() > 0) {
      standardizeRegion(list, ft);
    }
    return list;
  }

  /**
   * Replaces regionName with its abbreviation for settlements and municipalities; other area types
   * and names without an abbreviation are left unchanged.
   */
  private void standardizeRegion(ArrayList cities, AddressFormat ft) {
    AdminArea area = null;
    if (cities ==null) return;
    int i;
    String region = null;
    for (i=0; i< cities.size(); i++) {
      area = (AdminArea)cities.get(i);
      if ( area instanceof Settlement) {
        Settlement settlement = (Settlement) area;
        region = null;
        region = ft.getRegionAbbr(settlement.regionName);
        if (region != null ) settlement.regionName = region;
      } else if (area instanceof Municipality) {
        Municipality municipality = (Municipality) area;
        region = null;
        region = ft.getRegionAbbr(municipality.regionName);
        if (region != null ) municipality.regionName = region;
      }
    }
    return;
  }
    

  /**
   * Returns null when no region is given; otherwise the areas matching the region name.
   */
  private ArrayList resolveRegion(CountryProfile cp,  GeocoderAddress ga) throws GeocoderException{
    ArrayList lst = null;
    Region address =null;
    if (isNull(ga.order1)) return null;
    address = new Region(cp,ga.order1);
    lst = address.resolve();
    return lst;
  }

  /**
   * Reduces the list to one area per area id, preferring the primary language. Pass one removes
   * repeated (id, language) pairs from the caller's list in place. Pass two moves primary-language
   * areas out of list into the result. Pass three adds the remaining ids not yet present.
   */
  private ArrayList filterCities(ArrayList list, String primaryLangCode, String countryCode) {
    if (list == null) return null;
    Hashtable ht = new Hashtable(10);
    ArrayList res = new ArrayList(1);
    AdminArea area = null;
    int i;
    for (i=0; i<list.size(); i++) {
      area = (AdminArea)list.get(i);
      // Keys look like "12.ENG". Postal code areas never register a key, so they cannot cause
      // later entries to be removed, but they are removed if an earlier non-postal area already
      // used the key.
      if ((ht.get(area.getAreaId()+"."+area.languageCode))!= null) {
         list.remove(i);
         i--;
      } else {
        if (!area.isPostalCodeArea) {
          ht.put(area.getAreaId()+"."+area.languageCode,area);
        }
      }
    }
    ht.clear();

    for (i=0; i<list.size(); i++) {
      area = (AdminArea)list.get(i);
      if (area.languageCode.equalsIgnoreCase(primaryLangCode) && 
          ht.get(area.getAreaId()+"")== null){
        res.add(area);
        // Removing the area from list keeps pass three from seeing it again; i-- compensates for
        // the shift.
        list.remove(i);
        ht.put(area.getAreaId()+"",area);
        i--;
      }
    }

    for (i=0; i<list.size(); i++) {
      area = (AdminArea)list.get(i);
      if (ht.get(area.getAreaId()+"")== null){
        res.add(area);
        ht.put(area.getAreaId()+"",area);
      }
    }

   // Same parent check as in postalCodes2Addresses: a US settlement is dropped when its
   // municipality is also in the result, whichever comes first.
   if (countryCode.equalsIgnoreCase("US")) {
     int j;
     AdminArea area1 = null;
     for (i=0; i<res.size();i++) {
       area = (AdminArea)res.get(i);
       for (j=i+1; j<res.size();j++) {
         area1 = (AdminArea) res.get(j);
         if (area instanceof Settlement && area1 instanceof Municipality) {
           // if settlement has parent, must be the parent has picked
           if (((Settlement)area).getMunicipalityId() == area1.getAreaId()) {
             res.remove(j);
             j--;
           }
         } else  if (area1 instanceof Settlement && area instanceof Municipality) {
           if (((Settlement)area1).getMunicipalityId() == area.getAreaId()) {
             res.remove(i);
             i--;
             break;
           }
         }
       }
     }
   }
   return res;
  }


  /**
   * Builds addresses from cities after filterCities. It then removes entries with the same postal
   * code, name and language when they are the same area or a settlement and its parent
   * municipality. When the query has a postal code, areas with that exact code are preferred.
   */
  private ArrayList cities2Addresses(ArrayList cities, GeocoderAddress query, CountryProfile cp) {
    if (cities == null || cities.size() ==0) return new ArrayList();

    int i;
    AdminArea area =null;

    Hashtable ht = new Hashtable(cities.size());
    AdminArea area1 = null;
    cities = filterCities(cities, cp.getPrimaryLangCode(), cp.getCountryCode2());  
    for (i=0;i<cities.size(); i++) {
      area = (AdminArea)cities.get(i);
      for (int j=i+1;j<cities.size();j++) {
        area1 = (AdminArea) cities.get(j);
        // Duplicates need a non-null, equal postal code; areas without a postal code are never
        // merged here.
        if (area.postalCode != null && area.postalCode.equals(area1.postalCode) &&
            area.areaName.equals(area1.areaName) && area.languageCode.equals(area1.languageCode)) {
          if ((area.getAreaId()==area1.getAreaId() )||
              ((area instanceof Settlement && area1 instanceof Municipality) &&
               (((Settlement)area).getMunicipalityId() == area1.getAreaId()))) {
            cities.remove(j);
            j--;
          } else  if (area1 instanceof Settlement && area instanceof Municipality) {
            if (((Settlement)area1).getMunicipalityId() == area.getAreaId()) {
              cities.remove(i);
              i--;
              break;
            }
          }
        }
      }
    }

    ArrayList list = new ArrayList(cities.size());
    // Only areas whose postal code equals the query's are converted here; if none match, every
    // city is converted below instead.
    if (!Road.stringsAreEqual(query.postalCode, null)) {
      for (i=0;i <cities.size(); i++){
        area = (AdminArea)cities.get(i);
        if (query.postalCode.equals(area.postalCode)) {
          list.add(area.toAddress(cp, query));
        }
      }
    }
    if (list.size()>0) {
      return getGoodCityAddresses(list);
    }
    for (i=0;i <cities.size(); i++){
      area = (AdminArea)cities.get(i);
      list.add(area.toAddress(cp, query));
    }
    return list;
  }


  /**
   * Keeps addresses whose city and postal code both matched; if none did, the whole list is
   * returned unchanged.
   */
  private ArrayList getGoodCityAddresses(ArrayList list) {
    ArrayList goodCityList = new ArrayList(4);
    int i;
    GeocoderAddress ga = null;
    for (i=0; i<list.size(); i++) {
      ga = (GeocoderAddress) list.get(i);
      if (ga.cityMatched() && ga.postalCodeMatched()) 
         goodCityList.add(ga);
    }
    if (goodCityList.size() >0) return goodCityList;
    else return list;
  }

  /**
   * A POI match is good when any result has matchCode 1 or matched every street part (base name,
   * prefix, suffix and type). An empty list is never good.
   */
  private boolean hasGoodPOIMatch(ArrayList l) {
    int i;
    GeocoderAddress ga = null;
    for (i = 0; i< l.size(); i++) {
      ga = (GeocoderAddress) l.get(i);
      if (ga.matchCode == 1) return true;
      if (ga.streetBaseNameMatched()&&
          ga.streetPrefixMatched() &&
          ga.streetSuffixMatched() &&
          ga.streetTypeMatched() ) return true;

    }
    return false;
  }

  /**
   * Appends street results whose edgeId is not already among the POI results to ps itself and
   * returns it; if either list is null the other is returned.
   */
  private ArrayList addStreetResultToPOIResult(ArrayList ps, ArrayList rs) {
    if (ps ==null ) return rs;
    if (rs ==null) return ps;
    Hashtable ht = new Hashtable(10);
    int i;
    for (i=0; i<ps.size(); i++) {
      ht.put(((GeocoderAddress)ps.get(i)).edgeId +"", "id");
    }
    for (i=0; i<rs.size(); i++) {
      if (ht.get(((GeocoderAddress)rs.get(i)).edgeId +"") ==null) {
        ps.add(rs.get(i));
      }
    }
    return ps;
  }
  
  /**
   * When no cities were resolved but a region is given, the region's areas become the search scope
   * for the POI lookup.
   */
  public ArrayList matchPOI(CountryProfile cp,ArrayList cities,GeocoderAddress ga, AddressParser parser)
                              throws GeocoderException{
    POI poiObj = new POI(cp,ga,parser);
    ArrayList poiList =null;
    if ((cities ==null || cities.size()==0)  && !isNull(ga.order1)) {
      cities =  new Region(cp, ga.order1).resolve();
    }
    poiList=poiObj.resolve(cfg,cities,ga.matchMode,ga.nMultiMatch);
    if (poiList ==null || poiList.size() ==0){
      return new ArrayList();
    }
    ArrayList addList = new ArrayList(poiList.size());
    POI p = null;
    for(int i=0; i<poiList.size(); i++){
      p= (POI) poiList.get(i);
      addList.add(p.toAddress(cp, ga));
    }
    return addList;
  }

  /**
   * Each matched road gets its area set before conversion. setRoadArea may append newly resolved
   * areas to cities, so later roads in the same loop can reuse them.
   */
  public ArrayList matchStreetAddress(CountryProfile cp, ArrayList cities, GeocoderAddress ga, ArrayList residentialList)
              throws GeocoderException{
    if (cities ==null || cities.size()==0)  return new ArrayList();
    ArrayList roadResultList = null;
    Road roadObj = new Road(cp, ga);
    roadResultList = roadObj.resolve(cfg,cities);
    if (roadResultList ==null) return new ArrayList(0);
    ArrayList addList = new ArrayList(roadResultList.size()); 
    Road road = null;
    for( int i=0;i<roadResultList.size();i++) {  
      road = (Road) roadResultList.get(i);
      setRoadArea(cp,road,cities,residentialList,ga);
      addList.add(road.toAddress(ga));
    }
    return addList;
  } 

  /**
   * Decides whether area should replace road.area. An area named like the query's builtUpArea and
   * in the road's language always wins. With no area yet, one in the road's language is taken.
   * When the current area is in another language, it is replaced by one in the road's language, or
   * by one in the primary language if the current one is not.
   */
  void chooseArea(CountryProfile cp, Road road, AdminArea area, GeocoderAddress query) {
    if (Road.stringsAreEqual(area.areaName,query.builtUpArea) &&
     Road.stringsAreEqual(area.languageCode,road.languageCode)) {
      road.area = area;
    } else if (road.area ==null) {
      if (Road.stringsAreEqual(area.languageCode,road.languageCode)) {
        road.area = area;
      }
    } else if (!Road.stringsAreEqual(road.area.languageCode,road.languageCode)) {
      if (Road.stringsAreEqual(area.languageCode,road.languageCode)) {
         road.area = area;
      } else if (Road.stringsAreEqual(area.languageCode,cp.getPrimaryLangCode()) &&
          !Road.stringsAreEqual(road.area.languageCode,cp.getPrimaryLangCode())) {
        road.area = area;
      }
    }
 
  }


  /**
   * Finds the area a road lies in, in stages, stopping at the first that sets road.area. It checks
   * cities by settlement or municipality id, then residential postal codes. When settlements count
   * as cities, it rechecks cities by municipality id and the postal codes without the name filter.
   * Last, it looks up the area by id and appends it to cities.
   */
  void setRoadArea(CountryProfile cp, Road road, ArrayList cities, ArrayList residentialList, 
                                             GeocoderAddress ga) {
    int i;
    // A road inside a settlement must not keep a non-settlement area from a previous assignment.
    if (road.settlementId>0 && (!(road.area instanceof Settlement))) {
      road.area = null;
    }
    for (i=0; i <cities.size(); i++) {
      AdminArea area = (AdminArea)cities.get(i);
      if (road.settlementId>0 ){
        if (road.settlementId == area.getAreaId()) {
          chooseArea(cp,road,area,ga);
        }
      } else {
        if (road.municipalityId == area.getAreaId()) {
          chooseArea(cp,road,area,ga);
        }
      }
    }
    if (road.area !=null ) return;

    if (residentialList !=null) {
      for (i=0;i<residentialList.size(); i++) {
        PostalCode pc =(PostalCode) residentialList.get(i);
        if (road.settlementId >0 ) {
          if (pc.settlementId == road.settlementId) {
            // When settlements count as cities and a city name was given, postal codes for a
            // differently named settlement are skipped in this pass.
            if (cp.treatSettlementAsCity() && !
                   Road.stringsAreEqual(ga.builtUpArea, null) &&
                   !Road.stringsAreEqual(pc.settlementName,ga.builtUpArea)) {
              continue;
            }
            chooseArea(cp,road,pc.toArea(true),ga);
          }
        }else {
          if (pc.municipalityId == road.municipalityId) {
            chooseArea(cp,road,pc.toArea(true),ga);
          }
        }
      }
      if (road.area !=null) return;
    }
   
    if (cp.treatSettlementAsCity()) {
      for (i=0; i <cities.size(); i++) {
        AdminArea area = (AdminArea)cities.get(i);
        if (road.municipalityId>0 && road.municipalityId==area.getAreaId()) {
            chooseArea(cp,road,area,ga);
        } 
      }
      if (road.area !=null ) return;
      if (residentialList !=null) {
        for (i=0;i<residentialList.size(); i++) {
          PostalCode pc =(PostalCode) residentialList.get(i);
          if (road.settlementId >0 ) {
            if (pc.settlementId == road.settlementId) {
              chooseArea(cp,road,pc.toArea(true),ga);
            }
          }else {
            if (pc.municipalityId == road.municipalityId) {
              chooseArea(cp,road,pc.toArea(true),ga);
            }
          }
        }
        if (road.area !=null) return;
      }
    }

    // The database lookup takes the first resolved area. The lookup is cached in cities for the
    // remaining roads. When neither id is positive, road.area is left as it was.
    if (road.settlementId >0 ) {
      Settlement settlement = new Settlement(cp,road.settlementId,road.dca,road.languageCode);
      ArrayList sl = settlement.resolve();
      cities.addAll(sl);
      road.area = (AdminArea) sl.get(0);
    } else if (road.municipalityId >0 ){
      Municipality municipality = new Municipality(cp, road.municipalityId,road.dca,road.languageCode);
      ArrayList ml =municipality.resolve();
      cities.addAll(ml);
      road.area = (AdminArea) ml.get(0);
    }
  }

  
  /**
   * The cross street is built as a separate address and parsed with the same country parser, so
   * both streets are normalized alike before the intersection search.
   */
  public ArrayList matchIntersection(CountryProfile cp, AddressParser parser, ArrayList cities, GeocoderAddress ga)
                                                                            throws LBSException{
    if (cities ==null || cities.size()==0)  return new ArrayList();
    ArrayList resultList =null;
    GeocoderAddress crossStreet = new GeocoderAddress();
    crossStreet.baseName="";
    crossStreet.street = ga.intersectStreet;
    parser.parseStreet(crossStreet);

    Intersection intersectObj = new Intersection(cp,ga, crossStreet);
    resultList = intersectObj.resolve(cfg, cities,ga.matchMode,ga.nMultiMatch);
    if (resultList ==null) return new ArrayList();
    ArrayList addList = new ArrayList(resultList.size());
    Intersection crossAddress = null;
    for (int i=0; i<resultList.size(); i++){
      crossAddress = (Intersection) resultList.get(i);
      addList.add(crossAddress.toAddress(cp, ga));
    }
    return addList;
  }

  /**
   * Resolves the postal code and add-on without a language filter, also constraining by settlement
   * when the query carries a non-blank one.
   */
  public ArrayList resolveZipcode(GeocoderAddress ga, CountryProfile cp,AddressFormat ft){

     ArrayList zipCodes=null;
     PostalCode postalcode = null;
     if(ga.settlement !=null && ga.settlement.trim().length()!=0)
       postalcode=new PostalCode(cp, ga.postalCode,ga.postalAddonCode,null,ga.settlement);
     else
       postalcode=new PostalCode(cp, ga.postalCode, ga.postalAddonCode,null);
     zipCodes= postalcode.resolve(ft);
     return zipCodes;
  }


  /**
   * Treats null and whitespace-only strings as absent; every field test in this class relies on
   * it.
   */
  private boolean isNull(String s){
    if (s == null || s.trim().length() == 0) return true;

    return false;
  }

  /**
   * Always reports success.
   */
  public boolean seedTest(){
    return true;
  }

  /**
   * Delegates to the country profile list given to the constructor.
   */
  public ArrayList getCountryList() {
    return this.countryProfiles.getCountryList();
  }

}
