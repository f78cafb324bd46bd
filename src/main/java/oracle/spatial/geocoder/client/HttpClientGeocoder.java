/*
 * Turns GeocoderAddress objects into an XML geocode request, posts it over HTTP as the form
 * parameter xml_request, and turns the XML reply back into GeocoderAddress results. Both geocode
 * and batchGeocode follow the same path: addressToXMLString for each address, then sendRequest,
 * parseString and getResult. Inside attribute values, quotes are escaped by attributeValue, and
 * UTFEncode then rewrites any character inside a quoted run that isSafe rejects as a numeric
 * character reference. The proxy and credential fields are read on every request.
 */
package oracle.spatial.geocoder.client;

import java.io.CharArrayReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.LBSException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

import java.util.Base64;

/**
 * Vendor-specific implementation of the geocoder client interface
 * for the E-Location service.
 */
public class HttpClientGeocoder implements GeocoderClient
{
  /**
   * Target of the POST; used as the whole URL without a proxy, or as the file part of a proxy URL.
   */
  String geocoderURLStr;
  String proxyHost = null;
  int proxyPort = 80;
  /**
   * When the username is non-null, each request carries a Basic Proxy-Authorization header built
   * from "username:password".
   */
  String proxyUsername = null;
  String proxyPassword = null;

  /**
   * Constructor that creates a new HTTP geocoder client.
   * @param geocoderURLStr
   *   The base URL to the geocoding servlet. The geocoding XML request
   *   is posted to this URL as a form parameter named
   *   "xml_request".
   *   The servlet should service an HTTP POST request (with form
   *   encoding) and return an XML-formatted response.
   * @param proxyHost
   *   The proxy host to route HTTP protocol traffic, or
   *   null if no proxy is required.
   * @param proxyPort
   *   The port to connect to on <code>proxyHost</code>
   *   (ignored if <code>proxyHost</code> is null).
   */
  public HttpClientGeocoder(String geocoderURLStr, String proxyHost,
      int proxyPort)
  {
    this.geocoderURLStr = geocoderURLStr;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
  }

  public ArrayList geocode(GeocoderAddress address)
    throws LBSException
  {
    // A single address is still wrapped in address_list, so the reply has the same shape as a
    // batch reply.
    String message =
       "<?xml version=\"1.0\" standalone=\"yes\"?>" +
         "  <geocode_request vendor=\"elocation\">" +
           "    <address_list>" +
             addressToXMLString(address) +
           "    </address_list>" +
         "  </geocode_request>";

    String responseStr = null;

    try 
    {
      // Any failure while connecting, writing or reading is wrapped in an LBSException.
      responseStr = sendRequest(message);
    }
    catch (Exception e)
    {
      throw new LBSException("Error in sending request to elocation server.",
        e);
    }

    XMLDocument document = null;
    try
    {
      document = parseString(responseStr);  
    }
    catch (Exception e)
    {
      // The raw reply goes into the message, so a non-XML reply can be seen by the caller.
      throw new LBSException("Cannot parse the response:"+responseStr,e);
    }
    
    // Drops the reference so the reply text can be collected while the results are built.
    responseStr = null;

    // getResult throws an LBSException when the reply root is an error element.
    ArrayList result =  getResult(document);
    
    if (result == null || result.size() == 0)
    {
      return new ArrayList(); 
    }

    else
    {
      // getResult yields one inner list per geocode element; for one input, the first list holds
      // its matches, or a single entry carrying only the id.
      return (ArrayList) result.get(0);
    }
  }

