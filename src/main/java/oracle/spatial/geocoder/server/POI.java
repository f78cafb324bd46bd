package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.util.Logger;

/**
 * This class contains Point of Interest (POI) information and also
 * implements a set of the POI processing methods.
 *
 */
public class POI
{
   // logger
   private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AdminAreaTable");
   // structure members
   CountryProfile countryProfile = null;
   /**
    * POI name
    */
   String poiName = null;
   /**
    * POI id
    */
   long poiId = -1;
   /**
    * language code
    */
   String languageCode = null;
   /**
    * Feature code
    */
   String feutureCode = null;
   /**
    * House number
    */
   String houseNumber = null;
   /**
    * Street name
    */
   String streetName = null;
   /**
    * Settlement name
    */
   String settlementName = null;
   /**
    * Municipality name
    */
   String municipalityName = null;
   /**
    * Real settlement name
    */
   String realSettlementName = null;
   /**
    * Region or state
    */
   String regionName = null;
   /**
    * Postal code
    */
   String postalCode = null;
   /**
    * Segment id of the road along side of which POI is located
    */
   long roadSegmentId = -1;
   /**
    * 'L' or 'R' for road side
    */
   String side = null;
   /**
    * POI geo-coordinates
    */
   double longitude = 1000;
   /**
    * 1000 lies outside any valid degree range, so a POI whose coordinates were never read keeps
    * values no real location has.
    */
   double latitude = 1000;
   /**
    * Percent
    */
   double percent = 0;
   /**
    * Country code
    */
   String countryCode = null;
   /**
    * DCA 2-level (the first level)
    */
   int dca;
   /**
    * Computed match score
    */
   int matchScore = 0;
   /**
    * Computed match code
    */
   int matchCode = 0;
   /**
    * POI match vector
    */
   StringBuffer matchVector = null;
   /**
    * Max match score value for POI name
    * This indicates 100% similarity.
    */
   final static int MAX_MATCH_SCORE = 300; // correspond to 100% match
   /**
    * Smallest area which contains this POI
    */
   AdminArea area = null;
   /**
    * Address
    */
   GeocoderAddress inputAddress = null;
   /**
    * Parser
    */
   AddressParser addressParser = null;

   /**
    * Constructor
    * @param cp country profile
    * @param addr address
    * @param ap   address parser
    */
   public POI(CountryProfile cp, GeocoderAddress addr, AddressParser ap)
   {
      countryProfile = cp;
      streetName = addr.street;
      poiName = addr.name;
      postalCode = addr.postalCode;
      addressParser = ap;
      inputAddress = addr;
   }

   /**
    * Constructor
    * @param cp country profile
    * @param inPoiName input poi name
    */
   public POI(CountryProfile cp, String inPoiName)
   {
      // Leaves inputAddress and addressParser null, so a POI built this way must not be the one
      // resolve is called on: setMatchCode reads the request's input address and, when the streets
      // differ, its parser.
      countryProfile = cp;
      poiName = inPoiName;
   }

