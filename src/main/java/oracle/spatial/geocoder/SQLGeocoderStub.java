/*
 * Exposes geocoding and reverse geocoding to SQL callers by turning database inputs (address line
 * arrays, delimited record strings, batches of records, or coordinates) into GeocoderAddress
 * objects. Each address goes through a per-country AddressParser and a GenericGeocoder or
 * ReverseGeocoder, and results go back either into a caller-supplied SQLParserStub or as an
 * MDSYS.SDO_KEYWORDARRAY of serialized records. Each geocoding entry point first loads the user's
 * country name table, because country names must be resolved to two-letter codes before any cache
 * lookup. It then lazily builds parsers and geocoders per country and user, caching them in static
 * tables keyed as "COUNTRY:USERNAME". loadAddresses and putAddressIntoStringBuffer share one
 * positional, backslash-escaped record layout, and initialization reads use a shared static
 * connection that is reopened when closed.
 */
package oracle.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.CountryProfile;
import oracle.spatial.geocoder.server.CountryProfileList;
import oracle.spatial.geocoder.server.GenericGeocoder;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.server.ReverseGeocoder;
import oracle.spatial.geocoder.util.Logger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Also acts as a SQLData type for a four-attribute database object; that role is separate from the
 * static geocoding methods, which report through SQLParserStub.
 */
public class SQLGeocoderStub implements SQLData {
    /**
     * Class-wide logger fixed at INFO; the geocodeAddress methods build their own logger from
     * their debugMode argument, but initialization messages in several places still go through
     * this one.
     */
    private static Logger log = Logger.getLogger(SQLGeocoderStub.class.getName(), Logger.LEVEL_INFO);

    /**
     * Upper bound for matches per address in batchGeocodeAddress; a request for 10000 is lowered
     * to 4000 before geocoding.
     */
    static final int MAX_RESULT_NUMBER = 4000;

    /**
     * GenericGeocoder per "COUNTRY:USERNAME" key, e.g. "US:GEO"; it stays null until the first
     * initializeDBUser call creates it, so lookups only work after initialization.
     */
    public static Hashtable geocoders = null;

    /**
     * ReverseGeocoder per key, with the same key format and lazy creation as geocoders.
     */
    public static Hashtable reverseGeocoders = null;
    // check initialized users in hash table
    static Hashtable initializedUsers = new Hashtable(50);

    // check initialized country name tables in hash table
    static Hashtable initializedCountryNameTable = new Hashtable(20);

    static ArrayDescriptor arraydesc = null;

    /**
     * Attributes read and written by readSQL and writeSQL in database attribute order.
     */
    public double latitude = 0;
    public double longitude = 0;
    public int matchCode = 0;
    public int stringScore = 0;


    /**
     * Connection used by the initialization helpers; each reopens it through the driver's default
     * connection when it is null or closed, and setConnection can replace it.
     */
    static Connection conn = null;
    
    /**
     * Object type name recorded by readSQL and returned by getSQLTypeName; null until the driver
     * has read an instance.
     */
    String sql_type = null;

    /**
     * Public no-argument constructor that the JDBC driver needs to instantiate this SQLData type
     * before calling readSQL.
     */
    public SQLGeocoderStub() {
    }

