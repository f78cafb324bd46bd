/*
 * Parses a free-form address with a country-specific GenericAddressParser and returns its parts
 * through a database object type that JDBC maps onto this class. Each parseAddress overload builds
 * a GeocoderAddress: one from an XML geocode request string, the other from an ARRAY of address
 * lines. It then gets or creates a parser in the static pool keyed by country and upper-cased
 * profile, runs it, and copies the parsed fields into rets[0]. readSQL and writeSQL move the
 * attributes in one fixed order that must match the database type. Database connections and the
 * array descriptor come from the driver's default connection, and the reused ones are kept in
 * static fields.
 */
package oracle.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SQLParserStub is a mapping between a parsed address object in the database and a Java object
 */
public class SQLParserStub implements SQLData {
  //attributes of the database object
  public int id = 0;
  /**
   * Together with the fields below up to srid, these mirror the object type's attributes; readSQL
   * and writeSQL fix their order.
   */
  public String name = null;
  public String street = null;
  public String intersectStreet = null;
  public String secUnit = null;
  public String settlement = null;
  public String municipality = null;
  public String region = null;
  public String country = null;
  public String postalCode = null;
  public String postalAddonCode = null;
  public String fullPostalCode = null;
  public String poBox = null;
  public String houseNumber = null;
  public String baseName = null;
  public String streetType = null;
  /**
   * Hold the two boolean flags below as "T" or "F", the form in which they are written to the
   * database.
   */
  public String streetTypeBeforeStr = null;
  public String streetTypeAttachedStr = null;
  public String streetPrefix = null;
  public String streetSuffix = null;
  /**
   * Text form of side; a side that was never set gives a single space.
   */
  public String sideStr = null;
  public double percent = 0;
  public long edgeId = 0;
  public String errorMessage = null;

  public int matchCode = 0;
  public String matchMode = "DEFAULT";
  public String[] addressLines = null;
  public double latitude = 0.0;
  public double longitude = 0.0;
  public int srid=0;
  public String matchVector = null;

  /**
   * Type name given to readSQL and returned by getSQLTypeName; it is null on an instance that was
   * never read.
   */
  String sql_type = null;
  /**
   * Shared parser cache, created on the first parseAddress call that finds it null.
   */
  static AddressParserPool parsers = null;
  String[] unformattedAddressLines = null;
  String unformattedAddress = null;
  public boolean streetTypeBefore = false;
  public boolean streetTypeAttached = false;
  public char side = ' ';

  /**
   * Shared by the ARRAY overload of parseAddress, readSQL and writeSQL; whichever runs first
   * creates it from the driver's default connection.
   */
  static Connection conn = null;
  /**
   * Describes MDSYS.SDO_KEYWORDARRAY, the type written as the second attribute; it is built once
   * from conn.
   */
  static ArrayDescriptor aDescriptor = null;

