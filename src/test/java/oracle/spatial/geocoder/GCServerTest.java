package oracle.spatial.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javax.xml.xpath.XPathFactory;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.GCUtil;
import oracle.spatial.geocoder.util.Logger;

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
    a = geocode("<input_address><gen_form street=\"Polk St\" intersecting_street=\"Main St\" city=\"San Francisco\" postal_code=\"94103\"/></input_address>");
    assertEquals("10", value(a, "//match/@match_code"));
    a = geocode(unformatted("DEFAULT", "City Hall", "San Francisco CA"));
    assertEquals("CITY HALL", value(a, "//output_address/@name"));
    assertEquals("-122.4175", value(a, "//match/@longitude"));
    assertEquals("10", value(geocode(unformatted("DEFAULT", "City Hall", "San Francisco CA 94103")), "//match/@match_code"));
    a = geocode(unformatted("DEFAULT", "Central Library", "San Francisco CA 94102"));
    assertEquals("CENTRAL LIBRARY", value(a, "//output_address/@name"));
    a = geocode(unformatted("DEFAULT", "94103"));
    assertEquals("94103", value(a, "//output_address/@postal_code"));
    assertEquals("37.7725", value(a, "//match/@latitude"));
    a = geocode(unformatted("DEFAULT", "San Francisco"));
    assertEquals("SAN FRANCISCO", value(a, "//output_address/@builtup_area"));
    assertEquals("", value(a, "//output_address/@street"));
  }

  @Test
  public void fuzzyIntersectionsKeepTheirNameSimilarity() throws Exception
  {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@localhost:1521:gcdemo");
    ds.setUser("scott");
    ds.setPassword("tiger");
    try (Connection conn = ds.getConnection(); Statement st = conn.createStatement())
    {
      // MAINE ST crossing POLK ST north of MAIN ST
      st.executeUpdate("insert into GC_ROAD_US (ROAD_ID, SETTLEMENT_ID, MUNICIPALITY_ID, PARENT_AREA_ID, LANG_CODE, NAME,"
        + " BASE_NAME, STYPE_AFTER, STYPE_ATTACHED, POSTAL_CODE, COUNTRY_CODE_2, PARTITION_ID)"
        + " values (5, 3, 2, 3, 'ENG', 'MAINE ST', 'MAINE', 'ST', 'N', '94102', 'US', 1)");
      st.executeUpdate("insert into GC_INTERSECTION_US values (5, 303, 3, -122.415, 37.7825, 249, 'L', 'US', 1)");
      try
      {
        // MAINE ST by its name, MAIN ST by a similar one: both close enough to the best to be answered
        String a = geocode("<input_address><gen_form street=\"Polk St\" intersecting_street=\"Maine Ave\" city=\"San Francisco\"/></input_address>");
        assertEquals("2", value(a, "//geocode/@match_count"));
        assertEquals("37.7825", value(a, "//match[1]/@latitude"));
      }
      finally
      {
        st.executeUpdate("delete from GC_INTERSECTION_US where ROAD_ID_1 = 5");
        st.executeUpdate("delete from GC_ROAD_US where ROAD_ID = 5");
      }
    }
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
    GeocoderAddress m = new GeocoderAddress();
    m.coordinates = new double[] {-122.4175, 37.78};
    m.postalCode = "9410\"2";
    ArrayList matches = new ArrayList();
    matches.add(m);
    a = GCUtil.getJSONResponse(matches);
    assertTrue(a, a.contains("postalCode:\"9410\\u00222\","));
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

  /** a ServletConfig, ServletContext, request or response whose methods answer from the map, by name and string argument */
  static Object fake(Class type, Map answers)
  {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) ->
      answers.get(method.getName() + (args != null && args.length == 1 && args[0] instanceof String ? " " + args[0] : "")));
  }

  @Test
  public void restartAfterAFailedStart() throws Exception
  {
    File cfg = new File("target/restart-test/geocodercfg.xml");
    cfg.delete();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    Logger.addGlobalOutputStream(new PrintStream(log, true));
    GCServer servlet = new GCServer();
    try
    {
      Object context = fake(ServletContext.class, Map.of("getRealPath /", new File("src/main/webapp").getAbsolutePath()));
      servlet.init((ServletConfig)fake(ServletConfig.class, Map.of("getServletContext", context, "getInitParameter gcs_config", cfg.getPath())));
      for (int i = 0; i < 300 && !log.toString().contains("FAILED to start"); i++)
        Thread.sleep(100);
    }
    finally
    {
      Logger.setGlobalOutputStream(System.out);
    }
    assertTrue(log.toString(), log.toString().contains("ConfigFile not found"));

    // the admin puts the configuration in place and restarts
    cfg.getParentFile().mkdirs();
    Files.copy(Paths.get("src/main/webapp/WEB-INF/config/geocodercfg.xml"), cfg.toPath());
    Object req = fake(HttpServletRequest.class, Map.of("getParameter restart", "true", "getRequestURI", "/geocoder/gcadmin", "isUserInRole gc_admin", true));
    StringWriter page = new StringWriter();
    for (int i = 0; i < 50 && !page.toString().contains("has been restarted"); i++)
    {
      page = new StringWriter();
      servlet.doPost((HttpServletRequest)req, (HttpServletResponse)fake(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(page))));
      Thread.sleep(100);
    }
    assertTrue(page.toString(), page.toString().contains("Geocoder has been restarted!"));
    for (int i = 0; i < 300 && servlet.geocoder == null; i++)
      Thread.sleep(100);
    GeocoderAddress m = (GeocoderAddress)servlet.process(GCServer.parse(request(unformatted("DEFAULT", "150 Main St", "San Francisco CA")))).get(0);
    assertEquals("MAIN ST", m.street);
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