  public ArrayList batchGeocode(ArrayList addresses)
    throws LBSException
  {
    // A null or empty batch returns an empty list without any network call.
    if (addresses == null || addresses.size() == 0)
    {
      return new ArrayList();
    }

    String message =
       "<?xml version=\"1.0\" standalone=\"yes\"?>" +
         "  <geocode_request vendor=\"elocation\">" +
           "    <address_list>";

    // Each address becomes its own input_location element carrying its id, and that id is copied
    // onto every result built from the matching reply element.
    for (int i = 0; i < addresses.size(); i++)
    {
      GeocoderAddress address = (GeocoderAddress)addresses.get(i);
      message += addressToXMLString(address);
    }

    message += "    </address_list>" + "</geocode_request>";

    String responseStr = null;
    
    try 
    {
      responseStr = sendRequest(message);
    }
    catch (Exception e)
    {
      throw new LBSException("Error in sending request to elocation server.",
        e);
    }

    XMLDocument document = null;
    try
    {
      document = parseString(responseStr);
    }
    catch (Exception e)
    {
      throw new LBSException("Cannot parse the response:"+responseStr,e);
    }

    responseStr = null;

    ArrayList result =  getResult(document);
    
    if (result == null || result.size() == 0)
    {
      return new ArrayList();
    }
    else
    {
      // A list of lists, one per geocode element, in reply document order.
      return result;
    }
  }

  /** Opens an HTTP connection to the server that runs the E-Location 
   *  geocoding service.
   *  It submits the XML-based request and retrieves the XML-based response.  
   */
  private String sendRequest(String locationXML) throws Exception
  {
    String form = null;

    try 
    {
      // Java always supports UTF-8, so the catch is not expected to run.
      form = URLEncoder.encode(locationXML, "UTF-8");
    }
    catch (Exception e)
    {
      form = null;
    }

    String text = "xml_request=" + form;
    URLConnection conn = null;

    try
    {
      URL url = null;

      // With a proxy, the URL is built from proxyHost and proxyPort, with geocoderURLStr as its
      // file part.
      if (proxyHost == null) 
      {
        url = new URL(geocoderURLStr);
      }
      else
      {
        url = new URL("http", proxyHost, proxyPort, geocoderURLStr);
      }
      
      conn = url.openConnection();
      conn.setDoInput(true);
      // Output must be enabled before getOutputStream can carry the POST body; caching is off so
      // every call reaches the server.
      conn.setDoOutput(true);
      conn.setUseCaches(false);

      conn.setRequestProperty("Content-Type", 
        "application/x-www-form-urlencoded;charset=UTF-8");

      if (proxyUsername != null)
      {      
        String userPass = proxyUsername + ":" + proxyPassword;
        // getBytes uses the platform default charset for the credentials.
        String authorizationStr = Base64.getEncoder().encodeToString
          (userPass.getBytes());
  
        conn.setRequestProperty("Proxy-Authorization", "Basic " +
          authorizationStr);      
      }

      DataOutputStream printout = new DataOutputStream(
        conn.getOutputStream());

      // writeBytes keeps only the low byte of each char; the body is ASCII after URL encoding, so
      // no data is lost.
      printout.writeBytes(text);
      printout.flush();
      printout.close();

    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw e;
    }

    // The reply is read into a buffer with 4K initial capacity, 100 chars at a time.
    StringBuffer newfile = new StringBuffer(1024 * 4);
    char tmpchar[] = new char[100];
    int i;

    try
    {
      InputStreamReader inputStreamReader = new InputStreamReader(
        conn.getInputStream(), "UTF-8");

      // read returns -1 at end of stream, which ends the loop.
      while ((i = inputStreamReader.read(tmpchar)) > 0)
      {
        newfile.append(tmpchar, 0, i);
      }
    }
    catch (EOFException e) 
    { 
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw e;
    }

    return new String(newfile);
  }
  
  public ArrayList getCountryList()
  {
    return new ArrayList (0);
  }

  private XMLDocument parseString(String xmlstring) throws Exception
  {
    XMLDocument document = null;
    DOMParser parser = new DOMParser();
    // The whole reply is parsed from memory as characters, so its encoding was already settled
    // when it was read as UTF-8.
    CharArrayReader xmlArrayreader = new CharArrayReader(xmlstring.toCharArray());

    // non-validating
    parser.setValidationMode(0);
    parser.parse(xmlArrayreader);
    document = parser.getDocument();

    return document;
  }