   /**
    * Sets address structure from this POI object
    * @param countryProfile country profile
    * @param inAddress input address
    * @return address structure
    */
   public GeocoderAddress toAddress(CountryProfile countryProfile, 
                                    GeocoderAddress inAddress)
   {
      GeocoderAddress addr = new GeocoderAddress();
      addr.id = inAddress.id;
      addr.name = poiName;
      addr.country = inAddress.country;
      addr.dca = dca;
      addr.street = streetName;
      // A missing house number becomes an empty string.
      if(houseNumber != null)
         addr.houseNumber = houseNumber;
      else
         addr.houseNumber = "";
      addr.edgeId = roadSegmentId;
      // Longitude comes first in the coordinates array.
      double coordinates[] = {longitude, latitude};
      addr.coordinates = coordinates;
      addr.matchCode = matchCode;
      addr.matchMode = inAddress.matchMode;
      // save address vector string corresponding to the matching qualifications
      addr.errorMessage = matchVector;
      addr.postalCode = postalCode;
      addr.edgeId = roadSegmentId;
      addr.percent = percent;
      // Only the first character of side is used; a null or empty side leaves side unset here.
      if(side != null && side.length() > 0)
         addr.side = side.charAt(0);
      // postal code
      if(Road.stringsAreEqual(inAddress.postalCode, addr.postalCode))
      {
         addr.postalAddonCode = inAddress.postalAddonCode;
         addr.fullPostalCode = inAddress.fullPostalCode;
      }
      else
         addr.fullPostalCode = addr.postalCode;
      // address fields
      addr.settlement = settlementName;
      // municipality may be treated as a part of the address
      if(this.countryProfile.municipalityIsAllowed())
      {
         // The municipality field is set only when both profile options hold.
         if(this.countryProfile.treatSettlementAsCity())
            addr.municipality = municipalityName;
      }
      // sub area is used when a municipality name is present
      if(inAddress.addressFormat.subAreaIsAllowed() &&
         this.countryProfile.treatSettlementAsCity() &&
         !Road.stringsAreEqual(municipalityName, null))
      {
         addr.subArea = settlementName;
         addr.builtUpArea = municipalityName;
         addr.order1 = regionName;
      }
      else
      {
         addr.builtUpArea = settlementName;
         addr.order1 = regionName;
      }

      // input code vector
      addr.setInputVector(inAddress.getInputVector());
      // end of building an address from the given POI
      addr.srid = countryProfile.getSridInt();
      return addr;
   }

   /**
    * Tries to find POIs which match this POI's parameters.
    * This returns list of POI objects which have scores
    * close to the best match.
    *
    * @param config geocoder configuration
    * @param areas list of selected admin areas
    * @param matchMode schema of the match search
    * @param maxReturn maximum number of returned matches
    * @exception GeocoderException error
    * @return list of matches
    */
   public ArrayList resolve(GeocoderConfig config, ArrayList areas,
                            MatchMode matchMode, int maxReturn)
   throws GeocoderException
   {
      ArrayList  poiList = fetchPoi(config, areas, matchMode);
      Sorter sorter = new Sorter(poiList);
      POI poi;
      if(!sorter.hasNext())
         return new ArrayList(0);

      poi = (POI)sorter.getNext();
      int bestScore = poi.matchScore;
      // The best match is always returned, even when maxReturn is zero or less. Because the loop
      // starts at 1, the list otherwise holds at most maxReturn entries.
      ArrayList results = new ArrayList(4);

      // save best matches into the results list.
      // In some cases more than one best match necessary as
      // a collaborative result.
      results.add(poi);
      // loop around sorted items to find next one with similar score
      for(int i = 1; i < maxReturn && sorter.hasNext(); i ++)
      {
         poi = (POI)sorter.getNext();
         // a perfect best match accepts only equally perfect ones
         if(bestScore == MAX_MATCH_SCORE  &&
            poi.matchScore < bestScore)
               break;
         // Keeps results within 50 points of the best. With a best of 280, a POI scoring 230 is
         // kept, and the first one at 229 ends the list.
         if(poi.matchScore < bestScore - 50)
            break;
         results.add(poi);
      } // end of the loop

      return results;
   }

