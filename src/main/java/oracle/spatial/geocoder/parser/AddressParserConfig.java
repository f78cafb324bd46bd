/*
 * Holds address parser settings read from a configuration XML node. The constructor rejects a null
 * node, lets a profile_path attribute replace the class-wide profile directory, and reads the
 * debug level and seed-test switch from a parameters child. The profile directory is static, so a
 * value set by one instance is seen by all instances and by getProfilePath. getConnStr separately
 * builds a JDBC URL from connection parts.
 */
package oracle.spatial.geocoder.parser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/**
 * AddressParserConfig
 */
public class AddressParserConfig implements Serializable
{
    int debug = 0;
    boolean seedTest = true;
    /**
     * Static and shared by all instances; it defaults to parser_profiles under the WEB-INF
     * directory of GeocoderConfigList.rootPath, and any constructed config may replace it.
     */
    public static String profilePath = GeocoderConfigList.rootPath+"WEB-INF" + File.separator + "parser_profiles";
    String dbConnString = null;
    String dbUser = null;
    String dbPassword =null;
    boolean cacheAdmin = false;

    int fuzzyStrDist = 100;
    int fuzzyLeadingCharMatch = 3;
    
    //keep a pointer to access at run time 
    XMLNode configXML = null;

    public AddressParserConfig(XMLNode element, String user_name) 
		  throws GeocoderException,  XSLException, IOException
    {
		  configXML = element;  
		  XMLElement elmtCfg = null;
		  XMLElement parmElement = null;
		  String str = null;
		  elmtCfg = (XMLElement)element;
		  if (elmtCfg != null) element.print(System.out);
		 // Casting a null node gives null, so a missing node reaches this check and is reported
		 // with severity 50.
		 if (elmtCfg == null)
		 {
			GeocoderException geocoderException = new GeocoderException();
			geocoderException.subComponent = "AddressParser Configuration XML";
			geocoderException.severityLevel = 50;
			geocoderException.description = "null element, skip this AddressParser";
        	throw geocoderException;
	    }
        
        //get the profile path for non-integrate parsers
        str = elmtCfg.getAttribute("profile_path") ;
	    // An absent or empty attribute leaves the current shared path unchanged.
	    if(str != null && str.length() > 0)
	    {
	       profilePath = str;
	    }
		
		 parmElement = (XMLElement)element.selectSingleNode("parameters");
		 if (parmElement != null)
		 {
			str = parmElement.getAttribute("debug_level");
			if (str != null)
			{
				// A non-numeric debug_level is ignored, and debug keeps its value, 0 by default.
				try
				{
					debug = Integer.parseInt(str);
				}
				catch(Exception exp)
				{
				}
			}

			str = parmElement.getAttribute("seed_test");
			if (str != null)
			{
				try
				{
					// Only the text "false", in any case, turns the seed test off; any other
					// value, such as "no", leaves it on.
					if (str.toLowerCase().equals("false"))
	 					seedTest = false;
	 				else
	 					seedTest = true;
				}
				catch(Exception exp)
				{
				}
			}
		}
    }

    /**
     * get JDBC connection string
     *
     * @return String connection
     */
    public String getDbConnString()
    {
	    return dbConnString;
    }
    
    /**
     * get database user name
     *
     * @return String user name
     */
    public String getUser()
    {
	    return dbUser;
    }
    
    /**
     * get database password
     *
     * @return String password
     */
    public String getPassword()
    {
	    return dbPassword;
    }

    /**
     * get profile path
     *
     * @return String profile path ending with a file separator
     */
    public static String getProfilePath()
    {
	    if (profilePath == null)
	    	return null;
	    // A separator is appended only when missing; with "/" as separator, "/a/profiles" becomes
	    // "/a/profiles/".
	    if (profilePath.endsWith(File.separator))
	   	 return profilePath;
	    else
		return profilePath + File.separator;
    }

    public boolean isPureIntegerateParserConfig()
    {
        // True when the profile directory is null or only whitespace.
        return (profilePath==null)||(profilePath.trim().length()==0);
    }


   /**
	 * Get the connection string
	 */
	protected static String getConnStr(String connectionType,
                                       String hostName,
                                       String port,
                                       String sidName)
	{
		// A null or "default" type gives the bare OCI URL with no host, port or SID.
		if (connectionType == null || connectionType.equals("default"))
			return "jdbc:oracle:oci8:@";
		// For example, host "h", port "1521" and SID "s" give "jdbc:oracle:thin:@h:1521:s".
		if (connectionType.equals("thin"))
			return "jdbc:oracle:thin:@"+hostName+":"+port+":"+sidName;
		if (connectionType.equals("oci8") || connectionType.equals("oci"))
			return "jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST "+
                		   "= (ADDRESS = (PROTOCOL = TCP)(HOST = "+hostName+")"+
                		   "(PORT = "+port+")))"+
                		   "(CONNECT_DATA = (SID = "+sidName+")))";
		// "kprb" and any unrecognised type give null.
		if (connectionType.equals("kprb"))
			return null;
		return null;
	}
}
