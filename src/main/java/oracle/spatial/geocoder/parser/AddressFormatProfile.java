/*
 * Holds one country's address-parsing profile: a country name row, keyword and name tables stored
 * as arrays of string rows, and an XML address format string. It loads either from a text file of
 * braced sections or from the gc_parser_profiles and gc_parser_profileAFS tables. The file path
 * runs readDataFromProfile, which hands each section header to readCountryName,
 * readAddressFormatString or readTable, then checks the country row in validateProfile. The
 * database path reads the country name first, then runs one query per keyword section through
 * updateTableDB, and reads the format string last, because validateAFS checks its keyword markers
 * against the found flags that updateTableDB sets. Both loaders pass the country row to
 * CountryNameTable when they find one, and convert2SqlStatements prints the loaded data back as
 * SQL inserts.
 */
package oracle.spatial.geocoder.parser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An AddressFormatProfile holds data for one country; these data presumably have
 * been read from an address profile and then used by the address parser.
 * 
 */
public class AddressFormatProfile
{
  /**
   * Used only by readDataFromProfile, to log the exception before it is replaced by a
   * GeocoderException.
   */
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AddressFormat");


  /**
   * Section codes that readTable uses to pick the field that receives a parsed block. Only their
   * distinctness matters; they are never stored or printed.
   */
  static final int IN_LINE_STREET_TYPE_KEYWORD = 0;
  static final int STREET_TYPE_KEYWORD = 1;
  static final int SECOND_UNIT_KEYWORD = 2;
  static final int STREET_PREFIX_KEYWORD = 3;
  static final int STREET_SUFFIX_KEYWORD = 4;
  static final int REGION_LIST = 5;
  static final int CITY_LIST = 6;
  static final int LOCALITY_KEYWORD_DICTIONARY = 7;
  static final int STREET_KEYWORD_DICTIONARY = 8;
  static final int COMMON_KEYWORD_DICTIONARY = 9;
  static final int PO_BOX_KEYWORD = 10;
  static final int PLACE_NAME_KEYWORD = 11;
  
  /**
   * Country name row. getCountryCode2 reads index 0 and getCountryCode3 reads index 1, and
   * validateProfile requires at least three entries for file-loaded profiles.
   */
  String[] countryTable = null;
  /**
   * File loading joins trimmed lines with no separator. Database loading puts "\n" before every
   * line, so that string starts with a newline.
   */
  String formatString = null;
  /**
   * Each row is one String[]. For street type sections a file row is laid out as position,
   * separateness, output keyword, keywords. Second unit rows are position, output keyword,
   * keywords. Most list and dictionary rows are output keyword, keywords. updateTableDB rebuilds
   * database rows into the same layouts.
   */
  String[][] regionTable = null;
  String[][] cityTable = null;
	String[][] streetTypeTable = null ;
  String[][] inLineStreetTypeTable = null;
  String[][] streetPrefixTable = null;
  String[][] streetSuffixTable = null;
  String[][] secondUnitTable = null ;
  String[][] commonDictionaryTable = null;
  String[][] localityDictionaryTable = null;
	String[][] streetDictionaryTable = null;  
  String[][] poBoxTable = null;
  String[][] placeNameTable = null;
  
