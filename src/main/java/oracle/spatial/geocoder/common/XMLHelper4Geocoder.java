/*
 * Turns geocoding request XML into GeocoderAddress objects and turns geocoding results back into
 * response XML. A request string is parsed by convert(String) and then handed to
 * convert(Document), which builds one address per input_location through
 * createGCAddrFromLocationNode. That method reads coordinates from attributes or dispatches to the
 * address-form or Point helpers. In the other direction, reverse and
 * outputSingleInputAddressResult write the response, using XMLEscape and its character-class
 * helpers to escape text. The coordinate helpers resolve namespaced child elements by local name
 * and tokenize or collect ordinates into flat double arrays.
 */
package oracle.spatial.geocoder.common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds only static helpers and no state, so its methods can be called in any order from any
 * caller.
 */
public class XMLHelper4Geocoder {
	/**
	 * Parse a XML Document of geocode input query, and put each of GeocodeAddress elements 
	 * into an ArrayList object.
	 */
	public static ArrayList convert(Document document) throws LBSException{
		// Reads request-wide options from the geocode_request root and turns each input_location
		// under address_list into a GeocoderAddress, keeping document order.
		GeocoderAddress gcAddr = null;
		ArrayList gcAddrList = new ArrayList();
		NodeList inputLocationNodes = null;		
		try {
			// The cast means only an Oracle parser document is accepted; any other Document type
			// throws ClassCastException, which the catch below turns into LBSException code 1.
			NodeList rootNodes = ((oracle.xml.parser.v2.XMLDocument)document).selectNodes("/geocode_request");
			// A document without a geocode_request root is not an error here: it yields an empty
			// list, which reverse renders as "No match".
			if(rootNodes.getLength() < 1) return gcAddrList;
			String get_timezone = ((oracle.xml.parser.v2.XMLElement)rootNodes.item(0)).getAttribute("get_timezone");
			boolean get_timezone_bool = false;
			if(get_timezone != null && get_timezone.equalsIgnoreCase("true"))
				get_timezone_bool = true;
			inputLocationNodes = ((oracle.xml.parser.v2.XMLDocument)document).selectNodes("/geocode_request/address_list/input_location");
			for(int i=0; i<inputLocationNodes.getLength();i++){
				// The root-level get_timezone flag is applied after the per-location one, so a
				// true root value forces time zones on every address regardless of the
				// input_address setting.
				gcAddr = createGCAddrFromLocationNode((XMLNode)inputLocationNodes.item(i));
				if(get_timezone_bool)
					gcAddr.requireTimeZone();
				gcAddrList.add(gcAddr);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new LBSException(1, "error parsing geocode request.");
		}
		return gcAddrList;
	}
	
	
	/**
	 * Parse a XML String of geocode input query, and put each of GeocodeAddress elements 
	 * into an ArrayList object.
	 */
	public static ArrayList convert(String request) throws LBSException{
		// Parses the raw request text, then delegates to convert(Document); a parse failure
		// returns null rather than throwing, and reverse treats null as a whole-request error
		// (code 500).
		DOMParser parser = null;
		oracle.xml.parser.v2.XMLDocument document = null;
		parser = new DOMParser();
		StringReader stream = null;
		try{
			parser.setErrorStream(System.err);
			parser.setValidationMode(0); 
			// Every external entity resolves to empty input, so DOCTYPE references never load
			// outside content and parsing continues without them.
			parser.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			stream = new StringReader(request);
			parser.parse(stream);
			document = parser.getDocument();
		} catch (Exception e){
			e.printStackTrace();
			return null;
		} finally {
			// Any failure while closing the reader is swallowed so it cannot hide the parse result
			// or the earlier return.
			try {
				stream.close();
			} catch (Exception e){
			}
		}
		return convert(document);
	}

	/**
	 * Fills the address from the first address form found among the input_address children, tried
	 * in this fixed order: us_form1, us_form2, gdf_form, us_unformatted, unformatted, gen_form;
	 * only the first element of the matching tag is read. With none of them present, the fields
	 * are read as attributes of input_address itself.
	 */
	public static void fillGCAddrFromAddrElement(GeocoderAddress gcAddress, long id, int nMultimatch, XMLElement inputAddressNode){
		XMLElement addressNode = null;
		NodeList usForm1Nodes = null;
		NodeList usForm2Nodes = null;
		NodeList gdfFormNodes = null;
		NodeList usUnformattedNodes = null;
		NodeList unFormattedNodes = null;
		NodeList addressLineList = null;
		NodeList genFormNodes = null;
		String[] addressLines = null;
		
		gcAddress.setId( id);
		gcAddress.setNMultiMatch(nMultimatch);
		// Match mode, get_timezone and use_alt_coordinates are read before the form dispatch, so
		// they apply whatever address form follows.
		gcAddress.setMatchMode(inputAddressNode.getAttribute("match_mode"));
		String get_timezone = inputAddressNode.getAttribute("get_timezone");
		if(get_timezone != null && get_timezone.equalsIgnoreCase("true"))
			gcAddress.requireTimeZone();
		String use_alt_coordinates = inputAddressNode.getAttribute("use_alt_coordinates");
		if(use_alt_coordinates != null && use_alt_coordinates.equalsIgnoreCase("true"))
			gcAddress.useAltCoordinatesTrue();
		if((usForm1Nodes = inputAddressNode.getChildrenByTagName("us_form1")) != null 
				&& usForm1Nodes.getLength() >0){
			addressNode = (XMLElement)usForm1Nodes.item(0); 
			gcAddress.setCountry("UNITED STATES");
			gcAddress.setName(addressNode.getAttribute("name"));
			gcAddress.setStreet(addressNode.getAttribute("street"));
			gcAddress.setIntersectStreet((addressNode.getAttribute("intersecting_street")));
			// us_form1 keeps the city/state/ZIP line as one raw string in lastline instead of
			// splitting it into separate fields as us_form2 does.
			gcAddress.lastline = addressNode.getAttribute("lastline");
		} else if ((usForm2Nodes = inputAddressNode.getChildrenByTagName("us_form2")) != null 
				&& usForm2Nodes.getLength() >0){
			addressNode = (XMLElement)usForm2Nodes.item(0); 
			gcAddress.setCountry("UNITED STATES");
			gcAddress.setName(addressNode.getAttribute("name"));
			gcAddress.setStreet(addressNode.getAttribute("street"));
			gcAddress.setIntersectStreet((addressNode.getAttribute("intersecting_street")));
			gcAddress.setBuiltUpArea(addressNode.getAttribute("city"));
			gcAddress.setOrder1(addressNode.getAttribute("state"));
			gcAddress.setPostalCode(addressNode.getAttribute("zip_code"));
		} else if ((gdfFormNodes = inputAddressNode.getChildrenByTagName("gdf_form")) != null 
				&& gdfFormNodes.getLength() >0){
			addressNode = (XMLElement)gdfFormNodes.item(0); 
			gcAddress.setName(addressNode.getAttribute("name"));
			gcAddress.setStreet(addressNode.getAttribute("street"));
			gcAddress.setIntersectStreet((addressNode.getAttribute("intersecting_street")));
			gcAddress.setBuiltUpArea(addressNode.getAttribute("builtup_area"));
			gcAddress.setOrder8(addressNode.getAttribute("order8_area"));
			gcAddress.setOrder2(addressNode.getAttribute("order2_area"));
			gcAddress.setOrder1(addressNode.getAttribute("order1_area"));
			gcAddress.setPostalCode(addressNode.getAttribute("postal_code"));
			gcAddress.setPostalAddonCode(addressNode.getAttribute("postal_addon_code"));
			gcAddress.setCountry(addressNode.getAttribute("country"));
		} else if ((usUnformattedNodes = inputAddressNode.getChildrenByTagName("us_unformatted")) != null 
				&& usUnformattedNodes.getLength() >0){
			// Each address_line child contributes its value attribute in document order; for
			// example two lines "1 Main St" and "Springfield IL" become a two-element array.
			addressNode = (XMLElement)usUnformattedNodes.item(0); 
			addressLineList = addressNode.getChildrenByTagName("address_line");
			addressLines = new String[addressLineList.getLength()];
			for(int i=0; i<addressLineList.getLength();i++)
				addressLines[i] = ((XMLElement)addressLineList.item(i)).getAttribute("value");
			gcAddress.setUnformattedAddressLines(addressLines);
			gcAddress.country = "UNITED STATES";
		} else if ((unFormattedNodes = inputAddressNode.getChildrenByTagName("unformatted")) != null 
				&& unFormattedNodes.getLength() >0){
			addressNode = (XMLElement)unFormattedNodes.item(0); 
			// Unlike us_unformatted, this form takes the country from the element and also accepts
			// an intersecting street.
			gcAddress.country = addressNode.getAttribute("country");
			gcAddress.setIntersectStreet((addressNode.getAttribute("intersecting_street")));
			addressLineList = addressNode.getChildrenByTagName("address_line");
			addressLines = new String[addressLineList.getLength()];
			for(int i=0; i<addressLineList.getLength();i++)
				addressLines[i] = ((XMLElement)addressLineList.item(i)).getAttribute("value");
			gcAddress.setUnformattedAddressLines(addressLines);
		} else if ((genFormNodes = inputAddressNode.getChildrenByTagName("gen_form")) != null 
				&& genFormNodes.getLength() >0){
			addressNode = (XMLElement)genFormNodes.item(0); 
			gcAddress.setName(addressNode.getAttribute("name"));
			gcAddress.setStreet(addressNode.getAttribute("street"));
			gcAddress.setIntersectStreet((addressNode.getAttribute("intersecting_street")));
			gcAddress.setSubArea(addressNode.getAttribute("sub_area"));
			gcAddress.setBuiltUpArea(addressNode.getAttribute("city"));
			gcAddress.setOrder1(addressNode.getAttribute("region"));
			gcAddress.setPostalCode(addressNode.getAttribute("postal_code"));
			gcAddress.setPostalAddonCode(addressNode.getAttribute("postal_addon_code"));
			gcAddress.setCountry(addressNode.getAttribute("country"));
		}
		else {
			gcAddress.setName(inputAddressNode.getAttribute("name"));
			gcAddress.setStreet(inputAddressNode.getAttribute("street"));
			gcAddress.setIntersectStreet((inputAddressNode.getAttribute("intersecting_street")));
			gcAddress.setBuiltUpArea(inputAddressNode.getAttribute("builtup_area"));
			gcAddress.setOrder8(inputAddressNode.getAttribute("order8_area"));
			gcAddress.setOrder2(inputAddressNode.getAttribute("order2_area"));
			gcAddress.setOrder1(inputAddressNode.getAttribute("order1_area"));
			gcAddress.setPostalCode(inputAddressNode.getAttribute("postal_code"));
			gcAddress.setPostalAddonCode(inputAddressNode.getAttribute("postal_addon_code"));
			gcAddress.setCountry(inputAddressNode.getAttribute("country"));
		}
	}

	/**
	 * Coordinate extraction errors, including a Point with neither a coordinates nor a coord
	 * child, are swallowed, so the address keeps only its id and multimatch count.
	 */
	public static void fillGCAddrFromPointElement(GeocoderAddress gcAddress, long id, int nMultimatch, XMLElement inputPointNode){
		try{
			double[] ordinates = getOrdinatesFromNode(inputPointNode);
			gcAddress.setCoordinates(ordinates[0], ordinates[1]);
		}
		catch(Exception e){
		}
		gcAddress.setId(id);
		gcAddress.setNMultiMatch(nMultimatch);
	}

	/**
	 * Builds one address from an input_location element. Explicit coordinates take priority: x/y
	 * attributes are used, or longitude/latitude when either x or y is missing or empty. If both
	 * parse, the address is returned at once and any input_address or Point child is ignored.
	 * Otherwise the method falls through to the address or Point child.
	 */
	public static GeocoderAddress createGCAddrFromLocationNode(XMLNode inputLocationNode){
		GeocoderAddress gcAddress = null;
		String altX = null, altY = null, longitude=null, latitude = null, srid = null;
		XMLElement inputAddressNode = null;
		NodeList addressNodes = null;
		int n_multimatch = -1;
		long id = 0;
		gcAddress = new GeocoderAddress();

		try {
			// A missing or non-numeric id makes parseLong throw NumberFormatException, which sets
			// the id to 0.
			id = Long.parseLong(((Element)inputLocationNode).getAttribute("id"));
		} catch(NumberFormatException nfe){
			id = 0;
		}
		gcAddress.country = ((Element)inputLocationNode).getAttribute("country");
		gcAddress.id = id ;
		gcAddress.setAddressLanguage(((Element)inputLocationNode).getAttribute("language"));
		double db_longitude = 0, db_latitude = 0;
		longitude =((Element)inputLocationNode).getAttribute("longitude");
		latitude =((Element)inputLocationNode).getAttribute("latitude");
		altX =((Element)inputLocationNode).getAttribute("x");
		altY =((Element)inputLocationNode).getAttribute("y");
		srid = ((Element)inputLocationNode).getAttribute("srid");
		// Fall back to longitude/latitude when x/y are not given
		if(altX == null || altX.length() == 0 || altY == null || altY.length() == 0){
			// If only one of longitude and latitude is present, the null check below skips the
			// coordinate branch; an empty value instead fails parseDouble and is caught.
			altX = longitude;
			altY = latitude;
		}
		if(altX != null && altY != null) {
			try {
				db_longitude = Double.parseDouble(altX);
				db_latitude = Double.parseDouble(altY);
				// With an srid the array has three slots, with the srid stored as a double in slot
				// 2; for example x="10.5" y="20.25" srid="4326" gives {10.5, 20.25, 4326.0}.
				if(srid != null && srid.length() > 0){
					int n_srid = Integer.parseInt(srid);
					gcAddress.coordinates = new double[3];
					gcAddress.coordinates[2] = n_srid;
				} else gcAddress.coordinates = new double[2];
				gcAddress.coordinates[0] = db_longitude;
				gcAddress.coordinates[1] = db_latitude;
				return gcAddress;
			} catch (Exception e) {
				// A non-numeric coordinate or srid discards any partly built array, and the
				// location is then geocoded from its address or Point child.
				gcAddress.coordinates = null;
			}
		}
		n_multimatch = -1;
		// A missing or non-numeric multimatch_number falls back to -1.
		try { n_multimatch = Integer.parseInt(((Element)inputLocationNode).getAttribute("multimatch_number"));}
		catch(NumberFormatException nfe){ n_multimatch = -1; }
		if((addressNodes = ((XMLElement)inputLocationNode).getChildrenByTagName("input_address")) != null 
				&& addressNodes.getLength() > 0){
			inputAddressNode = (XMLElement)addressNodes.item(0); 
			fillGCAddrFromAddrElement(gcAddress, id, n_multimatch, inputAddressNode);
		} else if ((addressNodes =((XMLElement) inputLocationNode).getChildrenByTagName("Point")) != null 
				&& addressNodes.getLength() > 0){
			XMLElement inputPointNode = (XMLElement)addressNodes.item(0); 
			fillGCAddrFromPointElement(gcAddress, id, n_multimatch, inputPointNode);
		}
		return gcAddress;
	}

	/**
	 * Accepts either a flat list of GeocoderAddress objects (one query) or a list of such lists
	 * (batch, one geocode element per inner list). Only the first element's type chooses the mode,
	 * so mixed lists are not supported. A list whose first element is neither type yields a
	 * response with no geocode elements.
	 */
	public static String reverse(ArrayList gcAddressList){
		String s_output_head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geocode_response>\n";
		String s_output_end = "</geocode_response>\n";
		StringBuffer sb4GO = new StringBuffer(512);
		sb4GO.append(s_output_head);
		// If gcAddressList is null, it means there is an error for the whole request
		if(gcAddressList == null){
			sb4GO.append("  <WMTException version=\"1.0.0\" error_code=\"500\">\nEmpty request\n  </WMTException>\n");
		} else if(gcAddressList.size() == 0){ // Empty array list means nothing matched for the request.
			sb4GO.append("  <WMTException version=\"1.0.0\" error_code=\"100\">\nNo match\n  </WMTException>\n");
		} else if(gcAddressList.get(0) instanceof GeocoderAddress){//Doing single query
			sb4GO.append(outputSingleInputAddressResult(gcAddressList));
		}else if(gcAddressList.get(0) instanceof ArrayList){// Doing batch query
			// In batch mode each inner list must be non-empty, since
			// outputSingleInputAddressResult reads its element 0.
			for(int h = 0; h < gcAddressList.size(); h ++){
				sb4GO.append(outputSingleInputAddressResult((ArrayList)gcAddressList.get(h)));
			}
		}
		sb4GO.append(s_output_end);
		return sb4GO.toString();
	}

	/**
	 * Replaces each bare '&' with "&#38;" and leaves existing "&#38;" sequences intact, looping
	 * until no bare '&' remains; for example "A&B &#38; C" becomes "A&#38;B &#38; C".
	 */
	public static String replaceANDSign(String s){
		int from, prev;
		String part1, part2;
		if(s == null) return s;
		while (true) {
			from = -1;
			// Find the next '&' that is not already the start of "&#38;"
			do {
				prev = from;
				from = s.indexOf("&", from + 1);
			} while (s.indexOf("&#38;", prev + 1) == from && from >= 0);
			if(from < 0) return s;
			part1 = s.substring(0, from);
			part2 = s.substring(from + 1);
			s = part1 + "&#38;" + part2;
		}
	}

	/**
	 * Writes one geocode element for a single input. Match code 100 on the first entry is treated
	 * as no match for the whole list and produces an empty element with match_count 0; otherwise
	 * match_count equals the list size and each entry becomes one match element.
	 */
	private static String outputSingleInputAddressResult(ArrayList a_list){
		StringBuffer sb = new StringBuffer(512);
		GeocoderAddress gcAddress = (GeocoderAddress)a_list.get(0);
		// If the (first) record has no match, no need to go through rest of the codes.
		if(gcAddress.matchCode == 100){
			sb.append("<geocode id=\"" + gcAddress.id + "\" match_count=\"0\" ");
			sb.append("/>\n");
			return sb.toString();
		}
		sb.append("<geocode id=\"" + gcAddress.id + "\" match_count=\"" + a_list.size() + "\">\n");
		for(int h = 0; h < a_list.size(); h ++){
			gcAddress = (GeocoderAddress)a_list.get(h);
			// A match without coordinates omits longitude, latitude and srid and reports "not
			// geocoded" in place of the stored error message.
			if(gcAddress.coordinates == null){
				sb.append("<match sequence=\"" + h + "\" " + "match_code=\"" + gcAddress.matchCode 
						+ "\" " + " error_message=\"not geocoded\" match_vector=\"" + gcAddress.getMatchVector() + "\">\n" );
			} else {
				sb.append("<match sequence=\"" + h + "\" longitude=\"" + gcAddress.coordinates[0] + "\" "
						+ "latitude=\"" + gcAddress.coordinates[1] + "\" match_code=\"" + gcAddress.matchCode 
						+ "\" " + " error_message=\"" + gcAddress.errorMessage.toString() + "\" match_vector=\"" + 
						gcAddress.getMatchVector() + "\" srid=\"" + gcAddress.srid + "\">\n" );
			}
			// Null text fields become empty strings before escaping. builtup_area prefers
			// settlement when it is set, and the timezone and GMT_offset attributes appear only
			// for a non-empty time zone.
			sb.append("<output_address name=\"" + XMLEscape(gcAddress.name == null ? "" : gcAddress.name)
					+ "\" " + "house_number=\"" + XMLEscape(gcAddress.houseNumber == null ? "" : gcAddress.houseNumber)
					+ "\" street=\"" + XMLEscape(gcAddress.street == null ? "" : gcAddress.street)
					+ "\" settlement=\"" + XMLEscape(gcAddress.settlement == null ? "" : gcAddress.settlement)
					+ "\" builtup_area=\"" + XMLEscape(gcAddress.settlement == null ? (gcAddress.builtUpArea == null ? "" : gcAddress.builtUpArea) : gcAddress.settlement)
					+ "\" municipality=\"" + XMLEscape(gcAddress.municipality == null ? "" : gcAddress.municipality)
					+ "\" " + "order1_area=\"" + XMLEscape(gcAddress.order1 == null ? "" : gcAddress.order1) + "\" " + "order8_area=\"" 
					+ XMLEscape(gcAddress.order8 == null ? "" : gcAddress.order8) + "\" " 
					+ "country=\"" + XMLEscape(gcAddress.country) + "\" " + "postal_code=\"" + XMLEscape(gcAddress.postalCode == null ? "" : gcAddress.postalCode) + "\" "
					+ "postal_addon_code=\"" + XMLEscape(gcAddress.postalAddonCode == null ? "" : gcAddress.postalAddonCode) + "\" "
					+ "side=\"" + gcAddress.side + "\" percent=\"" + gcAddress.percent + "\" edge_id=\"" + gcAddress.edgeId+ "\"" +
					(gcAddress.timeZone == null || gcAddress.timeZone.length() <= 0 ? "" : (" timezone=\"" + gcAddress.timeZone + "\" GMT_offset=\"" + gcAddress.gmtOffset + "\"")) + " />\n");

			sb.append("</match>\n");
		}
		sb.append("</geocode>\n");
		return sb.toString();
	}

	/**
	 * Escapes only inside double-quoted regions: the quote characters themselves toggle the state
	 * and are copied. Outside quotes, every character is copied unchanged. Inside quotes, unsafe
	 * characters and bare '&' become decimal references; for example a"é" becomes a"&#233;".
	 */
	public static String UTFEncode(String original){
		if(original == null) return original;
		StringBuffer sb = new StringBuffer(original.length());
		char currentChar = 0;
		boolean withQuotation = false;
		for(int i = 0; i < original.length(); i++){
			currentChar = original.charAt(i);
			if(currentChar == '"'){
				sb.append(currentChar);
				if(withQuotation){
					withQuotation = false;
				} else {
					withQuotation = true;
				}
			}else if(!withQuotation || isSafe(currentChar) && !(currentChar == '&' && !andSignIsPartOfUTFCode(original, i))){
				sb.append(currentChar);
			} else {
				sb.append("&#" + (int)currentChar + ";");
			}
		}
		return new String(sb);
	}

	/**
	 * Keeps safe ASCII characters, every character at code 128 or above, and '&' that already
	 * starts a numeric reference. Everything else becomes a decimal reference; for example 'x<y
	 * "q"' becomes 'x&#60;y &#34;q&#34;'.
	 */
	public static String XMLEscape(String original){
		if(original == null) return original;
		StringBuffer sb = new StringBuffer(original.length());
		char currentChar = 0;
		for(int i=0; i<original.length();i++){
			currentChar = original.charAt(i);
			if((isSafe(currentChar) || currentChar >= 128) && !(currentChar == '&' && !andSignIsPartOfUTFCode(original, i)))
				sb.append(currentChar);
			else {
				sb.append("&#" + (int)currentChar + ";");
			}
		}
		return new String(sb);
	}


	/**
	 * Returns true only for '&', '#', at least one decimal digit and a closing ';'; for example
	 * "&#38;" qualifies, while "&#;", "&#x26;" and a trailing "&#12" do not.
	 */
	private static boolean andSignIsPartOfUTFCode(String s, int index){
		int end = -1;
		// The length guard requires at least four characters from the '&' onward, the minimum form
		// "&#9;", which also keeps the '#' lookup in bounds.
		if(s.length() <= index + 3) return false;
		if(s.charAt(index + 1) != '#') return false;
		for(end = index +2; end < s.length() && s.charAt(end) <= '9' && s.charAt(end) >= '0'; end++ ){}
		if(end == index + 2 || end == s.length() || s.charAt(end) != ';') return false;
		else return true;
	}

	/**
	 * Letters, digits, space, tab and the listed punctuation pass unchanged; characters with XML
	 * meaning such as '<', '>', '"' and '=' are left out, so the escapers encode them.
	 */
	private static boolean isSafe(char s){
		if((s >= 'a' && s <= 'z') || (s >= 'A' && s <= 'Z') || (s>= '0' && s <= '9') || s == '&'
				|| s == '-'|| s == '_' || s == '.' || s == '*' || s == '#' || s == ' ' || s == '\t'
					|| s == ';' || s == '$' || s == ','|| s == ']' || s == '[' || s=='\'') return true;
		else return false;
	}

	/**
	 * Returns null for a node without children; otherwise the ordinates come from its coordinates
	 * or coord child.
	 */
	private static double[] getPointCoordinates(org.w3c.dom.Node node) {
		int srid = 0;
		if (node.getFirstChild() != null) {
			srid = getSRIDFromNode(node);
			return getOrdinatesFromNode(node);
		}
		else {
			return null;
		}
	}

	/**
	 * Reads srsName as authority:code; only SDO and EPSG authorities give a number, for example
	 * "EPSG:4326" gives 4326. A missing colon, another authority or a non-numeric code gives 0.
	 */
	private static final int getSRIDFromNode(org.w3c.dom.Node node) {
		int parsedSRID = ((oracle.xml.parser.v2.XMLElement) node).getAttribute("srsName") == null ? 0 : 0;
		try {
			String srs = ((oracle.xml.parser.v2.XMLElement) node).getAttribute("srsName");
			String nmSRS = normalize(srs);
			String authority = null;
			try {
				// With no colon, indexOf returns -1 and substring throws, leaving authority null
				// so the method returns 0.
				authority = srs.substring(0, srs.indexOf(":"));
			} catch (Exception e) {
				parsedSRID = 0;
			}
			if (authority == null)
				return parsedSRID;
			if (authority.equalsIgnoreCase("SDO") || authority.equalsIgnoreCase("EPSG")) {
				try {
					parsedSRID = Integer.parseInt(nmSRS);
				} catch (Exception e) {
					parsedSRID = 0;
				}
			}
		} catch (Exception e) {
		}
		return parsedSRID;
	}

	/**
	 * Strips a namespace prefix up to the first colon, so "gml:coordinates" becomes "coordinates";
	 * names without a colon pass through unchanged.
	 */
	protected static String normalize(String nodeName) {
		if (nodeName == null)
			return null;
		else {
			if (nodeName.indexOf(":") >= 0)
				return nodeName.substring(nodeName.indexOf(":") + 1);
			else
				return nodeName;
		}
	}

	/**
	 * Prefers a coordinates child, whose text holds all ordinates, and falls back to coord
	 * children, each holding one ordinate per child element. A node with neither makes llCoord
	 * null, so the getNodeName call throws.
	 */
	private static final double[] getOrdinatesFromNode(org.w3c.dom.Node node) {
		org.w3c.dom.Node llCoord = getFirst(node, new String[] { "coordinates" });
		if (llCoord == null)
			llCoord = getFirst(node, new String[] { "coord" });
		String llName = llCoord.getNodeName();
		if (normalize(llName).equalsIgnoreCase("coordinates"))
			return parseCoordinates(llCoord.getFirstChild().getNodeValue(),
					", \n\t\r\f");
		else if (normalize(llName).equalsIgnoreCase("coord")) {
			// All coord descendants of the node are gathered, not just the first, so a multi-point
			// description yields one flat array.
			return parseCoordinates(((Element) node).getElementsByTagName(llName));
		}
		return new double[0];
	}

	protected static org.w3c.dom.Node getFirst(org.w3c.dom.Node node,
			String[] path) {
		return getFirst(node, path, 0);
	}

	/**
	 * Depth-first search that matches local names case-insensitively at each path level; when a
	 * matching child has no match deeper down, the search continues with that child's later
	 * siblings.
	 */
	protected static org.w3c.dom.Node getFirst(org.w3c.dom.Node node,
			String[] path, int i) {
		org.w3c.dom.Node n = node.getFirstChild();
		while (n != null) {
			if (normalize(n.getNodeName()).equalsIgnoreCase(path[i])) {
				if ((i + 1) == path.length) {
					return n;
				} else {
					org.w3c.dom.Node m = getFirst(n, path, i + 1);
					if (m != null)
						return m;
				}
			}
			n = n.getNextSibling();
		}
		return null;
	}

	/**
	 * Commas and whitespace both separate ordinates, so "10.5,20.25" and "10.5 20.25" both give
	 * {10.5, 20.25}; a non-numeric token makes parseDouble throw to the caller.
	 */
	private static final double[] parseCoordinates(String coordString,
			String delimeter) {
		Vector v = new Vector();

		addCoords(v, coordString);
		double[] dim = new double[v.size()];
		for (int i = 0; i < dim.length; i++)
			dim[i] = Double.parseDouble((String) v.get(i));
		return dim;
	}

	protected static void addCoords(Vector v, String str) {
		// Commas become spaces so the tokenizer's default delimiters (space, tab, newline,
		// carriage return, form feed) split every value.
		StringTokenizer st = new StringTokenizer(str.replace(',', ' '));
		while (st.hasMoreElements()) {
			v.add(st.nextElement());
		}
	}

	/**
	 * Lays coord elements out row by row, each row as wide as the first coord's child count; for
	 * example two coords with X and Y children give {x0, y0, x1, y1}.
	 */
	private static final double[] parseCoordinates(org.w3c.dom.NodeList list) {
		int rows = list.getLength();
		int cols = ((oracle.xml.parser.v2.XMLElement) list.item(0))
				.getElementsByTagName("*").getLength();
		double[] dim = new double[rows * cols];
		try {
			for (int i = 0; i < list.getLength(); i++) {
				org.w3c.dom.NodeList nl = ((oracle.xml.parser.v2.XMLElement) list
						.item(i)).getElementsByTagName("*");
				for (int j = 0; j < nl.getLength(); j++) {
					// A later coord with more children than the first goes past its row and
					// throws, and any unparsable value also throws; either way the catch leads to
					// the empty array below.
					dim[i * cols + j] = Double
							.parseDouble(((oracle.xml.parser.v2.XMLElement) nl
									.item(j)).getFirstChild().getNodeValue()
									.trim());
				}
			}
			return dim;
		} catch (Exception e) {
		}
		return new double[0];
	}
}