   /**
    * Fetches POIs matching this POI's name.
    * POI should be set with minimal but sufficient parameters:
    * - poiName
    * - streetName
    * - houseNumber
    * - postalCode
    * Data fetch will be executed first by poi name with broader search criteria than
    *   it is declared in this object. 
    * @param config geocoder configuration
    * @param areas list of selected admin areas
    * @param matchMode schema of the match search
    * @exception GeocoderException error
    * @return array list of matching pois
    */
   private ArrayList fetchPoi(GeocoderConfig config, ArrayList areas,
                              MatchMode matchMode)
   throws GeocoderException
   {
      // The four queries differ only in the area filter and share one column order, which the
      // positional getters below depend on: column 14 is the partition key column and column 15 is
      // percent. Table and column names come from the country profile; only values are bound.
      String selectAll = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, " +
                         "SETTLEMENT_NAME, MUNICIPALITY_NAME," +
                         "REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, " +
                         "LOC_LONG, LOC_LAT, " + countryProfile.getPartitionKeyColumnName() +
                         ", percent " +
                         " from " + 
                         countryProfile.getPOITableName() + " where name like :1 " +
                         "and country_code_2 = :2";
      String  selectSettlement = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, " +
                                 "SETTLEMENT_NAME, MUNICIPALITY_NAME," +
                                 "REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, " +
                                 "LOC_LONG, LOC_LAT , " + countryProfile.getPartitionKeyColumnName() +
                                 ", percent " +
                                 " from " + 
                                 countryProfile.getPOITableName() + " where name like :1 " +
                                 "and country_code_2 = :2 and " +
                                 "settlement_id = :3";
      String  selectMunicipality = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, " +
                                 "SETTLEMENT_NAME, MUNICIPALITY_NAME," +
                                 "REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, " +
                                 "LOC_LONG, LOC_LAT , " + countryProfile.getPartitionKeyColumnName() +
                                 ", percent " +
                                 " from " + 
                                 countryProfile.getPOITableName() + " where name like :1 " +
                                 "and country_code_2 = :2 and " +
                                 "municipality_id = :3";
      String  selectRegion = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, " +
                                 "SETTLEMENT_NAME, MUNICIPALITY_NAME," +
                                 "REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, " +
                                 "LOC_LONG, LOC_LAT , " + countryProfile.getPartitionKeyColumnName() +
                                 ", percent " +
                                 " from " + 
                                 countryProfile.getPOITableName() + " where name like :1 " +
                                 "and country_code_2 = :2 and " +
                                 "region_id = :3";
      Connection conn = null;
      PreparedStatement ps, psAll, psSettlement, psMunicipality, psRegion;
      ResultSet rs = null;
      POI poi;
      ArrayList results;
      Hashtable poiNameLocationTable;
      Hashtable poiIdTable;
      AdminArea area;
      ps = psAll = psSettlement = psMunicipality = psRegion = null;
      GeocoderException gex = null;
      results = new ArrayList();
      poiIdTable = new Hashtable(50);
      poiNameLocationTable = new Hashtable(50);

      try
      {
         // get connection
         conn = countryProfile.getConfig().getConnection();
         // loop around areas requested (once when no areas given)
         for(int i = 0; (areas == null || areas.size() == 0) && i < 1 || i < areas.size(); i ++)
         {
            area = null;
            if(areas != null && areas.size() > 0)
            {
               area = (AdminArea)areas.get(i);
               // depends on an area type select POIs
               if(area.isSettlement())
               {
                  // Each statement kind is prepared once, on first need, and reused for later
                  // areas of the same kind.
                  if(psSettlement == null)
                     psSettlement = conn.prepareStatement(selectSettlement);
                  ps = psSettlement;
               }
               else if(area.isMunicipality())
               {
                  if(psMunicipality == null)
                     psMunicipality = conn.prepareStatement(selectMunicipality);
                  ps = psMunicipality;
               }
               else
               {
                  if(psRegion == null)
                     psRegion = conn.prepareStatement(selectRegion);
                  ps = psRegion;
               }
            } // end if specific area select
            else // not specific area select
            {
               // select all
               if(psAll == null)
                  psAll = conn.prepareStatement(selectAll);
               ps = psAll;
            }
            // poi name and country code
            if(matchMode.matchPoiName)
               ps.setString(1, poiName);
            else
               // fuzzy search by leading characters
               if(poiName.length() < config.fuzzyLeadingCharMatch)
                  // short name treat as concrete string
                  ps.setString(1, poiName);
               else
                  ps.setString(1, poiName.substring(0, config.fuzzyLeadingCharMatch) + "%");
            ps.setString(2, countryProfile.getCountryCode2());

            // specific area
            if(area != null)
               ps.setLong(3, area.getAreaId());
            // execute
            rs = ps.executeQuery();
            while(rs.next())
            {
               // Fetched records use the two-argument constructor and have no input address or
               // parser; they are only ever the stored side of a comparison.
               poi = new POI(countryProfile, rs.getString(2));
               // first check similarity by poi name
               if(!matchMode.matchPoiName)
                  poi.matchScore = 2*Road.editDistance(poi.poiName, poiName, true);
               else
                  poi.matchScore = 200;
               // Records scoring below 2*fuzzyStrDist are kept only if their name begins with the
               // requested name. This runs before the id check, so a dropped record never enters
               // poiIdTable.
               if(poi.matchScore < 2*config.fuzzyStrDist)
                  if(!poi.poiName.startsWith(poiName))
                     continue; // poi names are too different
               poi.poiId = rs.getLong(1);
               // The same POI can come back from several areas; only its first occurrence is kept.
               if(poiIdTable.get(new Long(poi.poiId)) != null)
                  continue; // already found
               poiIdTable.put(new Long(poi.poiId), poi);
               poi.languageCode = rs.getString(3);
               poi.houseNumber = rs.getString(4);
               poi.streetName = rs.getString(5);
               poi.settlementName = rs.getString(6);
               poi.municipalityName = rs.getString(7);
               poi.regionName = rs.getString(8);
               poi.postalCode = rs.getString(9);
               poi.roadSegmentId = rs.getLong(10);
               poi.side = rs.getString(11);
               poi.longitude = rs.getDouble(12);
               poi.latitude = rs.getDouble(13);
               // A second record with the same name and coordinates is dropped even when its id
               // differs. Its id has already been put in poiIdTable.
               if(poiNameLocationTable.get(poi.poiName + ":" + poi.longitude + "," + poi.latitude) != null)
                  continue; // already found at the same location
               poiNameLocationTable.put(poi.poiName + ":" + poi.longitude + "," + poi.latitude, poi);
               poi.percent = rs.getDouble(15);
               poi.countryCode = countryProfile.getCountryCode2();
               // With an area the DCA comes from that area; otherwise it comes from column 14, the
               // partition key column.
               if(area != null)
                  poi.dca = area.dca;
               else
                  poi.dca = rs.getInt(14);
               poi.area = area;
               // check postal codes
               if(Road.stringsAreEqual(postalCode, null) || Road.stringsAreEqual(poi.postalCode, null))
                  poi.matchScore += 100;
               else
               {
                  poi.matchScore += Road.editDistance(poi.postalCode, postalCode, false);
               }
               // set the match code
               poi.setMatchCode(config, this);
               // save
               results.add(poi);
            } // end of loop around fetched POIs
            rs.close();  
            rs = null;
            // A null list must leave here after its single pass, because the next loop test would
            // otherwise call size() on null. An empty list ends through the loop test instead.
            if(areas == null)
               return results;
         } // end of loop around areas
         return results;
      }
      catch(SQLException ex)
      { // return an error
         // The exception is only kept here. The finally block throws it after resources are
         // released, which discards the returned list, so a failed fetch never yields partial
         // results.
         gex = new GeocoderException();
         gex.subComponent = "POI.fetchPoi";
         gex.severityLevel = 60;
         gex.description = ex.getMessage();
         return results;
      }
      catch(NullPointerException ex)
      { // return an error
         gex = new GeocoderException();
         gex.subComponent = "POI.fetchPoi";
         gex.severityLevel = 60;
         gex.description = ex.getMessage();
         return results;
      }
      catch(Exception ex)
      { // return an error
         gex = new GeocoderException();
         gex.subComponent = "POI.fetchPoi";
         gex.severityLevel = 60;
         gex.description = ex.getMessage();
         return results;
      }
      finally
      { // clean up resources
         if(rs != null)
          try{rs.close(); rs = null;}catch(Exception ex){log.error(ex);}
         if(ps != null)
          try{ps.close();}catch(Exception ex){log.error(ex);}
         if(psAll != null)
          try{psAll.close();}catch(Exception ex){log.error(ex);}
         if(psSettlement != null)
          try{psSettlement.close();}catch(Exception ex){log.error(ex);}
         if(psMunicipality != null)
          try{psMunicipality.close();}catch(Exception ex){log.error(ex);}
         if(psRegion != null)
          try{psRegion.close();}catch(Exception ex){log.error(ex);}
         ps = psAll= psSettlement = psMunicipality = psRegion = null;
         if(conn != null)
          try{countryProfile.getConfig().release(conn); conn = null;}
            catch(Exception ex){log.error(ex);} // release all
         // report an error if exists
         if(gex != null)
            throw gex;
      }
   } // end of fetchPoi method