    // multi match
    public static ARRAY batchGeocodeAddress(
        String inputAddresss /* multiple addresses */, String username,
        int nMultiMatch /* how many results required */)
        throws   java.sql.SQLException, XSLException, GeocoderException,
        LBSException, IOException, SAXException, ProfileValidatorException {
        // Takes several records in the loadAddresses layout, geocodes each one, and returns one
        // serialized record per match. A record carrying coordinates is reverse geocoded; any
        // other record is parsed and forward geocoded with nMultiMatch clamped. An address whose
        // lookup returns nothing still contributes a record holding only its id. An unknown
        // country, missing parser or missing geocoder aborts the whole batch with a
        // GeocoderException.
        ArrayList outputAddresses;

        if (username != null) {
            username = username.toUpperCase();
            // The country name table must be loaded before loadAddresses runs, because
            // loadAddresses converts country names to two-letter codes through CountryNameTable.
            if (initializedCountryNameTable.get(username) == null) {
                log.debug("Initializing CountryNameTable:" + username);
                initializeCountryNameTable(username);
            }

            log.debug("Input address:" + inputAddresss);
            ArrayList inputAddress = loadAddresses(inputAddresss);

            AddressParser parser = null;
            outputAddresses = new ArrayList(inputAddress.size());

            for (int i = 0; i < inputAddress.size(); i++) {
                GeocoderAddress addr = (GeocoderAddress)inputAddress.get(i);
                String country = null;
                // A non-blank country is mapped to its two-letter code, and a name the table does
                // not know stops the batch; a blank or absent country takes the US branch below.
                if (addr.country != null &&
                    addr.country.trim().length() != 0) {
                    country = addr.country;
                    addr.country =
                            CountryNameTable.getCountryCode2(addr.country.toUpperCase());
                    if(addr.country == null){
                        GeocoderException e = new GeocoderException();
                        e.description = "Country name not recoganized :"+country;
                        throw e;
                    }
                    // Geocoders are built lazily, once per country and user, under the mapped
                    // code, e.g. "DE:GEO".
                    if (initializedUsers.get(addr.country + ":" + username) == null) {
                        log.debug("Initializing user: " + addr.country + ":" + username);
                        initializeDBUser(username, addr.country);
                    }
                } else {
                    // set it to US
                    addr.country = "US";
                    if (initializedUsers.get(addr.country + ":" + username) ==
                        null) {
                        log.debug("Initializing user: " + addr.country + ":" + username);
                        initializeDBUser(username, addr.country);
                    }
                }
                // The parser pool is filled by initializeDBUser, so this lookup only succeeds
                // after that call has registered this country for this user.
                parser =
                        SQLParserStub.parsers.getParser(addr.country,
                        username);
                if (parser == null) {
                    GeocoderException e = new GeocoderException();
                    e.description = "Cannot find Address Parser for country:" +
                                                addr.country + " in user " +
                                                username;
                    throw e;
                }
                
                ArrayList result = null;
                // loadAddresses sets coordinates when a record carries a longitude; such records
                // skip parsing, and the single reverse result is wrapped in a one-element list so
                // both branches feed the same copy loop.
                if (addr.coordinates != null) // reverse geocoding
                {
                    ReverseGeocoder geocoder = null;
                    geocoder =
                            (ReverseGeocoder)reverseGeocoders.get(addr.country +
                                                                  ":" +
                                                                  username);

                    if (geocoder == null) {
                        GeocoderException e = new GeocoderException();
                        e.description = "Cannot find Reverse Geocoder for country:" +
                                                    addr.country +
                                                    " in user " +
                                                    username;
                        throw e;
                    }
                    result = new ArrayList(1);
                    result.add( geocoder.reverseGeocode( addr ) );
                } else { // normal geocoding

                    // Parsing fills the structured fields of addr in place before geocode reads
                    // them.
                    parser.parse(addr);
                    log.debug("Parsed Address BEGIN");
                    log.debug(addr.toString());
                    log.debug("Parsed Addredd END");

                    GenericGeocoder geocoder = null;
                    geocoder =
                            (GenericGeocoder)geocoders.get(addr.country + ":" +
                                                           username);

                    if (geocoder == null) {
                        GeocoderException e = new GeocoderException();
                        e.description = "Cannot find Geocoder for country:" +
                                                    addr.country +
                                                    " in user " +
                                                    username;
                        throw e;
                    }

                    // Clamp the requested match count: -3 becomes 1, 5000 becomes 4000, and 0 is
                    // kept, so the copy loop below then adds nothing for this address even when
                    // matches exist.
                    if(nMultiMatch < 0){
                        addr.nMultiMatch = 1;
                    }else if(nMultiMatch > MAX_RESULT_NUMBER){
                        addr.nMultiMatch = MAX_RESULT_NUMBER;
                    }else{
                        addr.nMultiMatch = nMultiMatch;
                    }
                    result = geocoder.geocode( addr );
                }

                // Copy at most addr.nMultiMatch matches in the geocoder's order; 7 results with
                // nMultiMatch 3 add only the first three.
                if (result != null && result.size() > 0) {
                    for (int j = 0; j < result.size() && j < addr.nMultiMatch; j++) {
                        outputAddresses.add(result.get(j));
                    }
                } else {
                    // Placeholder record that keeps the input id so callers can tell which address
                    // produced no match.
                    GeocoderAddress emptyAddress = new GeocoderAddress();
                    emptyAddress.id = addr.id;
                    outputAddresses.add(emptyAddress);
                }
            }

            log.debug("Result address(es):");
            // Serialize each output address with the same positional layout loadAddresses reads.
            String[] resultStr = new String[outputAddresses.size()];
            
            for (int i = 0; i < outputAddresses.size(); i++) {
                GeocoderAddress addr = (GeocoderAddress)outputAddresses.get(i);

                StringBuffer strBufferAddr = new StringBuffer(200);

                putAddressIntoStringBuffer(strBufferAddr, addr);
                resultStr[i] = strBufferAddr.toString();
                log.debug("Result " + i + ":" + resultStr[i]);
            }
            
            // The array is built on a fresh default connection rather than the shared static one,
            // and createDescriptor needs the MDSYS.SDO_KEYWORDARRAY type to exist in the database.
            Connection conn = (new oracle.jdbc.OracleDriver()).defaultConnection();
            ArrayDescriptor des = ArrayDescriptor.createDescriptor("MDSYS.SDO_KEYWORDARRAY",
                                                                   conn);
            return new ARRAY(des, conn, resultStr);
            
        } else {
            // A null username cannot form cache keys or schema-qualified queries, so it is
            // rejected before anything is loaded.
            GeocoderException e = new GeocoderException();
            e.description = "Null geocoder data username!";
            throw e;
        }
    }

    /**
     * Geocodes one address given as an array of unformatted lines plus a separate country, and
     * writes the best match into result[0], which the caller must supply. The country's parser
     * splits the lines into structured fields, and only the first geocoder result is kept. With
     * debugMode 1 this call's logger runs at debug level, so the input lines and the parsed
     * address are logged.
     */
    public static void geocodeAddress(ARRAY inputAddress, String country,
                                      String username, String matchMode,
                                      SQLParserStub [] result, int debugMode)
        throws  java.sql.SQLException, XSLException, GeocoderException,
        LBSException, IOException, SAXException, ProfileValidatorException{
        Logger slog = null;
        // debug mode uses the more verbose level 3, otherwise level 4
        if(debugMode == 1){
            slog= Logger.getLogger(SQLGeocoderStub.class.getName(), Logger.LEVEL_DEBUG);
        }else{
            slog= Logger.getLogger(SQLGeocoderStub.class.getName(), Logger.LEVEL_INFO);
        }
        
        try {
            if (username != null) {
                username = username.toUpperCase();
                if (initializedCountryNameTable.get(username) == null) {
                    log.debug("Initializing CountryNameTable:" + username);
                    initializeCountryNameTable(username);
                }

                String originalCountry = country;
                // No US default is applied here: whatever value the name table does not map aborts
                // the call.
                country =
                        CountryNameTable.getCountryCode2(country);

                if(country == null){
                    GeocoderException e = new GeocoderException();
                    e.description = "Country name not recoganized:" + originalCountry;
                    throw e;
                }

                if (initializedUsers.get(country + ":" + username) == null) {
                    log.debug("Initializing user :"+country + ":"+username);
                    initializeDBUser(username, country);
                }
                
                GeocoderAddress instanceAddr = new GeocoderAddress();
                slog.debug("Input address:");
                String [] addressLines = (String [])inputAddress.getArray();
                // Per-line logging is skipped unless this call's logger is at debug level, so
                // normal runs never loop over the lines.
                if(slog.getLevel() <= Logger.LEVEL_DEBUG && addressLines != null){
                    for(int i = 0 ; i < addressLines.length; i++){
                        slog.debug(addressLines[i]);
                    }
                }
                instanceAddr.unformattedAddressLines = addressLines;
                instanceAddr.country = country;

                // The match mode is uppercased so MatchMode always receives one spelling; a null
                // mode is passed on as is.
                if(matchMode != null){
                    matchMode = matchMode.toUpperCase();
                }
                instanceAddr.matchMode = new MatchMode(matchMode);

                GenericGeocoder geocoder = null;
                geocoder = (GenericGeocoder)geocoders.get(country + ":" + username);

                if (geocoder == null) {
                    GeocoderException e = new GeocoderException();
                    e.description = "Cannot find Geocoder for country:" +
                                                country + " in user " + username;
                    throw e;
                }
                
                AddressParser parser = SQLParserStub.parsers.getParser(country, username);
                if (parser == null) {
                    GeocoderException e = new GeocoderException();
                    e.description = "Cannot find Address Parser for country:" +
                                                country + " in user " + username;
                    throw e;
                }

                // parsing address
                parser.parse(instanceAddr);

                slog.debug("Parsed Address BEGIN");
                slog.debug(instanceAddr.toString());
                slog.debug("Parsed Address END");

                
                ArrayList geocodedResult =
                        geocoder.geocode(instanceAddr);

                GeocoderAddress tempResult;
                // Only the first geocoder result is used; an empty or null result becomes a blank
                // address, which setResult reports as "Not found" unless it carries its own error
                // message.
                if (geocodedResult != null &&
                    geocodedResult.size() > 0) {
                    tempResult = (GeocoderAddress)geocodedResult.get(0);
                } else {
                    tempResult = new GeocoderAddress(); // give a not found message
                }

                setResult(result[0], tempResult);
            }
            else {
                GeocoderException e = new GeocoderException();
                e.description = "Null geocoder data username!";
                throw e;
            }
        } catch (ProfileValidatorException ex) {
            throw ex;
        }
    }

