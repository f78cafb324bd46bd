/*
 * Runs the geocoding server: it builds per-country geocoders, reverse geocoders and address
 * parsers from a configuration list, then routes each request to the one matching the address's
 * country. Construction and every rebuild go through doGeocoderImplConstructor, which refills
 * static tables shared by all instances. geocode first resolves or infers the country, parses
 * unformatted lines with that country's parser and calls the geocoder, while batchGeocode loops
 * over geocode. reload, resetDB and setConfig close pooled connections or replace the
 * configuration, then rebuild the tables. Response times are gathered in static counters that
 * getStatus reports.
 */
package oracle.spatial.geocoder.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.LBServer;
import oracle.spatial.geocoder.common.ServerStatus;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GeocoderImpl implements LBServer {

  private static Logger log = Logger.getLogger( "oracle.spatial.geocoder.server.GeocoderImpl" );
 
  /**
   * Static, so it is shared by every instance; each rebuild overwrites it with the list it was
   * given.
   */
  private static GeocoderConfigList configs = null;

  //<Country2Code, Geocoder>
  private static Hashtable geocoderList = null;
  /**
   * Filled alongside geocoderList with the same country keys; a country is always added here, even
   * when it has no address parser.
   */
  private static Hashtable reverseGeocoderList = null;
  private static AddressParserPool addressParserPool = null;
 
 
   /**
    * totalTime and totalCnt hold the running sum and count behind the average response time;
    * totalCnt starts at 1, so getStatus never divides by zero.
    */
   private static long totalTime = 0;
   private static long totalCnt = 1;
   private static long startTime = 0;
   private long thisTime = 0;
   private ConnectionManager connManager = new ConnectionManager();

   /**
    * Rebuilds all static tables from scratch. Any exception inside the main try is logged and not
    * rethrown, so the caller returns normally with only the countries processed before the failure
    * registered.
    */
   private void doGeocoderImplConstructor(GeocoderConfigList configs) throws Exception {
	       
    this.configs = configs;
    geocoderList = new Hashtable(configs.geocoderConfigList.size());
    reverseGeocoderList = new Hashtable(configs.geocoderConfigList.size());
    addressParserPool = new AddressParserPool();

    //load all profiles from local resource
    addressParserPool.loadProfilesFromFiles();
        
    Connection conn = null;
    GeocoderConfig config = null;
    try {
	    for ( int i = 0; i < this.configs.geocoderConfigList.size(); i ++ ) {
	      config = (GeocoderConfig)this.configs.geocoderConfigList.get(i);
	
	      //init geocoder according to country code
	      log.info( "Instantiating a generic geocoder for " + config.country + "." );
	      // Each configuration gets its own connection, released at the end of its iteration, so
	      // at most one is held at a time.
	      conn = config.getConnection();      

	      //list of countries which will use this configuration
	      CountryProfileList profileList = new CountryProfileList( config );
	      ArrayList countryListOfGeocoder = profileList.getCountryList();
      


        // Add to Address Parser List
		if ( config.loadDBParserProfiles )
		{
			
			// A failure while loading database profiles is only logged, so the countries loaded
			// before it keep their parsers and the rest fall back to the file profiles.
			try
			{

				for( int j = 0; j < countryListOfGeocoder.size(); j ++ ) 
				{
						String countryName = (String)countryListOfGeocoder.get(j);
						addressParserPool.addParserFromDB(conn,countryName,config.dbUser);
				}
			}
			catch (Exception e)
			{
				log.error(e);
			}
		}		  		  		  

		  

        //instances for geocoder and reverse geocoder
        Geocoder g = new GenericGeocoder( config ,addressParserPool,profileList,config.dbUser);
        // One geocoder and one reverse geocoder are shared by every country listed for this
        // configuration.
        ReverseGeocoder rg = new ReverseGeocoder( config );
		  
        for( int j = 0; j < countryListOfGeocoder.size(); j ++ ) {
          String countryName = (String)countryListOfGeocoder.get( j );
          // Names without a two-letter code are skipped and get neither a geocoder nor a reverse
          // geocoder.
          if ( CountryNameTable.getCountryCode2(countryName) == null ){
              log.warn("Can not recognize country "+countryName+".");
              continue;
          }

          reverseGeocoderList.put( countryName , rg );
          AddressParser addressParserForCountry = addressParserPool.getParser(countryName,config.dbUser);
          // Thin clients are registered even without a parser; for others a missing parser means
          // no forward geocoder for that country.
          if ( addressParserForCountry == null && !config.isThinClient() )
          {
              //if cannot not find any address parser, the following parsing will not work
              log.error("Could not find address parser for "+countryName+", skip the geocoder ");
          }
          else
              geocoderList.put( countryName , g );
        }

        if ( conn !=null ) 
          {
            try { config.release(conn); conn = null; } catch(Exception e) { log.error(e); }
          }
        

   }
	 addressParserPool.seedTest();
	 log.info("Geocoder System Ready"); 
    }
    catch ( Exception jdbcException ) {
      log.error(jdbcException);
    }
    finally {
      // Releases a connection still held when an exception left the loop early.
      if ( conn !=null ) 
	{
	  try { config.release(conn); conn = null; } catch(Exception e) { log.error(e); }
	}
    }

  
  }

    //constructor
 public GeocoderImpl( GeocoderConfigList _configs ) throws Exception {
     super();
     doGeocoderImplConstructor(_configs);
      // Set after the tables are built, so uptime counts from the end of construction.
      startTime = System.currentTimeMillis();
  }

  public String ping() throws RemoteException {
    boolean status = false;
    if ( status = true )
      return "OK";
    else
      return "JDBC Error";
    
  }
    
  
  public boolean reset() throws Exception 
  {
    log.warn("\nSystem Reset!");
    return resetDB();
  }

  /**
   * Re-reads the configuration file named in configs.configFile, replaces the static
   * configuration, then rebuilds twice: once through the new instance and again through resetDB.
   * Every failure is rethrown as a GeocoderException of severity 100.
   */
  public boolean reload() throws Exception 
  {
    log.warn("\nSystem Reload! "+configs.configFile);
    String filename = configs.configFile;
    try 
    { 
      XMLDocument doc;
      doc = parseFile(configs.configFile);   
      if ( doc == null ) 
	{
	  GeocoderException ex = new GeocoderException();
	  ex.severityLevel = 100;
	  ex.subComponent  = "RMI Server";
	  ex.description   = "Configuration file \""+configs.configFile+"\" not found";
	  throw ex;
	}
      configs = new GeocoderConfigList(doc);
      // The parsed list does not carry the file path, so it is copied over for later reloads and
      // setConfig.
      configs.configFile = filename;
      GeocoderImpl client = new GeocoderImpl(configs);
      log.debug( client.getConfig() );
    }
    catch ( org.xml.sax.SAXException  e ) {
      GeocoderException x = new GeocoderException(); 
      x.severityLevel = 100;
      x.subComponent  = "reload";
      x.description   = "SAX:"+e.toString();
      throw x;
    }
    catch ( java.io.IOException e ) {
      GeocoderException x = new GeocoderException(); 
      x.severityLevel = 100;
      x.subComponent  = "reload";
      x.description   = "IO:"+e.toString();
      throw x;
    }
    catch ( GeocoderException ge ) {
	    throw ge;
    }
    catch ( Exception e1 ) {
      GeocoderException x = new GeocoderException(); 
      x.severityLevel = 100;
      x.subComponent  = "reload";
      x.description   = "General Exception:"+e1.getMessage();
      throw x;
    }
    return resetDB();
  }  

 
  /**
   * Synchronized on this instance only; the tables it clears are static and shared.
   */
  public synchronized boolean resetDB() throws Exception
  {
	  boolean status = true;
	  // Clear all previous connections
	  Enumeration enum1 = geocoderList.elements();
	  while (enum1.hasMoreElements() )
	  {
		  GenericGeocoder geocoder = ( GenericGeocoder )enum1.nextElement();
		  // Once closeConnections has set connManager to null, this step no longer closes the
		  // pools.
		  if (connManager != null) {
			ConnectionManager.closeAll();
		  }
		  
	  }
	  // reverseGeocoderList is not cleared here; the rebuild below replaces both tables.
	  geocoderList.clear();
	  
	  System.gc();

	  // Rebuild the geocoders from the current configuration
	  doGeocoderImplConstructor(configs);
	  return status;
  }

  /**
   * Returns the current status of the remote server.
   */
  public ServerStatus getStatus() throws RemoteException {
      ServerStatus status = new ServerStatus();
      // Memory figures are in kilobytes and uptime is in seconds.
      status.totalMemory = (int)(Runtime.getRuntime().totalMemory()/1024);
      status.freeMemory = (int)(Runtime.getRuntime().freeMemory()/1024);
      status.averageResponseTime = (int)totalTime/(int)totalCnt;
      status.uptime = (int) ((System.currentTimeMillis() - startTime)/1000);
      status.totalRequests = (int)totalCnt;
      return status;
  }

 
  public XMLDocument getConfigXML() throws RemoteException {
    return configs.configXML;
  }

  public String getConfig() throws RemoteException {
    XMLElement elem = (XMLElement)configs.configXML.getDocumentElement();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      elem.print(os);
    }
    catch ( IOException e ) {
      e.printStackTrace();
    }
    return os.toString();
  }
  
  /**
   * Parses the new XML and builds the configuration list first, so a bad document throws before
   * the file is touched. The raw text is then written over the configuration file and the
   * geocoders are rebuilt from the new list, which also becomes the active configuration.
   */
  public void setConfig(String xmlConfigDoc) throws Exception {
    XMLDocument doc;
    GeocoderConfigList newConfigs;
    try {
	    doc = parseString( xmlConfigDoc );
	    
	    newConfigs = new GeocoderConfigList(doc);
	    newConfigs.configFile = configs.configFile;
      
    }
    catch ( SAXParseException spe ){
      GeocoderException ex = new GeocoderException();
      ex.severityLevel = 100;
      ex.subComponent  = "GeocoderImpl.setConfig";
      ex.description   = xmlError(spe);
      throw ex;
    } 
    catch ( SAXException se ) {
      GeocoderException ex = new GeocoderException();
      ex.severityLevel = 100;
      ex.subComponent  = "GeocoderImpl.setConfig";
      ex.description   = "SAX Parser Failed";
      throw ex;
    }
    catch ( Exception ge ) {
      GeocoderException ex = new GeocoderException();
      ex.severityLevel = 100;
      ex.subComponent  = "GeocoderImpl.setConfig";
      ex.description   = ge.getMessage();
      throw ex;
    }

    FileWriter outXMLConfig = null;
    try {
      outXMLConfig = new FileWriter(configs.configFile);
      outXMLConfig.write(xmlConfigDoc);
    }
    catch ( IOException e ) {
      GeocoderException ex = new GeocoderException();
      ex.severityLevel = 100;
      ex.subComponent  = "setConfig";
      ex.description   = e.toString();
      throw ex;
    }
    finally {
      try {
	if ( outXMLConfig != null )
	  outXMLConfig.close();
	outXMLConfig = null;
      }
      catch (IOException e) {
	GeocoderException ex = new GeocoderException();
	ex.severityLevel = 100;
	ex.subComponent  = "setConfig";
	ex.description   = e.toString();
	throw ex;
      }
    }
    if (doc !=null)
    {
      doGeocoderImplConstructor(newConfigs);
    }
    else
    {
      GeocoderException ex = new GeocoderException();
      ex.severityLevel = 100;
      ex.subComponent  = "GeocoderImpl.setConfig";
      ex.description   ="Empty XML Config";
      throw ex;
    }
  }  
  
  
  /**
   * With no country on the address, the first key the table's iteration yields is used, so which
   * country wins is not defined by insertion order. The single result is wrapped in a list to
   * match geocode's return type.
   */
  private ArrayList reverseGeocode(GeocoderAddress addr ) throws LBSException {

    if (reverseGeocoderList == null) {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "Geocoder.reverseGeocode(GeocoderAddress)";
      ge.severityLevel = 90;
      ge.description = "Cannot find reverse geocoder due to null config or geocoder list";
      throw ge;
    }
            
    ReverseGeocoder rg = null;
    if (addr.country == null || addr.country.trim().length()==0 )
    {
        String country = (String)reverseGeocoderList.keySet().iterator().next();
        rg = (ReverseGeocoder)reverseGeocoderList.get( country );
    }
    else    
        rg = (ReverseGeocoder)reverseGeocoderList.get( CountryNameTable.getCountryCode2(addr.country) );
    
    if (rg == null) {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "Geocoder.reverseGeocode(GeocoderAddress)";
      ge.severityLevel = 90;
      ge.description = "Cannot find appropriate reverse geocoder for "+addr.country;
      throw ge;
    }

    ArrayList al = new ArrayList(1);
    al.add(rg.reverseGeocode( addr ));
    return al;
  }

    
  /**
   * Addresses with coordinates go straight to reverse geocoding and skip the statistics. For
   * others the country is resolved by setCountry, which may throw for an unknown name, and then
   * used as the key for both geocoder and parser.
   */
  public ArrayList geocode( GeocoderAddress addr )  throws LBSException {
     
    long startTime = System.currentTimeMillis(); 
    ArrayList ret = null; 
    if ( addr.coordinates != null ) 
        return reverseGeocode( addr );
        
    setCountry(addr);

    
    //geocode address
    if (geocoderList == null || configs == null) {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "Geocoder.geocode(GeocoderAddress)";
      ge.severityLevel = 90;
      ge.description = "Cannot find geocoder due to null config or geocoder list";
      throw ge;
    }

    //find the geocoder for the address country
    Geocoder g = (Geocoder)geocoderList.get( CountryNameTable.getCountryCode2(addr.country) );
    if ( g== null ) {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "Geocoder.geocode(GeocoderAddress)";
      ge.severityLevel = 90;
      ge.description = "Cannot find appropriate geocoder for "+addr.country;
      throw ge;
    }


    if ( addr.isEmpty() )
    {
      ret = new ArrayList<GeocoderAddress>();
    }
    else
    {
      //retrieve parser according to country code
      AddressParser ap = addressParserPool.getParser(addr.country,g.getConfig().dbUser);
      // A parser is required only for GenericGeocoder; other Geocoder types receive the address
      // unparsed.
      if ( ap == null && (g instanceof GenericGeocoder) ) 
       {
        GeocoderException ge = new GeocoderException();
        ge.subComponent = "Geocoder.geocode(GeocoderAddress)";
        ge.severityLevel = 90;
        ge.description = "Cannot find appropriate address parser to parse unformatted address";
        throw ge;
       }
      else if ( g instanceof GenericGeocoder )
         ap.parse( addr );
      // Parse-only requests return the parsed address itself, without geocoding and without being
      // counted in the statistics.
      if (addr.matchMode!=null&&addr.matchMode.parseOnly==true)
      {
          ArrayList al = new ArrayList();
          al.add(addr);
          return al;
      }
      try
      {
         ret = g.geocode( addr );
      }
      catch (LBSException lbe)
      {
         log.error(lbe);
         throw lbe;
      }
    }  

    //stats
    thisTime = (System.currentTimeMillis() - startTime);
    totalTime += thisTime;
    totalCnt += 1;
    
    //reset the statistics after 5000 requests
    if (totalCnt > 5000 )
    {
        // Folds the history into a single sample holding the average. Example: 5001 requests
        // totalling 100020 ms become totalTime 20 and totalCnt 1, so later requests shift the
        // average gradually instead of restarting it.
        totalTime = (totalTime/totalCnt);
        totalCnt = 1;
    }
    if (  ret == null )
        ret = new ArrayList(1);

    // An empty result becomes one placeholder carrying the request id and match code 100, so
    // callers always receive at least one entry unless the trim below removes it.
    if ( ret.size() == 0 ){
      GeocoderAddress retval = new GeocoderAddress();
      retval.id = addr.id;
      retval.matchCode = 100;
      ret.add(retval);
    }
    //remove those exceed the max return records limit  
    if  ( ( ret.size() > addr.nMultiMatch ) ){
         
        // Removes from the end down to index nMultiMatch. Example: 5 results with nMultiMatch 2
        // remove indices 4, 3 and 2, keeping the first two; nMultiMatch 0 empties the list,
        // placeholder included.
        for ( int i = ret.size()-1; i>=addr.nMultiMatch ;i-- )
               ret.remove(i);
       }



    return ret;
  }
  
  
  /**
   * Returns one result list per input address, in input order. An LBSException of severity 100 or
   * more aborts the whole batch; a lower one is swallowed and that address gets the placeholder
   * with match code 100.
   */
  public ArrayList batchGeocode( ArrayList addrs ) throws oracle.spatial.geocoder.common.LBSException {
  
    ArrayList retAll = new ArrayList(), rets = null;
    
    GeocoderAddress topfgeo = addrs.isEmpty() ? null : (GeocoderAddress)addrs.get(0);
    

    for ( int i = 0; i < addrs.size(); i ++ ) {
      GeocoderAddress addr = (GeocoderAddress)addrs.get(i);
          
      try 
        {
         // Reset before each call so a failed address does not reuse the previous address's
         // results.
         rets = null;
         rets = geocode( addr );
        }
        catch ( LBSException re ) {
           if ( re.severityLevel >= 100 ) 
           	throw re;
        }
      if ( rets == null )
        rets = new ArrayList(1);

    if ( rets.size() == 0 ){
       
      GeocoderAddress retval = new GeocoderAddress();
      retval.id = addr.id;
      retval.matchCode = 100;
      rets.add(retval);
    }
          
       
      retAll.add( rets );
        
    }

    return retAll;
  }

  
  private static XMLDocument parseFile( String fileName ) throws IOException, SAXException
  {
    
	DOMParser parser = null;
   parser = new DOMParser();
    FileInputStream in = new FileInputStream(  fileName  );
    if ( in == null ) {
      log.error(fileName+" not found.");
      return null;
    }
    parser.setValidationMode(0); // non-validating
    try {
      parser.parse( in );
    }
    finally {
      in.close();
    }
    return parser.getDocument();
  }

  
  private static XMLDocument parseString( String xml ) throws IOException, SAXException
  {
    
	DOMParser parser = null;
    parser = new DOMParser();
    // getBytes uses the platform default charset, so non-ASCII text is encoded according to the
    // server's locale.
    ByteArrayInputStream in = new ByteArrayInputStream( xml.getBytes() );
    parser.setValidationMode(0); // non-validating
    try {
      parser.parse( in );
    }
    catch ( SAXParseException e ) {
      log.error(e);
      System.out.println( xmlError(e) );
      throw e;
    }
    return parser.getDocument();
  }


  
  /**
   * Fills in a missing country from the address lines, blanking the line it was taken from so the
   * parser does not read it as an address part. Only the last non-blank line is checked, then only
   * the first non-blank line; if neither names a country, or the address is formatted, the country
   * defaults to "UNITED STATES". A supplied country is normalized through CountryNameTable, and an
   * unknown name throws with severity 90.
   */
  private void setCountry( GeocoderAddress addr ) throws GeocoderException {
     
    if ( addr.country == null || addr.country.trim().length()==0 ) {
      if ( addr.isUnformatted() ) {
        String subUnformatAddrLines[] = addr.unformattedAddressLines;
        int i = subUnformatAddrLines.length-1;
        while ( i>=0 ) {
          if ( subUnformatAddrLines[i] == null || subUnformatAddrLines[i].trim().length() == 0 ) { i--; continue; }
          // "CA" may be Canada or California. The line is cleared only when it is taken as Canada;
          // as a US address it stays in place to be parsed as the state.
          if ( subUnformatAddrLines[i].trim().equalsIgnoreCase( "CA" ) ) {
            if ( treatAsCanadaAddress(addr ,i )) {
	            addr.country = "CA";
	            subUnformatAddrLines[i] = "";
            }
            else {
              addr.country = "US";
            }
            return;
          }

          addr.country = CountryNameTable.getCountryName( subUnformatAddrLines[i] );
          if ( addr.country != null && addr.country.trim().length() > 0 ) {
            subUnformatAddrLines[i] = "";
            return;
          }
          // Stops after the first non-blank line from the end, whether or not it named a country.
          break;
        }
        
        //last line does not contain country information, then browse the first line
        String ccTmp;
        i = 0;
        while ( i < subUnformatAddrLines.length ) {
          if ( subUnformatAddrLines[i] == null || subUnformatAddrLines[i].trim().length() == 0 ) { i++; continue; }
          ccTmp = CountryNameTable.getCountryName( subUnformatAddrLines[i] );
          if ( ccTmp != null && ccTmp.trim().length() > 0 ) {
            addr.country  = ccTmp;
            subUnformatAddrLines[i] = "";
            return;
          }
          break;
        }
      }
      addr.country = "UNITED STATES";
      return;
    }
    else {
      String tmpCountryName = addr.country;
      addr.country = CountryNameTable.getCountryName(addr.country.trim());
      if ( addr.country == null || addr.country.trim().length() == 0 ) {
        GeocoderException ge  =  new GeocoderException();
        ge.severityLevel = 90;
        ge.description   = "Unknown country name:"+tmpCountryName;
        throw ge;
      }
      else {
        return;
      }
    }
      
  }


  private static String xmlError( SAXParseException spe ) {
    int line = spe.getLineNumber();
    int column = spe.getColumnNumber();
    String file = spe.getSystemId();
    String message = spe.getMessage();
    
    return "XML parse error in file "+file+"\n"+
      "at line "+line+", character "+column+"\n"+message;
  }
    
  
  /**
   * To close all the connections from connection pools..
   */
  public void closeConnections() {
    ConnectionManager.closeAll();
    connManager = null;
  }
  
  
  /**
   * To test whether the including components consist a address in Canada.
   */
  private boolean treatAsCanadaAddress( GeocoderAddress addr, int t ) {
    if ( addr.unformattedAddressLines.length == 0 )
      return false;

    GeocoderAddress tmpAddr = new GeocoderAddress();

    tmpAddr.country = "CA";
    tmpAddr.unformattedAddressLines = 
      new String[ addr.unformattedAddressLines.length ];
    // Copies the array so line t can be blanked and parsed without altering the caller's lines.
    System.arraycopy( addr.unformattedAddressLines,0,
		      tmpAddr.unformattedAddressLines,0,
		      addr.unformattedAddressLines.length );
    tmpAddr.unformattedAddressLines[t] = "";

    if (geocoderList != null)
    {
      GenericGeocoder g = (GenericGeocoder)geocoderList.get( "CA" );
      
      //retrieve parser according to country code
      if (g == null)
        return false;
        
      AddressParser ap = addressParserPool.getParser("CA",g.getConfig().dbUser);
      if (ap == null)
        return false;
      
      try {
        ap.parse( tmpAddr );
      }
      catch ( LBSException lbe ){
        return false;
      }
      if ( ( tmpAddr.getPostalCode() != null && tmpAddr.getPostalCode().length() > 0 ) ||
		     ( tmpAddr.getRegion() !=null && tmpAddr.getRegion().length() > 0 )
        ) 
        return true;
      return false;
	   }
	   else
	       return false;
  }
  
  }
