/*
 * Represents both the road built from an input address and each road, segment or address-point row
 * fetched for it, and ranks the rows against that input. A caller builds it from a GeocoderAddress
 * (init copies the street parts and setRoadTables picks the table kind) and calls resolve, which
 * runs query passes through adjustStreetName and the two fetch methods. Each fetched Road is
 * scored by getRoadScore, setMatchCode and setMatchScore, then reduced by filterResult,
 * getExactMatch and getGoodMatch and ranked by sortResult. The search passes rewrite this object's
 * name fields in place, so their order matters; toAddress turns a chosen row into a
 * GeocoderAddress.
 */
package oracle.spatial.geocoder.server;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.util.Logger;

/**
 * Holds a single road or road segment read from the geocoder road tables
 * and matches it against an input address.
 * <br>
 * This class is primarily used on server side.
 */
public class Road
{
    /**
     * Log the messages to the logger object
     */
    static private Logger log = Logger.getLogger(
        "oracle.lbs.geocoder.server.Road");

    /**
     * Supplies the schema and table names, partition key column, data version, municipality level
     * and the soundex and separation switches that every query and name rewrite here reads; it
     * must be set before setRoadTables or any fetch runs.
     */
    CountryProfile countryProfile = null;

    static final boolean IGNORE_STYPE = true;
    static final boolean IGNORE_PRE_SUF = true;
    static final boolean IGNORE_CITY = true;
    static final boolean IGNORE_BASE = true;
    static final boolean IGNORE_HN = true;
    static final boolean IGNORE_POSTCODE = true;
    static final int EXACT_MATCH_SCORE = 13;
    /**
     * Set only by setRoadTables from the registries in CountryProfileList. roadSegmentTable makes
     * fetchRoadsWithMatchedHN query road segments with house-number ranges instead of address
     * points, and when both are true the public resolve finishes with resolveAddressPoint. Rows
     * created in the fetch methods keep both false, because their constructor does not call
     * setRoadTables.
     */
    boolean addressPointTable = false;
    boolean roadSegmentTable = false;
    /*
     * these attributes map to the columns in the geocoder road tables
     */
    long segmentId = -1;
    /**
     * Id shared by all segments and address points of one road; resolveAddressPoint binds it to
     * find the address point, while segmentId holds the id of the segment or address point row
     * actually chosen.
     */
    long roadId = -1;
    String transliterationType = null;
    /**
     * Language of the row; getMatchedArea compares it case-insensitively with each area's
     * language, and both fetch methods put it in their duplicate keys.
     */
    String languageCode = null;
    /**
     * For the input road this is rewritten by every search pass and by adjustStreetName; after
     * init it is never null, at least an empty string. For a fetched row it holds the BASE_NAME
     * column.
     */
    String baseName = null;
    /**
     * Base name as first parsed; pass 1 of the private resolve searches with it when it differs
     * from baseName.
     */
    String origBaseName = null;
    String streetName = null;
    /**
     * Street type standing before or after the name; init fills at most one of them from the
     * address, and toAddress reports streetTypeBefore when it is set, otherwise streetTypeAfter.
     */
    String streetTypeBefore = null;
    String streetTypeAfter = null;
    /**
     * Unabbreviated street types, kept by init only when they are non-blank and differ from the
     * short form; adjustStreetName prefers them when it moves a type into the base name.
     */
    String streetTypeBeforeFull = null;
    String streetTypeAfterFull = null;
    String streetSuffix = null;
    String streetPrefix = null;
    String streetFullPrefix = null;
    String streetFullSuffix = null;
    /**
     * Address format per side of a road segment; a segment row with neither side set is skipped,
     * and together with the schemes and ranges below it feeds HouseNumberHelper.
     */
    String leftAddressFormat = null;
    String rightAddressFormat = null;
    String leftAddressScheme = null;
    String rightAddressScheme = null;
    /**
     * Either "Y" or "N"; "Y" means street type and name are joined with no space, so
     * adjustStreetName, baseNameMatched and setMatchCode use an empty separator instead of a
     * blank.
     */
    String streetTypeAttached = "N";
    /**
     * Street type the parser offered for the text now held in houseNumber2; pass 2 searches with
     * it as the type after when no other type was given and baseNameIsStreetType is set.
     */
    String candidateStreetType = null;
    boolean baseNameIsStreetType = false;
    /**
     * Enables pass 3, which searches with the whole street name as base name and drops type,
     * prefix and suffix.
     */
    boolean useStreetAsBaseName = false;
    /**
     * Makes resolveAddressPoint read display_long and display_lat instead of addr_long and
     * addr_lat.
     */
    boolean useAltCoordinates = false;
    /**
     * Area ids of a fetched row; getMatchedArea and the candidates table of the fetch methods key
     * on them, and a value of zero or less means the row has no such area.
     */
    long settlementId = -1;
    long municipalityId = -1;
    long parentAreaId = -1;
    long regionId = -1;
    int startHouseNumber = -1;
    int centerHouseNumber = -1;
    int endHouseNumber = -1;
    /**
     * Left and right house-number ranges of a segment row; a range may run downward, since the
     * query accepts a start greater than the end.
     */
    int leftStartHouseNumber = -1;
    int leftEndHouseNumber = -1;
    int rightStartHouseNumber = -1;
    int rightEndHouseNumber = -1;
    /**
     * Text parts of the range ends, read only when the profile version is not "0.1".
     */
    String leftStartHouseNumber2 = null;
    String leftEndHouseNumber2 = null;
    String rightStartHouseNumber2 = null;
    String rightEndHouseNumber2 = null;
    /**
     * For the input road, the postal code of the address; for a row, its POSTAL_CODE. A blank or
     * null input code disables the postal filters and gives every row the top postalScore.
     */
    String postalCode = null;
    // country code
    String countryCode = null;
    // an array of 2 or more points
    double[] ordinates = null;

    /*
     * the following attributes are used for pos calculation and result
     */
    // dca for the road segment and address point
    int dca = -1;
    /**
     * Numeric house number; zero or less means none. getMatchedHouseNumber joins it with
     * houseNumber2, so 12 and "A" give "12A".
     */
    int houseNumber = -1;
    /**
     * Text from the first non-digit of the house number on, from getHouseNumberPart2; null when
     * the number is all digits. getExactMatch compares only whether it is present on both sides.
     */
    String houseNumber2 = null;
    // percent value to define a virtual point along a line
    double percent = -1;
    // either 'L' or 'R'
    char side = ' ';
    // house number's coordinates
    double locLongitude = 1000.0;
    /**
     * Position of the house number; starts at 1000.0 and keeps it unless a query,
     * resolveAddressPoint or setHouseNumberCoordinates writes it. toAddress copies both values
     * into the result's coordinates.
     */
    double locLatitude = 1000.0;
    /**
     * Area the row is assigned to; toAddress, setMatchCode and matchModeMet read it, and toAddress
     * and matchModeMet dereference it without a null check.
     */
    AdminArea area = null;
    // which address attributes get matched
    String matchVector = null;
    // numeric match code derived from matchVector
    int matchCode = -1;
    int matchSequence = 0;
    /**
     * Similarity of the row's base name to the input's, 0 to STRG_MAX, from getRoadScore, or
     * STRG_MAX when the mode demands the exact base name; a value of STRG_MAX alone makes
     * baseNameMatched true.
     */
    int stringScore;
    /**
     * Similarity of the postal codes, 0 to STRG_MAX; setMatchScore adds it only when the postal
     * position of the match vector is not marked.
     */
    int postalScore;
    /**
     * Sum built by setMatchScore; it starts at 0 and is only added to, so setMatchScore must run
     * once per row. sortResult ranks rows by it.
     */
    int matchScore = 0;
    /**
     * Parsed input; only the GeocoderAddress constructor sets it, and the public resolve both
     * reads it and writes alternative names back into it.
     */
    GeocoderAddress address = null;
    /**
     * Used by streetTypesAreEqual to map street types to a common form; when null only literal
     * equality counts.
     */
    AddressFormat addressFormat = null;

    /**
     * Top similarity score; editDistance yields it for identical strings, and setMatchCode and
     * baseNameMatched treat it as an exact match.
     */
    private static final int STRG_MAX = 100;
    private static final int W_INS = 1;
    private static final int W_DEL = 1;
    private static final int W_SUB = 1;

    /**
	 * This constructor intializes the road data structure
	 * by assigning the value to the field of this class.
     *
     * @param countryProfile
     * @param addressFormat
     */
    public Road(CountryProfile countryProfile, AddressFormat addressFormat)
    {
        // Used for rows fetched from the database; roadSegmentTable and addressPointTable stay
        // false on such rows because setRoadTables is not called.
        this.countryProfile = countryProfile;
        this.addressFormat = addressFormat;
    }

    /**
	 * This constructor intializes the road data structure
	 * by assigning the value to the field of this class.
     *
     * @param countryProfile
     * @param addressFormat
     * @param useRoadSegment
     */
    public Road(CountryProfile countryProfile, AddressFormat addressFormat,
                Boolean useRoadSegment)
    {
        this.countryProfile = countryProfile;
        this.addressFormat = addressFormat;
        // The Boolean is unboxed, so null throws a NullPointerException; with true the table flags
        // are looked up, with false both stay false.
        if(useRoadSegment.booleanValue())
        {
            setRoadTables(this.countryProfile);
        }
    }

    /**
     * read parameters from GeocoderAddress and initialize Road
     *
     * @param countryProfile CountryProfile
     * @param address GeocoderAddress
     */
    public Road(CountryProfile countryProfile,
                GeocoderAddress address)
    {
        // Writes the profile's srid into the caller's address object itself, not into a copy.
        address.setSrid( countryProfile.getSrid() );
        this.address = address;
        this.addressFormat = address.addressFormat;
        //==================================================================
        //  read the parameter into the local variable, and then apply the
        //  init() method.
        //==================================================================
        if (address.useStreetAsBaseName)
        {
            // Only true values are copied, which leaves the default of false otherwise.
            this.useStreetAsBaseName = address.useStreetAsBaseName;
        }
        if (address.useAltCoordinates)
        {
          this.useAltCoordinates = address.useAltCoordinates;
        }

        // The address carries one street type plus a flag for its side; this puts it, and its full
        // form, in the before or after arguments of init and passes null for the other side.
        if (address.streetTypeBefore)
        {
            init(countryProfile,address.street,
                address.baseName,
                address.origBaseName,
                address.streetType,
                null,
                address.fullStreetType,
                null,
                address.streetTypeAttached,
                address.streetPrefix,
                address.fullStreetPrefix,
                address.streetSuffix,
                address.fullStreetSuffix,
                address.postalCode,
                address.baseNameIsStreetType,
                address.candidateStreetType);
        }
        else
        {
            init(countryProfile,address.street, address.baseName,
                 address.origBaseName,
                 null,
                 address.streetType,
                 null,
                 address.fullStreetType,
                 address.streetTypeAttached,
                 address.streetPrefix,
                 address.fullStreetPrefix,
                 address.streetSuffix,
                 address.fullStreetSuffix,
                 address.postalCode,
                 address.baseNameIsStreetType,
                 address.candidateStreetType);
        }
    }

    /**
     * Loads the street parts of the input into this road and refreshes the table flags. It is
     * called by the GeocoderAddress constructor and again by the public resolve before each retry
     * with alternative names. Only non-blank prefix, suffix, type and candidate values are stored;
     * a blank or null argument leaves the field as it was, so a retry keeps the values of the
     * earlier call wherever the new ones are blank.
     */
    public void init(CountryProfile countryProfile, String streetName,
        String baseName, String origBaseName, String streetTypeBefore,
        String streetTypeAfter, String streetTypeBeforeFull,
        String streetTypeAfterFull, boolean streetTypeAttached,
        String streetPrefix, String streetFullPrefix, String streetSuffix,
        String streetFullSuffix, String postalCode,
        boolean baseNameIsStreetType, String candidateStreetType)
    {
        this.countryProfile = countryProfile;
        this.streetName = streetName;
        // Stored as the "Y" or "N" flag that the rest of the class compares with "Y".equals.
        if(streetTypeAttached == true)
        {
            this.streetTypeAttached = "Y";
        }
        else
        {
          this.streetTypeAttached = "N";
        }

        // streetPrefix may be null.
        if(streetPrefix != null && streetPrefix.trim().length() > 0)
        {
            this.streetPrefix = streetPrefix;
        }
        if(streetFullPrefix != null && streetFullPrefix.trim().length() > 0)
        {
            this.streetFullPrefix = streetFullPrefix;
        }
        if(streetTypeBefore != null && streetTypeBefore.trim().length() > 0)
        {
            this.streetTypeBefore = streetTypeBefore;
        }
        if(streetSuffix != null && streetSuffix.trim().length() > 0)
        {
            this.streetSuffix = streetSuffix;
        }
        if(streetFullSuffix != null && streetFullSuffix.trim().length() > 0)
        {
            this.streetFullSuffix = streetFullSuffix;
        }
        if(streetTypeAfter != null && streetTypeAfter.trim().length() > 0)
        {
            this.streetTypeAfter = streetTypeAfter;
        }
        // streetTypeBeforeFull
        if(!stringsAreEqual(streetTypeBefore, streetTypeBeforeFull) &&
            !stringsAreEqual(null, streetTypeBeforeFull))
        {
            // stringsAreEqual treats null and blank alike, so type "AVE" with full "AVENUE" stores
            // "AVENUE", while "AVE" with "AVE" or with null stores nothing and the field keeps its
            // value.
            this.streetTypeBeforeFull = streetTypeBeforeFull;
        }
        // streetTypeAfterFull
        if(!stringsAreEqual(streetTypeAfter, streetTypeAfterFull) &&
            !stringsAreEqual(null, streetTypeAfterFull))
        {
            this.streetTypeAfterFull = streetTypeAfterFull;
        }
        // baseName never stays null, which lets the search passes call trim and length on it.
        if(baseName == null)
        {
            this.baseName = "";
        }
        else
        {
            this.baseName = baseName;
        }
        this.origBaseName = origBaseName;
        this.postalCode = postalCode;

        // store any alternative assignment of street type & base name
        this.baseNameIsStreetType = baseNameIsStreetType;
        if(candidateStreetType != null &&
            candidateStreetType.trim().length() > 0)
        {
            this.candidateStreetType = candidateStreetType;
        }
        // Recomputed on every init so the flags follow the profile passed in.
        setRoadTables(this.countryProfile);
    }

    /**
	 * This method sets the road table variables
     *
     * @param countryProfile
     */
    private void setRoadTables(CountryProfile countryProfile)
    {
        // Reset first so a profile found in neither registry leaves both flags false.
        addressPointTable = false;
        roadSegmentTable = false;
        // check for if user has used existing GC schema
        if(countryProfile.getGCUsername() == null ||
            countryProfile.getGCUsername().trim().length() == 0)
        {
            // A missing host or sid becomes an empty string; user and table suffix are trimmed
            // without a null check, so the profile must supply both.
            String dbHost = "";
            String dbSid = "";
            if(countryProfile.getDBHost() != null)
            {
                dbHost = countryProfile.getDBHost();
            }
            if(countryProfile.getDBSid() != null)
            {
                dbSid = countryProfile.getDBSid();
            }
            // The key is host, sid, user and table suffix joined by colons and upper-cased: host
            // db1, sid orcl, user geo and suffix _us give DB1:ORCL:GEO:_US. Only the presence of
            // the key in each registry is tested, not its value.
            String key = "" +
                dbHost.trim() + ":" +
                dbSid.trim() + ":" +
                countryProfile.getDBUser().trim() + ":" +
                countryProfile.getTableSuffix().trim();
            key = key.toUpperCase().trim();
            if(CountryProfileList.addressTableHash.get(key) != null)
            {
                addressPointTable = true;
            }
            if(CountryProfileList.roadSegmentTableHash.get(key) != null)
            {
                roadSegmentTable = true;
            }
        }
        else
        {
            // With a geocoder schema user configured, the schema part of the key comes from that
            // user name instead of the database user.
            String dbHost = "";
            String dbSid = "";
            if(countryProfile.getDBHost() != null)
            {
                dbHost = countryProfile.getDBHost();
            }
            if(countryProfile.getDBSid() != null)
            {
                dbSid = countryProfile.getDBSid();
            }
            // The user name is cut at its last dot, so "gc." gives "GC"; a name without a dot
            // makes lastIndexOf return -1 and substring throw, so the setting needs a dot, which
            // resolveAddressPoint also relies on when it prefixes the table name with it.
            String key = "" +
                dbHost.trim() + ":" +
                dbSid.trim() + ":" +
                countryProfile.getGCUsername().
                trim().toUpperCase().
                substring(0,countryProfile.getGCUsername().
                lastIndexOf(".")) + ":" +
                countryProfile.getTableSuffix().trim();
            key = key.toUpperCase().trim();
            if(CountryProfileList.addressTableHash.get(key) != null)
            {
                addressPointTable = true;
            }
            if(CountryProfileList.roadSegmentTableHash.get(key) != null)
            {
                roadSegmentTable = true;
            }
        }
    }

    /**
     * Builds the house-number text reported by toAddress: houseNumber 12 with houseNumber2 "A"
     * gives "12A", a houseNumber of zero or less gives houseNumber2 alone, and an empty outcome
     * gives null. It sets a null houseNumber2 field to the empty string as a side effect, so after
     * toAddress that field is no longer null.
     */
    private String getMatchedHouseNumber()
    {
        String houseNumber = "";
        if(this.houseNumber2 == null)
        {
            this.houseNumber2 = "";
        }
        String matchedHouseNumber = null;
        if(this.houseNumber <= 0)
        {
            matchedHouseNumber = this.houseNumber2;
        }
        else
        {
            matchedHouseNumber = this.houseNumber + this.houseNumber2;
        }
        // If matched house number is empty string, set to null
        if(matchedHouseNumber != null && matchedHouseNumber.trim().length() == 0)
        {
            matchedHouseNumber = null;
        }
        return matchedHouseNumber;
    }