    /**
     * Geocodes the first record of a string in the loadAddresses layout and writes the best match
     * into result[0]. The country comes from the record itself, so the country name table is
     * loaded before loadAddresses converts it. An input with no complete record yields a blank
     * result instead of an exception, and records after the first are ignored.
     */
    public static void geocodeAddress(String addr,String username, SQLParserStub [] result, int debugMode)
            throws IOException, SAXException,
            java.sql.SQLException, XSLException, LBSException,
            ProfileValidatorException {
        Logger slog = null;
        // debug mode uses the more verbose level 3, otherwise level 4
        if(debugMode == 1){
            slog= Logger.getLogger(SQLGeocoderStub.class.getName(), Logger.LEVEL_DEBUG);
        }else{
            slog= Logger.getLogger(SQLGeocoderStub.class.getName(), Logger.LEVEL_INFO);
        }
        try {
            if (username != null) {
                username = username.toUpperCase();
                if (initializedCountryNameTable.get(username) == null) {
                    slog.debug("Initializing CountryNameTable:" + username);
                    initializeCountryNameTable(username);


                }
                ArrayList inputAddr = loadAddresses(addr);

                GeocoderAddress instanceAddr = null;
                ArrayList tempResult = null;
                GeocoderAddress tempAddrResult = null;

                if (inputAddr != null && inputAddr.size() != 0) {
                    instanceAddr = (GeocoderAddress) (inputAddr.get(0));
                    //  check country
                    String originalCountry = instanceAddr.country;
                    // loadAddresses has already turned the country into a code, with unknown names
                    // defaulted to US; the value is mapped once more before the cache key is
                    // formed.
                    instanceAddr.country = CountryNameTable.getCountryCode2(
                            instanceAddr.country);

                    if (instanceAddr.country == null) {
                        GeocoderException e = new GeocoderException();
                        e.description = "Country name not recognized:" +
                                originalCountry;
                        throw e;
                    }

                    // Build the parser and geocoders for this country and user on first use; later
                    // calls find the key and skip this.
                    if (initializedUsers.get(instanceAddr.country + ":" +
                                             username) == null) {
                        initializeDBUser(username, instanceAddr.country);
                    }


                    GenericGeocoder geocoder = null;


                    geocoder =
                            (GenericGeocoder) geocoders.get(instanceAddr.
                            country + ":" + username);


                    if (geocoder == null) {
                        GeocoderException e = new GeocoderException();
                        e.description = "Cannot find Geocoder for country:" +
                                instanceAddr.country + " in user " + username;
                        throw e;
                    }
                    AddressParser parser =
                            SQLParserStub.parsers.getParser(
                            instanceAddr.country, username);

                    if (parser == null) {
                        GeocoderException e = new GeocoderException();
                        e.description = "Cannot find Address Parser for country:" +
                                instanceAddr.country + " in user " + username;
                        throw e;
                    }

                    // parsing address

                    parser.parse(instanceAddr);
                    slog.debug("Parsed Address BEGIN");
                    slog.debug(instanceAddr.toString());
                    slog.debug("Parsed Address END");
                    
                    tempResult = geocoder.geocode(instanceAddr);


                    if (tempResult != null && tempResult.size() > 0) {
                        tempAddrResult = (GeocoderAddress)tempResult.get(0);
                    } else {
                        tempAddrResult = new GeocoderAddress(); // give a not found message
                    }
                } else {
                    // No record could be read from the input, so a blank address is reported as
                    // not found.
                    tempAddrResult = new GeocoderAddress(); // give a not found message
                }
                setResult(result[0], tempAddrResult);
            }
            else {
                GeocoderException e = new GeocoderException();
                e.description = "Null geocoder data username!";
                throw e;
            }
        }catch (ProfileValidatorException ex) {
            throw ex;
        }
    }

    /**
     * Reverse geocodes without an address line by delegating with a null addressLine.
     */
    public static void reverseGeocodeAddress(String username, double longitude,
                                             double latitude,
                                             int targetSRID,
                                             String country,
                                             SQLParserStub [] result)
            throws  IOException, SAXException,
                java.sql.SQLException, XSLException, LBSException,ProfileValidatorException               {
        reverseGeocodeAddress(username, longitude, latitude, targetSRID, null, country, result);
    }