  private ArrayList getResult(XMLDocument document)
    throws LBSException
  {
    if (document == null) return null;

    NodeList nl = null;

    try
    {
      // Error roots are checked first; the text of the first one becomes the exception message.
      nl = document.selectNodes("/component_error | /geocoder_error");
    }
    catch (Exception e)
    {
      throw new LBSException("Geocoder error", e);
    }

    if (nl.getLength() > 0)
    {
      XMLElement errorElem = (XMLElement) nl.item(0);
      throw new LBSException(errorElem.getTextContent());
    }

    try 
    {
      nl = document.selectNodes("/geocode_response/geocode");
    }
    catch (Exception e)
    {
      throw new LBSException("Geocoder error", e);
    }

    ArrayList addressLists = new ArrayList(nl.getLength());

    for (int i = 0; i < nl.getLength(); i++)
    {
      XMLElement addressElem = (XMLElement) nl.item(i);
      // The id stays 0 when the attribute is missing or not numeric, because an empty value makes
      // parseLong throw.
      long id = 0;
      NodeList matchList = null;

      try
      {
        id = Long.parseLong( addressElem.getAttribute("id"));
      }
      catch (Exception e)
      {
      }
      
      matchList = addressElem.getChildrenByTagName("match");

      ArrayList addresses = null;

      if (matchList.getLength() > 0)
      {
        addresses = new ArrayList(matchList.getLength());

        for (int j = 0; j < matchList.getLength(); j++)
        {
          addresses.add( getResponseAddress((XMLElement)matchList.item(j), id) );
        }

      }
      else
      {
        // A geocode element with no match still yields a one-entry list holding only the id, so
        // every input keeps its slot in the result.
        addresses = new ArrayList();
        GeocoderAddress geocoderAddress = new GeocoderAddress();
        geocoderAddress.setId(id);
        addresses.add(geocoderAddress);
      }

      addressLists.add(addresses);
    }

    return addressLists;
  }

  private GeocoderAddress getResponseAddress (XMLElement matchElement, long id)
  {
    GeocoderAddress responseAddress = new GeocoderAddress();

    responseAddress.setId(id);

    // Coordinates are set only when longitude is non-empty, and latitude is then parsed without a
    // check.
    if (matchElement.getAttribute("longitude").length() > 0)
      responseAddress.setCoordinates(
        Double.parseDouble(matchElement.getAttribute("longitude")),
        Double.parseDouble(matchElement.getAttribute("latitude")));

    int matchCode = 0;

    try
    {
      // match_code falls back to 0 when it is absent or not numeric.
      matchCode = Integer.parseInt(matchElement.getAttribute("match_code"));
    }
    catch (Exception e)
    {
    }

    responseAddress.setMatchCode(matchCode);
    responseAddress.setErrorMessage(matchElement.getAttribute("error_message"));
    responseAddress.setMatchVector(matchElement.getAttribute("match_vector"));
    responseAddress.setSrid(matchElement.getAttribute("srid"));

    // Takes the first output_address child of the match; the attribute reads below rely on it
    // being present.
    XMLElement outputAddress = (XMLElement)
      matchElement.getChildrenByTagName("output_address").item(0);

    responseAddress.setName(outputAddress.getAttribute("name"));
    responseAddress.setHouseNumber(outputAddress.getAttribute("house_number"));
    responseAddress.setStreet(outputAddress.getAttribute("street"));
    responseAddress.setSettlement(outputAddress.getAttribute("settlement"));
    responseAddress.setBuiltUpArea(outputAddress.getAttribute("builtup_area"));
    responseAddress.setMunicipality(outputAddress.getAttribute("municipality"));
    responseAddress.setRegion(outputAddress.getAttribute("order1_area"));
    responseAddress.setSubArea(outputAddress.getAttribute("sub_area"));
    responseAddress.setPostalCode(outputAddress.getAttribute("postal_code"));
    responseAddress.setSide(outputAddress.getAttribute("side"));    
    responseAddress.setCountry(outputAddress.getAttribute("country"));    

    try
    {
      // edge_id and percent are left unset when their attributes are empty or not numeric.
      responseAddress.setEdgeId( Long.parseLong (
        outputAddress.getAttribute("edge_id") ));
    }
    catch (Exception e)
    {
    }

    try
    {
      responseAddress.setPercent( Double.parseDouble (
        outputAddress.getAttribute("percent") ));
    }
    catch (Exception e)
    {
    }
  
    return responseAddress;
  }
  