    /**
     * Copies this row's name parts, house number, segment, side, position and match data into a
     * new GeocoderAddress, taking id, match mode, postal add-on and input vector from the input
     * address. This variant reports this row's country code and the profile's srid; the
     * one-argument variant takes both from the input.
     */
    public GeocoderAddress toAddress(CountryProfile profile, GeocoderAddress address)
    {
        GeocoderAddress result = new GeocoderAddress();
        result.id = address.id;
        result.country = this.countryCode;
        result.street = this.streetName;
        result.baseName = this.baseName;
        result.streetPrefix = this.streetPrefix;
        result.streetSuffix = this.streetSuffix;
        // Only one street type is reported, the one before when present, with the side flag
        // telling the reader where it stands.
        if(streetTypeBefore != null)
        {
            result.streetType = this.streetTypeBefore;
            result.streetTypeBefore = true;
        }
        else
        {
            result.streetType = this.streetTypeAfter;
            result.streetTypeBefore = false;
        }
        if("Y".equals(this.streetTypeAttached))
        {
            result.streetTypeAttached = true;
        }
        else
        {
            result.streetTypeAttached = false;
        }

        // Also turns a null houseNumber2 on this row into an empty string; see
        // getMatchedHouseNumber.
        result.houseNumber = getMatchedHouseNumber();
        result.edgeId = this.segmentId;
        result.side = this.side;
        // An unset percent (-1) is reported as 0.
        if(this.percent < 0)
        {
          result.percent = 0;
        }
        else
        {
          result.percent = this.percent;
        }
        // A new array is built each call, so the result does not share storage with this row.
        double[] coord = new double[2];
        coord[0]=this.locLongitude;
        coord[1]=this.locLatitude;
        result.coordinates = coord;
        result.matchCode = this.matchCode;
        result.matchMode = address.matchMode;
        // Carries the match vector text; new StringBuffer(null) throws, so setMatchCode must have
        // run on this row before it is converted.
        result.errorMessage = new StringBuffer(this.matchVector);
        result.postalCode = this.postalCode;
        result.dca = this.dca;
        // changes for postal plus4
        if(stringsAreEqual(address.postalCode, result.postalCode))
        {
            // When the row's postal code equals the input's (trimmed, blank equal to null), the
            // input's add-on and full code are kept; input 12345 with an add-on on a row with
            // 12345 keeps the add-on, while a row with 12346 gets full code 12346 and no add-on.
            result.postalAddonCode = address.postalAddonCode;
            result.fullPostalCode = address.fullPostalCode;
        }
        else
        {
            // road postal code matched so fullPostalCode is postalCode
            result.fullPostalCode = result.postalCode;
        }
        /* distinguish municipality, settlement and
         * multimunicipality.
         */
        if(this.area.isSettlement())
        {
          // area must be non-null here; a settlement is reported as a sub-area of its municipality
          // only when the profile treats settlements as cities and the municipality name is not
          // blank, otherwise the settlement itself is the built-up area.
          Settlement city = (Settlement) this.area;
          if(countryProfile.treatSettlementAsCity() &&
              !stringsAreEqual(city.municipalityName, null))
          {
            result.subArea = city.realName;
            result.builtUpArea = city.municipalityName;
          }
          else
          {
            result.builtUpArea = city.realName;
          }

          result.settlement = city.realName;
          // check if to set municipality or not.
          if(countryProfile.municipalityIsAllowed() &&
              countryProfile.treatSettlementAsCity())
          {
            // The municipality is filled only when the profile both allows it and treats
            // settlements as cities.
            result.municipality = city.municipalityName;
          }
          result.order1 = city.regionName;
        }
        else if(this.area.isMunicipality())
        {
          Municipality municipality = (Municipality) this.area;
          result.builtUpArea = municipality.realName;
          result.order1 = municipality.regionName;
          // A municipality that has a same-named settlement also reports its own name as the
          // settlement.
          if(municipality.sameNameSettlement != null)
          {
            result.settlement = municipality.realName;
          }
          result.municipality = municipality.realName;
        }
        // set input vector
        result.setInputVector(address.getInputVector());
        // srid comes from the profile here, unlike in the one-argument toAddress.
        result.srid = profile.getSridInt();
        return(result);
    }

    /**
     * Same copy as the two-argument toAddress, except that country and srid come from the input
     * address and a settlement is split into sub-area and built-up area only if the input's
     * address format also allows sub-areas.
     */
    public GeocoderAddress toAddress(GeocoderAddress address)
    {
        GeocoderAddress result = new GeocoderAddress();
        result.id = address.id;
        result.country = address.country;
        result.street = this.streetName;
        result.baseName = this.baseName;
        result.streetPrefix = this.streetPrefix;
        result.streetSuffix = this.streetSuffix;
        if(streetTypeBefore != null)
        {
            result.streetType = this.streetTypeBefore;
            result.streetTypeBefore = true;
        }
        else
        {
            result.streetType = this.streetTypeAfter;
            result.streetTypeBefore = false;
        }
        if("Y".equals(this.streetTypeAttached))
        {
            result.streetTypeAttached = true;
        }
        else
        {
            result.streetTypeAttached = false;
        }
        result.houseNumber = getMatchedHouseNumber();
        result.edgeId = this.segmentId;
        result.side = this.side;
        if(this.percent < 0)
        {
            result.percent = 0;
        }
        else
        {
            result.percent = this.percent;
        }
        double[] coord = new double[2];
        coord[0]=this.locLongitude;
        coord[1]=this.locLatitude;
        result.coordinates = coord;
        result.matchCode = this.matchCode;
        result.matchMode = address.matchMode;
        result.errorMessage = new StringBuffer(this.matchVector);
        result.postalCode = this.postalCode;
        result.dca = this.dca;
        // changes for postal plus4
        if(stringsAreEqual(address.postalCode, result.postalCode))
        {
            result.postalAddonCode = address.postalAddonCode;
            result.fullPostalCode = address.fullPostalCode;
        }
        else
        {
            // road postal code matched so fullPostalCode is postalCode
            result.fullPostalCode = result.postalCode;
        }
        /* distinguish municipality, settlement and
         * multimunicipality.
         */
        if(this.area.isSettlement())
        {
            Settlement city = (Settlement) this.area;
            // Adds the address format's subAreaIsAllowed check to the split made in the other
            // variant; address.addressFormat must therefore be non-null.
            if(countryProfile.treatSettlementAsCity() &&
                !stringsAreEqual(city.municipalityName, null) &&
                (address.addressFormat.subAreaIsAllowed()))
            {
                result.subArea = city.realName;
                result.builtUpArea = city.municipalityName;
            }
            else
            {
                // Set builtUpArea to the Settlement realName
                result.builtUpArea = city.realName;
            }

            // builtUpArea is not the same as settlement
            result.order1 = city.regionName;
            result.settlement = city.realName;
            // check if to set municipality or not.
            if(countryProfile.municipalityIsAllowed() &&
                countryProfile.treatSettlementAsCity())
            {
                result.municipality = city.municipalityName;
            }
        }
        else if(this.area.isMunicipality())
        {
            Municipality municipality = (Municipality) this.area;
            result.builtUpArea = municipality.realName;
            // builtUpArea is not the same as settlement
            result.order1 = municipality.regionName;
            if(municipality.sameNameSettlement != null)
            {
                result.settlement = municipality.realName;
            }
            result.municipality = municipality.realName;
        }
        // set input vector
        result.setInputVector(address.getInputVector());
        // srid is taken from the input, so the caller's srid decides the coordinate system
        // reported.
        result.srid = address.srid;
        return(result);
    }

    /**
     * @desc resolves the address of this road against the given areas, also
     * trying the alternative address and an address whose house number
     * holds part of the street name.
     *
     * @param config
     * @param alternatives
     * @return an Array of Roads
     * @exception GeocoderException
     */
    public ArrayList resolve(GeocoderConfig config, ArrayList alternatives)
        throws GeocoderException
    {
        // get house Number
        int houseNumber = -1;
        // houseNumber2 is used only by the split-house-number retry below, where it holds the
        // leading number of the text.
        int houseNumber2 = -1;
        // A house number that does not parse as an integer, such as "12A", becomes -1; the private
        // resolve still sees the full text in fullHouseNumber and takes the letter part from it.
        try
        {
            houseNumber = Integer.parseInt(address.houseNumber);
        }
        catch(Exception exp)
        {
            houseNumber = -1;
        }

        /*
         * search with the parsed address first.
         */
        ArrayList result = resolve(config, alternatives,
                                   houseNumber, address.fullHouseNumber,
                                   address.matchMode,
                                   address.nMultiMatch);
        // search again with the alternative address.
        ArrayList exactAddress = getExactMatch(result, true);
        // The retries run only when the first search has no exact match in the sense of
        // getExactMatch with roadIn set; a null result from the first search also counts as none.
        if(exactAddress == null || exactAddress.size() == 0)
        {
            if(address.altBaseName != null)
            {
                // Keeps the first results so they compete with the alternative ones in
                // filterResult.
                ArrayList result1 = result;
                // use alternative address to re-search.
                try
                {
                    // If the alternative house number does not parse, the value parsed from the
                    // main address is kept.
                    houseNumber = Integer.parseInt(address.altHouseNumber);
                }
                catch(Exception exp)
                {
                    // keep the house number parsed from the main address
                }
                // Reloads this road with the alternative base name, type, prefix and suffix; the
                // full street-type arguments are null, so earlier full forms stay, as does any
                // field whose alternative value is blank.
                if(address.altStreetTypeBefore)
                {
                    init(countryProfile, address.street, address.altBaseName,
                        address.altOrigBaseName, address.altStreetType,
                        null, null, null,
                        address.altStreetTypeAttached,
                        address.altStreetPrefix,
                        address.altFullStreetPrefix,
                        address.altStreetSuffix,
                        address.altFullStreetSuffix,
                        address.postalCode, address.baseNameIsStreetType,
                        address.candidateStreetType);
                }
                else
                {
                    init(countryProfile, address.street, address.altBaseName,
                        address.altOrigBaseName, null, address.altStreetType,
                        null, null, address.altStreetTypeAttached,
                        address.altStreetPrefix,
                        address.altFullStreetPrefix,
                        address.altStreetSuffix,
                        address.altFullStreetSuffix,
                        address.postalCode, address.baseNameIsStreetType,
                        address.candidateStreetType);
                }
                // The private resolve reads the fields just reloaded by init, so init must come
                // first.
                result = resolve(config, alternatives,
                                 houseNumber, address.altFullHouseNumber,
                                 address.matchMode,
                                 address.nMultiMatch);
                // Merged list of both searches; filterResult picks the best tier from it, and when
                // no tier has any road the merged list is kept as it is.
                result.addAll(result1);
                ArrayList result2 = filterResult(result, address.matchMode);
                if(result2 != null && result2.size() > 0)
                {
                    result = result2;
                }
            }
        }

        // search for the address whose full house number holds
        // part of the street name.
        if((exactAddress == null || exactAddress.size() == 0) &&
            (address.fullHouseNumber != null &&
            address.fullHouseNumber.indexOf(" ") > 0))
        {
            // This retry handles a full house number holding a space, as in "12 NORTH", where part
            // of the street name ended up in the house number. exactAddress still refers to the
            // first search, so it also runs after the alternative search.
            ArrayList result1 = result;
            houseNumber2 = -1; // -1 as no house number available.
            // Without a base name the whole text becomes the alternative base name and no number
            // is searched. Otherwise "12 NORTH" with base name "OAK" gives number 12 and
            // alternative base name "NORTH OAK"; a non-numeric first token gives -1. Both paths
            // write into the caller's address.
            if(address.baseName == null)
            {
                // move fullHouseNumber to altBaseName.
                address.altBaseName = address.fullHouseNumber;
                // Cleared so this retry carries no house-number text into the search.
                address.altFullHouseNumber = null;
            }
            else
            {
                //
                // parse original house number to get house number
                // and get fullHouseNumber.
                int index = address.fullHouseNumber.indexOf(" ");
                String subHouseNumber =
                    address.fullHouseNumber.substring(0, index);
                try
                {
                    houseNumber2 = Integer.parseInt(subHouseNumber);
                }
                catch(Exception exp)
                {
                    houseNumber2 = -1;
                }
                // construct altBaseName from the rest of the house number.
                address.altBaseName =
                    address.fullHouseNumber.substring(index,
                        address.fullHouseNumber.length()).trim() + " " +
                    address.baseName;
            }
            // Searches with the rebuilt base name but keeps the main address's street type, prefix
            // and suffix.
            if(address.streetTypeBefore)
            {
                init(countryProfile, address.street, address.altBaseName,
                     address.altOrigBaseName, address.streetType, null,
                     address.fullStreetType, null,
                     address.streetTypeAttached, address.streetPrefix,
                     address.fullStreetPrefix, address.streetSuffix, address.fullStreetSuffix,
                    address.postalCode, address.baseNameIsStreetType,
                    address.candidateStreetType);
            }
            else
            {
            init(countryProfile, address.street,
                 address.altBaseName, address.altOrigBaseName, null,
                 address.streetType, null, address.fullStreetType,
                address.streetTypeAttached, address.streetPrefix,
                address.fullStreetPrefix, address.streetSuffix, address.fullStreetSuffix,
                address.postalCode, address.baseNameIsStreetType,
                address.candidateStreetType);
            }
            // houseNumber2 holds the leading number of the split text, or -1 when there was none.
            result = resolve(config, alternatives,
                             houseNumber2, address.altFullHouseNumber,
                             address.matchMode, address.nMultiMatch);
            // As above, both result sets are merged and reduced by filterResult when any tier
            // matches.
            result.addAll(result1);
            ArrayList result2 = filterResult(result, address.matchMode);
            if(result2 != null && result2.size() > 0)
            {
                result = result2;
            }
        }
        // added for address point.
        if(roadSegmentTable && addressPointTable)
        {
            // With both table kinds registered, rows whose house number matched get the address
            // point's own position and segment.
            result = resolveAddressPoint(config, result,
                                         address.fullHouseNumber,
                                         address.useAltCoordinates);
        }
        return (result);
    }

