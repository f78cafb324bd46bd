/*
 * Resolves a query for the crossing of two streets against road and intersection tables, and turns
 * the best hits into GeocoderAddress results. A query object is built from two parsed addresses,
 * which copies their street parts into the numbered fields. resolve drives realResolve, which
 * rewrites those fields (merging prefix, suffix and street type into the base names) and calls the
 * table-join fetchIntersection. realResolve then keeps the exact matches or a score-ranked short
 * list. Each fetched row becomes a new Intersection: setMatchCode scores it against the query
 * object, matchModeMet filters it, setMatchScore ranks it, and the key of segment and coordinates
 * removes duplicates. When no exact match appears, resolve retries with each address's alternative
 * street name, and toAddress converts each result.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.util.Logger;

public class Intersection
{
  /**
   * Logger shared by all instances; it is used here only to record exceptions thrown while closing
   * result sets, statements or connections, so cleanup failures do not replace the main result.
   */
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AdminAreaTable");

  /**
   * Highest score setMatchScore can build: 200 for area, 100 for postal code, 400 for an exact
   * base name, 100 for prefix plus suffix and 200 for street type add up to 1000. realResolve
   * treats a lead at this value as perfect.
   */
  static final int MAX_MATCH_SCORE = 1000;
  
  /**
   * Profile of the country being searched; the full constructor sets it on query objects, and
   * fetchIntersection copies it onto each intersection it keeps, because toAddress reads it.
   */
  CountryProfile countryProfile = null;
  
  /**
   * Filled from b.SETTLEMENT_ID of a fetched row; setMatchCode compares it with the area id to
   * decide the built-up-area flag.
   */
  private long settlementId = -1;
  private long municipalityId = -1;
  /**
   * On a query object this is the first address's postal code; on a fetched intersection it is the
   * postal code of the joined road.
   */
  private String postalCode = null;
  private String fullPostalCode = null;
  /**
   * Coordinates of the intersection point, read from INTS_LONG and INTS_LAT; if they are never
   * filled, the initial 10000 is what toAddress passes on.
   */
  private double longitude = 10000;
  private double latitude = 10000;
  /**
   * House number from the intersection row; toAddress writes it only when it is positive, and
   * writes an empty string otherwise.
   */
  private int houseNumber = -1;
  /**
   * Segment id from ROAD_SEGMENT_ID_1; it becomes the edgeId of the output address and part of the
   * duplicate key in fetchIntersection.
   */
  private long roadSegmentId = -1;
  /**
   * Side code from the intersection row; only its first character reaches the output address.
   */
  private String side = null;
  /**
   * Partition key value of the admin area in which the row was found.
   */
  private int dca = 0;

  /**
   * Admin area that a fetched intersection belongs to; toAddress and setMatchCode both read it, so
   * it must be set before either is called.
   */
  AdminArea area = null;
  /**
   * 17-character flag string built by setMatchCode; positions 4 to 8, 10 and 15 carry the flags
   * that setMatchScore and the ...Matched helpers read.
   */
  StringBuffer matchVector = null;
  /**
   * Code derived from matchVector by Road.getMatchCode; getExactMatch treats 1 as an exact match,
   * and -1 marks an intersection that has not been scored yet.
   */
  int matchCode = -1;
  int matchSequence = 0;
  /**
   * Similarity of the fetched base names to the query's, set before setMatchScore: the sum of two
   * edit-distance values in fuzzy mode, or 200 when base names must match exactly.
   */
  int stringScore = 0;
  /**
   * Accumulated score: setMatchScore adds to it rather than replacing it, and the road-list
   * fetchIntersection sums the two roads' scores into it.
   */
  int matchScore = 0;

  /**
   * Parsed input addresses of a query object; resolve asks them for alternative addresses, and
   * fetchRoads reads the address format of the first.
   */
  private GeocoderAddress addr1 = null;
  private GeocoderAddress addr2 = null;
  /**
   * Street parts of the first street. The constructor fills only one of the two type slots, and
   * streetTypeAttached1 holds "T" or "F".
   */
  private long roadId1 = -1;
  private String name1 = null;
  private String baseName1 = null;
  private String streetName1 = null;
  private String streetTypeBefore1 = null;
  private String streetTypeAfter1 = null;
  private String streetSuffix1 = null;
  private String streetPrefix1 = null;
  private String streetFullPrefix1 = null;
  private String streetFullSuffix1 = null;
  private String streetTypeAttached1 = null;
  
  /**
   * Alternative name parts of the first street, filled only when the address has an alternative
   * base name; resolve takes a non-null altBaseName1 as its signal to retry.
   */
  private String altName1 = null;
  private String altBaseName1 = null;
  private String altStreetName1 = null;
  private String altStreetTypeBefore1 = null;
  private String altStreetTypeAfter1 = null;
  private String altStreetSuffix1 = null;
  private String altStreetPrefix1 = null;
  private String altStreetFullPrefix1 = null;
  private String altStreetFullSuffix1 = null;
  private String altStreetTypeAttached1 = null;

  /**
   * Same layout as the first street's fields, for the crossing street.
   */
  private long roadId2 = -1;
  private String name2 = null;
  private String baseName2 = null;
  private String streetName2 = null;
  private String streetTypeBefore2 = null;
  private String streetTypeAfter2 = null;
  private String streetSuffix2 = null;
  private String streetPrefix2 = null;
  private String streetFullPrefix2 = null;
  private String streetFullSuffix2 = null;
  private String streetTypeAttached2 = null;

  /**
   * Alternative name parts of the second street, filled under the same rule as those of the first
   * street.
   */
  private String altName2 = null;
  private String altBaseName2 = null;
  private String altStreetName2 = null;
  private String altStreetTypeBefore2 = null;
  private String altStreetTypeAfter2 = null;
  private String altStreetSuffix2 = null;
  private String altStreetPrefix2 = null;
  private String altStreetFullPrefix2 = null;
  private String altStreetFullSuffix2 = null;
  private String altStreetTypeAttached2 = null;

  /**
   * Used for rows built from query results, whose fields the fetch methods fill directly.
   */
  public Intersection()
  {
  }

  /**
   * Builds a query object from two parsed addresses; neither address may be null, because their
   * fields are read without checks.
   */
  public Intersection(CountryProfile countryProfile, GeocoderAddress addr1, GeocoderAddress addr2)
  {
    this.addr1 = addr1;
    this.addr2 = addr2;
    this.countryProfile = countryProfile;
    // Only the first address supplies the postal code, which is then used for filtering and
    // scoring both streets.
    if (!Road.stringsAreEqual(addr1.postalCode, null))
      this.postalCode = addr1.postalCode;
 
    this.baseName1 = addr1.baseName;
    
    // A missing base name becomes an empty string, so later trim, length and substring calls do
    // not fail on null.
    if (baseName1 == null)
      baseName1 = "";

    this.streetName1 = addr1.street;

    // The single street type goes into the before or after slot according to where it sits in the
    // address; the other slot stays null.
    if (addr1.streetTypeBefore)
      this.streetTypeBefore1 = addr1.streetType;
    else
      this.streetTypeAfter1 = addr1.streetType;

    this.streetSuffix1 = addr1.streetSuffix;
    this.streetPrefix1 = addr1.streetPrefix;
    this.streetFullPrefix1 = addr1.fullStreetPrefix;
    this.streetFullSuffix1 = addr1.fullStreetSuffix;
    // Stored as a one-letter text flag, the same form that is read back from the STYPE_ATTACHED
    // column.
    if (addr1.streetTypeAttached)
      streetTypeAttached1 = "T";
    else
      streetTypeAttached1 = "F";

    this.baseName2 = addr2.baseName;
    
    if (baseName2 == null)
      baseName2 = "";

    this.streetName2 = addr2.street;

    if (addr2.streetTypeBefore)
      this.streetTypeBefore2 = addr2.streetType;
    else
      this.streetTypeAfter2 = addr2.streetType;

    this.streetSuffix2 = addr2.streetSuffix;
    this.streetPrefix2 = addr2.streetPrefix;
    this.streetFullPrefix2 = addr2.fullStreetPrefix;
    this.streetFullSuffix2 = addr2.fullStreetSuffix;
    if (addr2.streetTypeAttached)
      streetTypeAttached2 = "T";
    else
      streetTypeAttached2 = "F";

    // Alternative fields are copied only when an alternative base name exists; the alternative
    // name, full prefix and full suffix fields stay null here.
    if (addr1.altBaseName != null)
    {
      altStreetName1 = addr1.altStreet;
      this.altBaseName1 = addr1.altBaseName;
      // Exactly one of the two alternative type slots is filled, and the other is set to null.
      if (addr1.altStreetTypeBefore)
      {
        altStreetTypeBefore1 = addr1.altStreetType;
        altStreetTypeAfter1 = null;
      }
      else
      {
        altStreetTypeAfter1 = addr1.altStreetType;
        altStreetTypeBefore1 = null;
      }      

      if (addr1.altStreetTypeAttached)
        altStreetTypeAttached1 = "T";
      else
        altStreetTypeAttached1 = "F";

      
      altStreetPrefix1 = addr1.altStreetPrefix;
      altStreetSuffix1 = addr1.altStreetSuffix;
      altBaseName1 = addr1.altBaseName;
    }
    // Same copy for the alternative name of the second address.
    if (addr2.altBaseName != null)
    {
      this.altStreetName2 = addr2.altStreet;
      this.altBaseName2 = addr2.altBaseName;
      if (addr2.altStreetTypeBefore)
      {
        altStreetTypeBefore2 = addr2.altStreetType;
        altStreetTypeAfter2 = null;
      }
      else
      {
        altStreetTypeAfter2 = addr2.altStreetType;
        altStreetTypeBefore2 = null;
      }      

      if (addr2.altStreetTypeAttached)
        altStreetTypeAttached2 = "T";
      else
        altStreetTypeAttached2 = "F";

      
      altStreetPrefix2 = addr2.altStreetPrefix;
      altStreetSuffix2 = addr2.altStreetSuffix;
      altBaseName2 = addr2.altBaseName;
    }
  }
  
  /**
   * Converts a resolved intersection into an output address. Id, country and match mode come from
   * the input address, and the street, location and match data come from this object; the first
   * street becomes the street and the second becomes the intersecting street.
   */
  public GeocoderAddress toAddress(CountryProfile profile, GeocoderAddress inputAddr)
  {
    GeocoderAddress outputAddr = new GeocoderAddress();
    outputAddr.id = inputAddr.id;
    outputAddr.country = inputAddr.country;

    outputAddr.dca = dca;
    outputAddr.street = this.streetName1;
    outputAddr.baseName = baseName1;
    outputAddr.streetPrefix = streetPrefix1;
    outputAddr.streetSuffix = streetSuffix1;
    outputAddr.matchMode = inputAddr.matchMode;
    // A non-null leading type wins; otherwise the trailing type is used, even if it is null, and
    // the flag records which side it came from.
    if (streetTypeBefore1 != null)
    {
      outputAddr.streetType = streetTypeBefore1;
      outputAddr.streetTypeBefore = true;
    }
    else
    {
      outputAddr.streetType = streetTypeAfter1;
      outputAddr.streetTypeBefore = false;
    }

    // For example, houseNumber 0 and the initial -1 both produce "".
    if (houseNumber > 0)
      outputAddr.houseNumber = "" + houseNumber;
    else
      outputAddr.houseNumber = "";
    outputAddr.edgeId = roadSegmentId;
    // A null or empty side leaves the output side untouched.
    if (side != null && side.length() > 0)
      outputAddr.side = side.charAt(0);
    outputAddr.intersectStreet = this.streetName2;

    // Longitude goes first, then latitude.
    double[] coordinates = new double[2];
    coordinates[0] = longitude;
    coordinates[1] = latitude;
    outputAddr.coordinates = coordinates;
    outputAddr.matchCode = matchCode;
    // The matchVector text is handed over as the error message field of the output.
    outputAddr.errorMessage = matchVector;
    outputAddr.postalCode = postalCode;
    // When the found postal code equals the input's, the input's add-on and full postal codes are
    // still valid. Otherwise the full code is cut back to the found code: input 12345 with an
    // add-on and found 12346 give fullPostalCode 12346, and the add-on is not copied.
    if(Road.stringsAreEqual(inputAddr.postalCode, outputAddr.postalCode))
    {
      // For postalAddonCode or fullPostalCode, only set it when postal code equal.
      outputAddr.postalAddonCode = inputAddr.postalAddonCode;
      outputAddr.fullPostalCode = inputAddr.fullPostalCode;
    }
    else
    {
      outputAddr.fullPostalCode = outputAddr.postalCode;
    }
    

    // area must not be null here; a settlement or a municipality fills the locality fields, and
    // any other area type leaves them unset.
    if (area.isSettlement())
    {
      Settlement settlement = (Settlement) area;

      // do sub area
      if (settlement.municipalityName == null || settlement.municipalityName.length() == 0)
        outputAddr.builtUpArea = settlement.realName;
      else
      {
        outputAddr.subArea = settlement.realName;
        outputAddr.builtUpArea = settlement.municipalityName;
      }
      
      outputAddr.order1 = settlement.regionName;
      outputAddr.settlement = settlement.realName;
      
      // The municipality name is copied only when the profile allows municipalities and treats
      // settlements as cities; this reads the stored countryProfile, not the profile argument.
      if (countryProfile.municipalityIsAllowed() && countryProfile.treatSettlementAsCity() )
      {
        outputAddr.municipality = settlement.municipalityName;
      }
    }
    else if (area.isMunicipality())
    {
      Municipality municipality = (Municipality) area;
      outputAddr.builtUpArea = municipality.realName;
      outputAddr.order1 = municipality.regionName;
      outputAddr.municipality = municipality.realName;
      // A municipality that has a settlement of the same name also reports that name as the
      // settlement.
      if (municipality.sameNameSettlement != null)
        outputAddr.settlement = municipality.realName;
    }

    outputAddr.setInputVector(inputAddr.getInputVector());
    // The SRID comes from the profile argument.
    outputAddr.srid = profile.getSridInt();

    return outputAddr;
  }

  /**
   * Entry point for a query object: returns null when there are no admin areas, otherwise the list
   * from realResolve plus the results of retries with alternative names. A retry runs only while
   * the list holds no exact match, that is, no match code 1.
   */
  public ArrayList resolve(
    GeocoderConfig config, ArrayList countryAdminAreas, 
    MatchMode matchMode, int minMatchLevel) throws GeocoderException
  {
    if (countryAdminAreas == null || countryAdminAreas.size() == 0) return null;
    ArrayList intersections = realResolve(config, countryAdminAreas,
        matchMode, minMatchLevel);

    // Try the alternative street names only when there is no exact match.
    ArrayList result = getExactMatch(intersections);

    if ((result == null || result.size() == 0) && altBaseName1 != null)
    {
      // The retry builds a new query from the first address's alternative form and the unchanged
      // second address, resolves it recursively with the same areas and settings, and appends its
      // results.
      GeocoderAddress alterAddr = addr1.getAlternativeAddress();
      Intersection isect = new Intersection(countryProfile, alterAddr, addr2);
      intersections.addAll(isect.resolve(config, countryAdminAreas,
          matchMode, minMatchLevel));
    }
    // The list is checked again, so the second address's alternative is tried only if still no
    // exact match exists; a code 1 result from the first alternative skips it.
    result = getExactMatch(intersections);

    if ((result == null || result.size() == 0) && altBaseName2 != null)
    {
      GeocoderAddress alterAddr = addr2.getAlternativeAddress();
      Intersection isect = new Intersection(countryProfile, addr1, alterAddr);
      intersections.addAll(isect.resolve(config, countryAdminAreas, 
          matchMode, minMatchLevel));
    }

    // The whole list is returned, not only the exact matches.
    return intersections;
  }

  // Fetches intersections in up to two rounds, merging prefix and street type into the base names as needed.
  public ArrayList realResolve(
      GeocoderConfig config, ArrayList countryAdminAreas, 
      MatchMode matchMode, int minMatchLevel) throws GeocoderException
  {
    // Collects the non-exact results of every round; they are sorted and trimmed only when no
    // round found an exact match.
    ArrayList intersections = new ArrayList(20);
    ArrayList result = null;

    // Save the original street data so it can be restored.
    houseNumber = houseNumber;
    // These ten fields are the state that both rounds rewrite; for profiles without separate
    // prefixes, the second round restores them from these copies.
    String buffer1 = this.baseName1;
    String buffer2 = this.streetPrefix1;
    String buffer3 = this.streetSuffix1;
    String buffer4 = this.streetTypeBefore1;
    String buffer5 = this.streetTypeAfter1;
    String buffer6 = this.baseName2;
    String buffer7 = this.streetPrefix2;
    String buffer8 = this.streetSuffix2;
    String buffer9 = this.streetTypeBefore2;
    String buffer10 = this.streetTypeAfter2;

    // For profiles without separate prefixes, round 0 queries with prefixes and suffixes merged
    // into the base names, and round 1 only restores the fields and stops. For separate-prefix
    // profiles, round 0 queries the fields as given, and round 1 merges the prefix and leading
    // type and queries again only if something was merged.
    for (int i = 0; i < 2; i ++)
    {
      // The insert lengths widen the leading character match by the text merged into each base name.
      int insertLength1 = 0;
      int insertLength2 = 0;
      if ( i == 0 )
      {
        // Example: base name ELM, full prefix WEST and no leading type become WEST ELM with
        // insertLength1 4, so the fuzzy pattern keeps 4 more leading characters.
        if (!countryProfile.seperatePrefix())
        {
          // Merge suffix, prefix and street type into the base names.
          if (!Road.stringsAreEqual(streetSuffix1, null))
          {
            // The trailing type and full suffix are appended after the base name, so MAIN, ST and
            // NORTH become MAIN ST NORTH; the merged parts are cleared so they are not compared
            // again as separate fields.
            if (!Road.stringsAreEqual(streetTypeAfter1, null))
            {
              baseName1 = baseName1 + " " + streetTypeAfter1+ " " + streetFullSuffix1;
              this.streetTypeAfter1 = null;
            }
            else
            {
              baseName1 = baseName1 + " " + streetFullSuffix1;
            }
            this.streetSuffix1 = null;
          }

          if (!Road.stringsAreEqual(streetPrefix1, null))
          {
            // The leading type goes between the full prefix and the base name; insertLength1
            // counts the prefix, the space and the type, but not the space before the base name.
            if (!Road.stringsAreEqual(streetTypeBefore1, null))
            {
              baseName1 = streetFullPrefix1 + " " + streetTypeBefore1 + " " + baseName1;
              this.streetTypeBefore1 = null;
              insertLength1 = (streetFullPrefix1 + " " + streetTypeBefore1).length();
            }
            else
            {
              baseName1 = streetFullPrefix1 + " " + baseName1;
              insertLength1 = streetFullPrefix1.length();
            }
            this.streetPrefix1 = null;
          }

          // Same merging for the second street, tracked in insertLength2.
          if (!Road.stringsAreEqual(streetSuffix2, null))
          {
            if (!Road.stringsAreEqual(streetTypeAfter2, null))
            {
              baseName2 = baseName2 + " " + streetTypeAfter2+ " " + streetFullSuffix2;
              this.streetTypeAfter2 = null;
            }
            else
            {
              baseName2 = baseName2 + " " + streetFullSuffix2;
            }
            this.streetSuffix2 = null;
          }

          if (!Road.stringsAreEqual(streetPrefix2, null))
          {
            if (!Road.stringsAreEqual(streetTypeBefore2, null))
            {
              baseName2 = streetFullPrefix2 + " " + streetTypeBefore2 + " " + baseName2;
              this.streetTypeBefore2 = null;
              insertLength2 = (streetFullPrefix2 + " " + streetTypeBefore2).length();
            }
            else
            {
              baseName2 = streetFullPrefix2 + " " + baseName2;
              insertLength2 = streetFullPrefix2.length();
            }
            this.streetPrefix2 = null;
          }
        }
      }
      else
      {
        // Here the second round only restores the saved fields; both insert lengths are still 0,
        // so the check below ends the loop without a second query.
        if (!countryProfile.seperatePrefix())
        {
        // Restore the original street data.
        this.baseName1 = buffer1;
        this.streetPrefix1 = buffer2;
        this.streetSuffix1 = buffer3;
        this.streetTypeBefore1 = buffer4;
        this.streetTypeAfter1 = buffer5;
        this.baseName2 = buffer6;
        this.streetPrefix2 = buffer7;
        this.streetSuffix2 = buffer8;
        this.streetTypeBefore2 = buffer9;
        this.streetTypeAfter2 = buffer10;
        }
        else
        {
        // Move prefix and leading street type into the base name.
        String newName1 = "";

        if (!Road.stringsAreEqual(streetFullPrefix1, null))
        {
          newName1 = streetFullPrefix1;
          streetFullPrefix1 = null;
          streetPrefix1 = null;
        }
        if (!Road.stringsAreEqual(streetTypeBefore1, null))
        {
          newName1 = newName1 + " " + streetTypeBefore1;
          streetTypeBefore1 = null;
        }
        newName1 = newName1.trim();
        // The length of the inserted text widens the fuzzy leading match in fetchIntersection.
        insertLength1 = newName1.length();
        if (insertLength1 > 0)
        {
          baseName1 = newName1 + " " + baseName1;
        }

        // Same for the second street.
        String newName2 = "";
        if (!Road.stringsAreEqual(streetFullPrefix2, null))
        {
          newName2 = streetFullPrefix2;
          streetFullPrefix2 = null;
          streetPrefix2 = null;
        }
        if (!Road.stringsAreEqual(streetTypeBefore2, null))
        {
          newName2 = newName2 + " " + streetTypeBefore2;
          streetTypeBefore2 = null;
        }
        newName2 = newName2.trim();
        insertLength2 = newName2.length();
        if (insertLength2 > 0)
        {
          baseName2 = newName2 + " " + baseName2;
        }
      }

      // A second round that merged nothing would only repeat the first query, so it is skipped.
      if (insertLength1 == 0 && insertLength2 == 0) break;
      }

      // Table-join fetch; it returns null when either base name is missing.
      result = fetchIntersection(countryAdminAreas, matchMode, config, insertLength1, insertLength2);

      // An exact match in any round ends the search at once, and only that round's exact matches
      // are returned.
      if (result != null && result.size() >= 0)
      {
        // Return exact matches directly, otherwise collect all results.
        ArrayList exactMatch = getExactMatch(result);
        if (exactMatch != null && exactMatch.size() > 0)
        {
          return exactMatch;
        }
        else
        {
          if (result != null)
            intersections.addAll(result);
        }
      }
    }

    // return an empty set
    if (intersections == null || intersections.size() == 0)
      return intersections;
    else
    {
      // The first item the Sorter yields becomes the lead, and its score is the reference for the
      // rest.
      Sorter sorter = new Sorter(intersections);
      Intersection intersect = (Intersection) sorter.getNext();
      int leadScore = intersect.matchScore;

      ArrayList resultList = new ArrayList(4);
      resultList.add(intersect);

      // At most minMatchLevel results are kept, and the lead is always one of them. A lead of 900
      // keeps a next result at 750 but stops at 650, which is more than 200 below; a lead of 1000
      // keeps only further results that also score 1000.
      for (int i = 1; i < minMatchLevel; i ++)
      {
        if (sorter.hasNext())
        {
          intersect = (Intersection) sorter.getNext();
          // Stop below a perfect lead score, or at more than 200 points below the lead score.
          if ((leadScore == MAX_MATCH_SCORE && intersect.matchScore < leadScore)
            || intersect.matchScore < leadScore-200)
          break;
          else
            resultList.add(intersect);
        }
        else
        {
          break;
        }      
      }
      return resultList;
    }
  }

  /**
   * Returns the intersections whose match code is 1; when there are none, or the input is null, it
   * returns null rather than an empty list.
   */
  private ArrayList getExactMatch(ArrayList intersections)
  {
    ArrayList result = null;
    if(intersections == null) return null;
    for (int j = 0; j < intersections.size(); j ++)
    {
      Intersection isect = (Intersection) intersections.get(j);
      if (isect.matchCode == 1)
      {
        if (result == null) result = new ArrayList();
        result.add(isect);
      }
    }
    return result;
  }

  // Decides whether road is closer to r1 than to r2, by edit distance, then match code, then match score.
  private boolean roadClose21st(GeocoderConfig config, Road road, Road r1, Road r2)
  {
    // Larger editDistance values count as closer here, the same direction fetchRoads uses when it
    // drops values below fuzzyStrDist.
    int dis1r1 = Road.editDistance(road.baseName, r1.baseName, true);
    int dis1r2 = Road.editDistance(road.baseName, r2.baseName, true);

    if (dis1r1 > dis1r2) return true;
    if (dis1r1 < dis1r2) return false;

    // Scoring against each candidate overwrites the road's own match code and score; fetchRoads
    // sets them again against the chosen street before it keeps the road.
    road.setMatchCode(config, r1, null);
    road.setMatchScore();
    int score1 = road.matchScore;
    int matchCode1 = road.matchCode;
    road.setMatchCode(config, r2, null);
    road.setMatchScore();
    int score2 = road.matchScore;
    int matchCode2 = road.matchCode;
    
    // A lower match code favours r1; with equal codes r1 needs a strictly higher score, so a full
    // tie goes to the second street.
    if (matchCode1 < matchCode2) return true;
    if (matchCode1 > matchCode2) return false;
    if (score1 > score2) return true;
    return false;
  }

    
  /**
   * Loads candidate roads for both streets from the road table, one admin area at a time, and
   * appends each kept road to roads1 or roads2, which the caller supplies. A road goes to the list
   * of the street it resembles, and it is kept only if it passes the level-dependent filters and
   * its match code does not exceed minMatchLevel. Any failure becomes a GeocoderException, thrown
   * after the connection is released.
   */
  private void fetchRoads(ArrayList countryAdminAreas, int minMatchLevel, GeocoderConfig config,
      ArrayList roads1, ArrayList roads2) throws GeocoderException
  {
    GeocoderException err=null;
    Connection dbc = null;

    // sql1 and sql2 look up roads that match either street's pattern, within a municipality or a
    // settlement; sql3 and sql4 take a single pattern, for when both streets share it.
    String sql1 = "select NAME, BASE_NAME, PREFIX, SUFFIX, STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, " +
                                                        "POSTAL_CODE, SETTLEMENT_ID, ROAD_ID " +
                  "from " + countryProfile.getRoadTableName() + " " +
                  "where municipality_id=:1 and " +
                                                        countryProfile.getPartitionKeyColumnName() + "=:2 and " +
                                                        "COUNTRY_CODE_2=:3 and " +
                                                        "(base_name like :4 or base_name like :5)";

    String sql2 = "select NAME, BASE_NAME, PREFIX, SUFFIX, STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, " +
                                                        "POSTAL_CODE, SETTLEMENT_ID, ROAD_ID " +
                  "from " + countryProfile.getRoadTableName() + " " +
                  "where settlement_id=:1 and " +
                                                        countryProfile.getPartitionKeyColumnName() + "=:2 and " +
                                                        "COUNTRY_CODE_2=:3 and " +
                                                        "(base_name like :4 or base_name like :5)";

    String sql3 = "select NAME, BASE_NAME, PREFIX, SUFFIX, STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, " +
                                                        "POSTAL_CODE, SETTLEMENT_ID, ROAD_ID " +
                  "from " + countryProfile.getRoadTableName() + " " +
                  "where municipality_id=:1 and " +
                                                        countryProfile.getPartitionKeyColumnName() + "=:2 and " +
                                                        "COUNTRY_CODE_2=:3 and " +
                                                        "base_name like :4";

    String sql4 = "select NAME, BASE_NAME, PREFIX, SUFFIX, STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, " +
                                                        "POSTAL_CODE, SETTLEMENT_ID, ROAD_ID " +
                  "from " + countryProfile.getRoadTableName() + " " +
                  "where settlement_id=:1 and " +
                  countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 and base_name like :4";

    PreparedStatement ps = null;
    PreparedStatement ps1 = null;
    PreparedStatement ps2 = null;

    ResultSet rs = null;

    // Query-side roads that hold the input street parts; roadClose21st and Road.setMatchCode
    // compare fetched roads against them. Both use the first address's format.
    Road r1 = new Road(countryProfile, addr1.addressFormat);
    Road r2 = new Road(countryProfile, addr1.addressFormat);
    r1.streetName = streetName1;
    r1.baseName = this.baseName1;
    r1.streetTypeBefore = streetTypeBefore1;
    r1.streetTypeAfter = streetTypeAfter1;
    r1.streetPrefix = streetPrefix1;
    r1.streetSuffix = streetSuffix1;
    r1.streetFullPrefix = streetFullPrefix1;
    r1.postalCode = postalCode;

    r2.streetName = streetName2;
    r2.baseName = this.baseName2;
    r2.streetTypeBefore = streetTypeBefore2;
    r2.streetTypeAfter = streetTypeAfter2;
    r2.streetPrefix = streetPrefix2;
    r2.streetSuffix = streetSuffix2;
    r2.streetFullPrefix = streetFullPrefix2;
    r2.postalCode = postalCode;

    boolean isStrEqual = false;
    String equalStr1 = null;
    String equalStr2 = null;
    // At level 3 or lower the whole base names are kept; above 3 only the first
    // fuzzyLeadingCharMatch characters count. With 3, BROADWAY and BROAD STREET both reduce to
    // BRO, so one pattern serves both streets.
    if ( minMatchLevel <= 3)
    {
      equalStr1 = baseName1;
      equalStr2 = baseName2;
    }
    // Fuzzy match on the leading characters only when match level > 3
    else
    {      
      if (this.baseName1.length() <= config.fuzzyLeadingCharMatch)
        equalStr1 =  this.baseName1;
      else
        equalStr1 =  baseName1.substring(0, config.fuzzyLeadingCharMatch);
      if (this.baseName2.length() <= config.fuzzyLeadingCharMatch)
        equalStr2 =  this.baseName2;
      else
        equalStr2 =  baseName2.substring(0, config.fuzzyLeadingCharMatch);
    }
    isStrEqual = equalStr1.equals(equalStr2);

    try
    {
      dbc = countryProfile.getConfig().getConnection();
      for (int i=0; i<countryAdminAreas.size(); i++)
      {
        AdminArea area = (AdminArea) countryAdminAreas.get(i);
        if ( area.isRegion() ) continue;

        if (!area.isMunicipality() && minMatchLevel < 11 )
        {
          // Settlement areas use the settlement-scoped query only below level 11. Each statement
          // is prepared when it is missing, and all statements are closed after every area, so
          // each area prepares its own.
          String sql = (isStrEqual==false)?sql2:sql4;
          if ( ps1 == null )
            ps1 = dbc.prepareStatement(sql);
          ps = ps1;
        }
        else
        {
          String sql = (isStrEqual==false)?sql1:sql3;          
          if ( ps2 == null )
            ps2 = dbc.prepareStatement(sql);
          ps = ps2;
        }

        // At level 11 or more, a settlement is widened to its parent municipality.
        if (area.isSettlement() && minMatchLevel >= 11)
        {
          ps.setLong(1, area.getParentAreaId(countryProfile.getMunicipalityLevel()));
        }
        else
          ps.setLong(1, area.getAreaId());
        ps.setInt(2, area.getDca());
        ps.setString(3, area.getCountryCode2());
        // A base name no longer than fuzzyLeadingCharMatch is bound without a wildcard, and a
        // longer one gets a trailing %. With 3 this gives BRO% at level 4 or more, but BROADWAY%
        // at level 3 or lower, where equalStr1 is the whole name.
        if (this.baseName1.length() <= config.fuzzyLeadingCharMatch)
          ps.setString(4, equalStr1);
        else
          ps.setString(4, equalStr1+"%");
        // Parameter 5 exists only in the two-pattern queries.
        if(isStrEqual == false)
        {
          if (this.baseName2.length() <= config.fuzzyLeadingCharMatch)
            ps.setString(5, equalStr2);
          else
            ps.setString(5, equalStr2+"%");
        }
        rs = ps.executeQuery();
        while(rs.next())
        {
          int index=1;
          Road road = new Road(countryProfile, addr1.addressFormat);
          road.streetName = rs.getString(index++);
          road.baseName = rs.getString(index++);
          road.streetPrefix = rs.getString(index++);
          road.streetSuffix = rs.getString(index++);
          road.streetTypeBefore = rs.getString(index++);
          road.streetTypeAfter = rs.getString(index++);
          road.streetTypeAttached = rs.getString(index++);
          road.postalCode = rs.getString(index++);
          road.settlementId = rs.getLong(index++);
          road.roadId = rs.getLong(index++);
          road.countryCode = area.countryCode2;
          road.dca = area.dca;
          road.area = area;
          boolean closeTo1st = false;
          // With distinct patterns, a road belongs to the first street if it equals that pattern
          // (below level 4) or starts with it (level 4 and up); every other road falls to the
          // second street. With a shared pattern, roadClose21st makes the choice.
          if ( isStrEqual == false )
          {
            if (( minMatchLevel < 4 && road.baseName.equals(equalStr1) ) || 
              (minMatchLevel >= 4 && road.baseName.startsWith(equalStr1)))
              closeTo1st = true;
            else
              closeTo1st = false;
          }
          else
          {
            closeTo1st = roadClose21st(config, road, r1, r2);
          }

          // Below level 4 the base name must match the street it is assigned to.
          if ( minMatchLevel < 4 && (
              (closeTo1st && !road.baseName.equals(baseName1)) ||
              (!closeTo1st && !road.baseName.equals(baseName2))
              )
              )
            continue;

          // Below level 2 the street types must also agree, but only on a side where the input has
          // a type.
          if ( minMatchLevel < 2 &&
              ((closeTo1st && streetTypeBefore1 != null && !streetTypeBefore1.equals(road.streetTypeBefore)) ||
              (!closeTo1st && streetTypeBefore2 != null && !streetTypeBefore2.equals(road.streetTypeBefore)))
              )
            continue;

          if ( minMatchLevel < 2 &&
              ((closeTo1st && streetTypeAfter1 != null && !streetTypeAfter1.equals(road.streetTypeAfter)) ||
              (!closeTo1st && streetTypeAfter2 != null && !streetTypeAfter2.equals(road.streetTypeAfter)))
              )
            continue;

          // Below level 4, skip roads whose postal code does not match.
          if ( minMatchLevel < 4 && postalCode != null && road.postalCode != null && !road.postalCode.equals(postalCode) )
            continue;

          // If level < 4, don't calculate string distance.
          if ( minMatchLevel >= 4 )
          {
            // Distance is measured against the base name of the assigned street; below level 4 a
            // fixed 100 is used instead.
            if (closeTo1st)
              road.stringScore = Road.editDistance(road.baseName, baseName1, true);
            else
              road.stringScore = Road.editDistance(road.baseName, baseName2, true);
          }
          else
          {
            road.stringScore = 100;
          }

          // Roads whose similarity falls below config.fuzzyStrDist are dropped before any scoring.
          if (road.stringScore < config.fuzzyStrDist) continue;

          // The match code is computed against the assigned query road within this area; codes
          // above minMatchLevel are discarded, so a lower level is stricter.
          if (closeTo1st)
            road.setMatchCode(config, r1, area);
          else
            road.setMatchCode(config, r2, area);

          if ( road.matchCode > minMatchLevel )
            continue;
            
          road.setMatchScore();
          if (closeTo1st)
          {
            roads1.add(road);
          }
          else
          {
            roads2.add(road);
          }
        }

        // The result set and every statement are closed after each area.
        rs.close();
        rs = null;
        if (ps != null)
        {
          try {ps.close(); ps = null;}
          catch (Exception e) {log.error(e);}
        }
        if (ps1 != null)
        {
          try {ps1.close(); ps1 = null;}
          catch (Exception e) {log.error(e);}
        }
        if (ps2 != null)
        {
          try {ps2.close(); ps2 = null;}
          catch (Exception e) {log.error(e);}
        }
      }
    }
    catch (SQLException e)
    {
      // SQL, null-pointer and other failures all become the same GeocoderException, with severity
      // 60 and the original message; it is thrown only from the finally block, after cleanup.
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchRoads";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    catch (NullPointerException e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchRoads";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    catch (Exception e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchRoads";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    finally
    {
      if (rs != null)
      {
        try {rs.close();}
        catch (Exception e) {log.error(e);}
      }
      if (ps != null)
      {
        try {ps.close();}
        catch (Exception e) {log.error(e);}
      }
      if (ps1 != null)
      {
        try {ps1.close();}
        catch (Exception e) {log.error(e);}
      }
      if (ps2 != null)
      {
        try {ps2.close();}
        catch (Exception e) {log.error(e);}
      }

      ps = null;
      ps1 = null;
      ps2 = null;
      rs = null;
      // The connection goes back through the config's release call.
      if (dbc != null)
      {
        try {countryProfile.getConfig().release(dbc);dbc = null;}
        catch (Exception e) {log.error(e);}
      }

      if (err != null)
      {
        throw err;
      }
    }
  }

  /**
   * Joins road ids with commas for an SQL IN list: roads 12, 7 and 30 give 12,7,30, and an empty
   * list gives an empty string.
   */
  private String getRoadIdListString(ArrayList roads)
  {
    StringBuffer sb = new StringBuffer(100);
    for (int i = 0; i < roads.size(); i ++)
    {
      Road road = (Road) roads.get(i);
      if (i > 0)
      {
        sb.append(',');
        sb.append(road.roadId);
      }
      else
        sb.append(road.roadId);
    }
    return new String(sb);
  }

  /**
   * Linear search that returns the first road with the id, or null when the list is null or does
   * not contain it.
   */
  private Road getRoadById(ArrayList roads, long id)
  {
    if ( roads == null ) return null;
    for (int i = 0; i < roads.size(); i ++)
    {
      Road road = (Road) roads.get(i);
      if (road.roadId == id)
        return road;
    }
    return null;
  }

  /**
   * Finds intersections between two given road lists using the intersection table alone, and
   * copies street data from the matching Road objects. Each result's score is the sum of its two
   * roads' scores. roads1 must not be empty, because its first road supplies the area.
   */
  private ArrayList fetchIntersection(
    ArrayList roads1, ArrayList roads2, 
    int insertLength1, int insertLength2) throws GeocoderException
  {
    GeocoderException err=null;
    Connection dbc = null;

    // All road segments are in the same admin area here.
    AdminArea area = ((Road) roads1.get(0)).area;

    String roadIdList1 = getRoadIdListString(roads1);
    String roadIdList2 = getRoadIdListString(roads2);
    // The area's partition key, its country code and both id lists are spliced into the SQL text,
    // so a plain Statement is used.
    String sql = "select ROAD_ID_1, ROAD_SEGMENT_ID_1, ROAD_ID_2, INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE " +
                 "from " + countryProfile.getIntersectionTableName() + " " +
                 "where " + countryProfile.getPartitionKeyColumnName() + "=" + area.getDca() +
                      " and COUNTRY_CODE_2='" + area.getCountryCode2() + "' " + 
                      "and road_id_1 in (" + roadIdList1 + ") " +
                      "and road_id_2 in (" + roadIdList2 + ")";

    Statement st = null;
    ResultSet rs = null;

    ArrayList intersections = new ArrayList();
    try
    {
      dbc = countryProfile.getConfig().getConnection();
      st = dbc.createStatement();
      rs = st.executeQuery(sql);
      intersections = new ArrayList();

      while(rs.next())
      {
        Intersection intersection = new Intersection();
        intersection.roadId1 = rs.getLong(1);
        intersection.roadSegmentId = rs.getLong(2);
        intersection.roadId2 = rs.getLong(3);
        intersection.longitude = rs.getDouble(4);
        intersection.latitude = rs.getDouble(5);
        intersection.houseNumber = rs.getInt(6);
        intersection.side = rs.getString(7);
        intersection.area = area;

        // Rows of this query have road_id_1 taken from roads1, so r1 is found there and r2 is then
        // looked up in roads2.
        Road r1 = getRoadById( roads1, intersection.roadId1);
        boolean firstInRoad1 = false;
        if (r1 == null)
        {
          r1 = getRoadById( roads2, intersection.roadId1);
        }
        else
        {
          firstInRoad1 = true;
        }

        // The postal code is set from the first road here and later replaced by the second road's.
        intersection.postalCode = r1.postalCode;
        intersection.streetName1 = r1.streetName;
        intersection.streetPrefix1 = r1.streetPrefix;
        intersection.streetSuffix1 = r1.streetSuffix;
        intersection.baseName1 = r1.baseName;
        intersection.streetTypeBefore1 = r1.streetTypeBefore;
        intersection.streetTypeAfter1 = r1.streetTypeAfter;
        intersection.streetTypeAttached1 = r1.streetTypeAttached;
        
        intersection.matchScore += r1.matchScore;

        // The second road is looked up in the other list.
        Road r2;
        if (firstInRoad1)
        {
          r2 = getRoadById( roads2, intersection.roadId2);
        }
        else
        {
          r2 = getRoadById( roads1, intersection.roadId2);
        }

        // Rows whose second road is not in the expected list are dropped.
        if(r2 == null) continue;
        
        intersection.postalCode = r2.postalCode;
        intersection.streetName2 = r2.streetName;
        intersection.streetPrefix2 = r2.streetPrefix;
        intersection.streetSuffix2 = r2.streetSuffix;
        intersection.baseName2 = r2.baseName;
        intersection.streetTypeBefore2 = r2.streetTypeBefore;
        intersection.streetTypeAfter2 = r2.streetTypeAfter;
        intersection.streetTypeAttached2 = r2.streetTypeAttached;

        intersection.matchScore += r2.matchScore;
        intersections.add(intersection);
      }
    }
    catch (SQLException e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchIntersection 1";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    catch (NullPointerException e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchIntersection 1";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    catch (Exception e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchIntersection 1";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    finally
    {
      if (rs != null)
      {
        try {rs.close(); rs = null;}
        catch (Exception e) {log.error(e);}
      }
      
      if (st != null)
      {
        try {st.close(); st = null;}
        catch (Exception e) {log.error(e);}
      }

      if (dbc != null)
      {
        try {countryProfile.getConfig().release(dbc);dbc = null;}
        catch (Exception e) {log.error(e);}
      }

      if (err != null) 
      {
        throw err;
      }

    }

    // The reversed query runs only when the first query finds nothing; it covers pairs stored with
    // the second street as road_id_1.
    if (intersections.size() > 0) return intersections;

    // Nothing found, query again with the road id lists swapped.
        sql = "select ROAD_ID_1, ROAD_SEGMENT_ID_1, ROAD_ID_2, INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE " +
                 "from " + countryProfile.getIntersectionTableName() + " " +
                 "where " + countryProfile.getPartitionKeyColumnName() + "=" + area.getDca() +
                      " and COUNTRY_CODE_2='" + area.getCountryCode2() + "' " + 
                      "and road_id_1 in (" + roadIdList2 + ") " +
                      "and road_id_2 in (" + roadIdList1 + ")";

    try
    {
      dbc = countryProfile.getConfig().getConnection();
      st = dbc.createStatement();
      rs = st.executeQuery(sql);

      while(rs.next())
      {
        Intersection intersection = new Intersection();
        intersection.roadId1 = rs.getLong(1);
        intersection.roadSegmentId = rs.getLong(2);
        intersection.roadId2 = rs.getLong(3);
        intersection.longitude = rs.getDouble(4);
        intersection.latitude = rs.getDouble(5);
        intersection.houseNumber = rs.getInt(6);
        intersection.side = rs.getString(7);
        intersection.area = area;

        // Here road_id_1 comes from roads2, so r1 is normally found in roads2 and r2 in roads1;
        // the result's first and second streets follow the table's order, not the query's.
        Road r1 = getRoadById( roads1, intersection.roadId1);
        boolean firstInRoad1 = false;
        if (r1 == null)
        {
          r1 = getRoadById( roads2, intersection.roadId1);
        }
        else
        {
          firstInRoad1 = true;
        }

        intersection.postalCode = r1.postalCode;
        intersection.streetName1 = r1.streetName;
        intersection.streetPrefix1 = r1.streetPrefix;
        intersection.streetSuffix1 = r1.streetSuffix;
        intersection.baseName1 = r1.baseName;
        intersection.streetTypeBefore1 = r1.streetTypeBefore;
        intersection.streetTypeAfter1 = r1.streetTypeAfter;
        intersection.streetTypeAttached1 = r1.streetTypeAttached;
        
        intersection.matchScore += r1.matchScore;

        Road r2;
        if (firstInRoad1)
        {
          r2 = getRoadById( roads2, intersection.roadId2);
        }
        else
        {
          r2 = getRoadById( roads1, intersection.roadId2);
        }

        if(r2 == null) continue;
        
        intersection.postalCode = r2.postalCode;
        intersection.streetName2 = r2.streetName;
        intersection.streetPrefix2 = r2.streetPrefix;
        intersection.streetSuffix2 = r2.streetSuffix;
        intersection.baseName2 = r2.baseName;
        intersection.streetTypeBefore2 = r2.streetTypeBefore;
        intersection.streetTypeAfter2 = r2.streetTypeAfter;
        intersection.streetTypeAttached2 = r2.streetTypeAttached;

        intersection.matchScore += r2.matchScore;
        intersections.add(intersection);
      }
    }
    catch (SQLException e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchIntersection 2";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    catch (NullPointerException e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchIntersection 2";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    catch (Exception e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchIntersection 3";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    finally
    {
      if (rs != null)
      {
        try {rs.close(); rs = null;}
        catch (Exception e) {log.error(e);}
      }
      
      if (st != null)
      {
        try {st.close(); st = null;}
        catch (Exception e) {log.error(e);}
      }

      if (dbc != null)
      {
        try {countryProfile.getConfig().release(dbc);dbc = null;}
        catch (Exception e) {log.error(e);}
      }

      if (err != null) 
      {
        throw err;
      }

    }
    
    return intersections;
  }


  /**
   * Main fetch used by realResolve: joins the road table twice with the intersection table to find
   * crossing pairs whose base names match the current patterns, in every non-region admin area and
   * in both street orders. Each row becomes a scored Intersection; rows that fail the match mode
   * are dropped, and the rest are deduplicated. Returns null when either base name is missing.
   */
  private ArrayList fetchIntersection(
    ArrayList countryAdminAreas, 
    MatchMode matchMode, 
    GeocoderConfig config, 
    int insertLength1, int insertLength2
    ) throws GeocoderException
  {
    if ( Road.stringsAreEqual(baseName1, null) 
      || Road.stringsAreEqual(baseName2, null))
    return null;

    // Trimming also removes spaces left by merging in realResolve; for example, an empty base name
    // with prefix WEST merged becomes "WEST ", which trims to WEST.
    baseName1 = baseName1.trim();
    baseName2 = baseName2.trim();

    GeocoderException err=null;
    Connection dbc = null;

    // sql1 pairs roads a and b within one municipality and sql2 within one settlement; both
    // require a to be road_id_1 and b to be road_id_2 of the intersection row, which is why the
    // loop below runs a second time with the streets swapped.
    String sql1 = "select INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE, " + 
                                                        "a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, ROAD_SEGMENT_ID_1, " +
                                                        "b.NAME, b.BASE_NAME, b.PREFIX, b.SUFFIX, b.STYPE_BEFORE, b.STYPE_AFTER, b.STYPE_ATTACHED, " +
            "b.SETTLEMENT_ID, b.MUNICIPALITY_ID " +
                   "from " + countryProfile.getRoadTableName() + " a, " + countryProfile.getRoadTableName() + " b, " + countryProfile.getIntersectionTableName() + " c " +
                   "where a.municipality_id=b.municipality_id " + 
            "and a." + countryProfile.getPartitionKeyColumnName() + "=b." + countryProfile.getPartitionKeyColumnName() + " " + 
            "and a.COUNTRY_CODE_2=b.COUNTRY_CODE_2 " +
            "and a." + countryProfile.getPartitionKeyColumnName() + "=c." + countryProfile.getPartitionKeyColumnName() + " " + 
            "and a.COUNTRY_CODE_2=c.COUNTRY_CODE_2 " +
            "and a.municipality_id=:1 and a." + countryProfile.getPartitionKeyColumnName() + "=:2 " +
            "and a.COUNTRY_CODE_2=:3 and a.base_name like :4 and b.base_name like :5 " +
            "and a.road_id=c.road_id_1 and b.road_id=c.road_id_2";

    String sql2 = "select INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE, " + 
                                                        "a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, ROAD_SEGMENT_ID_1, " +
                                                        "b.NAME, b.BASE_NAME, b.PREFIX, b.SUFFIX, b.STYPE_BEFORE, b.STYPE_AFTER, b.STYPE_ATTACHED, " +
            "b.SETTLEMENT_ID, b.MUNICIPALITY_ID " +
                   "from " + countryProfile.getRoadTableName() + " a, " + countryProfile.getRoadTableName() + " b, " + countryProfile.getIntersectionTableName() + " c " +
                   "where a.settlement_id=b.settlement_id " + 
            "and a." + countryProfile.getPartitionKeyColumnName() + "=b." + countryProfile.getPartitionKeyColumnName() + " " + 
            "and a.COUNTRY_CODE_2=b.COUNTRY_CODE_2 " +
            "and a." + countryProfile.getPartitionKeyColumnName() + "=c." + countryProfile.getPartitionKeyColumnName() + " " + 
            "and a.COUNTRY_CODE_2=c.COUNTRY_CODE_2 " +
            "and a.settlement_id=:1 and a." + countryProfile.getPartitionKeyColumnName() + "=:2 " +
            "and a.COUNTRY_CODE_2=:3 and a.base_name like :4 and b.base_name like :5 " +
            "and a.road_id=c.road_id_1 and b.road_id=c.road_id_2";

    PreparedStatement ps = null;
    PreparedStatement ps1 = null;
    PreparedStatement ps2 = null;

    ResultSet rs = null;

    ArrayList intersections = new ArrayList();
    // Keys of the intersections already kept, shared across all areas and both street orders.
    Hashtable tmpTable = new Hashtable();
    try
    {
      dbc = countryProfile.getConfig().getConnection();

      // The swap exchanges the query's first and second street fields and the insert lengths; the
      // exchange is still in place after the method ends, so the instance then holds the streets
      // in reverse order.
      for (int swapRoad = 0; swapRoad < 2; swapRoad ++)
      {
        if ( swapRoad == 1)
        {
          ps = null;
          String tmp = name1;
          name1 = name2;
          name2 = tmp;

          tmp = baseName1;
          baseName1 = baseName2;
          baseName2 = tmp;

          tmp = streetName1;
          streetName1 = streetName2;
          streetName2 = tmp;

          tmp = streetTypeBefore1;
          streetTypeBefore1 = streetTypeBefore2;
          streetTypeBefore2 = tmp;

          tmp = streetTypeAfter1;
          streetTypeAfter1 = streetTypeAfter2;
          streetTypeAfter2 = tmp;
          
          tmp = streetSuffix1;
          streetSuffix1 = streetSuffix2;
          streetSuffix2 = tmp;

          tmp = streetPrefix1;
          streetPrefix1 = streetPrefix2;
          streetPrefix2 = tmp;

          tmp = streetFullPrefix1;
          streetFullPrefix1 = streetFullPrefix2;
          streetFullPrefix2 = tmp;

          tmp = streetTypeAttached1;
          streetTypeAttached1 = streetTypeAttached2;
          streetTypeAttached2 = tmp;

          int tmpLength = insertLength1;
          insertLength1 = insertLength2;
          insertLength2 = tmpLength;
        }

        // admin areas one by one.
        for (int k=0; k<countryAdminAreas.size(); k++)
          {
          AdminArea area = (AdminArea) countryAdminAreas.get(k);
          if (area.isRegion()) continue;
          // Municipality areas, and any area when the built-up area need not match, use the
          // municipality-scoped query; only settlements under matchBuiltupArea use the
          // settlement-scoped one.
          if (area.isMunicipality() || !matchMode.matchBuiltupArea)
          {
            if ( ps1 == null )
              ps1 = dbc.prepareStatement(sql1);
            ps = ps1;
          }
          else
          {
            if ( ps2 == null )
              ps2 = dbc.prepareStatement(sql2);
            ps = ps2;
          }
            
          // A settlement searched at municipality scope binds the id of its parent municipality.
          if (area.isSettlement() && !matchMode.matchBuiltupArea)
            ps.setLong(1, area.getParentAreaId(countryProfile.getMunicipalityLevel()));
          else
            ps.setLong(1, area.getAreaId());

          ps.setInt(2, area.getDca());
          ps.setString(3, area.getCountryCode2());
          // Exact base name mode binds the names without wildcards; otherwise fuzzy patterns are
          // built.
          if (matchMode.matchBaseName)
          {
            ps.setString(4, baseName1);
            ps.setString(5, baseName2);
          }
          else
          {
            // Names starting with digits match on the leading digits only.
            if ( Character.isDigit(baseName1.charAt(0)) )
            {
              // q stops at the first non-digit, so 42ND gives 42%; an all-digit name such as 42
              // also gives 42%.
              int q=0;
              for ( q = 0; q < baseName1.length(); q ++)
              {
                if( !Character.isDigit(baseName1.charAt(q)))
                break;
              }
              if ( q < baseName1.length() )
              {
                ps.setString(4, baseName1.substring(0, q) + "%");
              }
              if (q >= baseName1.length()) 
                ps.setString(4, baseName1 + "%");
            }
            else
            {
              // Other names keep fuzzyLeadingCharMatch plus the inserted length: with 3 and 4,
              // WEST ELM becomes WEST EL%, and a name of at most that length is bound whole.
              if (baseName1.length() <= config.fuzzyLeadingCharMatch+insertLength1)
                ps.setString(4, baseName1);
              else
                ps.setString(4, baseName1.substring(0, config.fuzzyLeadingCharMatch+insertLength1) + "%");
            }
            // Same pattern rules for the second street.
            if ( Character.isDigit(baseName2.charAt(0)) )
            {
              int q=0;
              for ( q = 0; q < baseName2.length(); q ++)
              {
                if( !Character.isDigit(baseName2.charAt(q)))
                break;
              }
              if ( q < baseName2.length() )
              {
                ps.setString(5, baseName2.substring(0, q) + "%");
              }
              if (q >= baseName2.length()) 
                ps.setString(5, baseName2 + "%");
            }
            else
            {
              if (baseName2.length() <= config.fuzzyLeadingCharMatch+insertLength2)
                ps.setString(5, baseName2);
              else
                ps.setString(5, baseName2.substring(0, config.fuzzyLeadingCharMatch+insertLength2) + "%");
            }
          }
          rs = ps.executeQuery();
          while(rs.next())
          {
            // Columns 1 to 4 describe the intersection point, 5 to 13 give road a with its postal
            // code and segment, and 14 to 22 give road b with its settlement and municipality ids.
            Intersection intersection = new Intersection();
            intersection.longitude = rs.getDouble(1);
            intersection.latitude = rs.getDouble(2);
            intersection.houseNumber = rs.getInt(3);
            intersection.side = rs.getString(4);
            
            intersection.streetName1 = rs.getString(5);
            intersection.baseName1 = rs.getString(6);
            intersection.streetPrefix1 = rs.getString(7);
            intersection.streetSuffix1 = rs.getString(8);
            intersection.streetTypeBefore1 = rs.getString(9);
            intersection.streetTypeAfter1 = rs.getString(10);
            intersection.streetTypeAttached1 = rs.getString(11);
            intersection.postalCode = rs.getString(12);
            intersection.roadSegmentId = rs.getLong(13);
            
            intersection.streetName2 = rs.getString(14);
            intersection.baseName2 = rs.getString(15);
            intersection.streetPrefix2 = rs.getString(16);
            intersection.streetSuffix2 = rs.getString(17);
            intersection.streetTypeBefore2 = rs.getString(18);
            intersection.streetTypeAfter2 = rs.getString(19);
            intersection.streetTypeAttached2 = rs.getString(20);
            intersection.settlementId = rs.getLong(21);
            intersection.municipalityId = rs.getLong(22);
    
            intersection.area = area;
            intersection.dca = area.dca;
    
            // In exact mode both fetched base names must equal the query's current, possibly
            // swapped, names.
            if (matchMode.matchBaseName && (
              !intersection.baseName1.equals(baseName1) || 
              !intersection.baseName2.equals(baseName2)))
      {
              continue;
            }

            // Type checks reject only a fetched type that is present and differs; a fetched road
            // without a type passes.
            if (matchMode.matchStreetType && (
              (intersection.streetTypeBefore1 != null && !intersection.streetTypeBefore1.equals(streetTypeBefore1))||
              (intersection.streetTypeBefore2 != null && !intersection.streetTypeBefore2.equals(streetTypeBefore2)))
            )
            {
              continue;
            }
    
            if (matchMode.matchStreetType && (
              (intersection.streetTypeAfter1 != null && !intersection.streetTypeAfter1.equals(streetTypeAfter1))||
              (intersection.streetTypeAfter2 != null && !intersection.streetTypeAfter2.equals(streetTypeAfter2)))
            )
            {
              continue;
            }

            // Postal codes are compared only when both sides have one; the row's code comes from
            // road a alone.
            if ( matchMode.matchPostalCode && postalCode != null && intersection.postalCode != null && !intersection.postalCode.equals(postalCode))
            {
              continue;
            }
      
            // Fuzzy mode requires both similarities to reach config.fuzzyStrDist, and their sum
            // becomes the string score; exact mode uses a fixed 200.
            if(!matchMode.matchBaseName)
        {
              int dis1 = Road.editDistance(intersection.baseName1, baseName1, true);
              int dis2 = Road.editDistance(intersection.baseName2, baseName2, true);

              if (dis1 < config.fuzzyStrDist || dis2 < config.fuzzyStrDist) continue;
              intersection.stringScore = dis1+dis2;
            }
            else
            {
              intersection.stringScore = 200;
            }

            // The row is compared against this query object with its current, possibly merged or
            // swapped, fields; rows that fail the match mode are dropped before scoring.
            intersection.setMatchCode(config, this);
            if (!intersection.matchModeMet(matchMode))
              continue;
            intersection.setMatchScore();
            // save belonged to object.
            intersection.countryProfile = countryProfile;
      
            // avoid fetching intersection twice.
            if (tmpTable.get(intersection.roadSegmentId + ":" + intersection.longitude + "," + intersection.latitude) == null)
      {
              // For example, segment 5501 at 10.5, 20.25 gives the key 5501:10.5,20.25; the first
              // row with a key wins, and later duplicates from other areas or from the swapped
              // pass are ignored.
              intersections.add(intersection);
              tmpTable.put(intersection.roadSegmentId + ":" + intersection.longitude + "," + intersection.latitude,
                          intersection);
            }
          }

          // All statements are closed after every area, so the next area and the swapped pass
          // prepare them again.
          rs.close();
          rs = null;
          if (ps != null)
          {
            try {ps.close(); ps = null;}
            catch (Exception e) {log.error(e);}
          }
          if (ps1 != null)
          {
            try {ps1.close(); ps1 = null;}
            catch (Exception e) {log.error(e);}
          }
          if (ps2 != null)
          {
            try {ps2.close(); ps2 = null;}
            catch (Exception e) {log.error(e);}
          }
        }
      }
    }
    catch (SQLException e)
    {
      // As in the other fetches, every failure becomes a severity 60 GeocoderException, thrown
      // from finally after the connection is released.
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchIntersection2";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    catch (NullPointerException e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchIntersection2";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    catch (Exception e)
    {
      err = new GeocoderException ();
      err.subComponent = "Intersection.fetchIntersection2";
      err.severityLevel = 60;
      err.description = e.getMessage();
    }
    finally
    {
      if (rs != null)
      {
        try {rs.close();}
        catch (Exception e) {log.error(e);}
      }
      if (ps != null)
      {
        try {ps.close();}
        catch (Exception e) {log.error(e);}
      }
      if (ps1 != null)
      {
        try {ps1.close();}
        catch (Exception e) {log.error(e);}
      }
      if (ps2 != null)
      {
        try {ps2.close();}
        catch (Exception e) {log.error(e);}
      }
      ps = null;
      ps1 = null;
      ps2 = null;
      rs = null;

      if (dbc != null)
      {
        try {countryProfile.getConfig().release(dbc);dbc = null;}
        catch (Exception e) {log.error(e);}
      }

      if (err != null)
      {
        throw err;
      }
    }

    return intersections;
    
  }

  /**
   * Set the match code based on the query object
   */
  private void setMatchCode(GeocoderConfig config, Intersection query) {
    // Starts from a 17-character template; positions 11 to 14 keep the template text, and flag
    // positions that do not match keep '?'.
    matchVector      = new StringBuffer("???????????281C??");
    
    // Position 4 is set for every intersection, so houseNumberMatched is always true once this
    // method has run.
    matchVector.setCharAt(4, '#'); // turn on house number
    // The prefix, base name and suffix flags each need both streets to agree with the query, as
    // judged by Road.stringsAreEqual.
    if (Road.stringsAreEqual(streetPrefix1, query.streetPrefix1)
      && Road.stringsAreEqual(streetPrefix2, query.streetPrefix2)) matchVector.setCharAt(5, 'E');
    if (Road.stringsAreEqual(baseName1, query.baseName1)
     && Road.stringsAreEqual(baseName2, query.baseName2)) matchVector.setCharAt(6, 'N');
    if (Road.stringsAreEqual(streetSuffix1, query.streetSuffix1)
      && Road.stringsAreEqual(streetSuffix2, query.streetSuffix2)) matchVector.setCharAt(7, 'U');
    // The type flag needs all four type slots to agree, both sides of both streets.
    if (Road.stringsAreEqual(streetTypeBefore1, query.streetTypeBefore1)
            && Road.stringsAreEqual(streetTypeAfter1, query.streetTypeAfter1)
      && Road.stringsAreEqual(streetTypeBefore2, query.streetTypeBefore2)
            && Road.stringsAreEqual(streetTypeAfter2, query.streetTypeAfter2)) matchVector.setCharAt(8, 'T');
    // Any municipality area sets the built-up-area flag; a settlement sets it only when its id
    // equals the settlement id read from road b.
    if (area.isMunicipality() ||
      (area.isSettlement() && area.areaId == settlementId)) matchVector.setCharAt(10, 'B');
    // The postal flag is set when the query's postal code is empty, when this row has none, or
    // when this row's code starts with the query's, as with query 123 and row 12345.
    if (Road.stringsAreEqual(query.postalCode, "") || postalCode == null || postalCode.startsWith(query.postalCode))
    {
      matchVector.setCharAt(15, 'P');
    }
    // Road.getMatchCode turns the finished vector into the numeric code stored with the result.
    matchCode        = Road.getMatchCode(matchVector);
  }

  /**
   * Increment the match score
   */
  private void setMatchScore() {
    // With every flag set the bonuses add up to 1000. Fuzzy names with string score 150, plus B, P
    // and T, give 200 + 100 + 300 + 200 = 800.
    if (matchVector.charAt(10) == 'B') matchScore += 200;
    if (matchVector.charAt(15) == 'P') matchScore += 100;
    if (matchVector.charAt(6) == 'N') matchScore += 400;
    else matchScore += 2 * stringScore;

    if (matchVector.charAt(5) == 'E' && matchVector.charAt(7) == 'U') matchScore += 100;
    if (matchVector.charAt(8) == 'T') matchScore += 200;
  }

  /**
   * True only when the base name, prefix, suffix and street type flags are all set.
   */
  private boolean streetNameMatched() {
    if (matchVector.charAt(6) == 'N'
     && matchVector.charAt(5) == 'E'
     && matchVector.charAt(7) == 'U'
     && matchVector.charAt(8) == 'T') return true;
    else return false;
  }

  /**
   * These helpers each read a single position of matchVector, so setMatchCode must have run first.
   */
  private boolean settlementMatched() {
    if (matchVector.charAt(10) == 'B') return true;
    else return false;
  }

  private boolean postalCodeMatched() {
    if (matchVector.charAt(15) == 'P') return true;
    else return false;
  }

  private boolean baseNameMatched() {
    return (matchVector.charAt(6) == 'N');
  }

  private boolean streetTypeMatched() {
    return (matchVector.charAt(8) == 'T');
  }

  private boolean prefixSuffixMatched() {
    return (matchVector.charAt(7) == 'U' && matchVector.charAt(5) == 'E');
  }

  private boolean houseNumberMatched() {
    return (matchVector.charAt(4) == '#');
  }

  /**
   * Check whether a particular match mode is met
   */
  public boolean matchModeMet(MatchMode matchMode) {
    // Each enabled match mode flag requires the matching flag in matchVector; disabled flags are
    // not checked, so a mode with every flag false accepts any intersection.
    if (matchMode.matchBaseName && !baseNameMatched()) return false;
    if (matchMode.matchBuiltupArea && !settlementMatched()) return false;
    if (matchMode.matchHouseNumber && !houseNumberMatched()) return false;
    if (matchMode.matchPostalCode && !postalCodeMatched()) return false;
    if (matchMode.matchStreetSuffixPrefix && !prefixSuffixMatched()) return false;
    if (matchMode.matchStreetType && !streetTypeMatched()) return false;
    return true;
  }
}
