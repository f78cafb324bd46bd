package oracle.spatial.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Geocoding over HTTP: the web application in a servlet container, on the sample data.
 */
public class GCServerTest
{
  @BeforeClass
  public static void startServer() throws Exception
  {
    WebServer.start();
  }

  /** a request with one input_location per address */
  static String request(String... addresses)
  {
    String xml = "<geocode_request><address_list>";
    for (int i = 0; i < addresses.length; i++)
      xml += "<input_location id=\"" + (i + 1) + "\">" + addresses[i] + "</input_location>";
    return xml + "</address_list></geocode_request>";
  }

  static String unformatted(String mode, String... lines)
  {
    String xml = "<input_address match_mode=\"" + mode + "\"><unformatted>";
    for (String line : lines)
      xml += "<address_line value=\"" + line + "\"/>";
    return xml + "</unformatted></input_address>";
  }

  static String value(String xml, String xpath) throws Exception
  {
    return XPathFactory.newInstance().newXPath().evaluate(xpath, new InputSource(new StringReader(xml)));
  }

  static String geocode(String address) throws Exception
  {
    return WebServer.geocode(request(address), null);
  }

  @Test
  public void streetAddressIsInterpolatedOnItsSegment() throws Exception
  {
    String a = geocode(unformatted("DEFAULT", "150 Main St", "San Francisco, CA 94102"));
    assertEquals("1", value(a, "//geocode/@match_count"));
    assertEquals("150", value(a, "//output_address/@house_number"));
    assertEquals("MAIN ST", value(a, "//output_address/@street"));
    assertEquals("SAN FRANCISCO", value(a, "//output_address/@builtup_area"));
    assertEquals("CA", value(a, "//output_address/@order1_area"));
    assertEquals("94102", value(a, "//output_address/@postal_code"));
    assertEquals("R", value(a, "//output_address/@side"));
    assertEquals("101", value(a, "//output_address/@edge_id"));
    double x = Double.parseDouble(value(a, "//match/@longitude"));
    assertTrue(x > -122.42 && x < -122.415);
    assertEquals("37.78", value(a, "//match/@latitude"));

    String b = geocode("<input_address><us_form1 street=\"181 Main Street\" lastline=\"San Francisco CA\"/></input_address>");
    assertEquals("L", value(b, "//output_address/@side"));
    assertNotEquals(value(a, "//match/@longitude"), value(b, "//match/@longitude"));
    String c = geocode("<input_address><gen_form street=\"250 Main St\" city=\"San Francisco\" region=\"CA\"/></input_address>");
    assertEquals("102", value(c, "//output_address/@edge_id"));
  }

  @Test
  public void intersectionPoiPostalCodeAndCity() throws Exception
  {
    String a = geocode("<input_address><gen_form street=\"Polk St\" intersecting_street=\"Main St\" city=\"San Francisco\"/></input_address>");
    assertEquals("-122.415", value(a, "//match/@longitude"));
    assertEquals("37.78", value(a, "//match/@latitude"));
    a = geocode(unformatted("DEFAULT", "City Hall", "San Francisco CA"));
    assertEquals("CITY HALL", value(a, "//output_address/@name"));
    assertEquals("-122.4175", value(a, "//match/@longitude"));
    a = geocode(unformatted("DEFAULT", "94103"));
    assertEquals("94103", value(a, "//output_address/@postal_code"));
    assertEquals("37.7725", value(a, "//match/@latitude"));
    a = geocode(unformatted("DEFAULT", "San Francisco"));
    assertEquals("SAN FRANCISCO", value(a, "//output_address/@builtup_area"));
    assertEquals("", value(a, "//output_address/@street"));
  }

  @Test
  public void matchModeDecidesWhatMustMatch() throws Exception
  {
    String wrongType = "150 Main Ave";
    String a = geocode(unformatted("EXACT", wrongType, "San Francisco CA 94102"));
    assertEquals("", value(a, "//output_address/@street"));
    a = geocode(unformatted("RELAX_STREET_TYPE", wrongType, "San Francisco CA 94102"));
    assertEquals("MAIN ST", value(a, "//output_address/@street"));
  }

  @Test
  public void jsonAndJsonp() throws Exception
  {
    String req = request(unformatted("DEFAULT", "150 Main St", "San Francisco CA"));
    String a = WebServer.geocode(req, "JSON");
    assertTrue(a, a.startsWith("[{x:-122.417") && a.contains("street:\"MAIN ST\""));
    a = WebServer.post("gcserver", "format=JSON&callback_id=7&xml_request=" + java.net.URLEncoder.encode(req, "UTF-8"));
    assertTrue(a, a.startsWith("var _CBVar7=") && a.contains("callBack('7',_CBVar7)"));
  }