    /**
     * @desc finds all road segments in the given areas that match this road.
     *
     * If a house number is given, road segments are first searched with the
     * house number in several passes that vary the base name, street type
     * and use of soundex. Unless the mode requires the house number to match,
     * roads are then searched by name only and the results are sorted.
     *
     * Fuzzy match compares names with the Levenshtein distance algorithm;
     * the minimum string score can be set in Config.
     *
     * @param config  accesses configuration information and DB connections
     * @param alternatives  is an array of GeocoderArea objects. It must also include municipalities.
     * @param houseNumber
     * @param fullHouseNumber
     * @param mode an enumerated type defines the match conditions.
     * @param candidates specifies how many match alternatives to keep.
     * @return an Array of Roads
     * @exception GeocoderException
     */
    private ArrayList resolve(GeocoderConfig config, ArrayList alternatives,
                              int houseNumber, String fullHouseNumber,
                              MatchMode mode, int candidates)
        throws GeocoderException
    {
        // With no areas to search there is nothing to query; null is returned, not an empty list.
        if(alternatives == null || alternatives.size() == 0)
        {
            return (null);
        }
        ArrayList result = null;
        ArrayList result2 = null;
        // Collects rows from passes that produced no preferred tier; they are returned sorted when
        // no pass returns early.
        ArrayList allRoads = new ArrayList(4);
        // Snapshots of the input's fields; the passes and adjustStreetName overwrite the fields in
        // place, and each pass starts again from these copies.
        String baseName = this.baseName;
        String streetPrefix = this.streetPrefix;
        String streetFullPrefix = this.streetFullPrefix;
        String streetSuffix = this.streetSuffix;
        String streetFullSuffix = this.streetFullSuffix;
        String streetTypeBefore = this.streetTypeBefore;
        String streetTypeAfter = this.streetTypeAfter;
        // Blank between street type and name unless the type is attached, in which case they are
        // joined directly.
        String separation = " "; // used as separation character between stype and name
        if("Y".equals(this.streetTypeAttached))
        {
            separation = "";
        }
        else
        {
            separation = " ";
        }

        int fuzzyLength = -1;
        this.houseNumber = houseNumber;
        // Derived from the full text: "12A" gives "A", "12" gives null. It is saved because pass 2
        // clears it.
        this.houseNumber2 = getHouseNumberPart2(fullHouseNumber);
        String saveHouseNumber2 = this.houseNumber2;

        // The number passes run when there is a positive number or any house-number text at all.
        if(this.houseNumber > 0 || fullHouseNumber != null)
        {
            // pass 0 - match all as is
            // pass 1 - use the original base name
            // pass 2 - use the house number suffix as base name
            // pass 3 - use the street name as base name
            // pass 4 - soundex match
            boolean doSoundexMatch = false;
            // Five passes try the input as given, the original base name, the house-number text as
            // base name, the full street name as base name and finally soundex; a pass whose
            // precondition fails is skipped with continue.
            for(int k = 0; k<5; k++)
            {
                // Query using user given parameters
                this.streetTypeAfter = streetTypeAfter;
                // Street types, prefix and suffix are reset each pass, but baseName is not; passes
                // 1 to 4 set it themselves, while pass 0 uses it as init left it.
                this.streetTypeBefore = streetTypeBefore;
                this.streetPrefix = streetPrefix;
                this.streetSuffix = streetSuffix;
                if(k == 1)
                {
                    // Query using original basename
                    if(origBaseName == null || this.baseName.equals(origBaseName))
                    {
                        // Skipped when there is no original base name or it equals the current
                        // one; the check reads this.baseName, which adjustStreetName may already
                        // have extended during pass 0.
                        continue;
                    }
                    else
                    {
                        this.baseName = origBaseName;
                    }
                }
                else if(k == 2)
                {
                    // Pass 2 treats the house-number text as part of the name. If no type was
                    // given and the parser flagged the base name as a possible street type, the
                    // candidate type becomes the type after; otherwise the text is used only when
                    // the input had no base name. In both cases houseNumber2 is cleared so the row
                    // search relies on the numeric part alone.
                    if(this.streetTypeAfter == null && this.streetTypeBefore == null && baseNameIsStreetType &&
                       this.candidateStreetType != null && this.houseNumber2 != null)
                    {
                        // query using base name as street type
                        this.streetTypeAfter = this.candidateStreetType;
                        this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
                        this.houseNumber2 = null;
                    }
                    else if(this.houseNumber2 != null && stringsAreEqual( null, baseName))
                    {
                        // Query using base name as street name
                        this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
                        this.houseNumber2 = null;
                    }
                    else
                    {
                        continue;
                    }
                }
                else if(k == 3)
                {
                    // Query using street name as base name
                    if(this.useStreetAsBaseName)
                    {
                        this.baseName = this.streetName;
                        this.streetTypeAfter = null;
                        this.streetTypeBefore = null;
                        this.streetPrefix = null;
                        this.streetSuffix = null;
                    }
                    else
                    {
                        continue;
                    }
                }
                else if(k==4)
                {
                    // Query using Soundex unless the base name must match exactly
                    if(mode.matchBaseName || !(countryProfile.useSoundex()))
                    {
                        // Soundex is skipped when the mode requires the exact base name or the
                        // profile does not use it; otherwise the snapshot base name is searched
                        // with doSoundexMatch, which stays set since this is the last pass.
                        continue;
                    }
                    else
                    {
                        this.baseName = baseName;
                        doSoundexMatch = true;
                    }
                }

                // in some countries, there are more posible combinations of stype and name
                // try those first.
                for(int i = 0; i < 3; i++)
                {
                    // build the baseName, prefix, suffix, etc.
                    fuzzyLength = adjustStreetName(i, separation, baseName,
                                                   streetPrefix,
                                                   streetSuffix,
                                                   streetTypeBefore,
                                                   streetTypeAfter);
                    // check for adjusted basename not null and length > 0
                    if(fuzzyLength >= 0 && !stringsAreEqual(this.baseName, null))
                    {
                        // check for exact houseNumber match with mode
                        this.baseName = this.baseName.trim();
                        // The inner loop asks adjustStreetName for up to three spellings; the
                        // steps build on one another because the fields it rewrites are not reset
                        // between them, and a result of -1 or an empty name skips the query. The
                        // returned length widens the LIKE pattern used by the fetch.
                        result = fetchRoadsWithMatchedHN(alternatives,
                                                         houseNumber,
                                                         this.houseNumber2,
                                                         mode,
                                                         config, fuzzyLength,
                                                         doSoundexMatch);
                        // A non-empty tier from filterResult ends the whole search at once, so
                        // later passes and spellings are not tried; otherwise any rows found are
                        // kept for the final sort.
                        result2 = filterResult(result, mode);
                        if(result2 != null && result2.size() > 0)
                        {
                            return (result2);
                        }
                        else if(result != null && result.size() > 0)
                        {
                            allRoads.addAll(result);
                        }
                        // check for loop exit by exprience.
                        if(stringsAreEqual(this.streetFullPrefix, null) &&
                           stringsAreEqual(this.streetTypeBefore, null) &&
                           (this.baseName.length() >=
                            config.fuzzyLeadingCharMatch ||
                            stringsAreEqual(this.streetTypeAfter, null)))
                        {
                            // Further spellings are skipped when there is no full prefix and no
                            // type before, and either the name already has fuzzyLeadingCharMatch
                            // characters or there is no type after, which keeps the number of
                            // queries down.
                            break;
                        }
                    } // if valid name
                } //~ for 3 digits
            } // For 0 - 4
        } // Match House Number yes

        // if the house number must match, do not search by name only.
        if(mode.matchHouseNumber && houseNumber > 0)
        {
            // When the mode requires a matched house number and one was given, name-only rows
            // cannot qualify, so the collected rows are returned unsorted and possibly empty.
            return (allRoads);
        }

        // check for ordering & street suffix mismatch
        this.baseName = baseName;
        this.streetPrefix = streetPrefix;
        this.streetSuffix = streetSuffix;
        this.streetTypeBefore = streetTypeBefore;
        this.streetTypeAfter = streetTypeAfter;
        this.houseNumber2 = saveHouseNumber2;

        // Same five passes as above but with two spellings each, querying whole roads by name
        // through fetchRoadsWithMatchedName and returning early only with rows that getExactMatch
        // with roadIn set accepts.
        boolean doSoundexMatch = false;
        for(int k = 0; k<5; k++)
        {
            // Query using user given parameters
            this.streetTypeAfter = streetTypeAfter;
            this.streetTypeBefore = streetTypeBefore;
            this.streetPrefix = streetPrefix;
            this.streetSuffix = streetSuffix;
            if(k == 1)
            {
                // Query using original basename
                if(origBaseName == null || this.baseName.equals(origBaseName))
                {
                    continue;
                }
                else
                {
                    this.baseName = origBaseName;
                }
            }
            else if(k == 2)
            {
                if(this.streetTypeAfter == null && this.streetTypeBefore == null && baseNameIsStreetType &&
                   this.candidateStreetType != null && this.houseNumber2 != null)
                {
                    // query using base name as street type
                    this.streetTypeAfter = this.candidateStreetType;
                    this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
                    this.houseNumber2 = null;
                }
                else if(this.houseNumber2 != null && stringsAreEqual( null, baseName))
                {
                    // Query using base name as street name
                    this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
                    this.houseNumber2 = null;
                }
                else
                {
                    continue;
                }
            }
            else if(k == 3)
            {
                // Query using street name as base name
                if(this.useStreetAsBaseName)
                {
                    this.baseName = this.streetName;
                    this.streetTypeAfter = null;
                    this.streetTypeBefore = null;
                    this.streetPrefix = null;
                    this.streetSuffix = null;
                }
                else
                {
                    continue;
                }
            }
            else if(k==4)
            {
                // Query using Soundex unless the base name must match exactly
                if(mode.matchBaseName || !(countryProfile.useSoundex()))
                {
                    continue;
                }
                else
                {
                    this.baseName = baseName;
                    doSoundexMatch = true;
                }
            }

            // in some countries, there are more posible combinations of stype and name
            for(int i=0; i<2; i++)
            {
                // build the baseName, prefix, suffix, etc.
                fuzzyLength = adjustStreetName(i, separation, baseName,
                                               streetPrefix,
                                               streetSuffix,
                                               streetTypeBefore,
                                               streetTypeAfter);

                // check for adjusted basename not null and length > 0
                if(fuzzyLength >= 0 && !stringsAreEqual(this.baseName, null))
                {
                    this.baseName = this.baseName.trim();
                    result = fetchRoadsWithMatchedName(alternatives,
                                                       houseNumber, mode,
                                                       config, fuzzyLength,
                                                       doSoundexMatch);
                    // The size test passes for any non-null list, so an empty list also goes
                    // through getExactMatch, which returns null for it.
                    if(result != null && result.size() >= 0)
                    {
                        result2 = getExactMatch(result, true);
                        if(result2 != null && result2.size() > 0)
                        {
                            return (result2);
                        }
                        else if(result != null)
                        {
                            allRoads.addAll(result);
                        }
                    }

                    // to make sure not to make too many calls, exit if possible.
                    if(stringsAreEqual(this.streetFullPrefix, null) &&
                        stringsAreEqual(this.streetTypeBefore, null) &&
                       (this.baseName.length() >=
                        config.fuzzyLeadingCharMatch||
                        stringsAreEqual(this.streetTypeAfter, null)))
                    {
                        break;
                    }
                } // if valid name
            } //~ for 2 digits
        } // For 0 - 4
        // sortResult reads a first element, so it is called only for a non-empty list; the number
        // of rows kept is capped by candidates.
        if(allRoads == null || allRoads.size() == 0)
        {
            return (allRoads);
        }
        else
        {
            return (sortResult(allRoads, candidates));
        }
    }

    /**
 	* desc: resolve an address that is matched to an address point.
     *
 	* param GeocoderConfig config
 	* param ArrayList result
 	* param String houseNumber
     * param boolean useAltCoordinates
 	* return ArrayList
 	* exception: GeocoderException
 	*/
    protected ArrayList resolveAddressPoint(GeocoderConfig config,
                                            ArrayList result,
                                            String houseNumber,
                                            boolean useAltCoordinates)
        throws GeocoderException
    {
        // Nothing to refine without candidate rows or without house-number text; the list is
        // returned as given.
        if(result == null || result.size() == 0)
        {
            return (result);
        }
        if(houseNumber == null || houseNumber.trim().length() == 0)
        {
            return (result);
        }
        Road tmpRoad = null;
        String hn = houseNumber.trim();
        // Schema prefix for the table: the geocoder user name as configured, which carries its own
        // trailing dot, else the database user with a dot added, else none.
        String gcUserName = "";
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        // determine the table to be used for query
        if(countryProfile.getGCUsername() != null &&
            countryProfile.getGCUsername().trim().length() != 0)
        {
            gcUserName = countryProfile.getGCUsername().toUpperCase();
        }
        else if(countryProfile.getDBUser() != null &&
                countryProfile.getDBUser().trim().length() != 0)
        {
            gcUserName = countryProfile.getDBUser().toUpperCase() + ".";
        }

        // These names are used both in the SELECT list and to read the values back, so the query
        // and the getDouble calls stay in step.
        String longitude = "addr_long";
        String latitude = "addr_lat";
        if(useAltCoordinates)
        {
            longitude = "display_long";
            latitude = "display_lat";
        }
        // The table name is built from the schema prefix and the profile's table suffix; the
        // house-number text and the road id are bind parameters.
        String sql = "SELECT " + longitude + ", " +
            latitude + ", percent, side, " +
            "road_segment_id " +
            "FROM " + gcUserName + "gc_address_point" +
            countryProfile.getTableSuffix() +
            " a WHERE house_number=? AND road_id=?";

        long segmentId = -1;

        try
        {
                // get the database connection
                conn = config.getConnection();
                ps = conn.prepareStatement(sql);
                // Only rows whose match vector has the house-number position marked are looked up;
                // each is queried with the full house-number text and its own road id.
                for(int k = 0; k < result.size(); k++)
                {
                    tmpRoad = (Road) result.get(k);
                    if(tmpRoad.houseNumberMatched())
                    {
                        ps.setString(1, hn);
                        ps.setLong(2, tmpRoad.roadId);
                        rs = ps.executeQuery();
                        while(rs.next())
                        {
                            // Rows without a segment id are skipped; when several rows remain,
                            // each overwrites the position and the last one wins.
                            segmentId = rs.getLong("road_segment_id");
                            if(rs.wasNull())
                            {
                                continue;
                            }
                            tmpRoad.locLongitude = rs.getDouble(longitude);
                            tmpRoad.locLatitude = rs.getDouble(latitude);
                            tmpRoad.percent = rs.getDouble("percent");

                            // if more than one row is returned,
                            // the last row wins.
                            String side = rs.getString("side");
                            if(side != null &&
                                side.length() > 0)
                            {
                                tmpRoad.side =
                                        side.charAt(0);
                            }
                            tmpRoad.segmentId = segmentId;
                            // Rebuilds the row's house number from the text: "12" gives 12 with no
                            // suffix, "12B" gives 12 and "B". For "B12" the suffix is the whole
                            // text, which is not shorter than the text, so houseNumber keeps its
                            // old value.
                            try
                            {
                                tmpRoad.houseNumber2 = null;
                                tmpRoad.houseNumber = Integer.parseInt(hn);
                            }
                            catch(NumberFormatException exp)
                            {
                                // Assume userhouseNumber is numberLetter or
                                // letternumber
                                tmpRoad.houseNumber2 =
                                    getHouseNumberPart2(hn);
                                if(hn.length() >
                                    tmpRoad.houseNumber2.length())
                                {
                                    try
                                    {
                                        tmpRoad.houseNumber =
                                            Integer.parseInt(hn.substring(
                                                0, hn.indexOf(
                                                    tmpRoad.houseNumber2)));
                                    }
                                    catch(Exception exp2)
                                    {
                                    }
                                }
                            }
                            // Position 2 of the match vector marks that the address point fixed
                            // the position.
                            StringBuffer matchVector =
                                    new StringBuffer(tmpRoad.matchVector);
                            matchVector.setCharAt(2, 'X');
                            tmpRoad.matchVector = new String(matchVector);

                            // Removing and re-adding the same object at k keeps the list order;
                            // the row has already been updated in place.
                            result.remove(k);
                            result.add(k, tmpRoad);
                        }
                        // close resultset
                        if(rs != null)
                        {
                            // The result set is closed after each road so only one is open at a
                            // time; the statement is reused for the next road.
                            try
                            {
                                rs.close();
                                rs = null;
                            }
                            catch(Exception exp)
                            {
                                this.log.error(exp);
                            }
                        }
                    }
                }
                // close statement
                if(ps != null)
                {
                    try
                    {
                        ps.close();
                        ps = null;
                    }
                    catch(Exception exp)
                    {
                        this.log.error(exp);
                    }
                }
                // close connection
                if(conn != null)
                {
                    try
                    {
                        config.release(conn);
                        conn = null;
                    }
                    catch(Exception exp)
                    {
                        this.log.error(exp);
                    }
                }
        }
        // we do not exit abruptly in case of exception
        catch(SQLException exc)
        {
            // Errors are printed and not rethrown; rows updated before the failure keep their new
            // positions and the list is still returned.
            exc.printStackTrace(System.err);
        }
        catch(Exception exc)
        {
            exc.printStackTrace(System.err);
        }
        finally
        {
            // Cleanup repeated in case an exception skipped the closes above; each reference was
            // nulled after its close, so nothing is closed twice.
            if(ps != null)
            {
                try
                {
                    ps.close();
                    ps = null;
                }
                catch(Exception exp)
                {
                    this.log.error(exp);
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.close();
                    rs = null;
                }
                catch(Exception exp)
                {
                    this.log.error(exp);
                }
            }
            if(conn != null)
            {
                try
                {
                    config.release(conn);
                    conn = null;
                }
                catch(Exception exp)
                {
                    this.log.error(exp);
                }
            }
        }
        return (result);
    }

    /**
     * Fileters the result by matching mode to find exact match. If no,
     * do not filter.
     *
     * @param result
     * @param matchMode
     * @return matched roads
     */
    private ArrayList filterResult(ArrayList result, MatchMode matchMode)
    {
        ArrayList candidateRoads = null;
        ArrayList exactMatch = null;

        if(result != null && result.size() > 0)
        {
            // look for First Rank Candidates
            exactMatch = getExactMatch(result, false);
            // First choice is the rows with match code 1 whose house-number suffix presence agrees
            // with the input, from getExactMatch without roadIn.
            if(exactMatch != null && exactMatch.size() > 0)
            {
                return (exactMatch);
            }
        }
        if(result == null || result.size() <= 0)
        {
            // Null means no rows at all, and also no tier below; callers then keep their own
            // unfiltered list.
            return (null);
        }

        // 1. require the settlement, ignore the postal code
        candidateRoads = getGoodMatch(result, matchMode, false, true,
                                      false, false, false, false);
        // getGoodMatch's flags mean ignore when true, in the order settlement, postal code, street
        // type, prefix and suffix, base name, house number; the base name is never ignored here
        // and the house number only in the last tier. Each tier returns as soon as it holds a
        // road.
        if(candidateRoads != null && candidateRoads.size() > 0)
        {
            return (candidateRoads);
        }

        // 2. ignore the settlement, require the postal code
        candidateRoads = getGoodMatch(result, matchMode, true, false,
                                      false, false, false, false);
        if(candidateRoads != null && candidateRoads.size() > 0)
        {
            return (candidateRoads);
        }
        // 3. ignore settlement and postal code
        candidateRoads = getGoodMatch(result, matchMode, true, true,
                                      false, false, false, false);
        if(candidateRoads != null && candidateRoads.size() > 0)
        {
            return (candidateRoads);
        }
        // 4. also ignore prefix and suffix unless the mode requires them
        candidateRoads = getGoodMatch(result, matchMode, true, true,
                                      false,
                                      !matchMode.matchStreetSuffixPrefix,
                                      false, false);

        // When the mode does not require prefix and suffix, ignoring them also makes getGoodMatch
        // drop lower-scoring rows whose prefix or suffix failed where the best row's matched.
        if(candidateRoads != null && candidateRoads.size() > 0)
        {
            return (candidateRoads);
        }
        // 5. require settlement and postal code, ignore street type and,
        // unless the mode requires them, prefix and suffix
        candidateRoads = getGoodMatch(result, matchMode, false, false, true,
                                      !matchMode.matchStreetSuffixPrefix,
                                      false, false);
        if(candidateRoads != null && candidateRoads.size() > 0)
        {
            return (candidateRoads);
        }
        // 6. ignore the settlement and the house number
        candidateRoads = getGoodMatch(result, matchMode, true, false,
                                      false,
                                      !matchMode.matchStreetSuffixPrefix,
                                      false, true);
        // The last tier also accepts rows whose house number was not placed, that is with a
        // negative percent.
        if(candidateRoads != null && candidateRoads.size() > 0)
        {
            return (candidateRoads);
        }
        return (null);
    }

    /**
     * get matched area
     *
     * @param road Road
     * @param adminArea AdminArea
     * @param alternatives ArrayList
     * @return AdminArea
     */
    private AdminArea getMatchedArea(Road road, AdminArea adminArea,
                                     ArrayList alternatives)
    {
        // Loop through alternatives, look for municipality
        for(int j = 0; j < alternatives.size(); j++)
        {
            // Finds the area object for a fetched row among the search areas first: a municipality
            // matches on the row's municipality id, any other area on the row's settlement id, and
            // the language codes must agree ignoring case.
            AdminArea currArea = (AdminArea) alternatives.get(j);
            if(currArea.isMunicipality())
            {
                if(road.municipalityId == currArea.getAreaId() &&
                   road.languageCode.equalsIgnoreCase(currArea.languageCode))
                {
                    return(currArea);
                }
            }
            else
            {
                if(road.settlementId == currArea.getAreaId() &&
                   road.languageCode.equalsIgnoreCase(currArea.languageCode))
                {
                    return(currArea);
                }
            }
        }
        // If not found, look the area up by the road's settlement or
        // municipality id
        ArrayList areas = null;

        // Otherwise the area is read from the database: a settlement when the search area is one
        // and the row has a settlement, a municipality when the row has no settlement or the
        // search area is a municipality. Null if neither gives a result, else the first area
        // returned.
        if(adminArea instanceof Settlement && road.settlementId > 0)
        {
            areas = new Settlement(countryProfile,
                                   road.settlementId, road.dca,
                                   road.languageCode).resolve();
        }
        else if(road.settlementId <= 0 || adminArea instanceof Municipality)
        {
            // A municipality id of 0 is still looked up here, unlike in the candidate bookkeeping
            // of the fetch methods.
            if(road.municipalityId >= 0)
            {
                areas = new Municipality(countryProfile,
                                         road.municipalityId, road.dca,
                                         road.languageCode).resolve();
            }
        }
        if(areas == null || areas.size() == 0)
        {
            return(null);
        }
        return((AdminArea) areas.get(0));
    }