  /**
   * Only rets[0] is filled, so rets needs at least one element, already created. The input must be
   * an XML geocode request, and only its first input_location is parsed.
   */
  public static void parseAddress(String userInputAddress, String defaultCountry, String parserProfile, SQLParserStub[] rets) throws SQLException, XSLException, GeocoderException, IOException, SAXException, ProfileValidatorException
  {
    // Upper-casing makes the profile part of the pool key case-insensitive, so "us" and "US" share
    // one parser.
    if (parserProfile != null) parserProfile = parserProfile.toUpperCase();
    // Round-trips the input through UTF-8 bytes before the XML is parsed from the resulting
    // string.
    byte[] inputBytes = userInputAddress.getBytes("UTF-8");
    String utf8String = new String(inputBytes,"UTF-8");

    rets[0].unformattedAddress = utf8String;

    GeocoderAddress in_add;
    NodeList inputList = parseString(rets[0].unformattedAddress).selectNodes("/geocode_request/address_list/input_location");

    // The request must contain at least one input_location; the parser later fills in_add in
    // place, and the fields below are copied from it.
    in_add = XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLNode) inputList.item(0));

    // Kept only on this Java object; writeSQL does not send the unformatted lines.
    rets[0].unformattedAddressLines = in_add.getUnformattedAddressLines();

    // A default connection is fetched on every call, but it is used only when a new parser must be
    // built.
    Connection oconn = new OracleDriver().defaultConnection();
    GenericAddressParser p = null;
    try
    {
        // While parsers is still null this call throws NullPointerException, which is handled
        // below by creating the pool.
        p = (GenericAddressParser)parsers.getParser(defaultCountry,parserProfile);

        if (p==null)
        {
          p = new GenericAddressParser(new AddressFormatProfile(defaultCountry, oconn, parserProfile));

          parsers.addParser(defaultCountry,parserProfile,p);
        }
    }
    catch (NullPointerException e)
    {
      // First use: create the pool and cache the new parser under this country and profile.
      parsers = new AddressParserPool();

      p = new GenericAddressParser(new AddressFormatProfile(defaultCountry, oconn, parserProfile));

      parsers.addParser(defaultCountry,parserProfile,p);

    }

    p.parse(in_add);

    rets[0].name = in_add.name;
    rets[0].street = in_add.street;
    rets[0].intersectStreet = in_add.intersectStreet;
    rets[0].secUnit = in_add.secUnit;
    // A blank subArea leaves municipality as it was and puts builtUpArea in settlement; otherwise
    // subArea is the settlement and builtUpArea the municipality. Example: subArea "Downtown" with
    // builtUpArea "Springfield" gives settlement Downtown and municipality Springfield.
    if(isNull(in_add.subArea))
    {
      rets[0].settlement = in_add.builtUpArea;
    }else{
      rets[0].settlement = in_add.subArea;
      rets[0].municipality = in_add.builtUpArea;
    }
    rets[0].region = in_add.order1;
    rets[0].country = in_add.country;
    rets[0].postalCode = in_add.postalCode;
    rets[0].postalAddonCode = in_add.postalAddonCode;
    rets[0].fullPostalCode = in_add.fullPostalCode;
    rets[0].poBox = in_add.poBox;
    rets[0].houseNumber = in_add.houseNumber;
    rets[0].baseName = in_add.baseName;
    rets[0].streetType = in_add.streetType;
    rets[0].streetTypeBefore = in_add.streetTypeBefore;
    // Converted to "T" or "F" because the database attribute is a string.
    if (rets[0].streetTypeBefore) rets[0].streetTypeBeforeStr = "T";
    else rets[0].streetTypeBeforeStr = "F";
    rets[0].streetTypeAttached = in_add.streetTypeAttached;
    if (rets[0].streetTypeAttached) rets[0].streetTypeAttachedStr = "T";
    else rets[0].streetTypeAttachedStr = "F";
    rets[0].streetPrefix = in_add.streetPrefix;
    rets[0].streetSuffix = in_add.streetSuffix;
    rets[0].side = in_add.side;
    rets[0].sideStr = String.valueOf(in_add.side);
    rets[0].percent = in_add.percent;
    rets[0].edgeId = in_add.edgeId;
    // A null errorMessage on the address leaves this field null.
    try
    {
      rets[0].errorMessage = in_add.errorMessage.toString();
    }catch(NullPointerException e)
    {
      rets[0].errorMessage = null;
    }
  }

  /**
   * Works like the String overload, except that the lines come straight from the ARRAY without XML
   * parsing, the country is preset to defaultCountry, and the static conn is reused across calls.
   */
  public static void parseAddress(ARRAY userInputAddress, String defaultCountry, String parserProfile, SQLParserStub[] rets) throws SQLException, XSLException, GeocoderException, IOException, SAXException, ProfileValidatorException
  {
    if (parserProfile != null) parserProfile = parserProfile.toUpperCase();
    // The ARRAY elements must be strings, since getArray's result is cast to String[].
    String[] addressLines = (String[])userInputAddress.getArray();

    GeocoderAddress in_add = new GeocoderAddress();
    in_add.unformattedAddressLines = addressLines;
    in_add.country = defaultCountry;

    GenericAddressParser p = null;

    if (conn == null)
    {
      conn = new OracleDriver().defaultConnection();
    }

    try
    {
      p = (GenericAddressParser)parsers.getParser(defaultCountry,parserProfile);
      if (p == null) {
        p = new GenericAddressParser(new AddressFormatProfile(defaultCountry, conn, parserProfile));
        parsers.addParser(defaultCountry,parserProfile,p);
      }
    }
    catch (NullPointerException e)
    {
      parsers = new AddressParserPool();
      p = new GenericAddressParser(new AddressFormatProfile(defaultCountry, conn, parserProfile));
      parsers.addParser(defaultCountry,parserProfile,p);

    }

    p.parse(in_add);

    rets[0].name = in_add.name;
    rets[0].street = in_add.street;
    rets[0].intersectStreet = in_add.intersectStreet;
    rets[0].secUnit = in_add.secUnit;
    // Same settlement and municipality rule as in the String overload.
    if(isNull(in_add.subArea))
    {
      rets[0].settlement = in_add.builtUpArea;
    }else{
      rets[0].settlement = in_add.subArea;
      rets[0].municipality = in_add.builtUpArea;
    }
    rets[0].region = in_add.order1;
    rets[0].country = in_add.country;
    rets[0].postalCode = in_add.postalCode;
    rets[0].postalAddonCode = in_add.postalAddonCode;
    rets[0].fullPostalCode = in_add.fullPostalCode;
    rets[0].poBox = in_add.poBox;
    rets[0].houseNumber = in_add.houseNumber;
    rets[0].baseName = in_add.baseName;
    rets[0].streetType = in_add.streetType;
    rets[0].streetTypeBefore = in_add.streetTypeBefore;
    if (rets[0].streetTypeBefore) rets[0].streetTypeBeforeStr = "T";
    else rets[0].streetTypeBeforeStr = "F";
    rets[0].streetTypeAttached = in_add.streetTypeAttached;
    if (rets[0].streetTypeAttached) rets[0].streetTypeAttachedStr = "T";
    else rets[0].streetTypeAttachedStr = "F";
    rets[0].streetPrefix = in_add.streetPrefix;
    rets[0].streetSuffix = in_add.streetSuffix;
    rets[0].side = in_add.side;
    rets[0].sideStr = String.valueOf(in_add.side);
    rets[0].percent = in_add.percent;
    rets[0].edgeId = in_add.edgeId;
    try
    {
      rets[0].errorMessage = in_add.errorMessage.toString();
    }catch(NullPointerException e)
    {
      rets[0].errorMessage = null;
    }
  }

  /**
   * Encodes the request as UTF-8 bytes and parses them with validation off and every external
   * entity resolving to empty input. A SAXParseException is printed with its position and
   * rethrown; other parse errors propagate unchanged.
   */
  public static XMLDocument parseString(String request) throws java.io.IOException, SAXException{
    DOMParser domParser = null;
    ByteArrayInputStream br = new ByteArrayInputStream(request.getBytes("UTF-8"));

    domParser = new DOMParser();
    domParser.setValidationMode(0);
    // external entities and DTDs resolve to empty input
    domParser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    try {
      domParser.parse(br);
    } catch (SAXParseException spe) {
      System.out.println(xmlError(spe));
      throw spe;
    }

    return domParser.getDocument();
  }

  /**
   * Joins the system id, line, column and message into three lines of text for console output.
   */
  private static String xmlError(SAXParseException e){
    int line = e.getLineNumber();
    int character = e.getColumnNumber();
    String file = e.getSystemId();
    String message = e.getMessage();
    StringBuilder xmlErrorSB = new StringBuilder();

    xmlErrorSB.append("XML parse error in file ");
    xmlErrorSB.append(file);
    xmlErrorSB.append("\n");
    xmlErrorSB.append("at line ");
    xmlErrorSB.append(line);
    xmlErrorSB.append(", character ");
    xmlErrorSB.append(character);
    xmlErrorSB.append("\n");
    xmlErrorSB.append(message);

    return xmlErrorSB.toString();
  }

  public String getSQLTypeName() throws SQLException
  {
    return sql_type;
  }

  /**
   * The reads must match the database type's attributes exactly and in order; the keyword array in
   * second place is read and discarded, and longitude is read before latitude.
   */
  public void readSQL(SQLInput stream, String typeName) throws SQLException
  {
    if (conn == null)
    {
      conn = new OracleDriver().defaultConnection();
    }
    if (aDescriptor == null)
    {
      aDescriptor = new ArrayDescriptor("MDSYS.SDO_KEYWORDARRAY",conn);
    }

    sql_type = typeName;
    id = stream.readInt();
    stream.readArray();
    name = stream.readString();
    street = stream.readString();
    intersectStreet = stream.readString();
    secUnit = stream.readString();
    settlement = stream.readString();
    municipality = stream.readString();
    region = stream.readString();
    country = stream.readString();
    postalCode = stream.readString();
    postalAddonCode = stream.readString();
    fullPostalCode = stream.readString();
    poBox = stream.readString();
    houseNumber = stream.readString();
    baseName = stream.readString();
    streetType = stream.readString();
    streetTypeBeforeStr = stream.readString();
    streetTypeAttachedStr = stream.readString();
    streetPrefix = stream.readString();
    streetSuffix = stream.readString();
    sideStr = stream.readString();
    percent = stream.readDouble();
    edgeId = stream.readLong();
    errorMessage = stream.readString();
    matchCode = stream.readInt();
    matchMode = stream.readString();
    longitude = stream.readDouble();
    latitude = stream.readDouble();
    matchVector = stream.readString();
    srid = stream.readInt();
  }

  /**
   * Writes the same attribute sequence that readSQL reads; the second attribute is always a
   * keyword ARRAY built with a null element array, whatever was read in.
   */
  public void writeSQL(SQLOutput stream) throws SQLException
  {
    if (conn == null)
    {
      conn = new OracleDriver().defaultConnection();
    }
    if (aDescriptor == null)
    {
      aDescriptor = new ArrayDescriptor("MDSYS.SDO_KEYWORDARRAY",conn);
    }

    stream.writeInt(id);
    stream.writeArray(new ARRAY(aDescriptor, conn, null));
    stream.writeString(name);
    stream.writeString(street);
    stream.writeString(intersectStreet);
    stream.writeString(secUnit);
    stream.writeString(settlement);
    stream.writeString(municipality);
    stream.writeString(region);
    stream.writeString(country);
    stream.writeString(postalCode);
    stream.writeString(postalAddonCode);
    stream.writeString(fullPostalCode);
    stream.writeString(poBox);
    stream.writeString(houseNumber);
    stream.writeString(baseName);
    stream.writeString(streetType);
    stream.writeString(streetTypeBeforeStr);
    stream.writeString(streetTypeAttachedStr);
    stream.writeString(streetPrefix);
    stream.writeString(streetSuffix);
    stream.writeString(sideStr);
    stream.writeDouble(percent);
    stream.writeLong(edgeId);
    stream.writeString(errorMessage);
    stream.writeInt(matchCode);
    stream.writeString(matchMode);
    stream.writeDouble(longitude);
    stream.writeDouble(latitude);
    stream.writeString(matchVector);
    stream.writeInt(srid);
  }

  /**
   * True for null or whitespace-only text, for example "  ".
   */
  public static boolean isNull(String str)
  {
    return (str == null || str.trim().length() == 0);
  }
}
