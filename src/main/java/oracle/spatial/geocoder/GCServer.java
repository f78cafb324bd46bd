/*
 * Serves geocoding over HTTP: doGet and doPost both read an XML geocode request from the
 * xml_request parameter, parse it into a DOM, turn each input_location element into an address,
 * and answer with the geocoder's results as XML, JSON or a JSON callback script. The geocoder is
 * built on a background thread started from init, so requests that arrive before it is ready get a
 * geocoder_error reply. A request with restart=true rebuilds the geocoder, but only for users in
 * the gc_admin role calling a URI ending in gcadmin. Failures are written back as geocoder_error
 * or component_error XML, and the failing request is logged from a per-thread slot.
 */
package oracle.spatial.geocoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderImpl;
import oracle.spatial.geocoder.util.GCUtil;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Oracle Spatial Geocoder Web Front-End
 */
public class GCServer extends HttpServlet
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.GCServer");
      
  /**
   * Stays null until a GCStarter run succeeds, and restart sets it back to null; doPost treats
   * null as not ready.
   */
  GeocoderImpl geocoder = null;
  /**
   * True from the moment a start thread is launched until its run finishes, whether it succeeds or
   * fails; restart refuses to launch another while it is set.
   */
  boolean starting = false;
  /**
   * Static, so it is shared by every instance of this servlet in the class loader; init and
   * restart both rewrite it.
   */
  public static String configFile = null;
  /**
   * Holds the raw xml_request of the request being served on this thread, so reportError and
   * reportException can log it.
   */
  ThreadLocal currentReq = new ThreadLocal();
  GeocoderConfigList configList = null;
  String rootPath = null;

  ServletConfig config = null;

  /**
   * Builds the configuration list and the geocoder off the request thread; it reads configFile and
   * rootPath, so those must be set before the thread starts.
   */
  class GCStarter implements Runnable
  {
    public void run()
    {
      try
      {
        configList = new GeocoderConfigList(new File(configFile),rootPath);

        geocoder = new GeocoderImpl(configList);
        log.info("*** Oracle Spatial Geocoder ready. ***");
        System.out.println("*** Oracle Spatial Geocoder ready. ***");
      }
      catch (Exception e)
      {
        log.error(e);
        log.fatal("!!! Oracle Spatial Geocoder FAILED to start. !!!");
        System.out.println("!!! Oracle Spatial Geocoder FAILED to start. !!!");
      }
      finally
      {
        // Cleared in finally so that a failed start still lets a later restart run.
        starting = false;
      }
    }
  }


  public void init(ServletConfig config) throws ServletException
  {
    this.config = config;
    super.init(this.config);

    // Example: a real path of /app/web becomes /app/web/, so the default config path below joins
    // correctly.
    rootPath = this.config.getServletContext().getRealPath("/");
    if (!rootPath.endsWith(File.separator)) rootPath+=File.separator;

    configFile = this.config.getInitParameter("gcs_config");
    if (configFile == null) configFile = rootPath+"WEB-INF"+File.separator+"config"+File.separator+"geocodercfg.xml";

    // Set before the thread starts, so a restart that arrives during startup sees it.
    starting = true;
    (new Thread(new GCStarter())).start();
  }
  
  public void destroy()
  {
    if (geocoder != null) geocoder.closeConnections();
    log.error("!!! Oracle Spatial Geocoder stopped. !!!");
  }
  
  public void doGet(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException
  {
    doPost(req,res);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException
  {
    // Cleared first so that error logs on this thread never show the request served before.
    currentReq.set(null);
    
    String restart = req.getParameter("restart");
    
    res.setContentType("text/html");
    
    // Only the exact string "true" triggers a restart; the admin check needs both the gc_admin
    // role and a request URI ending in gcadmin.
    if (restart != null && restart.equals("true")) {
      String requri = req.getRequestURI();
      
      boolean admin = req.isUserInRole("gc_admin") && (requri.endsWith("gcadmin"));
      
      PrintWriter out = res.getWriter();
      
      writeHeader(out);
      
      if (admin)
        restart(out);
      else
        out.println("<center><h3>Admin privilege is required for this operation!</h3></center>");
      
      out.println("</body></html>");
      out.close();
      
      return;
    }
   
    // not restart
   
    res.setContentType("text/xml; charset=UTF-8");
    // Any Exception or Error from setting the encoding is ignored, which leaves the charset
    // already given in the content type.
    try {
      res.setCharacterEncoding("UTF-8");
    } catch (Exception | Error e) {}

    String request = req.getParameter("xml_request");
    
    String callback = req.getParameter("callback_id");
    // A blank callback_id counts as absent, so the JSON answer is then plain JSON rather than a
    // callback.
    if(callback != null && callback.trim().length() == 0)
      callback = null;
    String format = req.getParameter("format");
    PrintWriter out = null;
    currentReq.set(request);

    log.debug(request);
    
    boolean isFragment = false;
    
    if(geocoder == null)
    {
      reportError(res, "Geocoder is not ready!");
      return;
    }

    if(request != null && request.length() > 0){

      XMLDocument oracleDoc = null;
      try{
        // If the raw string fails to parse, it is passed through UTFEncode and parsed once more;
        // only the second failure is reported to the client.
        oracleDoc = parse(request);
      }catch(Exception e){
        String encstr = XMLHelper4Geocoder.UTFEncode(request);
        try{
          oracleDoc = parse(encstr);
        }catch(Exception ee){
          log.info("Cannot parse the following xml string:" + encstr);
          reportException(res, ee);
          return;
        }
      }
      
      String strResult = null;
      try{
        ArrayList resultPool = process(oracleDoc);

        // Any format other than JSON (case is ignored), including no format at all, yields XML.
        if (!"JSON".equalsIgnoreCase(format))
        {
          strResult = XMLHelper4Geocoder.reverse(resultPool);
        }
        else
        {
          if (callback != null)
          {
            strResult = GCUtil.getJSResponse(resultPool,callback);
          }
          else
          {
            strResult = GCUtil.getJSONResponse(resultPool);
          }
        }

      }catch (LBSException se){
          log.info(se);
          reportException(res, se);
          return;
      }
      
      out = res.getWriter();

      log.debug(strResult);
      out.println(strResult);
      out.close();
    }else{
        log.info("Geocoder received null/empty string for xml_request.");
        reportError(res, "Geocoder received null/empty string for xml_request.");
    }
  }

  /**
   * Acts only when no start is running: it closes the old geocoder's connections, rereads the root
   * path and config location, and launches a new GCStarter; requests in the meantime see geocoder
   * as null.
   */
  private void restart(PrintWriter out)
  {
      if (!starting)
      {
          if (geocoder!=null) geocoder.closeConnections();
          geocoder = null;
    
          rootPath = config.getServletContext().getRealPath("/");
          if (!rootPath.endsWith(File.separator)) rootPath+=File.separator;
          configFile = config.getInitParameter("gcs_config");
          if (configFile == null) configFile = rootPath+"WEB-INF"+File.separator+"config"+File.separator+"geocodercfg.xml";
          
          System.out.println("Restarting geocoder server...");
          starting = true;
          (new Thread(new GCStarter())).start();
          
          out.println("<center><h3>Geocoder has been restarted!</h3></center><hr>");
          out.println("<A href=\"admin.jsp\">Go back to admin page</A>");
      }
      else
      {
          out.print("<center><h3>Geocoder is still being started. It cannot be restarted! Please try again later.</h3></center><hr>");
      }
  }

  /**
   * Validation is off and every external entity or DTD resolves to empty input, so the document is
   * built from the request text alone; any parse failure becomes an LBSException with code 1 that
   * carries the request text.
   */
  public static XMLDocument parse(String request) throws LBSException{
    DOMParser domParser = new DOMParser();
    StringReader sr = new StringReader(request);
    domParser.setValidationMode(0);
    // external entities and DTDs resolve to empty input
    domParser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    try{
        domParser.parse(sr);
        return domParser.getDocument();
    }catch (Exception e){
        throw new LBSException(1, "cannot parse your following xml request.\n"+request, e);
    }
    finally {
        sr.close();
    }
  }

  public void reportError(HttpServletResponse res, String message){
    try{
        log.info((String)currentReq.get());
        log.info(message);

        PrintWriter out = res.getWriter();
        out.print("<?xml version=\"1.0\" ?> <geocoder_error> "+message+"</geocoder_error>");
        out.close();
    }catch(Exception ex){
        log.error(ex);
    }

  }
  
  /**
   * Sends the exception's full stack trace, escaped, inside a component_error element; errors
   * while closing the writers are ignored.
   */
  public void reportException(HttpServletResponse res,Exception e)
  {
      StringWriter sw = new StringWriter(4096);
      PrintWriter pw = new PrintWriter(sw);
      PrintWriter out = null;
      
      try{
          out = res.getWriter();
          e.printStackTrace(pw);
          StringBuffer sb = removeXMLEntities(new StringBuffer(sw.toString()));
          String smess = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                         "<component_error>"+sb.toString()+"</component_error>";
          log.info((String)currentReq.get());
          log.info(smess);
          
          out.println(smess);
      
      }catch (Exception ex) {
          log.error(ex);
      }finally {
      
          try{
              out.close();
              sw.close();
              pw.close();
          }catch(Exception ex){
              
          }
      
      }
      
  }

  /**
   * Returns the text after the first "?>" when it appears past index 0, so "<?xml
   * version=\"1.0\"?><a/>" yields "<a/>"; otherwise the string comes back unchanged.
   */
  String stripXMLHeader(String str)
  {
      int idx = str.indexOf("?>");
      if (idx>0) return str.substring(idx+2,str.length());
      return str;
  }

  /**
   * The ampersand pass runs first and resumes after each replacement, so ampersands inserted by
   * later passes are not escaped twice; each later pass searches from the start, since its
   * replacement no longer contains the character. Example: a<b&c becomes a&lt;b&amp;c.
   */
  private static StringBuffer removeXMLEntities(StringBuffer sb)
  {
      int idx = -1;
      
      String tmp = sb.toString();   
      
      while ( (idx=tmp.indexOf("&",idx+1))>=0 )
      {
          sb = sb.replace(idx,idx+1,"&amp;");
          tmp = sb.toString();
      }
      
      while ( (idx=tmp.indexOf("<"))>=0 )
      {
          sb = sb.replace(idx,idx+1,"&lt;");
          tmp = sb.toString();
      }
      
      while ( (idx=tmp.indexOf(">"))>=0 )
      {
          sb = sb.replace(idx,idx+1,"&gt;");
          tmp = sb.toString();
      }
      
      while ( (idx=tmp.indexOf("\""))>=0 )
      {
          sb = sb.replace(idx,idx+1,"&quot;");
          tmp = sb.toString();
      }
      
      while ( (idx=tmp.indexOf("'"))>=0 )
      {
          sb = sb.replace(idx,idx+1,"&apos;");
          tmp = sb.toString();
      }
      
      return sb;
  
  }
  
  /**
   * geocodes the input locations of a geocode request document
   */
  public ArrayList process(XMLDocument xmlDoc) throws LBSException, RemoteException
  {
      try 
      {
          NodeList inputList = xmlDoc.selectNodes("/geocode_request/address_list/input_location");
          
          GeocoderAddress gcInAdd = null;
          
          // An empty address_list, or a document with another root element, yields no nodes and is
          // rejected with code 1.
          if (inputList == null || inputList.getLength() == 0) 
          {
              throw new LBSException(1, "Input geocoder address is empty");
          }
          
          // One location goes to geocode; two or more are collected in document order and sent to
          // batchGeocode, whose result holds one result list per input.
          if (inputList.getLength() == 1) 
          {  
              gcInAdd = XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLElement) inputList.item(0));
              return geocoder.geocode(gcInAdd);
          } 
          else 
          {   
              //a list of GeocoderAddress   
              ArrayList inAddrVec = new ArrayList(inputList.getLength());
              for (int i = 0; i < inputList.getLength(); i++) 
              {
                  gcInAdd = XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLElement) inputList.item(i));
                  inAddrVec.add(gcInAdd);
              }
          
              return geocoder.batchGeocode(inAddrVec);
          }
          
      }catch (XSLException xe){
          // XPath errors are rewrapped with code 1 and keep only the message.
          throw new LBSException(1, xe.getMessage());
      }
      
  }

  /**
   * Copies head.html from this class's package to the writer byte by byte; the loop ends at end of
   * stream or at a zero byte, and a missing resource only prints a message.
   */
  private void writeHeader(Writer out)
  {
      InputStream in = GCServer.class.getResourceAsStream("head.html");
      try
      {
          int c = in.read();
          while (c>0)
          {
              out.write(c);
              c = in.read();
          }
      }
      catch (Exception e)
      {
          System.out.println("Could not open file head.html!");
      }
      finally
      {
          try { in.close(); } catch (Exception e) {}
      }
  
  }
  
  
}