  private String addressToXMLString( GeocoderAddress address )
  {
    String addressStr = null;
    
    // Empty string when there is no country, so it can be concatenated into the coordinate and
    // unformatted forms unconditionally.
    String country = (address.getCountry() != null && address.getCountry().length() > 0 ) ?
       " country=\"" + attributeValue(address.getCountry()) + "\"" : "";

    // A coordinate query returns early without UTFEncode; a third value is cast to int for srid,
    // for example 4326.0 becomes srid="4326".
    if (address.getCoordinates() != null && address.getCoordinates().length >= 2) 
    {
      addressStr = "<input_location id=\"" + address.getId() + "\"" +
        country +
        " x=\"" + address.getCoordinates()[0] + "\"" + 
        " y=\"" + address.getCoordinates()[1] + "\"" +
        ((address.getCoordinates().length > 2) ? " srid=\"" + (int) address.getCoordinates()[2] + "\"" : "") +
        "/>";
  
      return addressStr;
    }
    else
    {
      addressStr = "<input_location id=\"" + address.getId() + "\">" +
        "  <input_address match_mode=\"" + (address.getMatchMode() == null ? 
          "default" : attributeValue(address.getMatchMode())) + "\">";
    }

    String[] addressLines = null;
    
    // Forms are chosen in this order: unformatted lines, then gdf_form for a country whose
    // CountryNameTable two-letter code is not "US", then street plus last line, then gen_form.
    if ((addressLines = address.getUnformattedAddressLines()) != null)
    {
      addressStr += ( "<unformatted " +
        country +
        " >");

      for (int i = 0; i < addressLines.length; i++)
      {
        addressStr += ("<address_line value=\"" + attributeValue(addressLines[i]) + "\" />");
      }

      addressStr +=
        "</unformatted>";

    }
    else if ((address.getCountry() != null) && 
             (!"US".equals(CountryNameTable.getCountryCode2(address.getCountry())) ) )
    {
      // Settlement is preferred over built-up area for builtup_area; every part that is present
      // becomes an attribute.
      addressStr += ( "<gdf_form " +
        ((address.getStreet() != null) ? "street=\"" + attributeValue(address.getStreet()) + "\"" : "") + " " +
        ((address.getIntersectingStreet() != null) ? "intersecting_street=\"" + attributeValue(address.getIntersectingStreet()) + "\" " : "") +
        ((address.getSettlement() != null) ? "builtup_area=\"" + attributeValue(address.getSettlement()) + "\"" : (address.getBuiltUpArea() != null) ? "builtup_area=\"" + attributeValue(address.getBuiltUpArea()) + "\"" : "") + " " +        
        ((address.getSubArea() != null) ? "sub_area=\"" + attributeValue(address.getSubArea()) + "\"" : "") + " " +
        ((address.getRegion() != null) ? "order1_area=\"" + attributeValue(address.getRegion()) + "\"" : "") + " " +
        ((address.getCountry() != null) ? "country=\"" + attributeValue(address.getCountry()) + "\"" : "") + " " +
        ((address.getPostalCode() != null) ? "postal_code=\"" + attributeValue(address.getPostalCode()) + "\"" : "") +
        " />");
    }
    else if (address.getLastLine() != null && address.getLastLine().length() > 0)
    {
      // Street, if present, and last line are sent as two address_line values under country "us".
      addressStr +=
        "<unformatted country=\"us\">" +
        (address.getStreet() != null ? "<address_line value=\"" + attributeValue(address.getStreet()) + "\" />" : "") +
        "<address_line value=\"" + attributeValue(address.getLastLine()) +"\" />" + 
        "</unformatted>";
    }

    else
    {
      // Settlement, or else built-up area, becomes city.
      addressStr += (
        "<gen_form country=\"us\" " +
        ((address.getStreet() != null) ? "street=\"" + attributeValue(address.getStreet()) + "\" " : "") +
        ((address.getIntersectingStreet() != null) ? "intersecting_street=\"" + attributeValue(address.getIntersectingStreet()) + "\" " : "") +
        ((address.getSubArea() != null) ? "sub_area=\"" + attributeValue(address.getSubArea()) + "\" " : "") +
        ((address.getSettlement() != null) ? "city=\"" + attributeValue(address.getSettlement()) + "\" " : (address.getBuiltUpArea() != null) ? "city=\"" + attributeValue(address.getBuiltUpArea()) + "\" " : "") +
        ((address.getRegion() != null) ? "region=\"" + attributeValue(address.getRegion()) + "\" " : "") +
        ((address.getPostalCode() != null) ? "postal_code=\"" + attributeValue(address.getPostalCode()) + "\" " : "") +
        "/>");
    }

    addressStr += "</input_address></input_location>";

    // Runs after attributeValue has escaped embedded quotes, so the quote pairs that UTFEncode
    // tracks are exactly the attribute delimiters.
    addressStr = UTFEncode(addressStr);

    return addressStr;
  }