    /**
     * Reverse geocodes a longitude/latitude pair for the given country and user and writes the
     * reverse geocoder's address into result[0]. A negative targetSRID is replaced by the SRID in
     * the country profile, so callers may omit it. The optional addressLine goes to the
     * GeocoderAddress constructor together with the coordinates.
     */
    public static void reverseGeocodeAddress(String username, double longitude,
                                             double latitude,
                                             int targetSRID,
                                             String addressLine,
                                             String country,
                                             SQLParserStub [] result) throws  IOException, SAXException,
                java.sql.SQLException, XSLException, LBSException, ProfileValidatorException {
        if (username != null) {
            username = username.toUpperCase();
            if (initializedCountryNameTable.get(username) == null) {
                log.debug("Initializing CountryNameTable:" + username);
                initializeCountryNameTable(username);
            }

          String originalCountry = country;
          country = CountryNameTable.getCountryCode2(country);
          if(country == null){
              GeocoderException e = new GeocoderException();
              e.description = "Country name not recoganized:" + originalCountry;
              throw e;
          }

          if (initializedUsers.get(country + ":" + username) == null) {
              initializeDBUser(username, country);
          }

          ReverseGeocoder geocoder = null;
          geocoder = (ReverseGeocoder)reverseGeocoders.get(country +
                  ":" + username);
          
          // Resolve a negative SRID from the country profile: with targetSRID -1 and a profile
          // SRID of "4326" the request uses 4326, while a value that fails to parse leaves -1. The
          // geocoder != null guard leaves the missing-geocoder case to the check below.
          if(targetSRID < 0 && geocoder != null){
              CountryProfile prof = geocoder.getCountryProfile(country);
              try{
                  targetSRID = Integer.parseInt(prof.getSrid());
              }catch(Exception e){}
          }
                    
          if (geocoder == null) {
              GeocoderException e = new GeocoderException();
              e.description = "Cannot find Reverse Geocoder for country:" +
                                          country + " in user " + username;
              throw e;
          }
          GeocoderAddress instanceAddr = new GeocoderAddress(longitude, latitude, targetSRID, addressLine);
          instanceAddr.country = country;
          
          GeocoderAddress tempResult = geocoder.reverseGeocode(instanceAddr);

          // write the result back
          setResult(result[0], tempResult);
        }
        else {
            GeocoderException e = new GeocoderException();
            e.description = "Null geocoder data username!";
            throw e;
        }
    }

    /**
     * Copies a geocoded address into the SQL-facing SQLParserStub and converts types for the SQL
     * side: region comes from order1, the booleans become "T" or "F", side also becomes a
     * one-character string, a null match mode becomes "DEFAULT", and a null error message becomes
     * "Not found".
     */
    private static void setResult(SQLParserStub result,
                                  GeocoderAddress tempAddrResult) {
          result.settlement = tempAddrResult.settlement;
          result.municipality = tempAddrResult.municipality;
          result.name = tempAddrResult.name;
          result.intersectStreet = tempAddrResult.intersectStreet;
          result.region = tempAddrResult.order1;
          result.country = tempAddrResult.country;
          result.edgeId = tempAddrResult.edgeId;
          result.errorMessage =
                  (tempAddrResult.errorMessage == null) ? "Not found" :
                  tempAddrResult.errorMessage.toString();
          
          result.houseNumber = tempAddrResult.houseNumber;
          result.percent = tempAddrResult.percent;
          result.postalCode = tempAddrResult.postalCode;
          result.fullPostalCode =tempAddrResult.fullPostalCode;
          result.side = tempAddrResult.side;
          result.street = tempAddrResult.street;
          result.baseName = tempAddrResult.baseName;
          result.streetPrefix = tempAddrResult.streetPrefix;
          result.streetSuffix = tempAddrResult.streetSuffix;
          result.streetType = tempAddrResult.streetType;
          result.sideStr = tempAddrResult.side + "";
          result.streetTypeAttachedStr = tempAddrResult.streetTypeAttached ? "T" : "F";
          result.streetTypeBeforeStr = tempAddrResult.streetTypeBefore ? "T" : "F";
          
          result.matchMode = tempAddrResult.matchMode == null ? "DEFAULT" : tempAddrResult.matchMode.matchModeStr;
          // Coordinates hold longitude at index 0 and latitude at index 1, the same order
          // loadAddresses and putAddressIntoStringBuffer use; without coordinates both come back
          // as 0.
          result.longitude = tempAddrResult.coordinates==null?0:tempAddrResult.coordinates[0];
          result.latitude = tempAddrResult.coordinates==null?0:tempAddrResult.coordinates[1];
          result.matchCode = tempAddrResult.matchCode;
          result.matchVector = tempAddrResult.getMatchVector();
          result.srid = tempAddrResult.srid;
          
          log.debug(tempAddrResult.toString());
    }

    /**
     * Initializes every country listed in the user's profile table by passing a null country.
     */
    private static void initializeDBUser(String username) throws
            SAXException, IOException, java.sql.SQLException, XSLException,
            LBSException, ProfileValidatorException {
      initializeDBUser(username, null);
    }

    /**
     * Builds and caches the address parser, reverse geocoder and generic geocoder for one country,
     * or for every country in the user's gc_country_profile table when country is null. With a
     * null country the marker key is "null:USERNAME", since Java string concatenation renders null
     * that way.
     */
    private static void initializeDBUser(String username, String country) throws
            SAXException, IOException, java.sql.SQLException, XSLException,
            LBSException, ProfileValidatorException {
      if(country != null){
          country = CountryNameTable.getCountryCode2(country);
      }
      username = username.toUpperCase();
      // Returns early when this country and user are already set up, so repeated calls do not
      // rebuild the geocoders.
      if (initializedUsers.get(country + ":" + username) != null) {
            return;
        }

        // Marked up front; only a failed parser load in the catch blocks below removes this key
        // again, so that case is retried on the next call.
        initializedUsers.put(country + ":" + username, username);
        GeocoderConfig config = null;
        ArrayList countryList = null;
        CountryProfileList profiles = null;

        // The shared caches are created on first use here, which is why lookups elsewhere only
        // happen after this method has run.
        if (geocoders == null) {
            geocoders = new Hashtable();
        }
        if (reverseGeocoders == null) {
            reverseGeocoders = new Hashtable();
        }

        if (SQLParserStub.parsers == null) {
            SQLParserStub.parsers = new AddressParserPool();
        }
        config = new GeocoderConfig(75, 4);
        // A null country loads the list of country codes and one profile list for the user; a
        // given country loads only its own profile. The config and the profile list are shared by
        // every geocoder built in this call.
        if(country == null){
            countryList = readCountryList(username);
            profiles = new CountryProfileList(config, username);
        }else{
            profiles = new CountryProfileList(config, username, country);
        }
        if (country == null) {
            
            for (int i = 0; i < countryList.size(); i++) {
                String countryCode = (String)countryList.get(i);
                // Rows with a null or empty code are skipped, and the rest are uppercased so keys
                // match the uppercased codes used by callers.
                if (countryCode == null || countryCode.length() == 0) {
                    continue;
                }
                countryCode = countryCode.toUpperCase();
                
                try {
                  // Reopen the shared connection when needed, since it may have been closed after
                  // the last call.
                  if (conn == null || conn.isClosed()) {
                      conn = (new oracle.jdbc.OracleDriver()).defaultConnection();
                  }
                    SQLParserStub.parsers.addParserFromDB(conn, countryCode, username);
                } catch (Exception ex) {
                    // Only the "null:USERNAME" marker is removed; countries registered earlier in
                    // this loop stay in the caches.
                    initializedUsers.remove(country + ":" + username);
                    throw ex;
                }

                ReverseGeocoder reverseGeocoderForThisCountry = new ReverseGeocoder(config,profiles);
                reverseGeocoders.put(countryCode + ":" + username, reverseGeocoderForThisCountry);

                GenericGeocoder geocoderForThisCountry = new GenericGeocoder(config,
                        SQLParserStub.parsers, profiles, username);
                geocoders.put(countryCode + ":" + username, geocoderForThisCountry);
            }

        } else {

            try {
                if (conn == null || conn.isClosed()) {
                    conn = (new oracle.jdbc.OracleDriver()).defaultConnection();
                }
                // addParserFromDB registers the country's parser in the shared pool, where
                // getParser later finds it by country and user.
                SQLParserStub.parsers.addParserFromDB(conn, country, username);
            } catch (Exception ex) {
                initializedUsers.remove(country + ":" + username);
                throw ex;
            }

            ReverseGeocoder reverseGeocoderForThisCountry = new ReverseGeocoder(config,profiles);
            reverseGeocoders.put(country + ":" + username, reverseGeocoderForThisCountry);

            GenericGeocoder geocoderForThisCountry = new GenericGeocoder(config,
                    SQLParserStub.parsers, profiles, username);

            geocoders.put(country + ":" + username, geocoderForThisCountry);
        }
    }