    /**
     * Queries the road table joined with road segments or address points for rows in each search
     * area whose base name matches this road and, when a number is given, whose range or address
     * point holds it. Each row becomes a new Road that must pass the mode, string-score and
     * duplicate checks, then gets its match code, house-number position and score before it is
     * collected. Returns null when there is no number or base name, otherwise a possibly empty
     * list; database errors become a GeocoderException thrown after cleanup.
     */
    private ArrayList fetchRoadsWithMatchedHN(ArrayList alternatives,
                                              int houseNumber,
                                              String houseNumber2,
                                              MatchMode mode,
                                              GeocoderConfig config,
                                              int fuzzyLen,
                                              boolean doSoundexMatch)
        throws GeocoderException
    {
        // Holds an error caught below so finally can release the connection and statements before
        // throwing it.
        GeocoderException nse = null;
        ResultSet rs = null;
        Connection con = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps3 = null;
        PreparedStatement ps = null;
        // A negative number with no suffix text leaves nothing to search on.
        if(houseNumber < 0 && houseNumber2 == null)
        {
            // do nothing as house Number is wrong so do no moew
            return(null);
        }

        if(this.baseName == null)
        {
            return(null);
        }
        else
        {
            this.baseName = this.baseName.trim();
        }
        if(this.baseName.length() == 0)
        {
            return(null);
        }

        String addrTableName = "";
        String addrTableCondition = "";
        String orderby = "";
        String houseNumberSide = "";
        String houseNumber2Cols = "";
        String idColumn = "";
        String joinIndex = "";
        if(roadSegmentTable)
        {
            // Segment rows add columns 18 to 25, and for profile versions other than "0.1" columns
            // 26 to 29 with the text parts of the range ends; the read code below depends on this
            // order.
            houseNumberSide =
                ", L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, " +
                "R_ADDR_SCHEME, L_START_HN, L_END_HN, R_START_HN, R_END_HN";
            if(!countryProfile.getVersion().equals("0.1"))
            {
                houseNumber2Cols = ", l_start_hn2, l_end_hn2, " +
                    "r_start_hn2, r_end_hn2 ";
            }
            addrTableName = countryProfile.getRoadSegmentTableName();
            idColumn = "b.ROAD_SEGMENT_ID";
            joinIndex = "idx" + countryProfile.getTableSuffix() +
                "_road_seg_rid)";
            // Every :5 is a separate positional parameter, hence ten binds, 5 to 14, of the same
            // number. The range test accepts ascending and descending ranges on either side, so
            // number 15 passes a left range running from 20 down to 10.
            addrTableCondition =
                " and b.start_hn<=:5 and b.end_hn>=:5 " +
                "and ((b.l_start_hn<=:5 and b.l_end_hn>=:5) or " +
                "(b.l_start_hn>=:5 and b.l_end_hn<=:5) or " +
                "(b.r_start_hn<=:5 and b.r_end_hn>=:5) or " +
                "(b.r_start_hn>=:5 and b.r_end_hn<=:5))";
            orderby = " order by road_segment_id";
        }
        else
        {
            // Address-point rows add percent and side as columns 18 and 19, and the house number
            // is compared as text.
            houseNumberSide = ", b.percent, b.side ";
            addrTableName = countryProfile.getAddressPointTableName();
            idColumn = "b.ADDRESS_POINT_ID";
            joinIndex = "idx" + countryProfile.getTableSuffix() +
                "_addrpt_rid)";
            addrTableCondition =
                " and b.house_number=:5 ";
            orderby = " order by address_point_id";
        }

        // use INDEXING
        String useIndex = "";

        // Three forms of the query differ only in the area column (municipality, settlement,
        // parent area) and its index hint; soundex uses the indexes with an sd suffix. Columns 1
        // to 17 are row id, language, name, base name, prefix, suffix, type before, type after,
        // attached flag, postal code, ordinates, settlement, municipality, parent area, point x,
        // point y and road id.
        String fetchRoadWithHN =
            "select /*+ ORDERED USE_NL(a b) index ( a, idx" +
            countryProfile.getTableSuffix() + "_road_munbn" +
              ((doSoundexMatch == true)?"sd":"") + ") index( " +
            "b, " + useIndex + joinIndex +
            " */ " +
            idColumn + ", " +
            "a.LANG_CODE, a.NAME, a.BASE_NAME, " +
            "a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, " +
            "a.STYPE_ATTACHED, " +
            "a.POSTAL_CODE, b.GEOMETRY.sdo_ordinates, " +
            "a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID " +
            ", b.geometry.sdo_point.x, b.geometry.sdo_point.y, a.ROAD_ID" +
            houseNumberSide + houseNumber2Cols +
            " from " + countryProfile.getRoadTableName() + " a, " +
            addrTableName + " b " +
            "where " +
            "a.municipality_id=:1 and a." +
            countryProfile.getPartitionKeyColumnName() + "=:2 and " +
            "a.country_code_2=:3 and " +
            ((doSoundexMatch == true)?
             "soundex(a.base_name)=soundex(:4) and ":"a.base_name like :4 and ") +
            "a.road_id=b.road_id and a." +
            countryProfile.getPartitionKeyColumnName() + "=b." +
            countryProfile.getPartitionKeyColumnName();

        String fetchRoadWithHN1 =
            "select /*+ ORDERED USE_NL(a b) index ( a, idx" +
            countryProfile.getTableSuffix() + "_road_setbn" +
              ((doSoundexMatch == true)?"sd":"") + ") index( " +
            "b, " + useIndex + joinIndex +
            " */ " +
            idColumn + ", " +
            "a.LANG_CODE, a.NAME, a.BASE_NAME, " +
            "a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, " +
            "a.STYPE_ATTACHED, " +
            "a.POSTAL_CODE, b.GEOMETRY.sdo_ordinates, " +
            "a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID " +
            ", b.geometry.sdo_point.x, b.geometry.sdo_point.y, a.ROAD_ID" +
            houseNumberSide + houseNumber2Cols +
            " from " + countryProfile.getRoadTableName() + " a, " +
            addrTableName + " b " +
            "where " +
            "a.settlement_id=:1 and a." +
            countryProfile.getPartitionKeyColumnName() + "=:2 and " +
            "a.country_code_2=:3 and " +
            ((doSoundexMatch == true)?
             "soundex(a.base_name)=soundex(:4) and ":"a.base_name like :4 and ") +
            "a." +
            countryProfile.getPartitionKeyColumnName() + "=b." +
            countryProfile.getPartitionKeyColumnName() + " and a.road_id=b.road_id";

        String fetchRoadWithHN2 =
            "select /*+ ORDERED USE_NL(a b) index ( a, idx" +
            countryProfile.getTableSuffix() + "_road_PARBN" +
             ((doSoundexMatch == true)?"sd":"") + ") index( " +
            "b, " + useIndex + joinIndex +
            " */ " +
            idColumn + ", " +
            "a.LANG_CODE, a.NAME, a.BASE_NAME, " +
            "a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, " +
            "a.STYPE_ATTACHED, " +
            "a.POSTAL_CODE, b.GEOMETRY.sdo_ordinates, " +
            "a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID " +
            ", b.geometry.sdo_point.x, b.geometry.sdo_point.y, a.ROAD_ID" +
            houseNumberSide + houseNumber2Cols +
            " from " + countryProfile.getRoadTableName() + " a, " +
            addrTableName + " b " +
            "where " +
            "a.parent_area_id=:1 and a." +
            countryProfile.getPartitionKeyColumnName() + "=:2 and " +
            "a.country_code_2=:3 and " +
            ((doSoundexMatch == true)?
             "soundex(a.base_name)=soundex(:4) and ":"a.base_name like :4 and ") +
            "a.road_id=b.road_id and a." +
            countryProfile.getPartitionKeyColumnName() + "=b." +
            countryProfile.getPartitionKeyColumnName();

        ArrayList roadSegments = new ArrayList();

        AdminArea adminArea = null;
        // matchedRoads drops repeated rows; belongsToAreas makes areas sharing a parent query
        // once; candidates skips areas already searched and also receives the area ids of fetched
        // rows, so a later search area whose id and dca equal those of an earlier row is skipped
        // too.
        Hashtable matchedRoads = new Hashtable(3);
        Hashtable belongsToAreas = new Hashtable(alternatives.size());
        Hashtable candidates = new Hashtable(alternatives.size());

        try
        {
            con = config.getConnection();
            // Areas are handled in list order and regions are passed over; one connection serves
            // all of them.
            for(int i=0; i<alternatives.size(); i++)
            {
                adminArea = (AdminArea)alternatives.get(i);
                if(candidates.get(adminArea.areaId + ":" + adminArea.dca) != null)
                {
                    continue;
                }
                else
                {
                    candidates.put(adminArea.areaId + ":" +
                                   adminArea.dca, adminArea.areaId + "");
                }
                // if it is not a region...
                if(!adminArea.isRegion())
                {
                    String query = "";
                    // Settlement form when the area is a settlement and either the mode requires
                    // the built-up area or the profile has no municipality level; parent-area form
                    // for a municipality when the built-up area need not match and the level is
                    // above 1; municipality form otherwise. The house-number condition is added
                    // only when there is a number or, for address points, suffix text.
                    if(adminArea.isSettlement() &&
                        (mode.matchBuiltupArea ||
                         countryProfile.getMunicipalityLevel() < 1))
                    {
                        // may get more results.
                        query = fetchRoadWithHN1;
                        if(houseNumber >= 0 || (!roadSegmentTable &&
                                (houseNumber2 != null)))
                        {
                            query += addrTableCondition;
                        }
                        query += orderby;
                        if(ps2 == null)
                        {
                            // Statements are prepared lazily per form; the per-area cleanup below
                            // closes and nulls all three, so the next area prepares its form
                            // again.
                            ps2 = con.prepareStatement(query);
                        }
                        ps = ps2;
                    }
                    else if(adminArea.isMunicipality() &&
                            (!mode.matchBuiltupArea) &&
                            countryProfile.getMunicipalityLevel() > 1)
                    {
                        query = fetchRoadWithHN2;
                        if(houseNumber >= 0 || (!roadSegmentTable &&
                                                (houseNumber2 != null)))
                        {
                            query += addrTableCondition;
                        }
                        query += orderby;
                        if(ps3 == null)
                        {
                            ps3 = con.prepareStatement(query);
                        }
                        ps = ps3;
                    }
                    else
                    {
                        query = fetchRoadWithHN;
                        if(houseNumber >= 0 || (!roadSegmentTable &&
                                                (houseNumber2 != null)))
                        {
                            query += addrTableCondition;
                        }
                        query +=orderby;
                        if(ps1 == null)
                        {
                            ps1 = con.prepareStatement(query);
                        }
                        ps = ps1;
                    }
                    // get corresponding municipality id for the area
                    if(adminArea.isSettlement() && !mode.matchBuiltupArea &&
                       countryProfile.getMunicipalityLevel() > 0)
                    {
                        // A settlement whose built-up area need not match is searched through its
                        // parent at the municipality level, so two settlements of the same
                        // municipality and dca query once.
                        if(belongsToAreas.get(adminArea.
                                              getParentAreaId(countryProfile.
                                getMunicipalityLevel()) +
                                              ":" + adminArea.dca) != null)
                        {
                            continue;
                        }
                        else
                        {
                            belongsToAreas.put(adminArea.
                                getParentAreaId(countryProfile.
                                getMunicipalityLevel()) + ":" +
                                adminArea.dca, adminArea);
                        }
                        ps.setLong(1, adminArea.
                                   getParentAreaId(countryProfile.
                                getMunicipalityLevel()));
                    }
                    else if(adminArea.isMunicipality() && !mode.matchBuiltupArea &&
                       countryProfile.getMunicipalityLevel() > 1)
                    {
                        // Likewise a municipality is searched through its parent one level up when
                        // the profile's level is above 1.
                        if(belongsToAreas.get(adminArea.
                                              getParentAreaId(countryProfile.
                                getMunicipalityLevel() - 1) +
                                              ":" + adminArea.dca) != null)
                        {
                            continue;
                        }
                        else
                        {
                            belongsToAreas.put(adminArea.
                                getParentAreaId(countryProfile.
                                getMunicipalityLevel() - 1) +
                                ":" + adminArea.dca, adminArea);
                        }
                        ps.setLong(1, adminArea.
                                   getParentAreaId(countryProfile.
                                getMunicipalityLevel() - 1));
                    }
                    else
                    {
                        ps.setLong(1, adminArea.getAreaId());
                    }
                    // Bind 2 is the area's dca, compared with the partition key column, and bind 3
                    // the two-letter country code.
                    ps.setInt(2, adminArea.getDca());
                    ps.setString(3, adminArea.getCountryCode2());
                    // fetch 10 rows at a time
                    ps.setFetchSize(10);
                    // Bind 4 is the base-name pattern: the exact name in exact-name mode or for
                    // soundex; for a name starting with digits, those digits plus %, so "5TH"
                    // gives "5%" and "123" gives "123%"; the exact name when shorter than fuzzyLen
                    // plus fuzzyLeadingCharMatch; else that many leading characters plus %. With
                    // fuzzyLeadingCharMatch 2 and fuzzyLen 0, "MAIN" gives "MA%".
                    if(mode.matchBaseName || doSoundexMatch)
                    {
                        ps.setString(4, this.baseName);
                    }
                    else if(Character.isDigit(this.baseName.charAt(0)))
                    {
                        // match by the leading number
                        int i1;
                        for(i1 = 0; i1 < this.baseName.length(); i1++)
                        {
                            if(Character.isDigit(this.baseName.charAt(i1)))
                            {
                                continue;
                            }
                            ps.setString(4, this.baseName.substring(0,
                                i1) + "%");
                            break;
                        }
                        if(i1 >= this.baseName.length())
                        {
                            ps.setString(4, this.baseName + "%");
                        }
                    }
                    else if(this.baseName.length() < fuzzyLen +
                            config.fuzzyLeadingCharMatch)
                    {
                        ps.setString(4, this.baseName);
                    }
                    else
                    {
                        ps.setString(4, this.baseName.
                                substring(0, config.fuzzyLeadingCharMatch +
                                    fuzzyLen) + "%");
                    }
                    // Binds 5 to 14 exist only when the range condition was added; with a segment
                    // table and no number they stay unset because the query has none.
                    if(roadSegmentTable && houseNumber >= 0)
                    {
                        ps.setInt(5, houseNumber);
                        ps.setInt(6, houseNumber);
                        ps.setInt(7, houseNumber);
                        ps.setInt(8, houseNumber);
                        ps.setInt(9, houseNumber);
                        ps.setInt(10, houseNumber);
                        ps.setInt(11, houseNumber);
                        ps.setInt(12, houseNumber);
                        ps.setInt(13, houseNumber);
                        ps.setInt(14, houseNumber);
                    }
                    else if(!roadSegmentTable && houseNumber >= 0)
                    {
                        // The address-point text is the number with its suffix, 12 and "A" giving
                        // "12A", or the suffix alone when there is no number.
                        if(houseNumber2 == null)
                        {
                            ps.setString(5, String.valueOf(houseNumber));
                        }
                        else
                        {
                            ps.setString(5, String.valueOf(houseNumber +
                                houseNumber2));
                        }
                    }
                    else if(!roadSegmentTable && houseNumber2 != null)
                    {
                        ps.setString(5, houseNumber2);
                    }
                    rs = ps.executeQuery();
                    while(rs.next())
                    {
                        // Each row becomes its own Road, built without table flags; the query's
                        // area supplies dca and country code.
                        Road road = new Road(countryProfile, this.addressFormat);
                        road.dca = adminArea.getDca();
                        road.segmentId = rs.getLong(1);
                        road.roadId = rs.getLong(17);
                        road.postalCode = rs.getString(10);
                        road.languageCode = rs.getString(2);
                        road.streetName = rs.getString(3);
                        road.baseName = rs.getString(4);
                        road.streetPrefix = rs.getString(5);
                        road.streetSuffix = rs.getString(6);
                        road.streetTypeBefore = rs.getString(7);
                        road.streetTypeAfter = rs.getString(8);
                        road.streetTypeAttached = rs.getString(9);
                        if(roadSegmentTable)
                        {
                            road.leftAddressFormat = rs.getString(18);
                            road.rightAddressFormat = rs.getString(19);
                            // if both are null no need to continue.
                            if(road.leftAddressFormat == null &&
                               road.rightAddressFormat == null)
                            {
                                // A segment with no address format on either side is skipped
                                // before the rest of the row is read.
                                continue;
                            }
                            road.leftAddressScheme = rs.getString(20);
                            road.rightAddressScheme = rs.getString(21);
                            road.leftStartHouseNumber = rs.getInt(22);
                            road.leftEndHouseNumber = rs.getInt(23);
                            road.rightStartHouseNumber = rs.getInt(24);
                            road.rightEndHouseNumber = rs.getInt(25);
                            if(!countryProfile.getVersion().equals("0.1"))
                            {

                                road.leftStartHouseNumber2 = rs.getString(26);
                                road.leftEndHouseNumber2 = rs.getString(27);
                                road.rightStartHouseNumber2 = rs.getString(28);
                                road.rightEndHouseNumber2 = rs.getString(29);
                            }
                        }
                        road.settlementId = rs.getLong(12);
                        road.municipalityId = rs.getLong(13);
                        road.parentAreaId = rs.getLong(14);
                        // Records the row's settlement, or else its municipality, so the area loop
                        // skips a later area with the same id and dca.
                        if(road.settlementId > 0)
                        {
                            if(candidates.get(road.settlementId + ":" + road.dca) == null)
                            {
                                candidates.put(road.settlementId + ":" + road.dca, road);
                            }
                        }
                        else if(road.municipalityId > 0)
                        {
                            if(candidates.get(road.municipalityId + ":" + road.dca) == null)
                            {
                                candidates.put(road.municipalityId + ":" + road.dca, road);
                            }
                        }
                        road.countryCode = adminArea.getCountryCode2();
                        // && binds tighter than ||: a settlement whose built-up area need not
                        // match, or such a municipality when the level is above 1, may have been
                        // searched through a parent, so the row's own area comes from
                        // getMatchedArea; otherwise the search area is used.
                        if(adminArea.isSettlement() && !mode.matchBuiltupArea ||
                           adminArea.isMunicipality() && !mode.matchBuiltupArea &&
                           countryProfile.getMunicipalityLevel() > 1)
                        {
                            road.area = this.getMatchedArea(road, adminArea, alternatives);
                        }
                        else
                        {
                            road.area = adminArea;
                        }

                        // skip roads that fail the mode's base name, street type
                        // or postal code requirements
                        if((mode.matchBaseName && !road.baseName.equals(this.baseName)) ||
                           (mode.matchStreetType && road.streetTypeBefore != null &&
                            !road.streetTypeBefore.equals(this.streetTypeBefore) &&
                        (this.streetTypeBefore == null || !road.streetTypeBefore.startsWith(this.streetTypeBefore)) &&
                            !road.streetTypeBefore.equals(this.streetTypeAfter)) ||
                           (mode.matchStreetType && road.streetTypeAfter != null &&
                            !road.streetTypeAfter.equals(this.streetTypeAfter) &&
                        (this.streetTypeAfter == null || !road.streetTypeAfter.startsWith(this.streetTypeAfter)) &&
                            !road.streetTypeAfter.equals(this.streetTypeBefore))||
                           (mode.matchPostalCode && !stringsAreEqual(this.postalCode, null) && road.postalCode != null &&
                            !road.postalCode.equals(this.postalCode) &&
                            !road.postalCode.startsWith(this.postalCode) &&
                            !this.postalCode.startsWith(road.postalCode)))
                        {
                            // A row is dropped when the mode requires the exact base name and it
                            // differs; when the mode requires the street type and the row's type
                            // on one side differs from the input's, does not start with it
                            // ("STREET" starts with "ST") and is not the input's type on the other
                            // side; or when the mode requires the postal code, both codes are
                            // present and neither starts with the other.
                            continue;
                        }
                        if(!mode.matchBaseName)
                        {
                            // Fuzzy similarity of the base names; in exact-name mode the query
                            // already matched the name, so the top score is given.
                            road.stringScore = getRoadScore(road);
                        }
                        else
                        {
                            road.stringScore = Road.STRG_MAX;
                        }

                        // skip roads whose string score is too low
                        if(road.stringScore < config.fuzzyStrDist &&
                               ((!doSoundexMatch) || road.stringScore < 60))
                        {
                            // A row is kept when its score reaches fuzzyStrDist, or on the soundex
                            // pass when it reaches 60; with fuzzyStrDist 80 a score of 70 survives
                            // only the soundex pass.
                            continue;
                        }
                        // skip roads that were already collected
                        if(!stringsAreEqual(this.postalCode, null))
                        {
                            // Duplicate key: segment, postal code, name and language when the
                            // input has a postal code, the same without the postal code otherwise.
                            if(matchedRoads.get(road.segmentId + ":" + road.postalCode + ":" +
                                               road.streetName + ":" + road.languageCode) != null)
                            {
                                continue;
                            }
                            else
                            {
                                matchedRoads.put(road.segmentId + ":" + road.postalCode + ":" +
                                                 road.streetName + ":" + road.languageCode, road);
                            }
                        }
                        else
                        {
                            if(matchedRoads.get(road.segmentId + ":" + road.streetName + ":" +
                                               road.languageCode) != null)
                            {
                                continue;
                            }
                            else
                            {
                                matchedRoads.put(road.segmentId + ":" + road.streetName + ":" +
                                                 road.languageCode, road);
                            }
                        }

                        // get postalScore
                        if(stringsAreEqual(this.postalCode, null))
                        {
                            // A missing postal code on either side gives the top postal score, so
                            // the row is not penalised for it in setMatchScore.
                            road.postalScore = Road.STRG_MAX;
                        }
                        else if(stringsAreEqual(road.postalCode, null))
                        {
                            road.postalScore = Road.STRG_MAX;
                        }
                        else
                        {
                            // computeScore is false, so the leading-number rule of editDistance
                            // does not apply to postal codes.
                            road.postalScore = editDistance(road.postalCode, this.postalCode, false);
                        }
                        if(roadSegmentTable)
                        {
                            // The helper places the number on the segment from the ranges read
                            // above; a percent that is still negative afterwards drops the row
                            // below.
                            HouseNumberHelper.
                                setHNPercentAndSideOnRoad(houseNumber, houseNumber2, road);
                        }
                        else
                        {
                            // put the data to the house number.
                            road.houseNumber = houseNumber;
                            road.houseNumber2 = houseNumber2;
                            // For address points the position along the road and the side come
                            // from columns 18 and 19 of this query form.
                            road.percent = rs.getDouble(18);
                            road.side = rs.getString(19).charAt(0);
                        }

                        // skip roads where the house number was not found
                        if(road.percent < 0)
                        {
                            continue;
                        }
                        // Compares this row with the input road, filling matchVector and
                        // matchCode.
                        road.setMatchCode(config, this, adminArea);
                        // setMatchCode resets the matchVector so the
                        // address point flag is set again.
                        if(!roadSegmentTable)
                        {
                            // setMatchCode starts from a fresh vector, so the address-point mark
                            // at position 2 has to be set again.
                            StringBuffer tmpMatchVec = new StringBuffer(road.matchVector);
                            tmpMatchVec.setCharAt(2, 'X');
                            road.matchVector = new String(tmpMatchVec);
                        }
                        if(!road.matchModeMet(mode))
                        {
                            continue;
                        }
                        // get the geometry
                        Array ordinates = rs.getArray(11);
                        // The geometry's ordinates come back as x and y in turn; the cast requires
                        // the array elements to be BigDecimal. With no ordinates, the geometry's
                        // point x and y from columns 15 and 16 are used.
                        if(ordinates != null)
                        {
                            BigDecimal [] tmpOrdinates = (BigDecimal[]) ordinates.getArray();
                            road.ordinates = new double[tmpOrdinates.length];
                            for(int i1 = 0; i1 < tmpOrdinates.length; i1++)
                            {
                                road.ordinates[i1] = tmpOrdinates[i1].doubleValue();
                            }
                        }
                        else
                        {
                            road.ordinates = new double[2];
                            // no coordinates found so use center x, y.
                            road.ordinates[0] = rs.getDouble(15);
                            road.ordinates[1] = rs.getDouble(16);
                        }

                        if(roadSegmentTable)
                        {
                            // Segments interpolate the position along the line by percent; an
                            // address point takes its first pair as the position.
                            road.setHouseNumberCoordinates();
                        }
                        else
                        {
                            // no coordinate calculation so set to loclong & loclat.
                            road.locLongitude = road.ordinates[0];
                            road.locLatitude = road.ordinates[1];
                        }
                        // all values are set, calculate match score
                        road.setMatchScore();
                        // setMatchScore has run once here, after the match vector and both scores
                        // were final.
                        roadSegments.add(road);
                    } //~ while for each result
                    // release the resource of this hit
                    // close resultset
                    if(rs != null)
                    {
                        // Per-area cleanup; the result set and all statements are closed after
                        // each area.
                        try
                        {
                            rs.close();
                            rs = null;
                        }
                        catch(Exception exp)
                        {
                            this.log.error(exp);
                        }
                    }
                    // close statement
                    if(ps != null)
                    {
                        try
                        {
                            ps.close();
                            ps = null;
                        }
                        catch(Exception exp)
                        {
                            this.log.error(exp);
                        }
                    }
                    if(ps1 != null)
                    {
                        try
                        {
                            ps1.close();
                            ps1 = null;
                        }
                        catch(Exception exc)
                        {
                            this.log.error(exc);
                        }
                    }
                    if(ps2 != null)
                    {
                        try
                        {
                            ps2.close();
                            ps2 = null;
                        }
                        catch(Exception exc)
                        {
                            this.log.error(exc);
                        }
                    }
                    if(ps3 != null)
                    {
                        try
                        {
                            ps3.close();
                            ps3 = null;
                        }
                        catch(Exception exc)
                        {
                            this.log.error(exc);
                        }
                    }
                }
            }

            if(con != null)
            {
                try
                {
                    config.release(con);
                    con = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
        }
        catch(SQLException se)
        {
            // Any failure is printed and turned into a GeocoderException with severity 60, which
            // finally throws after releasing the connection; rows collected before the failure are
            // not returned.
            se.printStackTrace(System.err);
            nse = new GeocoderException();
            nse.subComponent = "Road.fetchRoadsWithMatchedHN";
            nse.severityLevel = 60;
            nse.description = se.getMessage();
        }
        catch(Exception e)
        {
            e.printStackTrace(System.err);
            nse = new GeocoderException();
            nse.subComponent = "Road.fetchRoadsWithMatchedHN";
            nse.severityLevel = 60;
            nse.description = e.getMessage();
        }
        finally
        {
            if(rs != null)
            {
                try
                {
                    rs.close();
                    rs = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(ps != null)
            {
                try
                {
                    ps.close();
                    ps = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(ps1 != null)
            {
                try
                {
                    ps1.close();
                    ps1 = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(ps2 != null)
            {
                try
                {
                    ps2.close();
                    ps2 = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(ps3 != null)
            {
                try
                {
                    ps3.close();
                    ps3 = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(con != null)
            {
                try
                {
                    config.release(con);
                    con = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(nse != null)
            {
                throw nse;
            }
        }

        // Empty, not null, when areas were searched and nothing qualified.
        return(roadSegments); // may be an empty ArrayList
    }

    /**
     * @desc fetches the roads in the given areas whose base name matches
     * this road, without requiring a house number range.
     *
     * Each road row carries a start, center and end house number; the one
     * closest to the requested house number determines the house number,
     * side, coordinates and segment of the returned road.
     *
	 * @param alternatives the areas to search in
	 * @param houseNumber the requested house number; if not positive the center is used
	 * @param mode specifies the conditional match mode for the match candidates.
	 * @param config obtains database access connection
     * @param fuzzyLen
	 * @param doSoundexMatch
	 * @return an array of roads
     * @exception GeocoderException Describe the exception here
     */
    public ArrayList fetchRoadsWithMatchedName(ArrayList alternatives,
                                               int houseNumber, MatchMode mode,
                                               GeocoderConfig config,
                                               int fuzzyLen,
                                               boolean doSoundexMatch)
        throws GeocoderException
    {
         // Nothing to search without a base name; null is returned, which the private resolve
         // treats like no rows.
         if(this.baseName == null)
         {
             return(null);
         }
         else
         {
             this.baseName = this.baseName.trim();
         }
         if(this.baseName.length() == 0)
         {
             return(null);
         }
         GeocoderException nse = null;
         ResultSet rs = null;
         Connection con = null;
         PreparedStatement ps1 = null;
         PreparedStatement ps2 = null;
         PreparedStatement ps3 = null;
         PreparedStatement ps = null;
         // Column 31 holds the center house number's text part, present for profile versions other
         // than "0.1".
         String centerHN2 = "";
         if(!countryProfile.getVersion().equals("0.1"))
         {
             centerHN2 = ",CENTER_HN2";
         }
         // Columns in order: 1 road id, 2 settlement, 3 municipality, 4 parent area, 5 language, 6
         // name, 7 base name, 8 prefix, 9 suffix, 10 type before, 11 type after, 12 attached flag,
         // 13 to 15 start, center and end house numbers, 16 to 18 their sides, 19 to 24 their
         // longitude and latitude pairs, 25 to 27 their segment ids, 28 postal code, 29 country
         // code, 30 partition key.
         String fetchExactRoadFullAlt =
             "select /*+ index(a, idx" +
             countryProfile.getTableSuffix() + "_ROAD_MUNBN" +
              ((doSoundexMatch == true)?"sd":"") +
             ") */ ROAD_ID,SETTLEMENT_ID,MUNICIPALITY_ID,PARENT_AREA_ID," +
             "LANG_CODE,NAME,BASE_NAME,PREFIX,SUFFIX,STYPE_BEFORE," +
             "STYPE_AFTER,STYPE_ATTACHED,START_HN,CENTER_HN,END_HN,START_HN_SIDE," +
             "CENTER_HN_SIDE,END_HN_SIDE,START_LONG,START_LAT,CENTER_LONG," +
             "CENTER_LAT,END_LONG,END_LAT,START_ROAD_SEG_ID,CENTER_ROAD_SEG_ID," +
             "END_ROAD_SEG_ID,POSTAL_CODE,COUNTRY_CODE_2," +
             countryProfile.getPartitionKeyColumnName() + centerHN2 +
             " from " + countryProfile.getRoadTableName() +
             " a where municipality_id=:1 and " +
             countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 and " +
             ((doSoundexMatch == true)?
              "soundex(base_name)=soundex(:4) ":"base_name like :4");
         // Same columns; only the area column, here the settlement, and its index hint differ.
         String fetchExactRoadFullAlt1 =
             "select /*+ index(a, idx" +
             countryProfile.getTableSuffix() + "_ROAD_SETBN" +
              ((doSoundexMatch == true)?"sd":"") +
             ") */ ROAD_ID,SETTLEMENT_ID,MUNICIPALITY_ID,PARENT_AREA_ID," +
             "LANG_CODE,NAME,BASE_NAME,PREFIX,SUFFIX,STYPE_BEFORE," +
             "STYPE_AFTER,STYPE_ATTACHED,START_HN,CENTER_HN,END_HN,START_HN_SIDE," +
             "CENTER_HN_SIDE,END_HN_SIDE,START_LONG,START_LAT,CENTER_LONG," +
             "CENTER_LAT,END_LONG,END_LAT,START_ROAD_SEG_ID,CENTER_ROAD_SEG_ID," +
             "END_ROAD_SEG_ID,POSTAL_CODE,COUNTRY_CODE_2," +
             countryProfile.getPartitionKeyColumnName() + centerHN2 +
             " from " + countryProfile.getRoadTableName() +
             " a where settlement_id=:1 and " +
             countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 and " +
             ((doSoundexMatch == true)?
              "soundex(base_name)=soundex(:4) ":"base_name like :4");
         // Same columns again, keyed on the parent area.
         String fetchExactRoadFullAlt2 =
             "select /*+ index(a, idx" +
             countryProfile.getTableSuffix() + "_ROAD_PARBN" +
              ((doSoundexMatch == true)?"sd":"") +
             ") */ ROAD_ID,SETTLEMENT_ID,MUNICIPALITY_ID,PARENT_AREA_ID," +
             "LANG_CODE,NAME,BASE_NAME,PREFIX,SUFFIX,STYPE_BEFORE," +
             "STYPE_AFTER,STYPE_ATTACHED,START_HN,CENTER_HN,END_HN,START_HN_SIDE," +
             "CENTER_HN_SIDE,END_HN_SIDE,START_LONG,START_LAT,CENTER_LONG," +
             "CENTER_LAT,END_LONG,END_LAT,START_ROAD_SEG_ID,CENTER_ROAD_SEG_ID," +
             "END_ROAD_SEG_ID,POSTAL_CODE,COUNTRY_CODE_2," +
             countryProfile.getPartitionKeyColumnName() + centerHN2 +
             " from " + countryProfile.getRoadTableName() +
             " a where parent_area_id=:1 and " +
             countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 and " +
             ((doSoundexMatch == true)?
              "soundex(base_name)=soundex(:4) ":"base_name like :4");

        ArrayList alternativeRoads = new ArrayList();

        AdminArea adminArea = null;
        Hashtable matchedRoads = new Hashtable(5);
        Hashtable belongsToAreas = new Hashtable(alternatives.size());
        Hashtable candidates = new Hashtable(alternatives.size());

        try
        {
            // One connection serves all areas and is released in finally.
            con = config.getConnection();
            for(int a=0; a<alternatives.size(); a++)
            {
                adminArea = (AdminArea) alternatives.get(a);
                if(candidates.get(adminArea.areaId + ":" + adminArea.dca) != null)
                {
                    continue;
                }
                else
                {
                    candidates.put(adminArea.areaId + ":" +
                                   adminArea.dca, adminArea.areaId + "");
                }
                // if it is not a region...
                if(!adminArea.isRegion())
                {
                    String query = "";
                    // Unlike fetchRoadsWithMatchedHN, the settlement form is used only when the
                    // mode requires the built-up area; the municipality level is not consulted for
                    // it.
                    if(adminArea.isSettlement() && mode.matchBuiltupArea)
                    {
                        query = fetchExactRoadFullAlt1;
                        if(ps2 == null)
                        {
                            ps2 = con.prepareStatement(query);
                        }
                        ps = ps2;
                    }
                    else if(adminArea.isMunicipality() && !mode.matchBuiltupArea &&
                           countryProfile.getMunicipalityLevel() > 1)
                    {
                        query = fetchExactRoadFullAlt2;
                        if(ps3 == null)
                        {
                            ps3 = con.prepareStatement(query);
                        }
                        ps = ps3;
                    }
                    else
                    {
                        query = fetchExactRoadFullAlt;
                        if(ps1 == null)
                        {
                            ps1 = con.prepareStatement(query);
                        }
                        ps = ps1;
                    }
                    // get corresponding municipality id for the area
                    if(adminArea.isSettlement() && !mode.matchBuiltupArea)
                    {
                        // A settlement whose built-up area need not match is searched through its
                        // parent at the municipality level, with no test that the level is above
                        // 0, and settlements sharing that parent and dca are searched once.
                        if(belongsToAreas.get(adminArea.
                                getParentAreaId(countryProfile.getMunicipalityLevel()) +
                                              ":" + adminArea.dca) != null)
                        {
                            continue;
                        }
                        else
                        {
                            belongsToAreas.put(adminArea.
                                getParentAreaId(countryProfile.getMunicipalityLevel()) +
                                ":" + adminArea.dca, adminArea);
                        }
                        ps.setLong(1, adminArea.
                                   getParentAreaId(countryProfile.
                                getMunicipalityLevel()));
                    }
                    else if(adminArea.isMunicipality() && !mode.matchBuiltupArea &&
                       countryProfile.getMunicipalityLevel() > 1)
                    {
                        if(belongsToAreas.get(adminArea.
                                getParentAreaId(countryProfile.getMunicipalityLevel() - 1) +
                                              ":" + adminArea.dca) != null)
                        {
                            continue;
                        }
                        else
                        {
                            belongsToAreas.put(adminArea.
                                getParentAreaId(countryProfile.getMunicipalityLevel() - 1) +
                                ":" + adminArea.dca, adminArea);
                        }
                        ps.setLong(1, adminArea.
                                   getParentAreaId(countryProfile.
                                getMunicipalityLevel() - 1));
                    }
                    else
                    {
                        ps.setLong(1, adminArea.getAreaId());
                    }
                    ps.setInt(2, adminArea.getDca());
                    ps.setString(3, adminArea.getCountryCode2());
                    // Same pattern rules as in fetchRoadsWithMatchedHN.
                    if(mode.matchBaseName || doSoundexMatch)
                    {
                        ps.setString(4, this.baseName);
                    }
                    else if(Character.isDigit(this.baseName.charAt(0)))
                    {
                        // match by the leading number
                        int i1;
                        for(i1 = 0; i1 < this.baseName.length(); i1++)
                        {
                            if(Character.isDigit(this.baseName.charAt(i1)))
                            {
                                continue;
                            }
                            ps.setString(4, this.baseName.substring(0,
                                i1) + "%");
                            break;
                        }
                        if(i1 >= this.baseName.length())
                        {
                            ps.setString(4, this.baseName + "%");
                        }
                    }
                    else if(this.baseName.length() < fuzzyLen +
                            config.fuzzyLeadingCharMatch)
                    {
                        ps.setString(4, this.baseName);
                    }
                    else
                    {
                        ps.setString(4, this.baseName.
                                substring(0, config.fuzzyLeadingCharMatch +
                                    fuzzyLen) + "%");
                    }
                    // No house-number condition here; every road in the area with a matching name
                    // comes back.
                    rs = ps.executeQuery();
                    while(rs.next())
                    {
                        // Each row becomes its own Road; house number, side, position and segment
                        // come from whichever of its three points is chosen below.
                        Road road = new Road(countryProfile, this.addressFormat);
                        road.dca = adminArea.getDca();
                        road.roadId = rs.getLong(1);
                        road.postalCode = rs.getString(28);
                        // get the houseNumber & side from the result
                        int startHouseNumber = rs.getInt(13);
                        int centerHouseNumber = rs.getInt(14);
                        int endHouseNumber = rs.getInt(15);
                        // The row's start, center or end point is chosen as the one nearest the
                        // requested number. With start 1, center 51 and end 101: 20 is nearer the
                        // start (19 against 31), 80 nearer the end (21 against 29), and 40, or a
                        // number of zero or less, takes the center.
                        if(houseNumber > 0 && (houseNumber <= startHouseNumber || (houseNumber < centerHouseNumber && houseNumber - startHouseNumber < centerHouseNumber - houseNumber)))
                        {
                            road.houseNumber = startHouseNumber;
                            String side = rs.getString(16);
                            if(side != null)
                            {
                                road.side = side.charAt(0);
                            }
                            road.locLongitude = rs.getDouble(19);
                            road.locLatitude =  rs.getDouble(20);
                            road.segmentId = rs.getLong(25);
                        }
                        else if(houseNumber > 0 && (houseNumber >= endHouseNumber || (houseNumber > centerHouseNumber && houseNumber - centerHouseNumber > endHouseNumber - houseNumber)))
                        {
                            road.houseNumber = endHouseNumber;
                            String side = rs.getString(18);
                            if(side != null)
                            {
                                road.side = side.charAt(0);
                            }
                            road.locLongitude = rs.getDouble(23);
                            road.locLatitude =  rs.getDouble(24);
                            road.segmentId = rs.getLong(27);
                        }
                        else
                        {
                            road.houseNumber = centerHouseNumber;
                            String side = rs.getString(17);
                            if(side != null)
                            {
                            road.side = side.charAt(0);
                            }
                            road.locLongitude = rs.getDouble(21);
                            road.locLatitude =  rs.getDouble(22);
                            road.segmentId = rs.getLong(26);
                        }
                        if(!countryProfile.getVersion().equals("0.1"))
                        {

                            // The text part is taken from the center even when the start or end
                            // was chosen.
                            road.houseNumber2 = rs.getString(31);
                        }
                        road.settlementId = rs.getLong(2);
                        road.municipalityId = rs.getLong(3);
                        road.parentAreaId = rs.getLong(4);
                        // As in the other fetch, these ids are added to candidates so a later area
                        // with the same id and dca is skipped.
                        if(road.settlementId > 0)
                        {
                            if(candidates.get(road.settlementId + ":" + road.dca) == null)
                            {
                                candidates.put(road.settlementId + ":" + road.dca, road);
                            }
                        }
                        else if(road.municipalityId > 0)
                        {
                            if(candidates.get(road.municipalityId + ":" + road.dca) == null)
                            {
                                candidates.put(road.municipalityId + ":" + road.dca, road);
                            }
                        }
                        road.languageCode = rs.getString(5);
                        road.streetName = rs.getString(6);
                        road.baseName = rs.getString(7);
                        road.streetPrefix = rs.getString(8);
                        road.streetSuffix = rs.getString(9);
                        road.streetTypeBefore = rs.getString(10);
                        road.streetTypeAfter = rs.getString(11);
                        road.streetTypeAttached = rs.getString(12);
                        road.countryCode = adminArea.getCountryCode2();
                        // if is a municipality & mode.matchBuiltupArea is false & level is > 1
                        if(adminArea.isMunicipality() && !mode.matchBuiltupArea &&
                           countryProfile.getMunicipalityLevel() > 1)
                        {
                            // Only a municipality searched through its parent gets its area from
                            // getMatchedArea; a settlement keeps the search area even when it was
                            // searched through its parent.
                            road.area = this.getMatchedArea(road, adminArea, alternatives);
                        }
                        else
                        {
                            road.area = adminArea;
                        }

                        // split a street type after that is stored in the road's base name
                        if(road.streetTypeAfter == null && this.streetTypeAfter != null &&
                           ((this.streetTypeAttached.charAt(0) == 'N' &&
                             road.baseName.equals(this.baseName + " " + this.streetTypeAfter)) ||
                            (this.streetTypeAttached.charAt(0) == 'Y' &&
                             road.baseName.equals(this.baseName + this.streetTypeAfter))))
                        {
                            // Splits a type stored inside the row's base name: input base "MAIN"
                            // with type after "ST" turns a row with base "MAIN ST" (or "MAINST"
                            // when attached) and no type into base "MAIN" with type "ST", so the
                            // filters and scores compare like with like.
                            road.streetTypeAfter = this.streetTypeAfter;
                            road.baseName = this.baseName;
                        }

                        if((mode.matchBaseName && !road.baseName.equals(this.baseName)) ||
                           (mode.matchStreetType && road.streetTypeBefore != null &&
                            !road.streetTypeBefore.equals(this.streetTypeBefore) &&
                          (this.streetTypeBefore == null || !road.streetTypeBefore.startsWith(this.streetTypeBefore)) &&
                            !road.streetTypeBefore.equals(this.streetTypeAfter)) ||
                           (mode.matchStreetType && road.streetTypeAfter != null &&
                            !road.streetTypeAfter.equals(this.streetTypeAfter) &&
                           (this.streetTypeAfter == null || !road.streetTypeAfter.startsWith(this.streetTypeAfter)) &&
                            !road.streetTypeAfter.equals(this.streetTypeBefore)) ||
                            (mode.matchPostalCode && this.postalCode != null && !this.postalCode.equals("") &&
                              road.postalCode != null && !road.postalCode.equals(this.postalCode) &&
                             !road.postalCode.startsWith(this.postalCode)))
                        {
                            // Same filters as in fetchRoadsWithMatchedHN except the postal test,
                            // which here drops a row when its code neither equals nor starts with
                            // the input's; input 12345 against row 123 is dropped here but kept
                            // there.
                            continue;
                        }
                        if(!mode.matchBaseName) // don't even try if mode matchbasename is on
                        {
                            road.stringScore = getRoadScore(road);
                        }
                        else
                        {
                            road.stringScore = Road.STRG_MAX;
                        }

                        // skip roads whose string score is too low
                        if(road.stringScore < config.fuzzyStrDist &&
                               ((!doSoundexMatch) || road.stringScore < 60))
                        {
                            // Same score threshold as in the other fetch.
                            continue;
                        }

                        // skip roads that were already collected
                        if(matchedRoads.get(road.streetName + ":" + road.segmentId + ":" +
                                           road.postalCode +
                                           ":" + road.languageCode) != null)
                        {
                            // Duplicate key: name, segment, postal code and language; rows of one
                            // road that chose different segments stay apart.
                            continue;
                        }
                        else
                        {
                            matchedRoads.put(road.streetName + ":" + road.segmentId + ":" +
                                             road.postalCode + ":" +
                                             road.languageCode, road);
                        }

                        if(stringsAreEqual(this.postalCode, null))
                        {
                            road.postalScore = Road.STRG_MAX;
                        }
                        else if(stringsAreEqual(road.postalCode, null))
                        {
                            road.postalScore = Road.STRG_MAX;
                        }
                        else
                        {
                            road.postalScore = editDistance(road.postalCode, this.postalCode, false);
                        }
                        // set the match code.
                        road.setMatchCode(config, this, adminArea);
                        // No percent is set on these rows, so setMatchCode marks the house number
                        // only when the input had none; when a number was given these rows reach
                        // at best match code 3.
                        if(!road.matchModeMet(mode))
                        {
                            continue;
                        }
                        // all values are set, calculate match score
                        road.setMatchScore();
                        alternativeRoads.add(road);
                    } //~ while rs.next
                    // release the resource
                    // close resultset
                    if(rs != null)
                    {
                        try
                        {
                            rs.close();
                            rs = null;
                        }
                        catch(Exception exp)
                        {
                            this.log.error(exp);
                        }
                    }
                    // close statement
                    if(ps != null)
                    {
                        try
                        {
                            ps.close();
                            ps = null;
                        }
                        catch(Exception exp)
                        {
                            this.log.error(exp);
                        }
                    }
                    if(ps1 != null)
                    {
                        try
                        {
                            ps1.close();
                            ps1 = null;
                        }
                        catch(Exception exc)
                        {
                            this.log.error(exc);
                        }
                    }
                    if(ps2 != null)
                    {
                        try
                        {
                            ps2.close();
                            ps2 = null;
                        }
                        catch(Exception exc)
                        {
                            this.log.error(exc);
                        }
                    }
                    if(ps3 != null)
                    {
                        try
                        {
                            ps3.close();
                            ps3 = null;
                        }
                        catch(Exception exc)
                        {
                            this.log.error(exc);
                        }
                    }
                }
            }
        }
        catch(SQLException se)
        {
            // Errors become a GeocoderException with severity 60, thrown from finally once
            // everything is released; unlike the other fetch nothing is printed.
            nse = new GeocoderException();
            nse.subComponent = "Road.fetchRoadsWithMatchedName";
            nse.severityLevel = 60;
            nse.description = se.getMessage();
        }
        catch(NullPointerException npe)
        {
            nse = new GeocoderException();
            nse.subComponent = "Road.fetchRoadsWithMatchedName";
            nse.severityLevel = 60;
            nse.description = npe.getMessage();
        }
        catch(Exception e)
        {
            nse = new GeocoderException();
            nse.subComponent = "Road.fetchRoadsWithMatchedName";
            nse.severityLevel = 60;
            nse.description = e.getMessage();
        }
        finally
        {
            if(rs != null)
            {
                try
                {
                    rs.close();
                    rs = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(ps != null)
            {
                try
                {
                    ps.close();
                    ps = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(ps1 != null)
            {
                try
                {
                    ps1.close();
                    ps1 = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(ps2 != null)
            {
                try
                {
                    ps2.close();
                    ps2 = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(ps3 != null)
            {
                try
                {
                    ps3.close();
                    ps3 = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(con != null)
            {
                try
                {
                    config.release(con);
                    con = null;
                }
                catch(Exception exc)
                {
                    this.log.error(exc);
                }
            }
            if(nse != null)
            {
                throw nse;
            }
        }

        return(alternativeRoads); // may be an empty ArrayList
    }


    /**
     * @desc returns the roads with match code 1 whose house number suffix
     * presence agrees with this road. If there are none, returns the roads
     * with match code 1 or, when roadIn is set, the roads whose street name,
     * settlement and postal code matched.
     *
     * @param collection is the array of roads obtained the database call
     * @param roadIn also accept roads with matched street name, settlement and postal code
     * @return an array of exact matching candidates, or null if there are none.
     */
    private ArrayList getExactMatch(ArrayList collection, boolean roadIn)
    {
        // Returns null, not an empty list, when nothing qualifies.
        ArrayList result = null;
        if(collection == null)
        {
            return(null);
        }
        Road r = null;
        for(int i=0; i<collection.size(); i++)
        {
            r = (Road) collection.get(i);
            // First pass keeps rows with match code 1 whose house-number suffix agrees with the
            // input's only in being present on both or absent on both; "12A" against a row with
            // "B" still qualifies.
            if(r.matchCode == 1)
            {
                if((r.houseNumber2 != null && this.houseNumber2 != null) ||
                   (r.houseNumber2 == null && this.houseNumber2 == null))
                {
                    if(result == null)
                    {
                        result = new ArrayList(3);
                    }
                    result.add(r);
                }
            }
        }
        if(result != null)
        {
            return(result);
        }

        // Reached only when the first pass found nothing: any match code 1 row, or with roadIn a
        // row whose full street name, settlement and postal code matched even if its house number
        // did not.
        for(int i=0; i<collection.size(); i++)
        {
            r = (Road) collection.get(i);
            if(r.matchCode == 1 || (roadIn && r.streetNameMatched()
                && r.settlementMatched() && r.postalCodeMatched()))
            {
                if(result == null)
                {
                    result = new ArrayList();
                }
                result.add(r);
            }
        }
        return(result);
    }

    /**
     * @desc returns the roads that meet the match mode and all match parts
     * that are not ignored.
     *
     * @param roads
     * @param mode
     * @param settleffUse ignore the settlement
     * @param postalffUse ignore the postal code
     * @param streetTypeffUse ignore the street type
     * @param ssffUse ignore prefix and suffix
     * @param baseNameffUse ignore the base name
     * @param houseNumberffUse ignore the house number
     * @return the Road ArrayList with matches.
     */
    private ArrayList getGoodMatch(ArrayList roads, MatchMode mode, boolean settleffUse,
                                      boolean postalffUse, boolean streetTypeffUse,
                                      boolean ssffUse, boolean baseNameffUse,
                                      boolean houseNumberffUse)
    {
        Road road = null;
        ArrayList result = null;
        Hashtable ht = new Hashtable(roads.size());
        if(roads == null)
        {
            return(null);
        }
        // Keeps rows that meet the mode and every part not waived by a true flag; a row appears
        // once per segment id, the first one seen.
        for(int i=0; i<roads.size(); i++)
        {
            road = (Road) roads.get(i);
            if(road.matchModeMet(mode))
            {
                // A negative percent means the number was not placed on the row.
                if(!houseNumberffUse && road.percent < 0)
                {
                    continue;
                }
                if(!baseNameffUse && !road.baseNameMatched())
                {
                    continue;
                }
                if(!streetTypeffUse && !road.streetTypeMatched())
                {
                    continue;
                }
                if(!ssffUse && !road.prefixSuffixMatched())
                {
                    continue;
                }
                if(!settleffUse && !road.settlementMatched())
                {
                    continue;
                }
                if(!postalffUse && !road.postalCodeMatched())
                {
                    continue;
                }
                if(result == null)
                {
                    result = new ArrayList();
                }
                if(ht.get(road.segmentId + "") == null)
                {
                    result.add(road);
                    ht.put(road.segmentId + "", road);
                }
            }
        }
        // When prefix and suffix are waived the rows are ranked, which also drops rows scoring
        // more than 200 below the best and repeated segments, and any row that scores below the
        // top row and misses prefix or suffix where the top row matched them is removed.
        if(result != null && result.size() > 1 && ssffUse)
        {
            result = sortResult(result, Integer.MAX_VALUE);
            Road tmpRoad = null;
            Road tmpRoad2 = null;
            tmpRoad = (Road)result.get(0);
            for(int i=1; i<result.size(); i++)
            {
                tmpRoad2 = (Road)result.get(i);
                // Each row is compared only with the top row; i is stepped back after a removal so
                // the next row is not skipped.
                if(tmpRoad.matchScore > tmpRoad2.matchScore)
                {
                    //  if matchScore is higher and prefix or suffix is missing,
                    //  remove those that do not have matched PRE & SUF
                    if(tmpRoad.prefixSuffixMatched() &&
                       !tmpRoad2.prefixSuffixMatched())
                    {
                        result.remove(i);
                        i--;
                    }
                }
            }
        }
        return(result);
    }

    /**
     * extract the second portion of the house number, which follows the
     * leading digits.
     *
     * @param houseNumber
     * @return the second portion of the house number
     */
    protected String getHouseNumberPart2(String houseNumber)
    {
        // Returns the text from the first non-digit on: "12A" gives "A", "A12" gives "A12"; an
        // all-digit or empty text, and null, give null.
        if(houseNumber != null)
        {
            int i = 0;
            for(i=0; i < houseNumber.length(); i++)
            {
                if(!isNumber(houseNumber.charAt(i)))
                {
                    break;
                }
            }
            if(i >= 0 && i < houseNumber.length())
            {
                return(houseNumber.substring(i));
            }
            else
            {
                return(null);
            }
        }
        else
        {
            return(null);
        }
    }

    private boolean isLetter(int i)
    {
        if((i >= (int)'A') && (i <= (int) 'Z'))
        {
            return(true);
        }
        return(false);
    }

    /**
     * Character.isDigit also accepts digits outside ASCII.
     */
    private boolean isNumber(char c)
    {
        return(Character.isDigit(c));
    }

    private boolean isNumber(String str)
    {
        long tmp = 0;
        try
        {
            tmp = Long.parseLong(str);
            return(true);
        }
        catch(Exception exp)
        {
            return(false);
        }
    }

    private long getHouseNumberDistance(int houseNumber,
                                        String houseNumber2,
                                        int centerHouseNumber,
                                        String centerHouseNumber2)
    {
        if(houseNumber2 == null || centerHouseNumber2 == null)
        {
            return(houseNumber - centerHouseNumber);
        }
        long distance = houseNumber - centerHouseNumber;
        int k = 0;
        int value = 0;
        int cuttedValue = 0;

        for(int j = 0; j < houseNumber2.length(); j++, k++)
        {
            if(k >= centerHouseNumber2.length())
            {
                break;
            }
            int i = (int) houseNumber2.charAt(j);
            int j1 = (int) centerHouseNumber2.charAt(k);

            if(isLetter(i))
            {
                if(!isLetter(j1))
                {
                    break;
                }
                distance = (distance * 10) + (((10 * (i - j1))) / 26);
            }
            else if(isNumber((char)i))
            {
                if(!isNumber((char)j1))
                {
                    break;
                }
                int j2 = j + 1;
                int k2 = k + 1;
                while(j2 < houseNumber2.length())
                {
                    i = (int) houseNumber2.charAt(j2);
                    if(isNumber((char)i))
                    {
                        j2++;
                    }
                    else
                    {
                        break;
                    }
                }
                while(k2 < centerHouseNumber2.length())
                {
                    j1 = (int) centerHouseNumber2.charAt(k2);
                    if(isNumber((char)j1))
                    {
                        k2++;
                    }
                    else
                    {
                        break;
                    }
                }
                for(int i2 = 0;
                        i2 < Math.max(Math.abs(j2-j),
                                      Math.abs(k2-k)); i2++)
                {
                    distance = distance * 10;
                }
                value = 0;
                cuttedValue = 0;
                try
                {
                    value = Integer.parseInt(houseNumber2.substring(j, j2));
                    cuttedValue =
                        Integer.parseInt(centerHouseNumber2.substring(k, k2));
                }
                catch(Exception exp)
                {
                    // data is not number so the value is zero....
                }
                distance = distance + (value - cuttedValue);
                j = j2;
                k = k2;
            }
            else
            {
                if(i != j1)
                {
                    break;
                }
            } // ~ if check what kind of letter is it
        } // ~ for
        return(distance);
    }

    // one cell of the edit distance grid
    private static class Grid
    {
        /**
         * Costs of reaching this cell by substitution, deletion and insertion; only dist, their
         * minimum, is read by the neighbouring cells.
         */
        int w_subst;  // distance of diagonal element
        int w_del;    // distance of upper element
        int w_ins;    // distance of previous element
        /**
         * Edit distance between the prefixes ending at this row and column.
         */
        int dist;
    }

    // compares characters, treating accented capitals as their base letter
    // and a dash as equal to a space
    private static boolean charsAreEqual(char ch1, char ch2)
    {
        // The comparison is case-sensitive, so only upper-case letters fold: 'É' equals 'E' but
        // 'é' does not equal 'e'.
        if(ch1 == ch2)
        {
            return(true);
        }
        // A dash equals any Unicode space character, in either order.
        if((ch1 == '-' && Character.isSpaceChar(ch2)) ||
           (ch2 == '-' && Character.isSpaceChar(ch1)))
        {
            return(true);
        }
        if(((ch1 == 'À' || ch1 == 'Á' || ch1 == 'Â' || ch1=='Ã' || ch1=='Ä' || ch1=='Å') &&
            ch2 == 'A') ||
           ((ch2 == 'À' || ch2 == 'Á' || ch2 == 'Â' || ch2=='Ã' || ch2=='Ä' || ch2=='Å') &&
            ch1 == 'A'))
        {
            return(true);
        }
        if((ch1=='Ç' && ch2 == 'C') || (ch1 == 'C' && ch2 == 'Ç'))
        {
            return(true);
        }
        if(((ch1=='È' || ch1 == 'É' || ch1 == 'Ê' || ch1 == 'Ë') && ch2 == 'E') ||
           ((ch2=='È' || ch2=='É' || ch2 == 'Ê' || ch2 == 'Ë' ) && ch1 == 'E'))
        {
            return(true);
        }
        if(((ch1=='Ì' || ch1=='Í' || ch1 == 'Î' || ch1 == 'Ï') && ch2 == 'I') ||
           ((ch2=='Ì' || ch2=='Í' || ch2 == 'Î' || ch2 == 'Ï' ) && ch1 == 'I'))
        {
            return(true);
        }
        if((ch1=='Ñ' && ch2=='N') || (ch1 == 'N' && ch2 == 'Ñ'))
        {
            return(true);
        }
        if(((ch1=='Ò' || ch1=='Ó' || ch1 == 'Ô' || ch1 == 'Õ' || ch1=='Ö') && ch2 == 'O') ||
           ((ch2=='Ò' || ch2=='Ó' || ch2 == 'Ô' || ch2 == 'Õ' || ch2 == 'Ö') && ch1 == 'O'))
        {
            return(true);
        }
        if(((ch1=='Ù' || ch1=='Ú' || ch1 == 'Û' || ch1 == 'Ü') && ch2 == 'U') ||
           ((ch2=='Ù' || ch2=='Ú' || ch2 == 'Û' || ch2 == 'Ü' ) && ch1 == 'U'))
        {
            return(true);
        }
        if((ch1=='Ý' && ch2=='Y') || (ch1 == 'Y' && ch2 == 'Ý'))
        {
            return(true);
        }
        return(false);
    }

    /**
     * Computes a similarity score from the Levenshtein distance between the
     * first and second string.
     *
     * @param form first string
     * @param other second string
     * @param computeScore if true, names starting with a number must agree on that number
     * @return a similarity score from 0 to 100
     */
    public static int editDistance(String form, String other,
                                   boolean computeScore)
    {
        // Both strings first lose spaces, dashes, apostrophes and dots, so "ST. MARY'S" and "ST
        // MARYS" compare equal; both must be non-null.
        form = removeRedundantChars(form);
        other = removeRedundantChars(other);
        int length1 = 0;
        int length2 = 0;
        boolean numOK = true;
        // Number rule: when the first string starts with a digit, the leading digits of the
        // shorter string must equal those at the same places in the longer, and the longer may not
        // have more leading digits; a breach returns 40 at once. "5TH" against "15TH" fails on the
        // first digit, "5" against "55" on the extra digit, and "5" against "5TH" goes on to the
        // distance. The first string must be non-empty after stripping.
        if(computeScore && Character.isDigit(form.charAt(0)))
        {
            String smaller, bigger;
            smaller = (form.length() <= other.length())?form:other;
            bigger  = (form.length() <= other.length())?other:form;
            int i = 0;
            for(i=0; i<smaller.length(); i++)
            {
                if(!Character.isDigit(smaller.charAt(i)))
                {
                    if(Character.isDigit(bigger.charAt(i)))
                    {
                        numOK = false;
                    }
                    break;
                }
                if(smaller.charAt(i) != bigger.charAt(i))
                {
                    numOK = false;
                    break;
                }
            }
            if(!numOK)
            {
                /*
                 When base names such as 1, 2, or 5 rd/st are matched
                 partially, the computed score might be high which
                 should not be.
                */
                return(40);
            }
            else if(i < bigger.length() && (Character.isDigit(bigger.charAt(i))))
            {
                return(40);
            }
        }
        Grid [][] grid = null;
        // pad both strings with a leading blank; the longer one comes first
        String longer;
        String shorter;
        // Padding with a blank puts the empty prefix at index 0, so grid[i][j] is the distance
        // between the first i characters of longer and the first j of shorter.
        if(form.length() > other.length())
        {
            longer = " " + form;
            shorter = " " + other;
        }
        else
        {
            longer = " " + other;
            shorter = " " + form;
        }
        length1 = longer.length() - 1;
        length2 = shorter.length() - 1;
        // Two strings that are empty after stripping score 0.
        if(length1 == 0 && length2 == 0)
        {
            return(0);
        }
        // Square grid of the longer length plus one; columns beyond the shorter length stay
        // unused.
        grid = new Grid[Math.max(length1, length2)+1][Math.max(length1, length2)+1];

        for(int i1 = 0; i1<grid.length; i1++)
        {
            for(int j1 = 0; j1<grid[i1].length; j1++)
            {
                grid[i1][j1] = new Grid();
            }
        }

        // init the first element
        grid[0][0].dist = 0;
        // Row 0 and column 0 hold the cost of inserting or deleting every character so far, that
        // is j and i.
        for(int j=1; j<=length2; j++)
        {
            grid[0][j].dist = grid[0][j-1].dist + 1;
        }

        for(int i=1; i<=length1; i++)
        {
            grid[i][0].dist = grid[i-1][0].dist + 1;
        }

        // fill row k from the diagonal on, then column k below the diagonal
        for(int k=1; k<=length2; k++)
        {
            // Row k is filled from column k to the end, then column k from row k+1 down; each cell
            // needs only its upper, left and upper-left neighbours, which this order has already
            // filled.
            for(int j=k; j<=length2; j++)
            {
                if(charsAreEqual(longer.charAt(k), shorter.charAt(j)))
                {
                    grid[k][j].w_subst = grid[k-1][j-1].dist;
                }
                else
                {
                    grid[k][j].w_subst = grid[k-1][j-1].dist + 1;
                }
                grid[k][j].w_del   = grid[k-1][j].dist + 1;
                grid[k][j].w_ins   = grid[k][j-1].dist + 1;
                grid[k][j].dist    = Math.min(Math.min(grid[k][j].w_subst,
                grid[k][j].w_del), grid[k][j].w_ins);
            }
            if(k<length1)
            {
                for(int i=k+1; i<=length1; i++)
                {
                    if(charsAreEqual(longer.charAt(i), shorter.charAt(k)))
                    {
                        grid[i][k].w_subst = grid[i-1][k-1].dist;
                    }
                    else
                    {
                        grid[i][k].w_subst = grid[i-1][k-1].dist + 1;
                    }
                    grid[i][k].w_del   = grid[i-1][k].dist + 1;
                    grid[i][k].w_ins   = grid[i][k-1].dist + 1;
                    grid[i][k].dist    = Math.min(Math.min(grid[i][k].w_subst,
                    grid[i][k].w_del), grid[i][k].w_ins);
                }
            }
        }

        // Similarity is 100 minus the distance as a percentage of the longer length, rounded:
        // "MAIN" against "MAIM" has distance 1 of 4, so 100 - 25 = 75.
        int fDist = (int)(100.0 - grid[length1][length2].dist * 100.0/Math.max(length1, length2) + 0.5);
        // Scores under 75 are raised to 75 when every token of the second string occurs in the
        // first. With spaces already removed the second string is usually one token, so
        // "MAINSTREET" against "MAIN", which scores 40 (distance 6 of 10), is raised to 75.
        if(fDist < 75)
        {
            // raise the score if every token of the second string is in the first
            StringTokenizer st = new StringTokenizer(other);
            boolean allFound = true;
            while(st.hasMoreTokens())
            {
                if(form.indexOf(st.nextToken()) < 0)
                {
                    allFound = false;
                    break;
                }
            }
            if(allFound)
            {
                fDist = 75;
            }
        }
        return(fDist);
    }

    /**
     * scores how well the base name of a road from the database matches
     * the base name of this road
     *
     * @param road a road from the database
     * @return 0 to STRG_MAX
     */
    private int getRoadScore(Road road)
    {
        // A base name that is null or empty after stripping on either side scores 0, which also
        // keeps editDistance from reading the first character of an empty string.
        if(road.baseName == null || removeRedundantChars(road.baseName).length() == 0 ||
           this.baseName == null || removeRedundantChars(this.baseName).length() == 0)
        {
            return(0);
        }
        // The row's base name is the first argument, so the number rule applies when the row's
        // name starts with a digit.
        return(editDistance(road.baseName, this.baseName, true));
    }

    /**
     * This method sets the coordinate if houseNumber matched.
     */
    private void setHouseNumberCoordinates()
    {
        // get coordinates must return once called.
        if(this.ordinates == null || this.percent > 1.0)
        {
            // Nothing is done without ordinates or for a percent above 1; the position then keeps
            // its previous value.
            return;
        }
        double[] coord = this.ordinates;
        double x = 0;
        double y = 0;
        if(coord == null)
        {
            return;
        }
        // Ordinates are x,y pairs; a single pair is the position whatever the percent.
        int points = coord.length/2;
        if(points == 0)
        {
            // cannot find point
            return;
        }
        else if(points == 1)
        {
            x = coord[0];
            y = coord[1];
        }
        else
        {
            // A percent of zero or less, including the unset -1, gives the first point; exactly 1
            // gives the last.
            if(percent <= 0)
            {
                x = coord[0];
                y = coord[1];
            }
            else if(percent != 1)
            {
                // Walks the line by planar distance on the stored ordinates to the point at
                // percent of its total length. For (0,0), (3,4), (3,10) with percent 0.5: total 5
                // + 6 = 11, target 5.5, the first part ends at 5, and the point lies 0.5 into the
                // second part at (3, 4.5).
                double length = 0;
                for(int i=1; i<points; i++)
                {
                    double dx = coord[2*i] - coord[2*i-2];
                    double dy = coord[2*i+1] - coord[2*i-1];
                    length += Math.sqrt(dx*dx + dy*dy);
                }
                double hnlength = length*( percent);
                double sum = 0;
                for(int i=1; i<points; i++)
                {
                    double dx = coord[2*i] - coord[2*i-2];
                    double dy = coord[2*i+1] - coord[2*i-1];
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if(sum + d < hnlength)
                    {
                        sum = sum + d;
                        // Falls back to the last point if the running sum reaches the full length
                        // before the target.
                        if(sum >= length)
                        {
                            x = coord[2*points-2];
                            y = coord[2*points-1];
                            break;
                        }
                        continue;
                    }
                    // Linear interpolation inside the part where the target falls, measured from
                    // that part's start.
                    x = coord[2*i-2] + (hnlength-sum)*dx/d;
                    y = coord[2*i-1] + (hnlength-sum)*dy/d;
                    break;
                }
            }
            else // for percent =1
            {
                x = coord[2*points-2];
                y = coord[2*points-1];
            }
        }
        this.locLongitude = x;
        this.locLatitude = y;
    }

    /**
     * sets the matchVector and the matchCode field, which tell which parts
     * of this road match the road built from the input address.
     *
     * @param config is the configuration to access certain data items
     * @param roadCandidate is the road built from the input address that this road is compared to.
     * @param area is the search area, be it a settlement or a municipality.
     */
    public void setMatchCode(GeocoderConfig config,
                             Road roadCandidate,
                             AdminArea area)
    {
        // Builds the match vector from a template in which the positions set here start as '?': 4
        // house number '#', 5 prefix 'E', 6 base name 'N', 7 suffix 'U', 8 street type 'T', 10
        // area 'B', 15 postal code 'P'. Other characters are kept as given, and position 2 may
        // later be set to 'X' by the address-point code.
        StringBuffer bitField = new StringBuffer("???????????281C??");
        // The house number counts as matched when the input has none at all, or when this row was
        // placed on a side of the road with a non-negative percent.
        if((roadCandidate.houseNumber <= 0 && roadCandidate.houseNumber2 == null) ||
           (this.percent >= 0 && (this.side == 'R' || this.side == 'L')))
        {
            bitField.setCharAt(4,'#');
        }
        // Identical full street names (score STRG_MAX under the number rule) mark prefix, base
        // name, suffix and type at once; the separate checks below run only otherwise.
        if(this.editDistance(roadCandidate.streetName, this.streetName, true) == Road.STRG_MAX)
        {
            bitField.setCharAt(5,'E');
            bitField.setCharAt(6,'N');
            bitField.setCharAt(8,'T');
            bitField.setCharAt(7,'U');
        }
        else
        {
            if(stringsAreEqual(this.streetPrefix, roadCandidate.streetPrefix))
            {
                bitField.setCharAt(5,'E');
            }
            // True when this row's base-name score is STRG_MAX or its base name equals the input's
            // base name joined with one of its street types.
            if(baseNameMatched(roadCandidate))
            {
                bitField.setCharAt(6,'N');
            }
            // treat the swap of base name = streettype after
            if((stringsAreEqual(this.streetSuffix, null) && !stringsAreEqual(roadCandidate.streetSuffix, null)) ||
               (stringsAreEqual(this.streetTypeAfter, null) && !stringsAreEqual(roadCandidate.streetTypeAfter, null)))
            {
                // Handles a row that stores the type after or suffix inside its base name: input
                // "MAIN" with type "ST" gives "MAIN ST" ("MAINST" when attached), and if the row's
                // base name scores STRG_MAX against that, base name, suffix and type all count as
                // matched.
                String tmpBaseName = roadCandidate.baseName;
                if(stringsAreEqual(this.streetTypeAfter, null) && !stringsAreEqual(roadCandidate.streetTypeAfter, null))
                {
                    if("Y".equals(roadCandidate.streetTypeAttached))
                    {
                        tmpBaseName += roadCandidate.streetTypeAfter;
                    }
                    else
                    {
                        tmpBaseName += " " + roadCandidate.streetTypeAfter;
                    }
                }
                if(stringsAreEqual(this.streetSuffix, null) && !stringsAreEqual(roadCandidate.streetSuffix, null))
                {
                    tmpBaseName += " " + roadCandidate.streetFullSuffix;
                }
                if(this.editDistance(this.baseName, tmpBaseName, true) == Road.STRG_MAX)
                {
                    bitField.setCharAt(6,'N');
                    bitField.setCharAt(8,'T');
                    bitField.setCharAt(7,'U');
                }
            }
            if(stringsAreEqual(this.streetSuffix, roadCandidate.streetSuffix) ||
               (!stringsAreEqual(null, this.streetSuffix) && stringsAreEqual(this.streetSuffix, roadCandidate.streetPrefix)))
            {
                // The suffix counts when equal, blank equal to null, or when the row's non-blank
                // suffix equals the input's prefix.
                bitField.setCharAt(7,'U');
            }
            // in some countries, street types after a name may be assigned as prefixes
            // so allow them to switch
            if(streetTypesAreEqual(this.streetTypeBefore, roadCandidate.streetTypeBefore) &&
               streetTypesAreEqual(this.streetTypeAfter, roadCandidate.streetTypeAfter))
            {
                // Types count when equal on the same sides or when before and after are swapped,
                // each compared through streetTypesAreEqual.
                bitField.setCharAt(8,'T');
            }
            else
            {
                if(streetTypesAreEqual(this.streetTypeAfter, roadCandidate.streetTypeBefore) &&
                   streetTypesAreEqual(this.streetTypeBefore, roadCandidate.streetTypeAfter))
                {
                    bitField.setCharAt(8,'T');
                }
             }
        }

        // The area counts when the row has an area that is not a postal-code area and the given
        // area is null or the same by areasAreTheSame; a settlement also needs its id to equal the
        // row's settlement id.
        if((this.area != null) &&
           ((!this.area.isPostalCodeArea) && ((area == null) || areasAreTheSame(this.area, area))))
        {
            if(this.area.isMunicipality() ||
               ((this.area.isSettlement()) && (this.area.areaId == this.settlementId)))
            {
                bitField.setCharAt(10,'B');
            }
        }
        // The postal code counts when the input's is blank, the row has none, or either starts
        // with the other: "12345" matches "12345-6789".
        if(stringsAreEqual(roadCandidate.postalCode, "") || (this.postalCode == null) ||
            this.postalCode.startsWith(roadCandidate.postalCode) ||
            roadCandidate.postalCode.startsWith(this.postalCode))
        {
                bitField.setCharAt(15,'P');
        }
        this.matchVector = new String(bitField);
        // The numeric code is derived from the vector just built.
        this.matchCode = getMatchCode(bitField);
    }

    /**
     * This method determines if the street name matched.
     *
     * @return the matched status
     */
    private boolean streetNameMatched()
    {
        // All four street parts must be marked, which setMatchCode does at once for identical
        // street names; matchVector must already be set.
        if(matchVector.charAt(6) == 'N' && matchVector.charAt(5) == 'E' &&
           matchVector.charAt(7) == 'U' && matchVector.charAt(8) == 'T')
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }

    /**
     * This method determines if the area is matched.
     *
     * @return the matched status
     */
    private boolean settlementMatched()
    {
        // Position 10 is marked by setMatchCode when the area matched.
        if(matchVector.charAt(10) == 'B')
        {
            return(true);
        }
        return(false);
    }

    /**
     * This method determines if the postal code matched
     *
     * @return the match status
     */
    private boolean postalCodeMatched()
    {
        if(matchVector.charAt(15) == 'P')
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }

    /**
     * This method detects if the base name matched.
     *
     * @return the matched status
     */
    private boolean baseNameMatched()
    {
        return(matchVector.charAt(6) == 'N');
    }

    /**
     * This method detects if the street type matched.
     *
     * @return the matched status
     */
    private boolean streetTypeMatched()
    {
        return(matchVector.charAt(8) == 'T');
    }

    /**
     * this method detects if Prefix or Suffix matched.
     *
     * @return the matched status
     */
    private boolean prefixSuffixMatched()
    {
        // Needs both the suffix and the prefix marks.
        return(matchVector.charAt(7) == 'U' && matchVector.charAt(5)=='E');
    }

    /**
     * this method detects if the house number matched.
     *
     * @return the matched status
     */
    private boolean houseNumberMatched()
    {
        // Read by resolveAddressPoint to choose which rows to refine and by getExactMatch through
        // the match code.
        return(matchVector.charAt(4) == '#');
    }

    /**
     * this method detects if the house address point position has
     * already been determined.
     *
     * @return the match status.
     */
    private boolean addressPointMatched()
    {
        return(matchVector.charAt(2) == 'X');
    }

    /**
     * sets the matchScore of this next candidate
     */
    public void setMatchScore()
    {
        // Adds weights for the marked parts: area 200, postal 100 or else postalScore, base name
        // 400 or else 4 times stringScore, house number 300, prefix 50, suffix 50, street type
        // 200, up to 1300 in all. A row with every part but postal and base name, postalScore 80
        // and stringScore 90 gets 200 + 80 + 360 + 300 + 50 + 50 + 200 = 1240.
        if(matchVector.charAt(10) == 'B')
        {
            matchScore = matchScore + 200;
        }

        if(matchVector.charAt(15) == 'P')
        {
            matchScore = matchScore + 100;
        }
        else
        {
            matchScore = matchScore + this.postalScore;
        }

        if(matchVector.charAt(6) == 'N')
        {
            matchScore = matchScore + 400;
        }
        else
        {
            matchScore = matchScore + 4 * this.stringScore;
        }

        if(matchVector.charAt(4) == '#')
        {
            matchScore = matchScore + 300;
        }

        if(matchVector.charAt(5) == 'E')
        {
            matchScore = matchScore + 50;
        }

        if(matchVector.charAt(7) == 'U')
        {
            matchScore = matchScore + 50;
        }

        if(matchVector.charAt(8) == 'T')
        {
            matchScore = matchScore + 200;
        }
    }

    /**
     * translates the match vector into a numeric match code
     *
     * <br><b>Exact match (code 1)</b>
     * 10B,15P,6N,4#,5E,7U,8T
     *
     * @param bitfield is the match vector to interpret.
     * @return an integer translated from the matchString string
     */
    public static int getMatchCode(StringBuffer bitfield)
    {
        // Checks the parts in order of weight and stops at the first one missing: no area 11, no
        // postal code 10, no base name 4, no house number 3, any of prefix, suffix or type missing
        // 2, all present 1. A vector with area, postal and base name but no house number therefore
        // gives 3 whatever the rest.
        return(bitfield.charAt(10) == 'B'?
                (bitfield.charAt(15) == 'P'?
                 (bitfield.charAt(6) == 'N'?
                  (bitfield.charAt(4) == '#'?
                   ((bitfield.charAt(5) == 'E' && bitfield.charAt(7) == 'U' &&
                     bitfield.charAt(8) == 'T')?
                    1:2)
                    :3)
                    :4)
                    :10)
                   :11);
    }

    /**
     * @desc Compares two strings and returns true if both have the same name.
     *
     * This function does not do any fuzzy match just string to string
     * comparison.
     *
     * @param first
     * @param second
     * @return Boolean if strings are equal
     */
    public static boolean stringsAreEqual(String first, String second)
    {
        // Null and blank count as equal to each other; other strings are compared after trimming
        // and with case, so " MAIN " equals "MAIN", null equals "  ", and "Main" does not equal
        // "MAIN".
        if(first == null)
        {
            if(second != null)
            {
                if(second.trim().length() == 0)
                {
                    return(true);
                }
                else
                {
                    return(false);
                }
            }
            else
            {
                return(true);
            }
        }
        else
        {
            if(second == null)
            {
                if(first != null)
                {
                    if(first.trim().length() == 0)
                    {
                        return(true);
                    }
                    else
                    {
                        return(false);
                    }
                }
                else
                {
                    return(true);
                }
            }
            else
            {
                return(first.trim().equals(second.trim()));
            }
        }
    }

    /**
     * removes dots; with preserve set, also removes the spaces that
     * come before a later dot
     *
     * @param data String from which dots and spaces will be removed
     * @param preserve if true drop spaces that precede a dot
     * @return String without dots
     */
    private String removeDot(String data, boolean preserve)
    {
        if(data == null)
        {
            return(null);
        }
        else
        {
            if(data.trim().length() == 0)
            {
                return(data.trim());
            }
        }
        StringBuffer buffer = new StringBuffer(data.length());
        char tChar = ' ';
        for(int i=0; i<data.length(); i++)
        {
            tChar = data.charAt(i);
            if(tChar == '.')
            {
                continue;
            }
            if(Character.isSpaceChar(tChar))
            {
                if(preserve == true && data.indexOf(".", i) > 0)
                {
                    continue;
                }
                else
                {
                    buffer.append(tChar);
                }
            }
            else
            {
                buffer.append(tChar);
            }
        }
        return(buffer.toString());
    }


    /**
     * Indicates the conditions which need to be met. For example, if
     * mode.matchBasename is true then this 'road' is unqualified to
     * match unless they have the same street name
     *
     * @param mode Returns the conditions
     * @return boolean status of matching
     */
    public boolean matchModeMet(MatchMode mode)
    {
        // Applies each requirement the mode switches on to the marks of matchVector, so
        // setMatchCode must have run first.
        if(mode.matchBaseName && !baseNameMatched())
        {
            return(false);
        }

        // The area is not required for rows whose area is a postal-code area; area itself must be
        // non-null.
        if(!this.area.isPostalCodeArea && mode.matchBuiltupArea && !settlementMatched())
        {
            return(false);
        }

        if(mode.matchHouseNumber && !houseNumberMatched())
        {
            return(false);
        }

        if(mode.matchPostalCode && !postalCodeMatched())
        {
            return(false);
        }

        if(mode.matchStreetSuffixPrefix && !prefixSuffixMatched())
        {
            return(false);
        }

        if(mode.matchStreetType && !streetTypeMatched())
        {
            return(false);
        }

        return(true);
    }


    /**
     * removes spaces, dashes, quotes and dots from the string
     *
     * @param name String that chopped off characters
     * @return String
     */
    private static String removeRedundantChars(String name)
    {
        // name must be non-null; "ST. JOHN'S-WAY" gives "STJOHNSWAY".
        StringBuffer buffer = new StringBuffer(name.length());
        char ch;
        for(int i=0; i<name.length(); i++)
        {
            ch = name.charAt(i);
            if(Character.isSpaceChar(ch) || ch == '-' || ch=='\'' || ch=='.')
            {
                continue;
            }
            else
            {
                buffer.append(ch);
            }
        }
        return(buffer.toString());
    }

    /**
     * Used to sort a set of roads according to their matchScore.
     * The results can be limited on the number of matches desired and
     * are simply culled off the collection by calling getNext once for
     * each Road desired.
     * <P>
     * <i> Roads scoring more than 200 below the best one are dropped,
     * and roads with an already returned segment id are skipped.</i>
     *
     * @param roadSet  is the SE/ME array to be sorted
     * @param maxResults
     * @return an ArrayList of roads
     **/
    private ArrayList sortResult(ArrayList roadSet, int maxResults)
    {
        // The first road the Sorter returns sets the reference score, and a later one scoring more
        // than 200 below it ends the loop: with 1300 first, a road with 1050 stops it. roadSet
        // must be non-empty.
        Sorter sorter = new Sorter(roadSet);
        Road road1 = (Road) sorter.getNext();
        int maxScore = road1.matchScore;
        ArrayList result = new ArrayList(4);
        // to remove duplicated roads.
        Hashtable existedHash = new Hashtable(result.size());
        result.add(road1);
        existedHash.put(road1.segmentId + "", road1);
        // i counts every road taken from the Sorter, duplicates included, so maxResults caps the
        // roads examined rather than the roads returned.
        for(int i=1; i<maxResults && sorter.hasNext(); i++)
        {
            road1 = (Road) sorter.getNext();
            if(road1.matchScore < (maxScore-200))
            {
                break;
            }
            // to remove duplicated roads.
            if(existedHash.get(road1.segmentId + "") == null)
            {
                result.add(road1);
                existedHash.put(road1.segmentId + "", road1);
            }
        }
        return(result);
    }

    /**
     * This method assembles the street name, street type, and their allowable order
     * for matching down in fetch road segments with house numbers. One way or the
     * other some permutation of name and type will match, as long as the leading
     * character of the baseName matches (by DBMS <i>like</i> function).
     *
     * @param argCnt
     * @param argSep
     * @param basName
     * @param streetPrefix
     * @param streetSuffix
     * @param streetTypeBefore
     * @param streetTypeAfter
     * @return an index value for the location of the first character of the baseName in the
     * actual baseName that will be matched, or -1 if there is nothing to search.
     */
    private int adjustStreetName(int argCnt, String argSep, String basName,
                                 String streetPrefix, String streetSuffix,
                                 String streetTypeBefore, String streetTypeAfter)
    {
        // tmp becomes the length of any text put in front of the base name; the fetch methods add
        // fuzzyLeadingCharMatch to it to size the LIKE prefix, so the prepended words plus the
        // first letters of the name are matched.
        int tmp =0;

        // Spelling 0 merges into the base name the parts that the profile does not keep separate.
        if(argCnt==0)   // use given streettype and name & check for completion
        {
            if(!countryProfile.seperatePrefix())
            {
                if(!stringsAreEqual(this.streetPrefix, null))
                {
                    if(!stringsAreEqual(this.streetTypeBefore, null))
                    {
                        if(!stringsAreEqual(streetTypeBeforeFull,null))
                        {
                            // Without a separate prefix, the full prefix and the type before go in
                            // front: full prefix "NORTH", type "AVE" and name "ELM" give "NORTH
                            // AVE ELM" and tmp 9.
                            this.baseName = streetFullPrefix + " " + streetTypeBeforeFull + argSep + this.baseName;
                            this.streetTypeBefore = null;
                            tmp = (streetFullPrefix+" "+streetTypeBeforeFull).length();
                        }
                        else
                        {
                            this.baseName = streetFullPrefix + " " + this.streetTypeBefore + argSep + this.baseName;
                            tmp = (streetFullPrefix+" "+this.streetTypeBefore).length();
                            this.streetTypeBefore = null;
                        }
                    }
                    else
                    {
                        this.baseName = streetFullPrefix + " " + this.baseName;
                        // Only the prefix goes in front; tmp is its length without the blank.
                        tmp = streetFullPrefix.length();
                    }
                    this.streetPrefix = null;
                }
                else
                {
                    tmp = 0;
                }
            }
            else
            {
                // move street type before to base name
                if(!countryProfile.seperateStreetType() && !stringsAreEqual(this.streetTypeBefore, null))
                {
                    // With a separate prefix, the type before still joins the name unless the
                    // profile keeps types separate.
                    if(!stringsAreEqual(streetTypeBeforeFull,null))
                    {
                        this.baseName = streetTypeBeforeFull + argSep + this.baseName;
                        this.streetTypeBefore = null;
                        tmp = streetTypeBeforeFull.length();
                    }
                    else
                    {
                        this.baseName = this.streetTypeBefore + argSep + this.baseName;
                        tmp = this.streetTypeBefore.length();
                        this.streetTypeBefore = null;
                    }
                }
            }
            // move street type after to base name
            if(!countryProfile.seperateStreetType() && !stringsAreEqual(this.streetTypeAfter, null))
            {
                // A type after or suffix is appended at the end, which leaves tmp unchanged since
                // the front of the name stays the same.
                this.baseName = this.baseName + argSep + this.streetTypeAfter;
                this.streetTypeAfter = null;
            }
            // move street suffix to base name
            if(!countryProfile.seperateSuffix() && !stringsAreEqual(this.streetSuffix, null))
            {
                this.baseName = this.baseName + " " + this.streetSuffix;
                this.streetSuffix = null;
            }
        }
        else if(argCnt == 1)
        { // prepend street type before, or append street type after
            // Spelling 1 moves one type into the name: the type before in front with tmp its
            // length, or if there is none the type after at the end with tmp the old name length,
            // so "ELM" and "ST" give "ELM ST" and tmp 3. As the caller does not reset fields
            // between spellings, this works on what spelling 0 left.
            if(!stringsAreEqual(this.streetTypeBefore, null))
            {
                if(!stringsAreEqual(streetTypeBeforeFull,null))
                {
                    tmp = streetTypeBeforeFull.length();
                    this.baseName = streetTypeBeforeFull + argSep + this.baseName;
                }
                else
                {
                    tmp = this.streetTypeBefore.length();
                    this.baseName = this.streetTypeBefore + argSep + this.baseName;
                }
                this.streetTypeBefore = null;
            }
            else if(!stringsAreEqual(this.baseName, null) && !stringsAreEqual(this.streetTypeAfter, null))
            {
                tmp = this.baseName.length();
                this.baseName = this.baseName + argSep + this.streetTypeAfter;
                this.streetTypeAfter = null;
            }
        }
        else if(argCnt == 2)   // use the street prefix
        {
            // Spelling 2 applies only with a full prefix; otherwise -1 tells the caller to skip
            // the query.
            if(stringsAreEqual(this.streetFullPrefix,null))
            {
                // quit and return negative input parameter to search
                return(-1);
            }
            // If the profile does not keep prefixes separate, spelling 0 already merged the
            // prefix, so the caller's values are restored and tmp stays 0; otherwise the full
            // prefix is put in front.
            if(!countryProfile.seperatePrefix())
            {
                // restore the values given by the caller
                this.baseName = basName;
                this.streetPrefix = streetPrefix;
                this.streetSuffix = streetSuffix;
                this.streetTypeBefore = streetTypeBefore;
                this.streetTypeAfter = streetTypeAfter;
            }
            else
            {
                // move street prefix to base name
                this.baseName = streetFullPrefix +" "+this.baseName;
                tmp = streetFullPrefix.length();
                this.streetPrefix = null;
            }
        }
        return(tmp);
    }

    /**
     * This methods tests areas to see if they are the same area or have
     * the same area id or area name.
     *
     * @param area1
     * @param area2
     * @return true if the areas are the same
     */
    private boolean areasAreTheSame(AdminArea area1, AdminArea area2)
    {
        // The same object, the same id or the same name (trimmed, blank equal to null) count as
        // the same area; a null area against a non-null one does not.
        if(area1 == area2)
        {
            return(true);
        }
        else
        {
            if(area1 == null || area2 == null)
            {
                return(false);
            }
            else
            {
                if((area1.areaId != area2.areaId ) && (!stringsAreEqual(area1.areaName, area2.areaName)))
                {
                    return(false);
                }
                else
                {
                    return(true);
                }
            }
        }
    }

    /**
     * This method compares the basenames, also trying the given road's base
     * name combined with its street types.
     *
     * @param road  is the road to compare with
     * @return true if there is a match
     **/
    private boolean baseNameMatched(Road road)
    {
        // Here this is a fetched row and road is the input; a base-name score of STRG_MAX already
        // counts as a match.
        if(this.stringScore == Road.STRG_MAX)
        {
            return(true);
        }

        String separation = " "; // used as separation character between stype and name
        // The separator follows this row's attached flag, not the input's.
        if("Y".equals(this.streetTypeAttached))
        {
            separation = "";
        }
        else
        {
            separation = " ";
        }

        // Otherwise this row's base name must equal the input's base name joined with one of its
        // types, tried as after, full after, before and full before; "MAIN ST" on the row matches
        // input "MAIN" with type after "ST".
        if(!stringsAreEqual(null, road.streetTypeAfter))
        {
            if(stringsAreEqual(this.baseName,
                               road.baseName + separation + road.streetTypeAfter))
            {
                return(true);
            }
        }

        if(!stringsAreEqual(null, road.streetTypeAfterFull))
        {
            if(stringsAreEqual(this.baseName,
                               road.baseName + separation + road.streetTypeAfterFull))
            {
                return(true);
            }
        }

        if(!stringsAreEqual(null, road.streetTypeBefore))
        {
            if(stringsAreEqual(this.baseName,
                               road.streetTypeBefore + separation + road.baseName))
            {
                return(true);
            }
        }

        if(!stringsAreEqual(null, road.streetTypeBefore))
        {
            if(stringsAreEqual(this.baseName,
                               road.streetTypeBeforeFull +
                               separation + road.baseName))
            {
                return(true);
            }
        }
        return(false);
    }

    /**
     * This method compares two street types (or really any string) with stringsAreEqual
     * and it also translates the type usng the addressFormat, so that
     * the formal/standard abbreviation is used for attribute comparison
     *
     * @param type1 first street type to compare
     * @param type2  the second street type to compare
     * @return true if the street types are equal
     **/
    private boolean streetTypesAreEqual(String type1, String type2)
    {
        // Literal equality first, trimmed and with blank equal to null; otherwise both non-null
        // types are mapped through addressFormat.getStreetType and the results compared, so two
        // spellings that the format maps to the same type count as equal.
        if(stringsAreEqual(type1, type2))
        {
            return(true);
        }
        else if(type1 == null || type2==null)
        {
            return(false);
        }
        else if(addressFormat == null)
        {
            return(false);
        }
        else if(stringsAreEqual(addressFormat.getStreetType(type1),
                                addressFormat.getStreetType(type2)))
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }
}