  private ArrayList xmlResponseToAddresses(String xmlResponse)
  {
    return null;
  }

  private static String attributeValue(String value)
  {
    // A null value is returned as null, and the concatenation then writes the text "null".
    if (value == null) return value;

    StringBuffer out = new StringBuffer(value.length());

    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);

      // An embedded quote becomes "&#34;", so it cannot close the attribute early; UTFEncode
      // leaves that reference untouched.
      if (c == '\"')
        out.append("&#34;");
      else
        out.append(c);
    }

    return out.toString();
  }
  


  public static String UTFEncode(String in)
  {
    if (in == null) return in;

    StringBuffer out = new StringBuffer( in.length() );

    // Flips on every quote, so characters between a pair of quotes count as attribute text and
    // everything else passes through unchanged.
    boolean inString = false;

    for (int i = 0; i < in.length(); i++)
    {
      char cChar = in.charAt(i);

      if (cChar == '\"')
      {
        out.append(cChar);

        if (inString)
          inString = false;
        else
          inString = true;
      }

      else if (inString && (isSafe(cChar) == false ||
       (cChar == '&' && andSignIsPartOfUTFCode(in, i) == false)))
      {
        // Example: inside quotes, 'é' becomes "&#233;", '<' becomes "&#60;", and a bare '&'
        // becomes "&#38;".
        out.append("&#" + (int) cChar + ";");
      }
      else
      {
        out.append(cChar);
      }
    }

    return new String(out);
    
  }
  
  private static boolean andSignIsPartOfUTFCode (String in, int i)
  {
    // At least four chars from i are needed for the shortest reference "&#d;"; for "&#1;" at i=0
    // the length is 4, so the check passes on.
    if (in.length() <= i + 3) return false;

    if (in.charAt(i+1) != '#') return false;

    int j = i + 2;

    // Advances j past the run of decimal digits after "&#".
    while (j < in.length() && in.charAt(j) <= '9' && in.charAt(j) >= '0')
    {
      j++;
    }

    // Rejects the case of no digits, or digits that reach the end of the string or are not
    // followed by ';'.
    if (j==i+2 || j == in.length() || in.charAt(j) != ';')
    {
      return false;
    }

    return true;
  }

  private static boolean isSafe(char c)
  {
    // Any other character, including '<', '>', '/', '=' and all non-ASCII, is unsafe inside
    // quotes; '&' is listed here but gets its own reference check in UTFEncode.
    if ((c >= 'a' && c <= 'z') || 
        (c >= 'A' && c <= 'Z')||
        (c >= '0' && c <= '9') ||
        c == '&' || c == '-' || 
        c == '_' || c == '.' || 
        c == '*' || c == '#' || 
        c == ' ' ||
        c == '\t' || c == ';' || 
        c == '$' || c == ',' || 
        c == ']' || c == '[' ||
        c == '\'')
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