    /**
     * Loads the user's COUNTRY_NAME parser profile rows into the process-wide CountryNameTable,
     * once per user. The user is recorded only after every row has been read, so a failed query
     * leaves the user unmarked and the next call tries again.
     */
    private static void initializeCountryNameTable(String username) throws
            SAXException, IOException, java.sql.SQLException, XSLException,
            LBSException, ProfileValidatorException {
        username = username.toUpperCase();
        if (initializedCountryNameTable.get(username) != null) {
            return;
        }

      // Reopen the shared connection if needed; in the statement below, double quotes in the name
      // are doubled inside the quoted identifier, so a user A"B is written as "A""B".
      if (conn == null || conn.isClosed()) {
          conn = (new oracle.jdbc.OracleDriver()).defaultConnection();
      }
        // the schema name is quoted so it cannot inject SQL
        PreparedStatement ps = conn.prepareStatement("SELECT * FROM \"" + username.replace("\"", "\"\"")
                + "\".gc_parser_profiles WHERE section_label = 'COUNTRY_NAME'");
        ResultSet profileDef = ps.executeQuery();

        // Each row goes to updateCountryTableDB; the finally block closes the result set and
        // statement even when a row fails to load.
        try {
            while (profileDef.next()) {
                updateCountryTableDB(profileDef);
            }
        } finally {
            profileDef.close();
            ps.close();
        }

        initializedCountryNameTable.put(username, username);
    }

    /**
     * Reads the keywords array from the current profile row and adds it to CountryNameTable as one
     * country entry. A driver error whose message is exactly "Exhausted Resultset" is reported as
     * a missing country name definition, and any other SQL error is rethrown unchanged.
     */
    private static void updateCountryTableDB(ResultSet keywordSet) throws
            SQLException, ProfileValidatorException,
            UnsupportedEncodingException {
        ARRAY profileNode = null;
        OracleResultSet oraRes = (OracleResultSet)keywordSet;

        try {
            profileNode = (ARRAY)oraRes.getArray("keywords");
        } catch (SQLException e) {
            if( e.getMessage().compareTo("Exhausted Resultset") == 0){
                throw new ProfileValidatorException("Country name definition is missing from profile.");
            }else{
                throw e;
            }
        }
        // The array becomes Java strings, and each keyword is re-encoded through UTF-8 bytes in
        // place before the entry is added.
        String[] keywords = (String [])profileNode.getArray();

        for(int i = 0; i < keywords.length; i++){
            keywords[i] = new String(keywords[i].getBytes("UTF-8") ,"UTF-8");
        }

        CountryNameTable.addCountryEntry(keywords);
    }

    // Parse an XML document in string format and return
    // the top of the DOM
    public static XMLDocument parseString(String input) throws IOException,
            SAXException {
        // The input is encoded as UTF-8 bytes before parsing, and a SAXParseException from the
        // parser reaches the caller unchanged.
        oracle.xml.parser.v2.DOMParser parser = null;
        ByteArrayInputStream stream = new ByteArrayInputStream(input.
                getBytes("UTF-8"));
        parser = new oracle.xml.parser.v2.DOMParser();
        // non-validating
        parser.setValidationMode(0);
        try {
            parser.parse(stream);
        } catch (SAXParseException sexc) {
            throw sexc;
        }
        return parser.getDocument();
    }