  /**
   * Set only by the file constructor; the database constructor leaves it empty.
   */
  String profileFile = "";

	
	// For validation of format string against profile
	boolean foundInlineStreetTypeKeywordTable = false;
	/**
	 * Set only inside updateTableDB, so a profile loaded from a file keeps all of these false.
	 * validateRegionTag and validateFormatKeywords read them.
	 */
	boolean foundStreetTypeKeywordTable = false;
	boolean foundRegionList = false;
	boolean foundPOBoxKeywordTable = false;
	boolean foundSecondUnitKeywordTable = false;
	boolean foundStreetPrefixKeywordTable = false;
	boolean foundStreetSuffixKeywordTable = false;


/**
 * Empty constructor.
 */
public AddressFormatProfile()
{
}
/**
 * Constructor from an address profile.
 * @param profileName
 */
public AddressFormatProfile(String profileName) throws GeocoderException
{
  // A null or all-blank name is rejected before any file access.
  if(profileName==null||profileName.trim().length()==0)
  {
    GeocoderException ge = new GeocoderException();
    ge.description = "Empty address profile name!";
    throw ge;
  }

  
  BufferedReader br = null;
  try
  {
  		// InputStreamReader without a charset decodes with the platform default encoding. Any
  		// failure to open, such as a missing file, becomes a GeocoderException naming the path,
  		// and the cause is not kept.
  		br = new BufferedReader(new InputStreamReader(new FileInputStream(profileName)));
  }
  catch(Exception e)
  {
    GeocoderException ge = new GeocoderException();
    ge.description = "Error in opening address profile "+profileName;
    throw ge;
  }
  
  this.profileFile =  profileName;
  // br is non-null whenever this line is reached, because the catch always throws.
  // readDataFromProfile closes the reader.
  if(br!=null) readDataFromProfile(br);
}


/**
 * Constructor to reads data from the profile db table
 * @param countryCode
 */
public AddressFormatProfile(String countryCode, Connection conn, String user) throws GeocoderException, SQLException, IOException, ProfileValidatorException, XSLException
{
  // Only the country code is checked here; conn and user are used as given by
  // readDataFromProfileDB.
  if(countryCode==null||countryCode.trim().length()==0)
  {
    GeocoderException ge = new GeocoderException();
    ge.description = "Country code is empty!";
    throw ge;
  }

	// The connection is borrowed: statements and result sets are closed after each query, but the
	// connection itself is left open.
	readDataFromProfileDB(conn, countryCode, user);
}


/**
 * Runs one query per section label, with the optional schema prefix from getDBUserPrefix, and
 * binds the country code as a parameter. The country name goes first so a missing one throws
 * before other work. The format string goes last so validateAFS sees the found flags set by every
 * earlier updateTableDB call.
 */
void readDataFromProfileDB(Connection conn, String countryCode, String user) throws SQLException, IOException, ProfileValidatorException, XSLException
{
	// Read Country Name
	String query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'COUNTRY_NAME'";
	PreparedStatement ps = conn.prepareStatement(query);
	ps.setString(1, countryCode);
	ResultSet rs = ps.executeQuery();
  // Uses only the first returned row; with no row this throws ProfileValidatorException.
  updateCountryTableDB(rs);
	rs.close();
	ps.close();
	
	//Read IN_LINE_STREET_TYPE_KEYWORD
	query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'IN_LINE_STREET_TYPE_KEYWORD'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	// The current field is passed in, but updateTableDB always returns a fresh array. With no
	// matching rows, the field becomes an empty array rather than null.
	inLineStreetTypeTable = updateTableDB(rs, inLineStreetTypeTable);
	rs.close();
	ps.close();
	
	//Read STREET_TYPE_KEYWORD
	query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'STREET_TYPE_KEYWORD'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	streetTypeTable = updateTableDB(rs, streetTypeTable);
	rs.close();
	ps.close();
	
	//Read SECOND_UNIT_KEYWORD
	query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ?  and section_label = 'SECOND_UNIT_KEYWORD'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	secondUnitTable = updateTableDB(rs, secondUnitTable);
	rs.close();
	ps.close();
	
	//Read STREET_PREFIX_KEYWORD
	query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ?  and section_label = 'STREET_PREFIX_KEYWORD'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	streetPrefixTable = updateTableDB(rs, streetPrefixTable);
	rs.close();
	ps.close();
	
	//Read STREET_SUFFIX_KEYWORD
	query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'STREET_SUFFIX_KEYWORD'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	streetSuffixTable = updateTableDB(rs, streetSuffixTable);
	rs.close();
	ps.close();
	
	//Read REGION_LIST
	query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'REGION_LIST'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	regionTable = updateTableDB(rs, regionTable);
	rs.close();
	ps.close();
	
	//Read CITY_LIST
	query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'CITY_LIST'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	cityTable = updateTableDB(rs, cityTable);
	rs.close();
	ps.close();
	
	//Read LOCALITY_KEYWORD_DICTIONARY
	query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'LOCALITY_KEYWORD_DICTIONARY'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	localityDictionaryTable = updateTableDB(rs, localityDictionaryTable);
	rs.close();
	ps.close();
	
	//Read STREET_KEYWORD_DICTIONARY
  query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'STREET_KEYWORD_DICTIONARY'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	streetDictionaryTable = updateTableDB(rs, streetDictionaryTable);
	rs.close();
	ps.close();
	
	//Read PO_BOX_KEYWORD
  query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'PO_BOX_KEYWORD'";
	ps = conn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	poBoxTable = updateTableDB(rs, poBoxTable);
	rs.close();
	ps.close();
	
	//Read PLACE_NAME_KEYWORD
	query = "select * from " + getDBUserPrefix(user) + "gc_parser_profiles where country_code = ? and section_label = 'PLACE_NAME_KEYWORD'";
	ps = conn.prepareStatement(query);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	placeNameTable = updateTableDB(rs, placeNameTable);
	rs.close();
	ps.close();
	
	// Read ADdress Format String
	query = "select address_format_string from " + getDBUserPrefix(user) + "gc_parser_profileAFS where country_code = ?";
	ps = conn.prepareStatement(query);
	ps.setString(1, countryCode);
	rs = ps.executeQuery();
	// Throws ProfileValidatorException when no row exists, and otherwise runs the full format
	// validation.
	readAFSFromProfileDB(rs, countryCode);
	rs.close();
	ps.close();
}


/**
 * Reads the CLOB of the first row line by line and builds formatString with "\n" before each line,
 * so lines "a" and "b" give "\na\nb". Encoding to UTF-8 and decoding again leaves well-formed text
 * unchanged. Once the string is built, validateAFS checks it. Without a row it throws.
 */
void readAFSFromProfileDB(ResultSet rs, String countryCode) throws SQLException, IOException, ProfileValidatorException, XSLException, UnsupportedEncodingException
{
		if(rs.next())
		{
	     	// The cast requires the result set to come from the Oracle JDBC driver.
	     	Clob afsString = ((OracleResultSet)rs).getClob("address_format_string");
        BufferedReader br = new BufferedReader(afsString.getCharacterStream());
        formatString = "";
 			String keyword = br.readLine();
      while(keyword!=null)
      {
      	 	byte[] xmlData = keyword.getBytes("UTF-8");
      	 	String xmlDataStr = new String(xmlData,"UTF-8");
		      	formatString = formatString + "\n" + xmlDataStr;
        keyword = br.readLine();
			}    
			
      validateAFS();    
		}
		else throw new ProfileValidatorException("Address format definition is missing from profile.");	

}


/**
 * Turns each row of one section into a String[] and returns them all in query order. Position is
 * kept only for street type, in-line street type and second unit sections, and separateness only
 * for the two street type sections. The row is then position, separateness, output keyword and
 * keywords, minus the columns dropped. Example: position "F", separateness "S", output "ST",
 * keywords {"STREET","STR"} give {"F","S","ST","STREET","STR"}.
 */
String[][] updateTableDB(ResultSet rs, String[][] table) throws SQLException, UnsupportedEncodingException
{
  ArrayList al = new ArrayList(100);
  String sectionLabel = "";
  while(rs.next())
  {
    table = null;
    sectionLabel = rs.getString("section_label");
		// The flag is set before the null-keywords check below. A section whose rows all lack
		// keywords still counts as present for validateAFS.
		if (sectionLabel.startsWith("IN_LINE_STREET_TYPE_KEYWORD"))
			foundInlineStreetTypeKeywordTable = true;
		else if (sectionLabel.startsWith("STREET_TYPE_KEYWORD"))
			foundStreetTypeKeywordTable = true;
		else if (sectionLabel.startsWith("REGION_LIST"))
			foundRegionList = true;
		else if (sectionLabel.startsWith("PO_BOX_KEYWORD"))
			foundPOBoxKeywordTable = true;			
		else if (sectionLabel.startsWith("STREET_PREFIX_KEYWORD"))
			foundStreetPrefixKeywordTable = true;			
		else if (sectionLabel.startsWith("STREET_SUFFIX_KEYWORD"))
			foundStreetSuffixKeywordTable = true;			
		else if (sectionLabel.startsWith("SECOND_UNIT_KEYWORD"))
			foundSecondUnitKeywordTable = true;			

    String pos = rs.getString("position");
    String sep = rs.getString("separateness");
    if (!(sectionLabel.startsWith("STREET_TYPE_KEYWORD") || sectionLabel.startsWith("IN_LINE_STREET_TYPE_KEYWORD"))) sep = null;
    if (!(sectionLabel.startsWith("STREET_TYPE_KEYWORD") || sectionLabel.startsWith("IN_LINE_STREET_TYPE_KEYWORD") || sectionLabel.startsWith("SECOND_UNIT_KEYWORD")))  pos = null;
    // Without this, a null position from the database would leave row[0] null, and row[1] would be
    // overwritten by the output keyword at row[j++].
    if (pos == null && sep != null) pos = "";  // as a file row ", S, ..." keeps the separateness in column 1
    
    String out = rs.getString("output_keyword");
    if (out == null) out = "";	  	
    byte[] outData = out.getBytes("UTF-8");
    out = new String(outData,"UTF-8");

		// The cast requires the Oracle driver's result set. Rows whose keywords column is null are
		// skipped and add nothing to the result.
		Array keywordsArr = ((OracleResultSet)rs).getArray("keywords");

    String keywords[] = null;
    if (keywordsArr == null)
    {     	
			continue;
    }
    else
    	keywords = (String[])keywordsArr.getArray();
    
    // skip counts the dropped leading columns. For a region row it is 2, so the row length is
    // 3+n-2 = n+1: the output keyword followed by n keywords.
    int skip = 0;
    String[] row = null;
    if (pos == null) skip++;
    if (sep == null) skip++;
		if(sectionLabel.startsWith("STREET_PREFIX_KEYWORD") ||
       sectionLabel.startsWith("STREET_SUFFIX_KEYWORD"))
		{
      // Prefix and suffix rows are just the keyword array, so their output_keyword column is not
      // kept. convert2SqlStatements later treats keyword 0 as the output.
      row = keywords;
		}
    else
   	{
     	row = new String[3+keywords.length-skip];
    	int j = 0;
    	if (pos != null)
      	{ row[0] = pos; j++; }
    	if (sep != null)
      	{ row[1] = sep; j++; }
    	row[j++] = out;
    
   	 for(int i=0; i< keywords.length; i++,j++)
   	 {
      // Null array elements become empty strings, so callers never see null cells in non-prefix
      // rows.
      if(keywords[i]==null) row[j] = "";
      else
      {	  	
      	byte[] keywordData = keywords[i].getBytes("UTF-8");
      	row[j] = new String(keywordData,"UTF-8");
			}
   	 }

 		}
  	al.add(row);
	}  
	  
  // The result holds one entry per row with keywords. With none it is a zero-length array, never
  // null.
  return (String[][])al.toArray(new String[(al.size())][]);
}


/**
 * Uses only the first row. The keywords column and each of its elements must be non-null, since
 * they are dereferenced directly. The array is copied element by element into countryTable before
 * being registered with CountryNameTable.
 */
void updateCountryTableDB(ResultSet rs) throws SQLException, ProfileValidatorException, UnsupportedEncodingException
{
  String[] keywordStr = null;

  if(rs.next())
  {
	 Array keywordsArr = ((OracleResultSet)rs).getArray("keywords");
    keywordStr = (String[])keywordsArr.getArray();
    countryTable = new String[keywordStr.length];

    for(int i=0; i<countryTable.length; i++) countryTable[i] = new String(keywordStr[i].getBytes("UTF-8"),"UTF-8");

    	oracle.spatial.geocoder.common.CountryNameTable.addCountryEntry(countryTable);
  }
	else throw new ProfileValidatorException("Country name definition is missing from profile.");
}
	

///////////////////////////////////////////////////////////////////////////////////////
//
//                 validateAFS()
//   This method validates the Address Format String.  It catches gross format
//   errors such as unmatched tags, tag misplacements, etc.
//
///////////////////////////////////////////////////////////////////////////////////////

public void validateAFS() throws IOException, XSLException, ProfileValidatorException
{
	// Lower-cases the whole string before parsing, so tag names and $[..] markers are matched in
	// lower case. Then it checks well-formedness, runs the structural checks in a fixed order, and
	// throws on the first rule broken. formatString must already be set; null would fail at
	// compareTo.
	String domStr = "";
	XMLDocument dom = null;
	
	if (formatString.compareTo("") == 0)
		throw new ProfileValidatorException("ADDRESS_FORMAT_STRING is empty.");
	else
		domStr = formatString.toLowerCase();
	
	// Check to see if the AFS is a well-formed XML construct.  That is, all tags are matched.
	dom = null;
	try
	{
		// parseString reports malformed XML as a SAXException (its SAXParseException subclass),
		// which is converted here. IOException passes through unchanged.
		dom = parseString(domStr);
	}
	catch (SAXException se)
	{
		throw new ProfileValidatorException("ADDRESS_FORMAT_STRING is an invalid XML construct.");
	}
	
	// Each check counts elements across the whole document with getElementsByTagName, so a tag
	// nested anywhere counts toward "exactly one" or "at most one". Required shape: one root
	// address_format, address_line children, one street_address holding house_number and
	// street_name, and street_name holding base_name and street_type.
	validateAddressFormatTag(dom);    
	validateAddressLineTag(dom);
	validateSingletonTag(dom, "street_address", "address_line");
	validateSingletonTag(dom, "house_number", "street_address");
	validateSingletonTag(dom, "street_name", "street_address");
	validateOptionalSingletonTag(dom, "second_unit", "street_address");
	validateSingletonTag(dom, "base_name", "street_name");
	validateSingletonTag(dom, "street_type", "street_name");
	validateOptionalSingletonTag(dom, "po_box", "address_line");
	validateCityORsubArea(dom);
	validateRegionTag(dom);
	validateOptionalSingletonTag(dom, "postal_code", "address_line");
	validateFormatKeywords(domStr);
	validateSpecialFormatTags(dom);	
}


/**
 * In DOM the parent of the root element is the document node, whose name is "#document". So the
 * second check passes only when address_format is the outermost element.
 */
private void validateAddressFormatTag(XMLDocument dom) throws ProfileValidatorException
{
	// There must be exactly one <address_format> block.
	NodeList nl = dom.getElementsByTagName("address_format");  
	if (nl.getLength() != 1)
		throw new ProfileValidatorException("ADDRESS_FORMAT_STRING must have exactly one <address_format> block.");
	
	// <address_format> must be the root of the AFS document.
	XMLNode xmlNode = (XMLNode)nl.item(0);
	if ((xmlNode.getParentNode()).getNodeName().compareTo("#document")  != 0)
			throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <address_format> must be the root (highest-level) tag.");
}	


/**
 * Every address_line anywhere in the document must sit directly under address_format, not just the
 * first one.
 */
private void validateAddressLineTag(XMLDocument dom) throws ProfileValidatorException
{
	// At least one <address_line> tag must exist under <address_format>
	NodeList nl = dom.getElementsByTagName("address_line");
	int cnt = nl.getLength();
	if (cnt == 0)
		throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: at least one <address_line> block must exist.");

	// <address_line> must be immediately under <address_format>
	for (int i = 0;  i < cnt;  i++)
	{
		XMLNode xmlNode = (XMLNode)nl.item(i);
		String nodeName = (xmlNode.getParentNode()).getNodeName();
		if (nodeName.compareTo("address_format") != 0)
			throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <address_line> must always be an immediate child of <address_format>");
	}
}


/**
 * city and sub_area may each appear at most once, always directly under address_line, and at least
 * one of them must be present. Example: a format with only one sub_area under address_line passes,
 * and one with neither fails.
 */
private void validateCityORsubArea(XMLDocument xmlDoc) throws ProfileValidatorException
{
	String nodeName;
	boolean cityFound = false;
	
	NodeList nl = xmlDoc.getElementsByTagName("city");
	int cnt = nl.getLength();	
	if (cnt == 1)
	{
		// The <city> tag must appear exactly under <address_line>
		XMLNode xmlNode = (XMLNode)nl.item(0);
		nodeName = (xmlNode.getParentNode()).getNodeName();  
		if (nodeName.compareTo("address_line") != 0)
			throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <city> must always be immediate child of <address_line>");       
		cityFound = true;         
	}
	else if (cnt > 1)
		throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: At most one <city> specification should exist.");

	
	nl = xmlDoc.getElementsByTagName("sub_area");
	cnt = nl.getLength();     
	if (cnt == 1)
	{
		// The <sub_area> tag must appear exactly under <address_line>
		XMLNode xmlNode = (XMLNode)nl.item(0);
		nodeName = (xmlNode.getParentNode()).getNodeName();  
		if (nodeName.compareTo("address_line") != 0)
		throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <sub_area> must always be an immediate child of <address_line>");
		cityFound = true;
	}
	else if (cnt > 1)
		throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: At most one <sub_area> specification should exist.");

	if (cityFound == false)
		throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <city> and <sub_area> specs cannot both be absent.");
}


/**
 * region is optional. If present it must sit directly under address_line and needs
 * foundRegionList, which only database loading can set.
 */
private void validateRegionTag(XMLDocument xmlDoc) throws ProfileValidatorException
{
	NodeList nl = xmlDoc.getElementsByTagName("region");
	int cnt = nl.getLength();
	if (cnt == 1)
	{
		// The <region> tag must appear exactly under <address_line>
		XMLNode xmlNode = (XMLNode)nl.item(0);
		String nodeName = (xmlNode.getParentNode()).getNodeName();
		if (nodeName.compareTo("address_line") != 0)
			throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <region> must always be an immediate child of <address_line>");
		
		// Referred Region Table must exist in the profile
		if (foundRegionList == false)
			throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <region> specification exists in AFS, but REGION_LIST not found in profile.");
	}
	else if (cnt > 1)
		throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Too many <region> specifications. AFS must have at most one.");
}

 
/**
 * Like validateSingletonTag, except that zero occurrences are accepted.
 */
public void validateOptionalSingletonTag(XMLDocument xmlDoc, String tag, String lowerTag) throws ProfileValidatorException
{
	NodeList nl = xmlDoc.getElementsByTagName(tag);
	int cnt = nl.getLength();
	if (cnt > 1)
		throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Too many <" + tag +"> specifications. AFS must have at most one.");
	
	if (cnt == 1)
	{
  	// The tag must appear exactly under one <lowerTag> block
		XMLNode xmlNode = (XMLNode)nl.item(0);
		String nodeName = (xmlNode.getParentNode()).getNodeName();
		if (nodeName.compareTo(lowerTag) != 0)
			throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <" + tag + "> must always be an immediate child of <" + lowerTag + ">");
	}
} 
  

/**
 * Requires exactly one occurrence in the whole document and checks only its direct parent; deeper
 * placement does not satisfy it.
 */
public void validateSingletonTag(XMLDocument xmlDoc, String tag, String lowerTag) throws ProfileValidatorException
{
	NodeList nl = xmlDoc.getElementsByTagName(tag);
	if (nl.getLength() != 1)
		throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Exactly one <" + tag + "> specification must exist.");

	// The tag must appear exactly under one <lowerTag> block
	XMLNode xmlNode = (XMLNode)nl.item(0);
	String nodeName = (xmlNode.getParentNode()).getNodeName();
	if (nodeName.compareTo(lowerTag) != 0)
	throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <" + tag + "> must always be an immediate child of <" + lowerTag + ">");
}


/**
 * Any number of special_format blocks is allowed, but none may sit directly under address_format,
 * address_line or street_address. Under street_name, for example, it passes.
 */
public void validateSpecialFormatTags(XMLDocument xmlDoc) throws ProfileValidatorException
{
	NodeList nl = xmlDoc.getElementsByTagName("special_format");
	for (int i = 0;  i < nl.getLength();  i++)
	{
		XMLNode xmlNode = (XMLNode)nl.item(i);
    XMLNode parentXmlNode = (XMLNode)xmlNode.getParentNode();
		String name=parentXmlNode.getNodeName();
    if ((name.compareTo("address_format") == 0) ||
        (name.compareTo("address_line") == 0) ||
        (name.compareTo("street_address") == 0))
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: misplaced <special_format> block.");
	}
}


/**
 * Splits on '$' and takes the text before the first ']' of each piece. When that text starts with
 * '[', the rest is a keyword code. Example: "..$[st].." gives the piece "[st]..", then "[st", then
 * "st", upper-cased to "ST", which requires foundStreetTypeKeywordTable. Codes other than PB, SU,
 * ST, PF, SF and RA are ignored, and the piece before the first '$' is examined the same way.
 */
public void validateFormatKeywords(String domStr) throws ProfileValidatorException
{
	// Each keyword must have a matching table in the profile
	StringTokenizer outerST = new StringTokenizer(domStr, "$");
	while (outerST.hasMoreTokens())
	{
		String keysetStr = outerST.nextToken();
		StringTokenizer innerST = new StringTokenizer(keysetStr, "]");
		String keywordStr = innerST.nextToken();
		if (keywordStr.charAt(0) == '[')
		{
			// domStr was lower-cased by validateAFS, so the code is upper-cased again before
			// comparing.
			keywordStr = keywordStr.substring(1, keywordStr.length());
			if (keywordStr.toUpperCase().compareTo("PB") == 0)
			{
				if (foundPOBoxKeywordTable == false)
					throw new ProfileValidatorException("No PO_BOX_KEYWORD table found in profile to match $[PB] in AFS.");
			}
			else if (keywordStr.toUpperCase().compareTo("SU") == 0)
			{
				if (foundSecondUnitKeywordTable == false)
					throw new ProfileValidatorException("No SECOND_UNIT_KEYWORD table found in profile to match $[SU] in AFS.");
			}
			else if (keywordStr.toUpperCase().compareTo("ST") == 0)
			{
				if (foundStreetTypeKeywordTable == false)
					throw new ProfileValidatorException("No STREET_TYPE_KEYWORD table found in profile to match $[ST] in AFS.");
			}
			else if (keywordStr.toUpperCase().compareTo("PF") == 0)
			{
				if (foundStreetPrefixKeywordTable == false)
					throw new ProfileValidatorException("No STREET_PREFIX_KEYWORD table found in profile to match $[PF] in AFS.");
			}
			else if (keywordStr.toUpperCase().compareTo("SF") == 0)
			{
				if (foundStreetSuffixKeywordTable == false)
					throw new ProfileValidatorException("No STREET_SUFFIX_KEYWORD table found in profile to match $[SF] in AFS.");
			}
			else if (keywordStr.toUpperCase().compareTo("RA") == 0)
			{
				if (foundRegionList == false)
					throw new ProfileValidatorException("No REGION_LIST table found in profile to match $[RA] in AFS.");
			}
		}
	}
}
 

///////////////////////////////////////////////////////////////////////////////////////////
//
//                   parseString()
//
///////////////////////////////////////////////////////////////////////////////////////////

private static XMLDocument parseString(String docText) throws IOException, SAXException
{
	DOMParser parser;
	ByteArrayInputStream xmlStream = null;

	parser = new DOMParser();
	// The text is encoded as UTF-8 bytes so the parser reads a byte stream rather than a string.
	xmlStream = new ByteArrayInputStream(docText.getBytes("UTF-8"));

	parser.setValidationMode(0);

 	try 
	{parser.parse(xmlStream);}
	catch(SAXParseException se)
	{
		// The message goes to standard output, and the original exception is rethrown for
		// validateAFS to convert.
		System.out.println("XML parse error in Address Format String.");
		throw se;
	}

	return parser.getDocument();
}



/**
 * Read data from a file and store them into this AddressFormatProfile.
 * @param br The BufferedReader holding the profile file.
 */
void readDataFromProfile(BufferedReader br) throws GeocoderException
{
  // Skips blank lines and lines starting with '#' after trimming. Header lines for country name
  // and format string go to their readers; every other line goes to readTable. Each reader
  // consumes lines from the same reader through the closing '}', so the loop resumes after the
  // block. readTable ignores unrecognised lines one by one.
  try
  {
    String line = br.readLine();
    for(;line!=null;line=br.readLine())
    {

      	if(line.trim().startsWith("#")||line.trim().length()==0) continue;
      	if(line.trim().toUpperCase().startsWith("COUNTRY_NAME"))
          readCountryName(br,line);
      	else if(line.trim().toUpperCase().startsWith("ADDRESS_FORMAT_STRING"))
          readAddressFormatString(br,line);
      	else
          readTable(br,line);
    }
  }
  catch(Exception e)
  {
    // Every failure, including I/O errors, becomes the same GeocoderException; the reader is still
    // closed by the finally block.
    log.error(e);
    GeocoderException ge = new GeocoderException();
    ge.description = "Error in reading data from profile!";
    throw ge;
  }
  finally
  {
    try { br.close(); } catch(IOException e) {}
  }
  // Runs only after a successful read, because the catch always throws.
  validateProfile();
}
/**
 * Validate the content read from the file.
 */
void validateProfile() throws GeocoderException
{
  // Requires at least three entries; for example, "US, USA, UNITED STATES" parses to three and
  // passes.
  if(countryTable==null)
  {
    GeocoderException ge = new GeocoderException();
    ge.description = "Empty country_name table!";
    throw ge;
  }
  if(countryTable.length<3)
  {
    GeocoderException ge = new GeocoderException();
    ge.description = "Invalid country_name table!";
    throw ge;
  }
}
/**
 * Read the country name data from profile and store it in this AddressFormatProfile.
 * @param br The BufferedReader holding the profile file.
 */
void readCountryName(BufferedReader br, String line) 
	throws IOException
{
  // Searches from the header line itself, so "COUNTRY_NAME {" on one line finds the brace at once.
  // If no '{' is found, the method returns without registering anything.
  for(;line!=null;line = br.readLine()) if(line.indexOf("{")>=0) break;
	if(line == null) return;
  
  // Block content starts on the line after the '{'. A '}' on that same line is not seen and the
  // scan continues to the next '}'.
  String line2 = br.readLine();
  for(; line2!=null; line2 = br.readLine())
  {
    if(line2.indexOf("}")>=0) break;
    // Only the first line inside the block is kept. A later COUNTRY_NAME block still consumes its
    // lines but leaves the first table in place.
    if(countryTable==null) countryTable = readStringArray(line2);
  }
  
  oracle.spatial.geocoder.common.CountryNameTable.addCountryEntry(countryTable);
}
/**
 * Read address format string from profile and store it in AddressFormatProfile.
 */
void readAddressFormatString(BufferedReader br, String line) throws IOException
{
  // Lines are trimmed and joined directly, so "<address_format>" and "  <address_line>" become
  // "<address_format><address_line>". Any line containing '}' ends the block and is dropped
  // entirely, so '}' cannot occur in the format string.
  for(;line!=null;line = br.readLine()) if(line.indexOf("{")>=0) break;
	if(line == null) return;
  
  String line2 = br.readLine();
  formatString = "";
  for(;line2!=null; line2 = br.readLine())
  {
    if(line2.indexOf("}")>=0) break;
    line2 = line2.trim();
    formatString += line2;
  }
}


/**
 * Read keywords from profile and store them into one of the keyword tables
 * in this AddressFormatProfile.
 */
void readTable(BufferedReader br, String line)
	throws IOException
{
	int type = -1;
  if(line==null) return;
	
  // Header matching is case-insensitive because the line is upper-cased first. An unknown header
  // returns before any line is consumed.
  line = line.trim().toUpperCase();

  if(line.startsWith("IN_LINE_STREET_TYPE_KEYWORD"))
    type =  IN_LINE_STREET_TYPE_KEYWORD;
  else if(line.startsWith("STREET_TYPE_KEYWORD"))
    type =  STREET_TYPE_KEYWORD;
  else if(line.startsWith("SECOND_UNIT_KEYWORD"))
    type =  SECOND_UNIT_KEYWORD;
  else if(line.startsWith("STREET_PREFIX_KEYWORD"))
    type =  STREET_PREFIX_KEYWORD;
  else if(line.startsWith("STREET_SUFFIX_KEYWORD"))
    type =  STREET_SUFFIX_KEYWORD;
  else if(line.startsWith("REGION_LIST"))
    type =  REGION_LIST;
  else if(line.startsWith("CITY_LIST"))
    type =  CITY_LIST;
  else if(line.startsWith("LOCALITY_KEYWORD_DICTIONARY"))
    type =  LOCALITY_KEYWORD_DICTIONARY;
  else if(line.startsWith("STREET_KEYWORD_DICTIONARY"))
    type =  STREET_KEYWORD_DICTIONARY;
	else if(line.startsWith("COMMON_KEYWORD_DICTIONARY"))
    type =  COMMON_KEYWORD_DICTIONARY;
  
	else if(line.startsWith("PO_BOX_KEYWORD"))
  type =  PO_BOX_KEYWORD;
  else if(line.startsWith("PLACE_NAME_KEYWORD"))
    type =  PLACE_NAME_KEYWORD;
  else return;

	
  // The same '{' search as readCountryName; without a brace the section is dropped.
  for(;line!=null;line = br.readLine()) if(line.indexOf("{")>=0) break;
	if(line == null) return;
	
  String line2 = br.readLine();
  Vector entries = new Vector();
  int index = 0;
  for(;line2!=null; line2 = br.readLine())
  {
    if(line2.indexOf("}")>=0) break;
    line2 = line2.trim();
    if(line2.length()>0)
    {
	    String[] values = readStringArray(line2);
    	// Blank lines are skipped above, and readStringArray returns null only for blank input, so
    	// each non-blank line adds one row.
    	if(values!=null) entries.add(index++, values);
    }

  }

  // An empty block leaves the target field unchanged instead of clearing it.
  if(entries.size()>0)
  {
    String[][] table = new String[entries.size()][];
    int i;
    for(i=0; i<entries.size(); i++)
      table[i] = (String[])entries.get(i);
    if(type==IN_LINE_STREET_TYPE_KEYWORD)
    {
      // Only the in-line street type table is reordered, longest keyword first; all other tables
      // keep file order.
      sortTableByKeywordLength(table);
      inLineStreetTypeTable=table;
    }
    else if(type==STREET_TYPE_KEYWORD) streetTypeTable = table;
    else if(type==SECOND_UNIT_KEYWORD) secondUnitTable = table;
    else if(type==STREET_PREFIX_KEYWORD) streetPrefixTable = table;
    else if(type==STREET_SUFFIX_KEYWORD) streetSuffixTable = table;
    else if(type==REGION_LIST) regionTable = table;
    else if(type==CITY_LIST) cityTable = table;
    else if(type==LOCALITY_KEYWORD_DICTIONARY) localityDictionaryTable = table;
    else if(type==STREET_KEYWORD_DICTIONARY) streetDictionaryTable = table;
   	else if(type==COMMON_KEYWORD_DICTIONARY) commonDictionaryTable = table;
   
		else if(type==PO_BOX_KEYWORD) poBoxTable = table;
    else if(type==PLACE_NAME_KEYWORD) placeNameTable = table;
  }
}

/**
 * Sort a two-dimensional table by string length of the elements
 */
void sortTableByKeywordLength(String[][] table)
{
  // Each row's key is the length of its longest non-null cell, including position and separateness
  // columns. A bubble sort then orders rows by that length, longest first. Rows are swapped only
  // when strictly shorter, so equal rows keep their order: max lengths 6, 10, 6 become 10, 6, 6,
  // with the two 6 rows unchanged relative to each other.
  if(table==null||table.length==0) return;
  int[] lengths = new int[table.length];
  int i;
  for(i=0; i<table.length; i++)
  {
    if(table[i]==null) lengths[i] = 0;
    int maxLength = 0;
    for(int j=0; j<table[i].length; j++)
    {
      if(table[i][j]==null) continue;
      if(table[i][j].length()>maxLength) maxLength=table[i][j].length();
    }
    lengths[i] = maxLength;
  }

	boolean swapped = true;
  while(swapped)
  {
    swapped = false;
	  for(i=1; i<table.length; i++)
  	{
    	if(lengths[i-1]<lengths[i])
      {
    		int tmpLength = lengths[i-1];
        lengths[i-1] = lengths[i];
        lengths[i] = tmpLength;
        String[] tmpArray = table[i-1];
        table[i-1] =table[i]; 
        table[i] = tmpArray;
      	swapped = true;
			}
    }
  }
}
/**
 * Extract string array elements from the separate keyword string.
 */
String[] readStringArray(String line)
{
  // Splits on commas, skips leading whitespace in each field, and collapses each whitespace run
  // inside a field to its first character. An empty first field is kept as "" and later empty
  // fields are dropped. Example: ", S, ST" gives {"", "S", "ST"}, which keeps the separateness in
  // column 1. "A,,B" gives {"A","B"}, and "NEW   YORK" gives {"NEW YORK"}.
  if (line==null||line.trim().length()==0) return null;
  Vector values = new Vector();
  StringBuffer word = new StringBuffer();
  int index = 0;
  int i=0;
  while(i<line.length())
  {
    word.delete(0,word.length());

    if(Character.isWhitespace(line.charAt(i)))
    {
      i++;
      continue;
    }
    int k;
    for(k=i; k<line.length(); k++)
    {
      if(line.charAt(k)==',')
      {
        i = k+1;
        break;
      }
      else if(Character.isWhitespace(line.charAt(k)))
      {
        if(Character.isWhitespace(line.charAt(k-1))) continue;
        word.append(line.charAt(k));
      }
      else word.append(line.charAt(k));
    }
    // index==0 lets an empty first field through, so column positions stay aligned for rows with
    // an omitted position.
    if(word.length()>0||index==0) values.add(index++,new String(word).trim());

    // k reaches the line length only when no comma ended the field, so this is the last field.
    if(k==line.length()) break;
  }
  if(values.size()==0) return null;
  String[] retValues = new String[values.size()];
  for(i=0; i<values.size(); i++)
    retValues[i] = (String)values.get(i);
  return retValues;
}

/**
 * Retrieve the country table.
 * @return The country table as a string array, starting with the country codes.
 */
public String[] getCountryTable()
{
  // Returns the field itself, so changes made by a caller are visible in this profile. The same
  // holds for every table getter below.
  return countryTable;
}
/**
 * Retrieve country code in 2-letter format.
 * @return The country code.
 */public String getCountryCode2()
{
  // Throws NullPointerException if no country table has been loaded.
  return countryTable[0];
}
/**
 * Retrieve country code in 3-letter format.
 * @return The country code.
 */
public String getCountryCode3()
{
  return countryTable[1];
}
/**
 * Retrieve country's address format string.
 * @return The format string.
 */
public String getFormatString()
{
  return formatString;
}
/**
 * Retrieve country's region table.
 * @return The region table as an array of string arrays.
 */
public String[][] getRegionTable()
{
  return regionTable;
}
/**
 * Retrieve country's city table.
 * @return The city table as an array of string arrays.
 */
public String[][] getCityTable()
{
  return cityTable;
}

/**
 * Accessor method to return STREET_TYPE_KEYWORD table.
 * @return A 2D array.
 */
public String[][] getStreetTypeTable()
{
	return streetTypeTable;
}

/**
 * Accessor method to return IN_LINE_STREET_TYPE_KEYWORD table.
 * @return A 2D array.
 */
public String[][] getInLineStreetTypeTable()
{
  return inLineStreetTypeTable;
}

/**
 * Accessor method to return STREET_PREFIX_KEYWORD table.
 * @return A 2D array.
 */
public String[][] getStreetPrefixTable()
{
	return streetPrefixTable;
}

/**
 * Accessor method to return STREET_SUFFIX_KEYWORD table.
 * @return A 2D array.
 */
public String[][] getStreetSuffixTable()
{
	return streetSuffixTable;
}

/**
 * Accessor method to return SECOND_UNIT_KEYWORD table.
 * @return A 2D array.
 */
public String[][] getSecondUnitTable()
{
  return secondUnitTable;
}

/**
 * Accessor method to return LOCALITY_KEYWORD_DICTIONARY table.
 * @return A 2D array.
 */
public String[][] getLocalityDictionaryTable()
{
  return localityDictionaryTable;
}

/**
 * Accessor method to return STREET_KEYWORD_DICTIONARY table.
 * @return A 2D array.
 */
public String[][] getStreetDictionaryTable()
{
  return streetDictionaryTable;
}

/**
 * Accessor method to return COMMON_KEYWORD_DICTIONARY table.
 * @return A 2D array.
 */
public String[][] getCommonDictionaryTable()
{
  return commonDictionaryTable;
}

/**
 * Accessor method to return PO_BOX_KEYWORD table.
 * @return A 2D array.
 */
public String[][] getPoBoxTable()
{
  return poBoxTable;
}

/**
 * Accessor method to return PLACE_NAME_KEYWORD table.
 * @return A 2D array.
 */
public String[][] getPlaceNameTable()
{
  return placeNameTable;
}

/**
 * Builds an SDO_KEYWORDARRAY constructor from startIndex to the end, quoting each element with
 * toSqlVarchar. Example: {"ST","STREET"} from 0 gives SDO_KEYWORDARRAY('ST','STREET'). A null or
 * empty array, or a start past the end, gives the literal NULL.
 */
private String getKeywordArrayStr(String[] keywords, int startIndex)
{
	if(keywords==null||keywords.length==0||startIndex>=keywords.length)
		return "NULL";
	StringBuffer sb = new StringBuffer("SDO_KEYWORDARRAY(");
	for(int i=startIndex; i<keywords.length; i++)
	{
		if(i>startIndex) sb.append(",");
		sb.append(toSqlVarchar(keywords[i]));
	}
	sb.append(")");
	return sb.toString();
}

/**
 * Quotes a string as SQL literals joined with "||". Apostrophes and '&' become separate tokens,
 * and each apostrophe becomes the literal ''''. Example: "O'NEIL" gives 'O'||''''||'NEIL'. A null
 * value gives NULL and an all-blank value gives ' '.
 */
private String toSqlVarchar(String str)
{
  if(str==null) return "NULL";
	if(str.trim().length()==0) return "' '";
	
  StringBuffer sb = new StringBuffer((int)(str.length()*1.2));
  StringTokenizer st = new StringTokenizer(str, "&'",true);
  int cnt = 0;
  while(st.hasMoreTokens())
  {
    String token = st.nextToken();
    // cnt is only tested for being positive, so the double increment below does not change the
    // output.
    if(cnt>0) sb.append("||");
		if(token.equals("'")) 
    	sb.append("''''");
  	else if(token.length()>2000)
    {
     	// Tokens over 2000 characters are emitted as consecutive literals of at most 2000
     	// characters each, joined by "||" and a newline. A 4500-character token becomes three
     	// literals of 2000, 2000 and 500.
     	for(int i=0; i<token.length(); i+=2000)
     	{
       	sb.append("'").append(token.substring(i,Math.min(i+2000,token.length()))).append("'");
       	if(i+2000<token.length()) sb.append("||\n");
			}
    }
    else sb.append("'").append(token).append("'");
    cnt++;
		cnt++;
  }
  return sb.toString();
}
	
/**
 * Print to standard output all parameters in this profile in SQL format.
 */
public void convert2SqlStatements()
{
  
  // Prints one insert per table row to standard output. Values are in the order country code,
  // section label, position, separateness, output keyword, keywords. Nothing is printed when no
  // country table or 2-letter code exists.
  if(countryTable==null||countryTable.length==0||getCountryCode2()==null)
  {
    return;
  }
  String countryCode = getCountryCode2();
  System.out.println("insert into gc_parser_profiles values ('"+countryCode+"','COUNTRY_NAME', NULL, NULL, NULL, "+getKeywordArrayStr(countryTable,0)+");");
  int i;
  // Street type rows must have at least three cells: position and separateness are printed as
  // quoted text, cell 2 is the output keyword, and keywords start at cell 3.
  for(i=0; inLineStreetTypeTable!=null&&i<inLineStreetTypeTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode +"','IN_LINE_STREET_TYPE_KEYWORD','"+inLineStreetTypeTable[i][0]+"','"+inLineStreetTypeTable[i][1]+"',"+toSqlVarchar(inLineStreetTypeTable[i][2])+","+getKeywordArrayStr(inLineStreetTypeTable[i],3)+");");

	  for(i=0; streetTypeTable!=null&&i<streetTypeTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode+"','STREET_TYPE_KEYWORD','"+streetTypeTable[i][0]+"','"+streetTypeTable[i][1]+"',"+toSqlVarchar(streetTypeTable[i][2])+","+getKeywordArrayStr(streetTypeTable[i],3)+");");
  
  // Cell 1 is printed as the output keyword and also starts the keyword array.
  for(i=0; secondUnitTable!=null&&i<secondUnitTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode +"','SECOND_UNIT_KEYWORD','"+secondUnitTable[i][0]+"', NULL, "+toSqlVarchar(secondUnitTable[i][1])+","+getKeywordArrayStr(secondUnitTable[i],1)+");");

	// Cell 0 is used both as the output keyword and as the first element of the keyword array; the
	// same holds for the list and dictionary sections below.
	for(i=0; streetPrefixTable!=null&&i<streetPrefixTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode + "','STREET_PREFIX_KEYWORD',NULL,NULL,"+toSqlVarchar(streetPrefixTable[i][0])+","+getKeywordArrayStr(streetPrefixTable[i],0)+");");

	for(i=0; streetSuffixTable!=null&&i<streetSuffixTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode + "','STREET_SUFFIX_KEYWORD',NULL,NULL,"+toSqlVarchar(streetSuffixTable[i][0])+","+getKeywordArrayStr(streetSuffixTable[i],0)+");");

	for(i=0; regionTable!=null&&i<regionTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode + "','REGION_LIST',NULL,NULL,"+toSqlVarchar(regionTable[i][0])+","+getKeywordArrayStr(regionTable[i],0)+");");

  for(i=0; cityTable!=null&&i<cityTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode + "','CITY_LIST',NULL,NULL,"+toSqlVarchar(cityTable[i][0])+","+getKeywordArrayStr(cityTable[i],0)+");");

	for(i=0; localityDictionaryTable!=null&&i<localityDictionaryTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode + "','LOCALITY_KEYWORD_DICTIONARY',NULL,NULL,"+toSqlVarchar(localityDictionaryTable[i][0])+","+getKeywordArrayStr(localityDictionaryTable[i],0)+");");

	for(i=0; streetDictionaryTable!=null&&i<streetDictionaryTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode + "','STREET_KEYWORD_DICTIONARY',NULL,NULL,"+toSqlVarchar(streetDictionaryTable[i][0])+","+getKeywordArrayStr(streetDictionaryTable[i],0)+");");

  for(i=0; poBoxTable!=null&&i<poBoxTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode + "','PO_BOX_KEYWORD',NULL,NULL,"+toSqlVarchar(poBoxTable[i][0])+","+getKeywordArrayStr(poBoxTable[i],0)+");");

  for(i=0; placeNameTable!=null&&i<placeNameTable.length; i++)
    System.out.println("insert into gc_parser_profiles values ('"+countryCode + "','PLACE_NAME_KEYWORD',NULL,NULL,"+toSqlVarchar(placeNameTable[i][0])+","+getKeywordArrayStr(placeNameTable[i],0)+");");
  
  // A file-loaded format string has no newlines, so it is printed as one literal unless it is
  // longer than 2000 characters or contains quotes or '&'.
  System.out.println("insert into gc_parser_profileAFS values ('"+countryCode+"',"+toSqlVarchar(getFormatString())+");");
  
}

/**
 * Returns the schema prefix for table names: "geo" gives "geo.", and a null or blank user gives
 * "", leaving table names unqualified.
 */
static String getDBUserPrefix(String user)
{
	if (user != null && user.trim().length() != 0)
		return user + ".";
	else
		return "";
}

}
