package oracle.spatial.geocoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in an embedded Jetty, as the container runs it, for the tests.
 */
public class WebServer
{
  private static Server server = null;
  public static String url = null;

  /** starts the web application once and waits until the geocoder is ready */
  public static synchronized void start() throws Exception
  {
    // The server starts once per JVM and is shared by every test class that calls this.
    if (server != null)
      return;
    // Port 0 takes any free port; url is built from the port actually bound.
    server = new Server(0);
    server.addBean(new HashLoginService("geocoder", "src/main/jetty/realm.properties"));
    WebAppContext webApp = new WebAppContext("src/main/webapp", "/geocoder");
    // Classes come from the test classpath first, so the webapp and the tests share the same
    // classes.
    webApp.setParentLoaderPriority(true);
    // This initializer lets JSP pages such as admin.jsp compile.
    webApp.addBean(new ServletContextHandler.Initializer(webApp, new JettyJasperInitializer()));
    server.setHandler(webApp);
    server.start();
    url = "http://localhost:" + server.getURI().getPort() + "/geocoder/";
    waitReady();
  }

  /** waits until the geocoder is ready */
  public static void waitReady() throws Exception
  {
    // While starting, the server answers an empty request with "not ready". The loop waits at most
    // 300 × 100 ms = 30 s and then returns without failing.
    for (int i = 0; i < 300 && post("gcserver", "xml_request=").contains("not ready"); i++)
      Thread.sleep(100);
  }

  /** posts a form to the web application and returns the answer's body */
  public static String post(String path, String form) throws Exception
  {
    return post(path, form, null);
  }

  /** posts a form as the user "name:password" of src/main/jetty/realm.properties (none if null) */
  public static String post(String path, String form, String user) throws Exception
  {
    HttpURLConnection conn = (HttpURLConnection)new URL(url + path).openConnection();
    if (user != null)
      conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = conn.getOutputStream())
    {
      out.write(form.getBytes("UTF-8"));
    }
    // Bodies with status 400 and above come from the error stream, so pages like the 401 page can
    // be checked as text.
    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    in.transferTo(body);
    return body.toString("UTF-8");
  }

  /** sends a geocode request */
  public static String geocode(String xmlRequest, String format) throws Exception
  {
    return post("gcserver", "xml_request=" + URLEncoder.encode(xmlRequest, "UTF-8")
      + (format == null ? "" : "&format=" + format));
  }
}