   /**
    * Sets match opcode
    * @param config geocoder configuration
    * @param poi input poi
    */
   private void setMatchCode(GeocoderConfig config, POI poi)
   {
      // Called on a fetched record with the request POI as argument, so the fields of this object
      // are the stored values and poi holds the request. Positions 3 to 8, 10 and 15 are
      // overwritten below; the other characters keep the template.
      matchVector = new StringBuffer("???????????281C??");
      // always match on DCA1
      matchVector.setCharAt(10, 'B');
      // match on postal code (prefix) or if none of postal codes is specified
      if(Road.stringsAreEqual(poi.postalCode, "") || postalCode == null ||
         postalCode.startsWith(poi.postalCode))
         matchVector.setCharAt(15, 'P');
      GeocoderAddress addr = poi.inputAddress;
      // match poi name
      if(poiName.equals(poi.poiName))
         matchVector.setCharAt(3, 'O');
      // street must be either specified or not provided at all
      if(!Road.stringsAreEqual(poi.inputAddress.street, null))
      {
         // match house number; a requested address without
         // a house number matches any
         if(Road.stringsAreEqual(null, poi.inputAddress.houseNumber) ||
            Road.stringsAreEqual(houseNumber, poi.inputAddress.houseNumber))
            matchVector.setCharAt(4, '#');
         // An identical street string sets all four street flags without parsing.
         if(poi.inputAddress.street.equals(streetName))
         {
            matchVector.setCharAt(5, 'E'); matchVector.setCharAt(6, 'N');
            matchVector.setCharAt(8, 'T'); matchVector.setCharAt(7, 'U');
         }
         else // parse to be able to compare different aspects of the address
         {
            GeocoderAddress streetAddress = new GeocoderAddress();
            streetAddress.street = this.streetName;
            streetAddress.country = this.countryCode;
            // A parse failure is ignored. The comparisons below then use whatever street fields
            // the parse left set.
            try{poi.addressParser.parseStreet(streetAddress);}
            catch(Exception ex){}
            if(Road.stringsAreEqual(streetAddress.streetPrefix, addr.streetPrefix))
               matchVector.setCharAt(5, 'E');
            if(Road.stringsAreEqual(streetAddress.baseName, addr.baseName))
               matchVector.setCharAt(6, 'N');
            if(Road.stringsAreEqual(streetAddress.streetSuffix, addr.streetSuffix))
               matchVector.setCharAt(7, 'U');
            if(Road.stringsAreEqual(streetAddress.streetType, addr.streetType))
               matchVector.setCharAt(8, 'T');
         } // end parse street name
      } // end case when street specified
      else
      {
            // No street was requested, so the house number and all street positions count as
            // matched.
            matchVector.setCharAt(4, '#');
            matchVector.setCharAt(5, 'E'); matchVector.setCharAt(6, 'N');
            matchVector.setCharAt(8, 'T'); matchVector.setCharAt(7, 'U');
      }
      // compute and set match code
      matchCode = getMatchCode(poi);
   }