  @Test
  public void batchAnswersEachLocationUnderItsId() throws Exception
  {
    String a = WebServer.geocode(request(unformatted("DEFAULT", "150 Main St", "San Francisco CA"),
                                         unformatted("DEFAULT", "20 Polk St", "San Francisco CA")), null);
    assertEquals("2", value(a, "count(//geocode)"));
    assertEquals("MAIN ST", value(a, "//geocode[@id='1']//output_address/@street"));
    assertEquals("POLK ST", value(a, "//geocode[@id='2']//output_address/@street"));
  }

  @Test
  public void parseOnlyAndTimeZone() throws Exception
  {
    String a = geocode(unformatted("PARSE_ONLY", "150 N Main St Apt 3", "San Francisco CA 94102-1234"));
    assertEquals("150", value(a, "//output_address/@house_number"));
    assertEquals("N MAIN ST", value(a, "//output_address/@street"));
    assertEquals("1234", value(a, "//output_address/@postal_addon_code"));
    assertEquals("", value(a, "//match/@longitude"));
    a = geocode("<input_address get_timezone=\"true\"><us_form1 street=\"150 Main St\" lastline=\"San Francisco CA\"/></input_address>");
    assertEquals("America/Los_Angeles", value(a, "//output_address/@timezone"));
  }

  @Test
  public void restartOnGcadminIsForTheAdminRole() throws Exception
  {
    assertTrue(WebServer.post("gcadmin", "restart=true").contains("401"));
    assertTrue(WebServer.post("gcadmin", "restart=true", "guest:guest").contains("Admin privilege is required"));
    String form = WebServer.post("admin.jsp", "", "admin:admin");
    assertTrue(form, form.contains("action=\"gcadmin\"") && form.contains("name=\"restart\" value=\"true\""));
    String a = WebServer.post("gcadmin", "restart=true", "admin:admin");
    assertTrue(a, a.startsWith("<html>") && a.contains("Geocoder has been restarted!") && a.contains("admin.jsp"));
    WebServer.waitReady();
    assertEquals("MAIN ST", value(geocode(unformatted("DEFAULT", "150 Main St", "San Francisco CA")), "//output_address/@street"));
  }

  @Test
  public void errorsAndNoMatch() throws Exception
  {
    assertTrue(WebServer.post("gcserver", "xml_request=").contains("<geocoder_error>"));
    assertTrue(WebServer.geocode("<geocode_request><address_list>", null).contains("<component_error>"));
    String a = geocode(unformatted("DEFAULT", "99 Nowhere Rd", "Springfield IL 62701"));
    assertEquals("0", value(a, "//geocode/@match_count"));
  }

  static String point(String attributes, String format) throws Exception
  {
    return WebServer.geocode("<geocode_request><address_list><input_location id=\"1\" " + attributes
      + "/></address_list></geocode_request>", format);
  }

  @Test
  public void reverseGeocodesAPointToTheNearestAddress() throws Exception
  {
    String a = point("country=\"US\" longitude=\"-122.4175\" latitude=\"37.7801\"", null);
    assertEquals("MAIN ST", value(a, "//output_address/@street"));
    assertEquals("L", value(a, "//output_address/@side"));
    assertEquals("151", value(a, "//output_address/@house_number"));
    assertEquals("94102", value(a, "//output_address/@postal_code"));
    assertEquals("CA", value(a, "//output_address/@order1_area"));
    assertEquals("37.78", value(a, "//match/@latitude"));
    a = point("x=\"-122.4175\" y=\"37.7799\"", null);
    assertEquals("R", value(a, "//output_address/@side"));
    assertEquals("150", value(a, "//output_address/@house_number"));
    assertEquals("0", value(point("x=\"-122.30\" y=\"37.70\"", null), "//geocode/@match_count"));
    a = point("x=\"-122.4151\" y=\"37.7725\"", "JSON");
    assertTrue(a, a.contains("houseNumber:\"51\",street:\"POLK ST\""));
    a = geocode("<Point>\n  <coord>\n    <X>-122.4175</X>\n    <Y>37.7801</Y>\n  </coord>\n</Point>");
    assertEquals("151", value(a, "//output_address/@house_number"));
  }
}