    /**
     * Builds a GeocoderAddress from a database object by attribute position, leaving a field at
     * its default when its attribute is null. The struct needs at least 30 attributes, since index
     * 29 is read whatever the other values are. Position 0 supplies both the numeric id and the
     * name.
     */
    public static final GeocoderAddress load(STRUCT obj) throws SQLException {
      Datum[] attribute = obj.getOracleAttributes();
      // populate a new address with the attribute values

      GeocoderAddress addr = new GeocoderAddress();
      if (attribute[0] != null) {
          addr.id = attribute[0].longValue();
      }
      if (attribute[0] != null) {
          addr.name = attribute[0].stringValue();
      }
      if (attribute[1] != null) {
          addr.street = attribute[1].stringValue();
      }
      if (attribute[2] != null) {
          addr.intersectStreet = attribute[2].stringValue();
      }
      if (attribute[3] != null) {
            addr.secUnit = attribute[3].stringValue();
          }
      if (attribute[4] != null) {
            addr.builtUpArea = attribute[4].stringValue();
      }
      if (attribute[5] != null) {
            addr.subArea = attribute[5].stringValue();
      }
      if (attribute[6] != null) {
            addr.order8 = attribute[6].stringValue();
      }
      if (attribute[7] != null) {
            addr.order2 = attribute[7].stringValue();
      }
      if (attribute[8] != null) {
            addr.order1 = attribute[8].stringValue();
      }
      if (attribute[9] != null) {
            addr.country = attribute[9].stringValue();
      }
      if (attribute[10] != null) {
            addr.postalCode = attribute[10].stringValue();
      }
      if (attribute[11] != null) {
            addr.postalAddonCode = attribute[11].stringValue();
      }
      if (attribute[12]!= null) {
            addr.fullPostalCode = attribute[12].stringValue();
        }
      if (attribute[13]!= null) {
            addr.lastline = attribute[13].stringValue();
      }
      if (attribute[14]!= null) {
            addr.poBox = attribute[14].stringValue();
      }
      if (attribute[15]!= null) {
            addr.houseNumber = attribute[15].stringValue();
      }
      if (attribute[16]!= null) {
            addr.baseName = attribute[16].stringValue();
      }
      if (attribute[17]!= null) {
            addr.streetType = attribute[17].stringValue();
      }
      boolean stb = false;
      // Street type flags are true when the text starts with T in either case, so "true", "T" and
      // "t" all set them.
      if(attribute[18]!= null) {
          if( attribute[18].stringValue().toUpperCase().startsWith("T")){
                  stb = true;
            }
      }
      addr.streetTypeBefore = stb;
      boolean sta = false;
      if(attribute[19]!= null){
             if(  attribute[19].stringValue().toUpperCase().startsWith("T")){
                  sta = true;
             }
      }
      addr.streetTypeAttached = sta;
      if(attribute[20]!= null){
             addr.streetPrefix = attribute[20].stringValue();
      }
      if(attribute[21]!= null){
             addr.fullStreetPrefix = attribute[21].stringValue();
      }
      if(attribute[22]!= null){
             addr.streetSuffix = attribute[22].stringValue();
      }
      if(attribute[23]!= null){
             addr.fullStreetSuffix = attribute[23].stringValue();
      }
      if(attribute[24]!= null){
             addr.rangeFrom = attribute[24].intValue();
      }
      if(attribute[25]!= null){
             addr.rangeTo = attribute[25].intValue();
      }
      // Only the first character of the side attribute is kept, e.g. "LEFT" gives 'L'.
      if(attribute[26]!= null){
             addr.side = attribute[26].stringValue().charAt(0);
      }
      if(attribute[27]!= null){
             addr.percent = attribute[27].doubleValue();
      }
      if(attribute[28]!= null){
             addr.edgeId = attribute[28].longValue();
      }
      if(attribute[29]!= null){
             addr.errorMessage = new StringBuffer(attribute[29].stringValue());
      }
      return addr;
    }


    /**
     * Get the OracleSQL type name. The name is used by the
     * driver to determine the mapping from this object type to object
     * at the time of SQL I/O.
     * @return the name of this Oracle object in database
     */
    public String getSQLTypeName()
            throws SQLException {
        // Returns the type name captured by the last readSQL call, or null for an instance that
        // was never read from the database.
        return sql_type;
    }

    /**
     * Read data from the SQL stream. An Oracle object must read
     * its attributes in the order of database definition.
     * @param  stream The input stream from which the object will be read.
     * @param  typeName The name of this Oracle object in the type system.
     */
    public void readSQL(SQLInput stream, String typeName)
            throws SQLException {
        // Reads latitude, longitude, matchCode and stringScore in that order; writeSQL uses the
        // same order, and both must follow the attribute order of the database type.
        sql_type = typeName;
        latitude = stream.readDouble();
        longitude = stream.readDouble();
        matchCode = stream.readInt();
        stringScore = stream.readInt();
    }

    /**
     * Write data to the SQL stream. An Oracle object must write
     * its attributes in the order of database definition.
     * @param  stream The stream to which this object will be written.
     */
    public void writeSQL(SQLOutput stream)
            throws SQLException {
        // Writes in the same order readSQL reads, so a value read and written back keeps each
        // attribute in its slot.
        stream.writeDouble(latitude);
        stream.writeDouble(longitude);
        stream.writeInt(matchCode);
        stream.writeInt(stringScore);
    }

