package oracle.spatial.geocoder.parser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.XSLException;

/**
 * A pool of address parsers
 */
public class AddressParserPool implements Serializable
{    
    /**
     * A hash table
     */
    Hashtable parserPool = new Hashtable(50);
    /**
     * Holds only parsers loaded from profile files, so seedTest never checks parsers added through
     * addParser or addParserFromDB.
     */
    ArrayList parserList = new ArrayList(50);
    ArrayList dirList = new ArrayList(5);

    /**
     * A Logger for this component
     */
    private static Logger log = Logger.getLogger( "oracle.spatial.geocoder.server.AddressParserPool" );

    /**
     * Clear the pool
     */
    public void clear()
    {
        parserPool.clear();
        parserList.clear();
        dirList.clear();
    }

	/**
	 * Parse a GeocoderAddress object.
	 * The country defaults to "US" when it is not set.
	 * @param addr GeocoderAddress
 	 * @return address     the parsed GeocoderAddress object, or null on failure
	 */
	public GeocoderAddress parse(GeocoderAddress addr)
	{
	    if (addr.country == null)
        {
        	// This changes the caller's object: a missing country is set to "US" on the passed
        	// address itself.
        	addr.country = "US";
        }  
		
		AddressParser parser =
		      getParser(addr.country);
		if (parser == null) 
		{
		   // An unknown country and a parser failure both return null, so callers cannot tell them
		   // apart.
		   return null;
		}
		
		try
        {
		    parser.parse(addr);
		}
	    catch(Exception e)
        {
             log.error(e);
             return null;
        }		
		return addr;
	}

	/**
	 * Parse an array of unformatted string lines
	 * @param unformattedAddressLines
	 * @param country
	 * @return
	 */
	public GeocoderAddress parse(String[] unformattedAddressLines, String country)
	{
		if (unformattedAddressLines == null)
		return null;
		GeocoderAddress addr = new GeocoderAddress();
		addr.unformattedAddressLines = unformattedAddressLines;
		// The country may be null here; parse then defaults it to "US".
		addr.country = country;
		return parse(addr);
	}
	
	public void loadProfilesFromFiles()
	{
		createParserFromProfile(AddressParserConfig.getProfilePath());
	}
	
	public AddressParser addParserFromDB(Connection conn, 
                                  String country, 
                                  String addressType) 
	                throws GeocoderException, 
                           XSLException, IOException,
                           SQLException,
                           ProfileValidatorException
    {
    	AddressFormatProfile afp = null;
        GenericAddressParser aParser = null;

        afp = new AddressFormatProfile(country, conn, addressType);
		
		aParser = new GenericAddressParser(afp);
		// The key is the two-letter code plus ":" plus the upper-cased type, or the plain code
		// when addressType is null.
		addParser(country,  addressType, aParser); 
		return aParser;
    }

    private void createParserFromProfile(String profileDir)
    {
    	AddressFormatProfile afp = null;
        if (profileDir == null || profileDir.length() == 0)
	        profileDir = GeocoderConfigList.rootPath+"WEB-INF" + File.separator + "parser_profiles" + File.separator;
		// profileDir is joined directly with file names below, so it must end with a separator.
		// getProfilePath and the fallback path both ensure this.
		File dir = new File(profileDir);
	    
		GenericAddressParser aParser = null;
		String[] files = dir.list();
		String[] countryTable = null;
        // File.list returns null when the path is not a readable directory. In that case nothing
        // is loaded and no error is logged.
        if (files == null)
		{
			return;
		}
	    for (int i=0; i<files.length; i++)
		{
			// The suffix check is case-sensitive, so ".PPR" files are skipped.
			if (files[i].endsWith(".ppr"))
			{
				try
                {
				    log.info("Create GenericAddressParser from profile "+profileDir+files[i]);

					afp = new AddressFormatProfile(profileDir+files[i]);
				   
				    aParser = new GenericAddressParser(afp);
                    countryTable=afp.getCountryTable();
                    // One parser instance is shared under every entry of its country table. A
                    // later file replaces an earlier one for the same entry. Entries are stored as
                    // they are, so they are found only if they match the form getCountryCode2
                    // returns.
                    for (int j=0 ; j<countryTable.length ; j++)
				      parserPool.put(countryTable[j],aParser); 
                    parserList.add(aParser);
				}
    		    catch (Exception e)
                {
	        		// One bad profile is logged and skipped; the remaining files still load.
	        		log.error("Failed to create GenericParser!");
                    log.error(e);
                }
			}
		}		   
	}

	/**
	 * Get a parser for known country only
	 * @param country
	 * @return
	 */
	public AddressParser getParser(String country)
	{
		String countryCode2 = CountryNameTable.getCountryCode2(country);
		if (countryCode2 == null) 
			return null;
		
	    // Looks up only the category-less key, so parsers registered only under "code:CATEGORY"
	    // are not found here.
	    return (AddressParser)parserPool.get(CountryNameTable.getCountryCode2(countryCode2));
	}

	/**
	 * Add a parser for the country by country name or country code
	 * @param country
	 * @param parser reference to an AddressParser instance
	 */			
	public void addParser(String country, AddressParser parser)
	{
		if (country == null || parser == null)
			return;
		
		String countryCode = CountryNameTable.getCountryCode2(country);
		if (countryCode == null) 
			return;
			
		// Replaces any parser already registered for this code. Null arguments and unknown
		// countries are ignored silently.
		parserPool.put(countryCode, parser);
	}

	/**
	 * Get a parser for known country and addressCategory
	 * @param country
	 * @param addressCategory
	 * @return
	 */
	public AddressParser getParser(String country, String addressCategory)
	{
		AddressParser parser = null;
		if (country != null)
			country = CountryNameTable.getCountryCode2(country);
		if (country == null)
			return null;
		// The category is upper-cased to match addParser. For example, "US" with "residential"
		// tries "US:RESIDENTIAL" and falls back to "US".
		if (addressCategory == null)
			return (AddressParser)parserPool.get(country);
		else
		{
			parser = (AddressParser)parserPool.get(country+":"+addressCategory.toUpperCase());
			if (parser == null)
			{
	 		    return (AddressParser)parserPool.get(country);
			}
			else
				return parser;
		}
	}


	/**
	 * Add a parser for the country by country name or country code and address category
	 * @param country
	 * @param addressCategory
	 * @param parser reference to an AddressParser instance
	 */			
	public void addParser(String country, String addressCategory, AddressParser parser)
	{
		if (country == null || parser == null)
		return;
		
		String countryCode = CountryNameTable.getCountryCode2(country);
		if (countryCode == null) 
		return;
		
		if (addressCategory == null)
		parserPool.put(countryCode, parser);
		else
		parserPool.put(countryCode+":"+addressCategory.toUpperCase(), parser);
	}

   public boolean seedTest()
   {
   		// Stops at the first failure. An empty list returns true.
   		for (int i=0; i<parserList.size(); i++)
   		{
   			if (!((AddressParser)parserList.get(i)).seedTest())
   				return false;
   		}
   		return true;
   }
}