   /**
    * Compute match score opcode based on match vector
    * @param poi input poi
    * @return computed score
    */
   private int getMatchCode(POI poi)
   {
      // The result is never 11 from here, as setMatchCode always sets position 10 first. Codes: 10
      // when the postal code fails, 4 when the POI name or the street base name differs, 3 when
      // the base name matches but the house number does not, 2 when only prefix, suffix or type
      // differ, and 1 for a full match.
      int matchCode = 11;
      // always match on DCA1
      if(matchVector.charAt(10) == 'B')
      {
      matchCode = 10;
      // match on postal code (prefix) or if none of postal codes is specified
      if(matchVector.charAt(15) == 'P')
      {
      matchCode = 4;
      if(matchVector.charAt(3) == 'O')
      {
      // With no street in the request, a matching POI name alone gives code 1.
      if(Road.stringsAreEqual(poi.inputAddress.street, null))
         return 1; // POI
         // match street base name, then house number, then the rest
         if(matchVector.charAt(6) == 'N')
         {
            matchCode = 3;
            if(matchVector.charAt(4) == '#')
            {
               matchCode = 2;
               if(matchVector.charAt(5) == 'E' && matchVector.charAt(7) == 'U' &&
                  matchVector.charAt(8) == 'T')
                  matchCode = 1;
            } // end house number matches
      } // end street name matches
      } // end match poi name if street name defined
      }
      }

      return matchCode;
   }
}