    /**
     * Splits a string of ';'-terminated fields into GeocoderAddress records with a state machine
     * whose state is the field position, 0 to 31, as listed above putAddressIntoStringBuffer. A
     * backslash makes the next character literal, and every value is uppercased. A record ends
     * after a non-empty customer address at position 3 or after the SRID field at position 31.
     * Text after the last complete record is dropped, and an input that SQLParserStub.isNull
     * accepts gives an empty list.
     */
    public static ArrayList loadAddresses(String address) throws  GeocoderException{
        final int ID = 0;
        final int COUNTRY = 1;
        final int MATCHMODE = 2;
        final int CUSTOMERADDRESS = 3;
        final int NAME = 4;
        final int STREET = 5;
        final int INTERSECT_STREET = 6;
        final int SEC_UNIT = 7;
        final int SUB_AREA_NAME = 8;
        final int BUILT_UP_AREA = 9;
        final int REGION = 10;

        final int POSTAL_CODE = 11;
        final int POSTAL_ADDON_CODE = 12;
        final int POSTAL_CODE_FULL = 13;

        final int PO_BOX = 14;
        final int HOUSENUMBER = 15;
        final int BASE_NAME = 16;
        final int STREET_TYPE = 17;
        final int STREET_TYPE_BEFORE = 18;
        final int STREET_TYPE_ATTACHED = 19;
        final int STREET_PREFIX = 20;
        final int STREET_SUFFIX = 21;
        final int SIDE = 22;
        final int PERCENT = 23;
        final int EDGE_ID = 24;
        final int ERROR_MESSAGE = 25;
        final int MATCH_CODE = 26;
        final int LASTLINE = 27;

        final int LONGITUDE = 28;
        final int LATITUDE = 29;
        final int SRID = 31;

        ArrayList addresses = new ArrayList(20);
        
        if(SQLParserStub.isNull(address)){
            return addresses;
        }
        
        StringBuffer val = new StringBuffer(100);
        GeocoderAddress currentAddress = new GeocoderAddress();
        int currentState = 0;

        // Each character either escapes the next one, ends the current field on ';', or is
        // collected into val.
        for(int i = 0 ; i < address.length(); i++){
            char c = address.charAt(i);
            // inside the customer address an escaped ':' is kept for the line splitting below
            if(c == '\\' && !(currentState == CUSTOMERADDRESS && address.charAt(i+1) == ':')){
                // The escaped character is appended literally, so "A\;B" yields the value A;B
                // instead of ending the field.
                c = address.charAt(++i);
                val.append(c);
            }else if(c == ';'){
                // Uppercasing happens once per field, before any conversion, so country names,
                // match modes and T/F flags are all compared in upper case.
                String value = val.toString().toUpperCase();
                switch(currentState){
                case ID:
                    // Numeric fields that fail to parse keep the address's default silently; an id
                    // of "X1" leaves id unchanged.
                    try {
                        currentAddress.id = Long.
                                parseLong(value);
                    }
                    catch (Exception e) {
                    }
                    break;
                case COUNTRY:
                    // Names the country table does not know fall back to US here, unlike the entry
                    // points, which reject unknown names.
                    currentAddress.country = CountryNameTable.
                            getCountryCode2(value);
                    if (currentAddress.country == null) {
                        currentAddress.country = "US";
                    }
                    break;
                case MATCHMODE:
                    currentAddress.matchMode = new MatchMode(value);
                    break;
                case CUSTOMERADDRESS:
                    // A non-empty customer address ends the record: the value is split on
                    // unescaped ':' into unformatted lines, so "12 MAIN ST:BOSTON MA:" gives two
                    // lines. Only text followed by ':' becomes a line, so trailing text without
                    // one is dropped, and a value with no ':' sets no lines. The state resets to 0
                    // and continue skips the increment below.
                    if (value.length() > 0) {
                        StringBuffer tempStrbuf = new StringBuffer(100);
                        ArrayList tempList = new ArrayList(5);
                        for (int l = 0; l < value.length(); l++) {
                            char tempByte = value.charAt(l);
                            if (tempByte == '\\' && l + 1 < value.length() &&
                                value.charAt(l + 1) == ':') {
                                tempByte = ':';
                                tempStrbuf.append(tempByte);
                                l++;
                            }
                            else {
                                if (tempByte == ':') {
                                    tempList.add(tempStrbuf.toString());
                                    tempStrbuf.delete(0, tempStrbuf.length());
                                }
                                else {
                                    tempStrbuf.append(value.charAt(l));
                                }
                            }
                        }
                        if (tempList.size() > 0) {
                            currentAddress.unformattedAddressLines =
                                    new String[tempList.size()];
                            for (int m = 0; m < tempList.size(); m++) {
                                currentAddress.unformattedAddressLines[m] = (String)
                                        tempList.get(m);
                            }
                        }
                        addresses.add(currentAddress);
                        currentState = 0;
                        val.delete(0, val.length());
                        currentAddress = new GeocoderAddress();
                        continue;
                    }
                    // An empty customer address falls through to the structured fields starting at
                    // position 4.
                    break;
                case NAME:
                    currentAddress.name = value;
                    break;
                case STREET:
                    currentAddress.street = value;
                    break;
                case INTERSECT_STREET:
                    currentAddress.intersectStreet = value;
                    break;
                case SEC_UNIT:
                    currentAddress.secUnit = value;
                    break;
                case SUB_AREA_NAME:
                    currentAddress.subArea = value;
                    break;
                case BUILT_UP_AREA:
                    currentAddress.builtUpArea = value;
                    break;
                case REGION:
                    currentAddress.order1 = value;
                    break;
                case POSTAL_CODE:
                    currentAddress.postalCode = value;
                    break;
                case POSTAL_ADDON_CODE:
                    currentAddress.postalAddonCode = value;
                    break;
                case POSTAL_CODE_FULL:
                    currentAddress.fullPostalCode = value;
                    break;
                case PO_BOX:
                    currentAddress.poBox = value;
                    break;
                case HOUSENUMBER:
                    currentAddress.houseNumber = value;
                    // For string input, fullHouseNumber is set to the same value as houseNumber.
                    currentAddress.fullHouseNumber =
                            currentAddress.
                            houseNumber;
                    break;
                case BASE_NAME:
                    currentAddress.baseName = value;
                    break;
                case STREET_TYPE:
                    currentAddress.streetType = value;
                    break;
                case STREET_TYPE_BEFORE:
                    // Only an exact "T" after uppercasing sets the flag, so "t" counts but "true"
                    // does not.
                    currentAddress.streetTypeBefore = value.equals("T");
                    break;
                case STREET_TYPE_ATTACHED:
                    currentAddress.streetTypeAttached = value.equals("T");
                    break;
                case STREET_PREFIX:
                    currentAddress.streetPrefix = value;
                    break;
                case STREET_SUFFIX:
                    currentAddress.streetSuffix = value;
                    break;
                case SIDE:
                    // An empty side becomes the character 0.
                    currentAddress.side = value.length() > 0 ? value.charAt(0) : 0;
                    break;
                case PERCENT:
                    try {
                        currentAddress.percent = Double.parseDouble(value);
                    }
                    catch (Exception e) {
                    }
                    break;
                case EDGE_ID:
                    try {
                        currentAddress.edgeId = Long.parseLong(value);
                    }
                    catch (Exception e) {
                    }
                    break;
                case ERROR_MESSAGE:
                    currentAddress.errorMessage = new StringBuffer(value);
                    break;
                case MATCH_CODE:
                    try {
                        currentAddress.matchCode = Integer.parseInt(value);
                    }
                    catch (Exception e) {
                    }
                    break;
                case LASTLINE:
                    currentAddress.lastline = value;
                    break;
                case LONGITUDE:
                    // optional
                    if (!SQLParserStub.isNull(value)) {
                        currentAddress.coordinates = new double[2];
                        try {
                            currentAddress.coordinates[0] = Double.parseDouble(value);
                        }catch (Exception e) {
                        }
                    }
                    break;
                case LATITUDE:
                    // Latitude is stored only when a longitude created the array; a latitude on
                    // its own is ignored.
                    if(!SQLParserStub.isNull(value) && currentAddress.coordinates != null){
                        try{
                            currentAddress.coordinates[1] = Double.parseDouble(value);
                        }catch(Exception e){
                        }
                    }
                    break;
                // Position 30, the match vector, has no case and only advances the state; the SRID
                // field closes the record without assigning its value to the address.
                case SRID:
                    addresses.add(currentAddress);
                    currentState = 0;
                    val.delete(0, val.length());
                    currentAddress = new GeocoderAddress();
                    continue;
                }
                // Every other field advances to the next position and clears the collected text.
                currentState ++;
                val.delete(0, val.length());
            }else{
                val.append(c);
            }
        }
        return addresses;
    }


