/*
 * Builds in-memory lists of geocoder and address-parser configurations from a GeocoderConfig XML
 * document, which can arrive already parsed, as a string or as a file. Every parsing constructor
 * selects the /GeocoderConfig/geocoder and /GeocoderConfig/addressparser nodes and wraps each one,
 * in document order, in a GeocoderConfig or an AddressParserConfig. The file constructor also
 * stores the static rootPath, which every AddressParserConfig receives, and applies the document's
 * logging settings before it builds the lists. Because rootPath is static, the document and string
 * constructors use whatever value it holds at that moment.
 */
package oracle.spatial.geocoder.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.geocoder.parser.AddressParserConfig;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GeocoderConfigList implements Serializable
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GeocoderConfigList");
  public ArrayList geocoderConfigList=null;                        //list of available geocoder config's
  public ArrayList addressParserConfigList=null;                   //list of available addressparser config's                
  public XMLDocument  configXML=null;
  public String configFile=null;
  /**
   * Shared by all instances and assigned only by the file constructor. It is joined directly to
   * "WEB-INF" for the default log path, so "/app/" gives "/app/WEB-INF/log/geocoder.log".
   */
  public static String rootPath=null;


  public GeocoderConfigList()
  {
    geocoderConfigList = new ArrayList();
    addressParserConfigList = new ArrayList();

  }

  /**
   * Only the geocoder list is allocated here; addressParserConfigList stays null with this
   * constructor.
   */
  public GeocoderConfigList(int initialCapacity)
  {
    geocoderConfigList = new ArrayList(initialCapacity);

  }


  /**
   * Takes an already parsed document and reads no logging settings; address-parser configs get
   * rootPath as the static field currently holds it.
   */
  public GeocoderConfigList(XMLDocument XMLconfig) throws GeocoderException, XSLException, IOException, SQLException
  { 
    configXML = XMLconfig;

    // GEOCODER CONFIGURATION  
    NodeList nl =  configXML.selectNodes("/GeocoderConfig/geocoder");
    geocoderConfigList = new ArrayList(nl.getLength());
    for (int i=0; i<nl.getLength(); i++)
    {
      XMLNode node = (XMLNode)nl.item(i);
      GeocoderConfig gc = new GeocoderConfig( (XMLNode)nl.item(i) );
      geocoderConfigList.add(gc);
    }     

    // ADDRESSPARSER CONFIGURATION
    NodeList nl1 =  configXML.selectNodes("/GeocoderConfig/addressparser");
    addressParserConfigList = new ArrayList(nl1.getLength());
    for (int i=0; i<nl1.getLength(); i++)
    {
      AddressParserConfig apc = new AddressParserConfig( (XMLNode)nl1.item(i), rootPath );
      addressParserConfigList.add(apc);
    }     

  }

  /**
   * Same steps as the document constructor, after parsing the string without validation.
   */
  public GeocoderConfigList(String XMLstr) throws GeocoderException, XSLException, SAXException, IOException, SQLException
  {   
    XMLDocument doc = parseString(XMLstr);
    configXML = doc;

   // GEOCODER CONFIGURATION  
    NodeList nl =  doc.selectNodes("/GeocoderConfig/geocoder");
    geocoderConfigList = new ArrayList(nl.getLength());
    for (int i=0; i<nl.getLength(); i++)
    {
      GeocoderConfig gc = new GeocoderConfig( (XMLNode)nl.item(i) );
      geocoderConfigList.add(gc);
    }     

    // ADDRESSPARSER CONFIGURATION
    NodeList nl1 =  doc.selectNodes("/GeocoderConfig/addressparser");
    addressParserConfigList = new ArrayList(nl1.getLength());
    for (int i=0; i<nl1.getLength(); i++)
    {
      AddressParserConfig apc = new AddressParserConfig( (XMLNode)nl1.item(i), rootPath );
      addressParserConfigList.add(apc);
    }     

  } 

  /**
   * rootPath is stored before parsing so that both the default log path and the address-parser
   * configs see it; a missing file raises a GeocoderException carrying a description instead of a
   * parser error.
   */
  public GeocoderConfigList(File configFile, String appsRoot) throws GeocoderException, XSLException, SAXException, IOException, SQLException
  {
    rootPath = appsRoot;
    this.configFile = configFile.getPath();
    if (!configFile.exists()) 
    { 
      GeocoderException e = new GeocoderException();
      e.description = "ConfigFile not found!";
      throw e;
    }

    XMLDocument doc = parseFile(configFile); 
    // Logging is configured before any config object is built.
    getLoggingInfo(doc);
    configXML = doc;

   // GEOCODER CONFIGURATION  
    NodeList nl =  doc.selectNodes("/GeocoderConfig/geocoder");
    geocoderConfigList = new ArrayList(nl.getLength());
    for (int i=0; i<nl.getLength(); i++)
    {
      GeocoderConfig gc = new GeocoderConfig( (XMLNode)nl.item(i) );
      geocoderConfigList.add(gc);
    }     

    // ADDRESSPARSER CONFIGURATION
    NodeList nl1 =  doc.selectNodes("/GeocoderConfig/addressparser");
    addressParserConfigList = new ArrayList(nl1.getLength());
    for (int i=0; i<nl1.getLength(); i++)
    {
      AddressParserConfig apc = new AddressParserConfig( (XMLNode)nl1.item(i), rootPath );
      addressParserConfigList.add(apc);
    }     
  }

  private static XMLDocument parseString(String XMLstr) throws IOException, SAXException {
    String fileName = null;
    XMLDocument doc = null;
    DOMParser dp = new DOMParser();
    // getBytes encodes with the platform default charset, and the parser decodes those bytes.
    ByteArrayInputStream XMLbais = new ByteArrayInputStream(XMLstr.getBytes());
    // non-validating
    dp.setValidationMode(0);

    try {
      dp.parse(XMLbais);
      doc = dp.getDocument();

    } catch(SAXParseException e) {
      // The error is printed to standard output with its location and then rethrown, so callers
      // still get the SAXParseException.
      System.out.println(xmlError(e));
      throw e;
    }
    return doc;
  }

  private static XMLDocument parseFile(File xmlFile) throws IOException, SAXException {
    String fileName = null;
    XMLDocument doc = null;
    DOMParser dp = new DOMParser();
    FileInputStream xmlFis = new FileInputStream(xmlFile);
    if (xmlFis == null) {
      log.error(xmlFile.getName() + " not found.");
      return null;
    }
    // non-validating
    dp.setValidationMode(0);
    // The finally block closes the stream whether or not parsing succeeds; parse errors propagate
    // without the printed location that parseString adds.
    try {
      dp.parse(xmlFis);
    } finally {
      xmlFis.close();
    }
    doc = dp.getDocument();
    return doc;
  }
 
  private static String xmlError(SAXParseException se) {
    int line = se.getLineNumber();
    int col = se.getColumnNumber();
    String file = se.getSystemId();
    String desc = se.getMessage();
    return "XML parse error in file " + file + "\n" +  
                  "at line " + line + ", character " + col + "\n" +
                  desc;
  }

  /**
   * Only the first logging element in the document is used; if there is none, nothing is changed.
   */
  private static void getLoggingInfo(XMLDocument doc)
  {
    // first of all we need to read the logging settings
    // if we don't find them we'll use the defaults at the lower levels: 
    // the logger class themselves have default settings.

    // Without log_output elements everything goes to
    // WEB-INF/log/geocoder.log under the root path.
    NodeList nl = doc.getElementsByTagName("logging");
    if (nl!=null && nl.getLength()>0) {
      Properties props = new Properties();
      XMLElement logging_el = (XMLElement)nl.item(0);
      // first read all the explicitly stated settings
      if (logging_el.getAttribute("log_level").length()>0)
      {
        props.put("log_level", logging_el.getAttribute("log_level"));
        log.info("setting logging level to " + logging_el.getAttribute("log_level"));
      }
      else if (logging_el.getAttribute("level").length()>0)
      {
        props.put("log_level", logging_el.getAttribute("level"));
        log.info("setting logging level to " + logging_el.getAttribute("level"));
      }
      // Copies the attribute value as read, which is an empty string when the attribute is absent.
      if (logging_el.getAttribute("log_thread_name")!=null)
        props.put("log_thread_name", logging_el.getAttribute("log_thread_name"));
      if (logging_el.getAttribute("log_time")!=null)
        props.put("log_time", logging_el.getAttribute("log_time"));

      // now let's see if there are any public known streams to log to
      nl = doc.getElementsByTagName("log_output");
      if (nl!=null && nl.getLength()>0)
      {
        for (int k=0; k<nl.getLength(); k++)
        {
          PrintStream ps = null;
          String strDestination = ((XMLElement)nl.item(k)).getAttribute("name");
          // The names System.out and System.err match case-insensitively; any other name is opened
          // as a file path, and FileOutputStream without append truncates an existing file.
          if (strDestination.equalsIgnoreCase("System.out"))
          {
            ps = System.out;
          }
          else if (strDestination.equalsIgnoreCase("System.err"))
          {
            ps = System.err;
          }
          else
          {
            try {
              ps = new PrintStream(new FileOutputStream(strDestination));
            } catch(Exception e) {
              ps = null;
              log.error("could not create log output stream for " + strDestination);
            }
          }
          if (ps!=null)
          {
            // This decision uses the element index, not the number of streams opened so far: if
            // the first output cannot be opened, the current output stays and later ones are only
            // added to it.
            if (k==0) // very first one replaces the current output
              Logger.setGlobalOutputStream(ps);
            else      // anything after that is simply added
              Logger.addGlobalOutputStream(ps);
          }
        }
      }
      else
      {
        PrintStream ps = null;
        // Without log_output elements, the log file is added next to the existing outputs rather
        // than replacing them.
        String strDestination = rootPath + "WEB-INF" + File.separator + "log" + File.separator + "geocoder.log";
        try {
          ps = new PrintStream(new FileOutputStream(strDestination));
        } catch(Exception e) {
          ps = null;
          log.error("could not create log output stream for " + strDestination);
        }
        if (ps!=null)
          Logger.addGlobalOutputStream(ps);
      }
      // make sure the read settings apply globally
      Logger.readGlobalConfig(props);
    }
    // else do nothing, all are set up in the static logger class.    
  }


}