    // add escape chars for '\',';',':' in the values
    static String escape(String value){
        // Null becomes the empty string so absent fields serialize as empty; other strings get a
        // backslash before each '\', ';' and ':', so "A;B:C" becomes "A\;B\:C", and strings
        // without those characters are returned unchanged.
        if(value == null){
            return "";
        }

        if(value.indexOf( "\\") < 0 && value.indexOf( ";") < 0 && value.indexOf( ":") < 0){
            return value;
        }else{
            StringBuffer buf = new StringBuffer(value.length()+2);
            for(int i = 0 ; i < value.length(); i++){
                char ch = value.charAt(i);
                // always needs escape for '\' and ';' and ':'
                if(ch == '\\' || ch == ';' || ch == ':'){
                    buf.append("\\" + value.charAt(i));
                }else{
                    buf.append(value.charAt(i));
                }
            }
            return buf.toString();
        }
    }


    // 0 ID              : user input id
    // 1 Country
    // 2 MatchMode
    // 3 CustomerAddress : if present, all other fields are omitted
    // 4 Name
    // 5 Street
    // 6 IntersectStreet
    // 7 SecUnit
    // 8 Settlement
    // 9 Municipality
    // 10 Region
    // 11 Postal Code
    // 12 Postal Addon
    // 13 Full Postal
    // 14 PO Box
    // 15 House Number
    // 16 Base Name
    // 17 Street Type
    // 18 Street Type Before
    // 19 Street Type Attached
    // 20 Street Prefix
    // 21 Street Suffix
    // 22 Side
    // 23 Percent
    // 24 Edge
    // 25 Error Message
    // 26 Match Code
    // 27 Lastline
    // 28 Longitude
    // 29 Latitude
    // 30 Match Vector
    // 31 SRID

    public static void putAddressIntoStringBuffer(StringBuffer buf, GeocoderAddress addr){

        // Appends one record in the positional layout listed above, each field ended by ';', so a
        // full record ends with its 32nd ';' after the SRID. Strings pass through escape, booleans
        // become T or F, and numeric fields are written in Java's default text form.
        buf.append( addr.id );
        buf.append( ';' );
        buf.append( escape(addr.country) );
        buf.append( ';' );
        buf.append( escape( addr.matchMode != null ? addr.matchMode.matchModeStr : "DEFAULT") );
        buf.append( ';');
        // With unformatted lines, each escaped line is followed by ':' and the record stops after
        // position 3, matching loadAddresses, which ends a record after a non-empty customer
        // address.
        if(addr.unformattedAddressLines != null && addr.unformattedAddressLines.length > 0){
            for(int i = 0 ; i < addr.unformattedAddressLines.length; i++){
                buf.append(escape(addr.unformattedAddressLines[i])).append( ':' );
            }
            buf.append( ';');
            return;
        }else{
            // Otherwise position 3 is left empty and the structured fields follow.
            buf.append( ';' );
        }
        buf.append( escape( addr.name ) );
        buf.append( ';' );
        buf.append( escape( addr.street ) );
        buf.append( ';' );
        buf.append( escape( addr.intersectStreet ) );
        buf.append( ';' );
        buf.append( escape(addr.secUnit) );
        buf.append( ';' );
        buf.append( escape( addr.settlement ) );
        buf.append( ';' );
        buf.append( escape( addr.municipality ) );
        buf.append( ';' );
        // The region is written from getRegion(), and loadAddresses reads this position back into
        // order1.
        buf.append( escape( addr.getRegion() ) );
        buf.append( ';' );
        buf.append( escape( addr.postalCode ) );
        buf.append( ';' );
        buf.append( escape( addr.postalAddonCode ) );
        buf.append( ';' );
        buf.append( escape( addr.fullPostalCode ) );
        buf.append( ';' );
        buf.append( escape(addr.poBox) );
        buf.append( ';' );
        buf.append( escape( addr.houseNumber ) );
        buf.append( ';' );
        buf.append( escape( addr.baseName ) );
        buf.append( ';' );
        buf.append( escape( addr.streetType ) );
        buf.append( ';' );
        buf.append( addr.streetTypeBefore ? "T" : "F");
        buf.append( ';' );
        buf.append( addr.streetTypeAttached ? "T" : "F");
        buf.append( ';' );
        buf.append( escape( addr.streetPrefix ) );
        buf.append( ';' );
        buf.append( escape( addr.streetSuffix ) );
        buf.append( ';' );
        // side is a char and percent, edgeId and matchCode are numbers, so they are appended
        // without escaping.
        buf.append( addr.side );
        buf.append( ';' );
        buf.append( addr.percent );
        buf.append( ';' );
        buf.append( addr.edgeId );
        buf.append( ';' );
        // need escape for error message since it may contain ',./\';:' etc.
        buf.append( addr.errorMessage != null ? escape(addr.errorMessage.toString()) : "" );
        buf.append( ';' );

        buf.append( addr.matchCode);
        buf.append( ';' );
        buf.append( escape(addr.lastline) );
        buf.append( ';' );
        // Missing coordinates write two empty fields, otherwise longitude then latitude each
        // followed by ';'; either way positions 28 and 29 are closed here.
        buf.append( addr.coordinates == null ? ";;" : (addr.coordinates[0] + ";" + addr.coordinates[1] + ";") );

        // The match vector fills position 30, which loadAddresses skips when reading.
        buf.append( addr.getMatchVector() );
        buf.append( ';' );

        buf.append( addr.srid );
        buf.append( ';' );
    }

    /**
     * Replaces the shared connection used by the initialization helpers; a null or closed
     * connection is swapped for the default connection on its next use.
     */
    public static void setConnection(Connection newConn){
        conn = newConn;
    }
    
    /**
     * Returns every country_code_2 value from the user's gc_country_profile table in result order;
     * null values are kept here and skipped by initializeDBUser.
     */
    private static ArrayList readCountryList(String username) throws java.sql.SQLException{
        if (conn == null || conn.isClosed()) {
            conn = (new oracle.jdbc.OracleDriver()).defaultConnection();
        }
      ArrayList countryList = new ArrayList( 20 );
      // the schema name is quoted so it cannot inject SQL
      PreparedStatement ps = conn.prepareStatement("select country_code_2 from \"" + username.replace("\"", "\"\"") + "\"." + "gc_country_profile");
      ResultSet profileNames = ps.executeQuery();

      // The finally block closes the result set and statement even if reading a row fails.
      try {
          while (profileNames.next()) {
              countryList.add(profileNames.getString(1));
          }
      } finally {
          profileNames.close();
          ps.close();
      }
      return countryList;
    }

}
