package oracle.spatial.geocoder.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** 
 *  This class constructs the address structure related to a country.
 */
public class AddressFormat
{
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AddressFormat");
  public static final int WESTERN_ADDRESS_ORDER = 0;
  public static final int EASTERN_ADDRESS_ORDER = 1;
  private AddressFormatProfile profile = null;
  /**
   * Cleared by a missing format string, a parse error or any failed sub-format.
   */
  private boolean isValid = true;
  /**
   * Set only when replace_hyphen is "true", ignoring case.
   */
  private boolean replaceHyphen = false;

  /** Characters that separate the parts of a second unit. */
  private String unitSeperators = null;

  /** This profile links the two-letter country code,
   * the three-letter country code and the country name. */
  private KeywordTable country = null;

  /** This profile links region names and their abbreviations. */
  private KeywordTable region = null;

  /** This profile links city names and their abbreviations. */
  private KeywordTable city = null;

  /** This profile links street type abbreviations and their name. */
  private KeywordTable streetType = null;

  /** This profile links in-line street type abbreviations and their name. */
  private KeywordTable inLineStreetType = null;

  /** This profile links street prefixes and their abbreviations. */
  private KeywordTable prefix = null;

  /** This profile links street suffixes and their abbreviations. */
  private KeywordTable suffix = null;

  /** This profile links second unit keywords and their abbreviations. */
  private KeywordTable secUnit = null;

  private KeywordTable number = null;

  /** This profile contains ordinals. */
  private KeywordTable ordinal = null;

  /** This profile contains common locality names. */
  private KeywordTable localityDictionary = null;

  /** This profile contains common street names. */
  private KeywordTable streetDictionary = null;

  /** This profile contains common names. */
  private KeywordTable commonDictionary = null;

  /** This profile contains PO Box abbreviations and their name. */
  private KeywordTable poBox = null;
  private KeywordTable placeName = null;

  /* the original data */
  private String formatString = null;
  /**
   * Stays -1 unless a region element is parsed, which sets it to 1.
   */
  private int regionOrder = -1;

  /* address structure */
  private int addressLineOrder = WESTERN_ADDRESS_ORDER;

  /**
   * Line orders are zero-based indexes of address_line elements; -1 means the component is not in
   * the format.
   */
  private int poBoxLineOrder = -1;
  private int placeNameLineOrder = -1;
  private int streetAddressLineOrder = -1;
  private int subAreaLineOrder = -1;
  private int cityLineOrder = -1;
  private int regionLineOrder = -1;
  private int postalCodeLineOrder = -1;
  private int countryLineOrder = -1;
  /**
   * In-line orders are positions within one line or within the street address; -1 means absent.
   */
  private int houseNumberInLineOrder = -1;
  private int streetPrefixInLineOrder = -1;
  private int streetBaseNameInLineOrder = -1;
  private int streetTypeInLineOrder = -1;
  private int streetSuffixInLineOrder = -1;
  private int secondUnitInLineOrder = -1;
  private int subAreaInLineOrder = -1;
  private int cityInLineOrder = -1;
  private int regionInLineOrder = -1;
  private int postalCodeInLineOrder = -1;
  private int countryInLineOrder = -1;

  private boolean wordMayNoBeSeperated = false;
  private boolean rangeHouseNumberAllowed = false;
  private String rangeHouseNumberSeperator = null;
  private boolean streetTypeIsPartOfBaseName = false;
  private boolean streetPrefixIsPartOfBaseName = false;
  private boolean streetSuffixIsPartOfBaseName = false;
  private boolean regionIsOptional = true;

  /* format information */
  private StreetTypeFormat streetTypeFormat = null;
  private FormatExpression postalCodeFormat = null;
  private FormatExpression houseNumberFormat = null;
  private FormatExpression streetNameFormat = null;
  private FormatExpression secondUnitFormat = null;
  private FormatExpression poBoxFormat = null;

  /** City special format expression. */
  private FormatExpression cityFormat = null;

  /**
   * Cached from the country table at construction.
   */
  private int maxLengthOfCountryName = 0;

  /** Constructs an instance of this class. */
  public AddressFormat(AddressFormatProfile profile)
  {
    // A null profile is logged and rejected with an exception, so no instance exists without a
    // profile.
    if (profile == null) {
      AddressFormat.log.error("Null profile");
      this.isValid = false;
      throw new NullPointerException("AF: A");
    }

    this.profile = profile;
    // The country table is built before parseFormatString runs, because its error messages call
    // getCountryName.
    this.country = new KeywordTable(profile.getCountryTable());
    this.maxLengthOfCountryName = this.country.getMaxLengthOfKeyword();
    this.region = new KeywordTable(profile.getRegionTable());
    this.city = new KeywordTable(profile.getCityTable());
    this.streetType = new KeywordTable(profile.getStreetTypeTable(), 3);
    this.inLineStreetType = new KeywordTable(profile.getInLineStreetTypeTable(), 2);
    this.prefix = new KeywordTable(profile.getStreetPrefixTable());
    this.suffix = new KeywordTable(profile.getStreetSuffixTable());
    this.secUnit = new KeywordTable(profile.getSecondUnitTable());
    this.localityDictionary = new KeywordTable(profile.getLocalityDictionaryTable());
    this.streetDictionary = new KeywordTable(profile.getStreetDictionaryTable());
    this.commonDictionary = new KeywordTable(profile.getCommonDictionaryTable());
    this.poBox = new KeywordTable(profile.getPoBoxTable());
    this.formatString = profile.getFormatString();
    this.placeName = new KeywordTable(profile.getPlaceNameTable());
    parseFormatString();
  }

  /** Parses and validates the format expression. */
  private void parseFormatString() {
    // A null format string leaves the format invalid and every order at -1.
    if (this.formatString == null) {
      this.isValid = false;
      return;
    }

    XMLDocument document = null;
    String trace = "";
    try {
      // The format string is UTF-encoded before parsing. Parse failures clear isValid in the catch
      // blocks below instead of propagating.
      document = parseString(XMLHelper4Geocoder.UTFEncode(this.formatString));
      trace = trace + "A";

      NodeList elements = document.selectNodes("/address_format");
      trace = trace + "B";

      // Without an address_format root the format is invalid and no order is set.
      if (elements.getLength() == 0) {
        this.isValid = false;
        return;
      }
      trace = trace + "C";

      XMLElement addressElement = (XMLElement)elements.item(0);
      trace = trace + "D";

      // unit_separator takes precedence; unit_seperators is read only when that is absent or
      // empty.
      this.unitSeperators = addressElement.getAttribute("unit_separator");
      if ((this.unitSeperators == null) || (this.unitSeperators.length() == 0)) {
        this.unitSeperators = addressElement.getAttribute("unit_seperators");
      }

      this.replaceHyphen = "true".equalsIgnoreCase(addressElement.getAttribute("replace_hyphen"));

      /* Make sure space and tab are always among the unit separators. */
      trace = trace + "E";
      // Space and tab are added only when some other separator is given. A null or blank value is
      // kept as it is.
      if ((this.unitSeperators != null) && (this.unitSeperators.trim().length() != 0))
      {
        if (this.unitSeperators.indexOf(" ") < 0) {
          this.unitSeperators = (" " + this.unitSeperators);
        }

        if (this.unitSeperators.indexOf("\t") < 0) {
          this.unitSeperators = ("\t" + this.unitSeperators);
        }

      }

      trace = trace + "F";
      XMLElement node = null;
      trace = trace + "G";

      NodeList lines = document.selectNodes("/address_format/address_line");
      trace = trace + "H";

      XMLElement childNode = null;
      // Each address_line's index i, from 0, becomes the line order of the components it holds. A
      // later line naming the same component overwrites the earlier order.
      if (lines.getLength() > 0) {
        for (int i = 0; i < lines.getLength(); i++) {
          node = (XMLElement)lines.item(i);
          trace = trace + "I";
          if (node == null) {
            continue;
          }
          // A place_name line is taken as that only; its other children are not examined.
          if (node.getChildrenByTagName("place_name").getLength() > 0)
            this.placeNameLineOrder = i;
          else
          {
            // The PO box is checked on its own, so it may share a line with a street address.
            NodeList poBoxes = node.getChildrenByTagName("po_box");
            if (poBoxes.getLength() > 0) {
              this.poBoxLineOrder = i;
              parsePoBoxFormat(poBoxes);
            }

            NodeList streetAddresses = node.getChildrenByTagName("street_address");
            // When street_address is present, the city, region and other locality elements of that
            // line are not read.
            if (streetAddresses.getLength() > 0) {
              this.streetAddressLineOrder = i;
              parseStreetAddressFormat(streetAddresses);
            }
            else {
              // count numbers only recognized locality elements, so text and unknown elements
              // leave no gap. For a line holding city, region and postal_code, the in-line orders
              // are 0, 1 and 2.
              int count = 0;
              NodeList children = node.getChildNodes();
              if (children != null) {
                for (int j = 0; j < children.getLength(); j++) {
                  // Only text nodes are skipped; any other child is cast to an element.
                  if ((children.item(j) instanceof XMLText))
                    continue;
                  childNode = (XMLElement)children.item(j);
                  if (childNode.getNodeName().equals("city")) {
                    this.cityLineOrder = i;
                    this.cityInLineOrder = (count++);
                    parseCityFormat(childNode);
                  } else if (childNode.getNodeName().equals("sub_area")) {
                    this.subAreaLineOrder = i;
                    this.subAreaInLineOrder = (count++);
                  } else if (childNode.getNodeName().equals("region")) {
                    this.regionLineOrder = i;
                    this.regionInLineOrder = (count++);
                    parseRegion(childNode);
                  } else if (childNode.getNodeName().equals("postal_code")) {
                    this.postalCodeLineOrder = i;
                    this.postalCodeInLineOrder = (count++);
                    parsePostalCodeFormat(childNode);
                  } else if (childNode.getNodeName().equals("country")) {
                    this.countryLineOrder = i;
                    this.countryInLineOrder = (count++);
                  }

                }

              }

            }

          }

        }

      }

    } catch (ClassCastException e) {
      // A failed cast is rethrown instead of clearing isValid, so construction fails.
      throw e;
    }
    catch (SAXException e) {
      // This also covers the SAXParseException rethrown by parseString.
      this.isValid = false;
      AddressFormat.log.error(e);
    }
    catch (IOException e)
    {
      this.isValid = false;
      AddressFormat.log.error(e);
    }
    catch (XSLException e)
    {
      this.isValid = false;
      AddressFormat.log.error(e);
    }
  }

  private void parseRegion(XMLElement element)
  {
    // A region element is optional only with optional="yes". The default of true holds only when
    // the format has no region element.
    this.regionIsOptional = "yes".equals(element.getAttribute("optional"));

    this.regionOrder = 1;
  }

  /**
   * Parses the postal code format expression.
   * The method is executed only if the element <postal_code> exists.
   */
  private void parsePostalCodeFormat(XMLElement element) { NodeList children = element.getChildrenByTagName("format");
    // A format error is logged and clears isValid; the remaining elements are still parsed.
    try
    {
      this.postalCodeFormat = new FormatExpression(children, this);
    } catch (GeocoderException e) { AddressFormat.log.error("Invalid postal code format for " + 
        getCountryName());
      this.isValid = false;
    } }

  /* This methods is executed only if the element <po_box> exists. */
  private void parsePoBoxFormat(NodeList poBoxes) {
    // Only the first po_box element's format children are used.
    NodeList children = ((XMLElement)poBoxes.item(0)).getChildrenByTagName("format");
    try
    {
      this.poBoxFormat = new FormatExpression(children, this);
    } catch (GeocoderException e) {
      AddressFormat.log.error("Invalid PO Box format for " + getCountryName());
      this.isValid = false;
    }
  }

  /* This methods is executed only if the element <city> exists. */
  private void parseCityFormat(XMLElement element) {
    // Without special_format, or without format children in it, cityFormat stays null and
    // getCityInSpecialFormat returns null.
    NodeList specialFormats = element.getChildrenByTagName("special_format");
    if (specialFormats.getLength() == 0) {
      return;
    }

    NodeList children = ((XMLElement)specialFormats.item(0)).getChildrenByTagName("format");
    if (children.getLength() == 0) {
      return;
    }
    try
    {
      this.cityFormat = new FormatExpression(children, this);
    } catch (GeocoderException e) {
      AddressFormat.log.error("Invalid city format for " + getCountryName());
      this.isValid = false;
    }
  }

  private void parseStreetAddressFormat(NodeList streetaddress) throws XSLException
  {
    // Only the first street_address element is read.
    if ((streetaddress == null) || (streetaddress.getLength() == 0)) return;

    XMLElement el = (XMLElement)streetaddress.item(0);

    XMLNode node = null;
    // One counter runs across house_number, each street_name part and second_unit, so each in-line
    // order is a position within the street address. For house_number, prefix, base_name,
    // street_type and second_unit, the orders are 0 to 4.
    int order = 0;
    NodeList children = el.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      node = (XMLNode)children.item(i);
      if (node.getNodeName().equals("house_number")) {
        this.houseNumberInLineOrder = (order++);
        try {
          node.selectNodes("format");
          this.houseNumberFormat = new FormatExpression(node.selectNodes("format"), this);
        }
        catch (GeocoderException e) {
          // A failed sub-format stops reading the street address, so later parts keep an in-line
          // order of -1.
          AddressFormat.log.error(e);
          AddressFormat.log.error("Invalid additional street address format for " + 
            getCountryName());
          this.isValid = false;
          return;
        }
      } else if (node.getNodeName().equals("street_name")) {
        NodeList streetName = node.getChildNodes();
        for (int j = 0; j < streetName.getLength(); j++) {
          XMLNode snode = (XMLNode)streetName.item(j);
          if (snode.getNodeName().equals("prefix")) {
            this.streetPrefixInLineOrder = (order++);
          } else if (snode.getNodeName().equals("base_name")) {
            this.streetBaseNameInLineOrder = (order++);
          } else if (snode.getNodeName().equals("suffix")) {
            this.streetSuffixInLineOrder = (order++);
          } else if (snode.getNodeName().equals("street_type")) {
            this.streetTypeInLineOrder = (order++);
            // A special_format under street_type enables special street type matching; without
            // one, matchSpecialStreetType returns -1.
            NodeList list = snode.selectNodes("special_format");
            if (list.getLength() > 0) {
              try {
                this.streetTypeFormat = new StreetTypeFormat(list, this);
              } catch (GeocoderException e) {
                AddressFormat.log.error(e);
                AddressFormat.log
                  .error("Invalid special street type format for " + 
                  getCountryName());
                this.isValid = false;

                return;
              }
            }
          }
          else if (snode.getNodeName().equals("special_format")) {
            try {
              this.streetNameFormat = new FormatExpression(snode
                .selectNodes("format"), this);
            } catch (GeocoderException e) {
              AddressFormat.log.error(e);
              AddressFormat.log
                .error("Invalid special street name format for " + 
                getCountryName());
              this.isValid = false;

              return;
            }
          }
        }
      } else if (node.getNodeName().equals("second_unit")) {
        this.secondUnitInLineOrder = (order++);

        NodeList list = node.selectNodes("special_format");
        if (list.getLength() > 0) {
          XMLElement secondUnit = (XMLElement)list.item(0);
          try {
            this.secondUnitFormat = new FormatExpression(secondUnit
              .getChildrenByTagName("format"), this);
          } catch (GeocoderException e) {
            AddressFormat.log.error(e);
            AddressFormat.log.error("Invalid special second unit format for " + 
              getCountryName());
            this.isValid = false;

            return;
          }
        }
      }
    }
  }

  private XMLDocument parseString(String string)
    throws IOException, SAXException
  {
    DOMParser parser = new DOMParser();
    ByteArrayInputStream is = new ByteArrayInputStream(string
      .getBytes());
    parser.setValidationMode(0);
    // external entities are never resolved
    parser.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    try
    {
      parser.parse(is);
    } catch (SAXParseException e) {
      throw e;
    }

    return parser.getDocument();
  }

  /**
   * Counts the spaces after the first character and before the last, plus one. "Rue de la" gives
   * 3. A leading or trailing space adds nothing, each space of a double space counts, and an empty
   * string gives 1.
   */
  private int getWordCount(String inputString)
  {
    int wordCount = 1;
    int currentIndex = 0;

    while (true)
    {
      // 32 is the space character. The search starts at index 1, so a space at index 0 is never
      // counted.
      currentIndex = inputString.indexOf(32, currentIndex + 1);
      if ((currentIndex > 0) && (currentIndex < inputString.length() - 1))
      {
        wordCount++;
        continue;
      }

      return wordCount;
    }
  }

  /** Returns <code>true</code> if it is a valid format. */
  public boolean isValid()
  {
    return this.isValid;
  }

  /** Returns <code>true</code> if the string is a country abbreviation or name in this format. */
  public boolean isCountryName(String abbrOrName)
  {
    return this.country.getKeyword(abbrOrName) != null;
  }

  /** Returns <code>true</code> if no street type abbreviation or name is defined. */
  public boolean streetTypeTableIsEmpty()
  {
    return (this.streetType.isEmpty()) && (this.inLineStreetType.isEmpty());
  }

  /** Returns <code>true</code> if no street prefix abbreviation or name is defined. */
  public boolean streetPrefixTableIsEmpty()
  {
    return this.prefix.isEmpty();
  }

  /** Returns <code>true</code> if no street suffix abbreviation or name is defined. */
  public boolean streetSuffixTableIsEmpty()
  {
    return this.suffix.isEmpty();
  }

  /** Returns <code>true</code> if no second unit abbreviation or name is defined. */
  public boolean secondUnitTableIsEmpty()
  {
    return this.secUnit.isEmpty();
  }

  /** Returns <code>true</code> if no region abbreviation or name is defined. */
  public boolean regionTableIsEmpty()
  {
    return this.region.isEmpty();
  }

  /** Returns <code>true</code> if no city abbreviation or name is defined. */
  public boolean cityTableIsEmpty()
  {
    return this.city.isEmpty();
  }

  /** Returns <code>true</code> if the street dictionary is empty. */
  public boolean streetDictionaryIsEmpty()
  {
    return this.streetDictionary.isEmpty();
  }

  public boolean localityDictionaryIsEmpty() {
    return this.localityDictionary.isEmpty();
  }

  public boolean isWesternAddressFormat()
  {
    // Absent components have line order -1. A city line with no street address line therefore
    // counts as western. When both are absent or share a line, neither this method nor
    // isEasternAddressFormat returns true.
    if (this.cityLineOrder > this.streetAddressLineOrder) {
      return true;
    }
    return false;
  }

  public boolean isEasternAddressFormat()
  {
    if (this.cityLineOrder < this.streetAddressLineOrder) {
      return true;
    }
    return false;
  }

  public boolean postalCodeIsAllowed()
  {
    // The in-line order is set together with the line order, so this tests for a postal_code
    // element.
    return this.postalCodeInLineOrder > -1;
  }

  /**
   * Indicates whether sub area is allowed in the address.
   */
  public boolean subAreaIsAllowed() {
    return this.subAreaLineOrder > -1;
  }

  public boolean regionIsAllowed() {
    return this.regionLineOrder > -1;
  }

  /**
   * Indicates whether region (province) is optional.
   * 
   * @return <code>true</code> if region (province) is optional.
   */
  public boolean regionIsOptional()
  {
    return this.regionIsOptional;
  }

  public boolean postalCodeFollowsCity()
  {
    // Orders compare by line first, then by position within a shared line. An absent city (-1) is
    // followed by any present postal code.
    if (this.postalCodeLineOrder > this.cityLineOrder) {
      return true;
    }

    if ((this.postalCodeLineOrder == this.cityLineOrder) && 
      (this.postalCodeInLineOrder > this.cityInLineOrder)) {
      return true;
    }
    return false;
  }

  public boolean regionFollowsCity()
  {
    // Same rule as postalCodeFollowsCity: line first, then in-line position.
    if (this.regionLineOrder > this.cityLineOrder) {
      return true;
    }

    if ((this.regionLineOrder == this.cityLineOrder) && 
      (this.regionInLineOrder > this.cityInLineOrder)) {
      return true;
    }

    return false;
  }

  public boolean cityFollowsSubArea()
  {
    // With no sub_area element its order is -1, so any present city follows it.
    if (this.cityLineOrder > this.subAreaLineOrder) {
      return true;
    }

    if ((this.subAreaLineOrder == this.cityLineOrder) && 
      (this.cityInLineOrder > this.subAreaInLineOrder)) {
      return true;
    }

    return false;
  }

  public boolean streetNameFollowsHouseNumber()
  {
    // Both orders come from the street address counter. With no house number (-1), any present
    // base name follows it.
    return this.streetBaseNameInLineOrder > this.houseNumberInLineOrder;
  }

  public boolean secondUnitFollowsStreetAddress()
  {
    // Compared with the base name only, not with the whole street address.
    return this.secondUnitInLineOrder > this.streetBaseNameInLineOrder;
  }

  public boolean streetTypeFollowsBaseName() {
    return this.streetTypeInLineOrder > this.streetBaseNameInLineOrder;
  }

  /**
   * Indicates whether street type follows street name.
   * <p>
   * This method returns <code>true</code> if the street type given by the argument follows the base street name.
   * 
   * @param abbrOrName
   *            Street type abbreviation or name.
   * @return <code>true</code> if <code>abbrOrName</code> is a street type abbreviation or name which follows the base
   *         name.
   */
  public boolean streetTypeFollowsBaseName(String abbrOrName)
  {
    // Column 0 of a street type row is the position flag: F follows the base name and B may stand
    // on either side.
    return "F".equals(this.streetType.getKeyword(abbrOrName, 0));
  }

  public boolean streetTypeFollowsOrProceedsBaseName(String abbrOrName) {
    return "B".equals(this.streetType.getKeyword(abbrOrName, 0));
  }

  /**
   * Indicates whether a second unit keyword (like `Apt` or `unit`) must follow the unit number or string.
   * 
   * @param abbrOrName
   *            Second unit keyword abbreviation or name.
   * @return <code>true</code> if <code>abbrOrName</code> is the second unit keyword which follows the unit number/string
   */
  public boolean secUnitKeywordFollowsUnitNumber(String abbrOrName) {
    return "F".equals(this.secUnit.getKeyword(abbrOrName, 0));
  }

  /**
   * Indicates whether in-line street type follows street name.
   * <p>
   * This method returns <code>true</code> if the in-line street type given by the argument follows the base street name.
   * 
   * @param abbrOrName
   *            In-line street type abbreviation or name.
   * @return <code>true</code> if <code>abbrOrName</code> is an in-line street type abbreviation or name which follows
   *         the base name.
   */
  public boolean inLineStreetTypeFollowsBaseName(String abbrOrName) {
    return "F".equals(this.inLineStreetType.getKeyword(abbrOrName, 0));
  }

  public boolean inLineStreetTypeProceedsBaseName(String abbrOrName) {
    return "P".equals(this.inLineStreetType.getKeyword(abbrOrName, 0));
  }

  public boolean wordMayNotBeSeperated() {
    return this.wordMayNoBeSeperated;
  }

  public boolean seperateStreetType(String input) {
    // Column 1 holds S when the type is written apart from the base name.
    return "S".equals(this.streetType.getKeyword(input, 1));
  }

  public boolean seperateSpecialStreetType(String streetName) {
    // Needs a special street type format; streetTypeFormat is null unless the format defines one.
    return this.streetTypeFormat.seperateFromBaseName(streetName);
  }

  public boolean specialStreetTypeFollowsBaseName(String input) {
    // Needs a special street type format, as seperateSpecialStreetType does.
    return this.streetTypeFormat.followsBaseName(input);
  }

  public boolean seperateInLineStreetType(String input) {
    return "S".equals(this.inLineStreetType.getKeyword(input, 1));
  }

  /**
   * Returns the unit separators of the current format.
   * 
   * @return The unit separators.
   */
  public String getUnitSeperators()
  {
    return this.unitSeperators;
  }

  /** Returns a stand-alone street type abbreviation or name. */
  public String getStandAloneStreetType(String abbrOrName) {
    // Column 2 holds the stand-alone form; getFullStreetType reads the full name from column 3.
    return this.streetType.getKeyword(abbrOrName, 2);
  }

  /**
   * Returns an in-line street type.
   * 
   * @param streetType
   *            In-line street type abbreviation or name.
   * 
   * @return An in-line street type abbreviation or name.
   */
  public String getInLineStreetType(String streetType) {
    // Column 0 of each row is the position flag, and columns 3 onward hold the forms to compare.
    // The first match in table order wins. The matched form itself is returned, not a canonical
    // name.
    String[][] typeTable = this.inLineStreetType.getTable();
    int length = streetType.length();
    int wordCount = getWordCount(streetType);
    if (typeTable != null) {
      for (int i = 0; i < typeTable.length; i++) {
        for (int j = 3; j < typeTable[i].length; j++) {
          // Only forms with the same word count as the input are compared.
          if (wordCount == getWordCount(typeTable[i][j])) {
            // With P the input must start with the form; every other flag is checked at the end,
            // and B is also checked at the start. The input must be longer than the form, so the
            // form alone never matches. With flag F and form "strasse", "Hauptstrasse" returns
            // "strasse", while "strasse" alone returns null.
            if (typeTable[i][0].equals("P")) {
              if ((streetType.startsWith(typeTable[i][j])) && 
                (length != typeTable[i][j].length())) {
                return typeTable[i][j];
              }
            }
            else if ((streetType.endsWith(typeTable[i][j])) && 
              (length != typeTable[i][j].length())) {
              return typeTable[i][j];
            }
            if ((typeTable[i][0].equals("B")) && 
              (streetType.startsWith(typeTable[i][j])) && 
              (length != typeTable[i][j].length())) {
              return typeTable[i][j];
            }

          }

        }

      }

    }

    return null;
  }

  /**
   * Returns an output in-line street type.
   * 
   * @param streetType
   *            In-line street type abbreviation or name.
   * 
   * @return An in-line street type abbreviation or name in output format.
   */
  public String getOutputInLineStreetType(String streetType) {
    return this.inLineStreetType.getKeyword(streetType, 2);
  }

  /**
   * Returns a street type from either street type table or in-line street type.
   * 
   * <code>getInLineStreetType</code> is called when street type cannot be found in the street type table.
   * 
   * @return A street type.
   */
  public String getStreetType(String streetType) {
    // The stand-alone table is tried first; the in-line search runs only when it returns null.
    String result = getStandAloneStreetType(streetType);
    if (result == null) {
      result = getInLineStreetType(streetType);
    }
    return result;
  }

  /**
   * Returns the full name of a street type abbreviation or name.
   * 
   * @return The full street type name.
   */
  public String getFullStreetType(String abbrOrName) {
    return this.streetType.getKeyword(abbrOrName, 3);
  }

  /**
   * Matches the provided search terms with street type representation format.
   * 
   * @param tokens
   *            Search terms.
   * @param offset
   *            The offset of street type form in search terms.
   * 
   * @return The number of tokens occupied by the street type presentation form.
   */
  public int matchSpecialStreetType(String[] tokens, int offset) {
    // Returns -1 when no special format exists or offset lies past the last token.
    if ((this.streetTypeFormat == null) || (tokens == null) || (tokens.length <= offset)) {
      return -1;
    }
    return this.streetTypeFormat.match(tokens, offset);
  }

  public int matchAndReplaceSpecialStreetType(String[] tokens, int offset) {
    if ((this.streetTypeFormat == null) || (tokens == null) || (tokens.length <= offset)) {
      return -1;
    }
    return this.streetTypeFormat.matchAndReplace(tokens, offset);
  }

  /** Returns the abbreviation of a street prefix. */
  public String getStreetPrefixAbbr(String prefixStr) {
    return this.prefix.getKeyword(prefixStr, 0);
  }

  /** Returns the name of a street prefix. */
  public String getStreetPrefixName(String prefixAbbr) {
    return this.prefix.getKeyword(prefixAbbr, 1);
  }

  /** Returns the abbreviation of a street suffix. */
  public String getStreetSuffixAbbr(String suffixStr) {
    return this.suffix.getKeyword(suffixStr, 0);
  }

  /** Returns the name of a street suffix. */
  public String getStreetSuffixName(String suffixAbbr) {
    return this.suffix.getKeyword(suffixAbbr, 1);
  }

  /**
   * Returns the second unit abbreviation in common format.
   * 
   * @param abbrOrName
   *            The second unit abbreviation or name.
   * @return The second unit abbreviation in common format.
   */
  public String getSecUnit(String abbrOrName) {
    StringBuffer temp_buf = new StringBuffer(abbrOrName);

    boolean forward = false;
    boolean isDeleteCharacter = false;
    int i = 0;
    int count = 0;
    // forward is true inside a possible escape, and count is the number of characters since the
    // backslash. The u is count 1 and the four hex digits are counts 2 to 5.
    for (i = 0; i < temp_buf.length(); i++)
    {
      if (!isDeleteCharacter) {
        if (forward) {
          count++;
        }

        // Count 6 is the first character after a complete escape, so escape mode ends there.
        if (count > 5) {
          forward = false;
          count = 0;
        }

        if (temp_buf.charAt(i) == '\\') {
          forward = true;
          count = 0;
        }

        // The character right after a backslash must be u or U; otherwise the backslash starts no
        // escape.
        if ((temp_buf.charAt(i) != 'u') && (temp_buf.charAt(i) != 'U') && 
          (count == 1))
        {
          forward = false;
          count = 0;
        }

        if ((forward) && (count > 1)) {
          if (!Character.isDigit(temp_buf.charAt(i))) {
            String digit = "ABCDEFabcdef";
            boolean isDigit = false;
            for (int j = 0; j < digit.length(); j++) {
              if (temp_buf.charAt(i) == digit.charAt(j)) {
                isDigit = true;
                break;
              }
            }
            if (!isDigit) {
              forward = false;
              i = i - count + 1;
              isDeleteCharacter = true;
              continue;
            }
          }
        }

        // Outside an escape each digit is removed. i steps back so the character that moves into
        // place is not skipped.
        if ((Character.isDigit(temp_buf.charAt(i))) && (!forward))
          temp_buf.deleteCharAt(i--);
      }
      else {
        // Delete mode removes every remaining digit and keeps everything else.
        if (!Character.isDigit(temp_buf.charAt(i)))
          continue;
        temp_buf.deleteCharAt(i--);
      }

    }

    return this.secUnit.getKeyword(temp_buf.toString(), 1);
  }

  /** Returns the abbreviation of a region. */
  public String getRegionAbbr(String abbrOrName) {
    return this.region.getKeyword(abbrOrName, 0);
  }

  /** Returns the name of a region. */
  public String getRegionName(String abbrOrName) {
    return this.region.getKeyword(abbrOrName, 1);
  }

  /** Returns the abbreviation of a city. */
  public String getCityAbbr(String abbrOrName) {
    return this.city.getKeyword(abbrOrName, 0);
  }

  /** Returns the name of a city. */
  public String getCityName(String abbrOrName) {
    return this.city.getKeyword(abbrOrName, 1);
  }

  /** Returns the first address line order. */
  public int getAddressLineOrder() {
    return this.addressLineOrder;
  }

  public int getMaxLengthOfCountryName() {
    return this.maxLengthOfCountryName;
  }

  /**
   * Returns the maximum length of a postal code defined by postal code format.
   * 
   * @return The maximum length of a postal code defined by postal code format.
   */
  public int getMaxLengthOfPostalCode() {
    // Needs a postal code format. The field is null when the format has no postal_code element or
    // its format failed to parse.
    return this.postalCodeFormat.getMaxFormatLength();
  }

  /**
   * Returns the maximum length of a street name in address form.
   * 
   * @return The maximum length of a street name in address form.
   */
  public int getMaxLengthOfStreetNameInAddForm() {
    // Needs a street name special format, which is null unless one was parsed.
    return this.streetNameFormat.getMaxFormatLength();
  }

  public int getMaxLengthOfCity()
  {
    return this.city.getMaxLengthOfKeyword();
  }

  public int getMaxLengthOfRegion()
  {
    return this.region.getMaxLengthOfKeyword();
  }

  /**
   * Returns the maximum length of a house number defined by house number format.
   * 
   * @return The maximum length of a house number defined by house number format.
   */
  public int getMaxLengthOfHouseNumber() {
    // Needs a house number format, which is null unless one was parsed.
    return this.houseNumberFormat.getMaxFormatLength();
  }

  /** Returns the country keyword matching <name>. */
  public String getCountry(String name) {
    return this.country.getKeyword(name);
  }

  /** Returns the matched postal code. */
  public String getPostCode(String matchedString) {
    if (this.postalCodeFormat == null) return null;
    return this.postalCodeFormat.getMatchedOutput(matchedString);
  }

  /** Returns the matched add-on part of the postal code. */
  public String getAddonPostCode(String matchedString) {
    if (this.postalCodeFormat == null) return null;
    return this.postalCodeFormat.getMatchedAddonOutput(matchedString);
  }

  /**
   * Matches the provided search terms with post code representation format.
   * 
   * @param tokens
   *            Search terms.
   * @param offset
   *            The offset of post code form in search terms.
   * 
   * @return The number of tokens occupied by the postal code representation form.
   */
  public int matchPostCode(String[] tokens, int offset) {
    if (this.postalCodeFormat == null) {
      return -1;
    }
    return this.postalCodeFormat.match(tokens, offset);
  }

  public int matchAndReplacePoBox(String[] tokens, int offset) {
    if ((tokens == null) || (this.poBoxFormat == null)) {
      return -1;
    }
    return this.poBoxFormat.matchAndReplace(tokens, offset);
  }

  /**
   * Returns the city in special format.
   */
  public String getCityInSpecialFormat(String matchedString) {
    if (this.cityFormat == null) return null;
    return this.cityFormat.getMatchedOutput(matchedString);
  }

  /**
   * Retrieves house number value from house number.
   * 
   * @param matchedString
   *            House number.
   * 
   * @return House number value.
   */
  public String getHouseNumber(String matchedString) {
    if (this.houseNumberFormat == null) return null;
    return this.houseNumberFormat.getMatchedOutput(matchedString);
  }

  /**
   * Returns the number of tokens occupied by the house number representation form.
   */
  public int matchHouseNumber(String[] tokens, int offset) {
    // Unlike the other match methods, an offset outside the token array also returns -1 here.
    if ((tokens == null) || (this.houseNumberFormat == null) || 
      (offset < 0) || (offset >= tokens.length)) {
      return -1;
    }
    return this.houseNumberFormat.match(tokens, offset);
  }

  public int matchAndReplaceHouseNumber(String[] tokens, int offset) {
    if ((tokens == null) || (this.houseNumberFormat == null)) {
      return -1;
    }
    return this.houseNumberFormat.matchAndReplace(tokens, offset);
  }

  /**
   * Returns the streetname value from street name.
   *
   * @return The streetname value (<base_name>).
   */
  public String getStreetNameInAddForm(String matchedString)
  {
    if (this.streetNameFormat != null) {
      return this.streetNameFormat.getMatchedOutput(matchedString);
    }

    return null;
  }

  /**
   * Returns the matched add-on part of the street name in address form.
   */
  public String getAddonStreetType(String matchedString) {
    if (this.streetNameFormat != null) {
      return this.streetNameFormat.getMatchedAddonOutput(matchedString);
    }

    return null;
  }

  /**
   * Matches the provided search terms with street name representation format.
   * 
   * @return The number of tokens occupied by the street name representation form.
   */
  public int matchStreetNameInAddForm(String[] tokens, int offset) {
    if ((tokens == null) || (this.streetNameFormat == null)) {
      return -1;
    }
    return this.streetNameFormat.match(tokens, offset);
  }

  public int matchAndReplaceStreetNameInAddForm(String[] tokens, int offset) {
    if ((tokens == null) || (this.streetNameFormat == null)) {
      return -1;
    }
    return this.streetNameFormat.matchAndReplace(tokens, offset);
  }

  /**
   * Returns the second unit value from second unit.
   *
   * @param matchedString
   *            Second unit, for example "First Floor", "Number 33" or "22F".
   *
   * @return The unit value (<unit_number> or <unit_string>).
   */
  public String getSecondUnitInAddForm(String matchedString) {
    if (this.secondUnitFormat != null) {
      return this.secondUnitFormat.getMatchedOutput(matchedString);
    }
    return null;
  }

  /**
   * Matches the provided search terms with second unit representation format.
   * 
   * @param tokens
   *            Search terms.
   * @param offset
   *            The offset of second unit form in search terms.
   * 
   * @return The number of tokens occupied by the second unit representation form.
   */
  public int matchSecondUnitInAddForm(String[] tokens, int offset) {
    if ((tokens == null) || (this.secondUnitFormat == null)) {
      return -1;
    }
    return this.secondUnitFormat.match(tokens, offset);
  }

  public int matchAndReplaceSecondUnitInAddForm(String[] tokens, int offset) {
    if ((tokens == null) || (this.secondUnitFormat == null)) {
      return -1;
    }
    return this.secondUnitFormat.matchAndReplace(tokens, offset);
  }

  /**
   * Indicates whether there is place name keyword match in search term
   * @param searchTerm search term
   * @return true: has place name keyword; false: do not have place name keyword
   */
  public boolean matchPlaceNameKeyword(String searchTerm) {
    if (this.placeName == null) {
      return false;
    }
	 
	 // keywords space separated
	 StringTokenizer st = null;
	 String token = "";

	 // Each space-separated token is uppercased and tried three ways, returning on the first hit:
	 // as it is, with every dot removed, then split on slash or backslash. "st./mary" is tried as
	 // "ST./MARY", then "ST/MARY", then "ST" and "MARY".
	 st = new StringTokenizer(searchTerm, " ");
	 st.countTokens();
	
	 while (st.hasMoreTokens())
    {
      token = st.nextToken().toUpperCase();
      if(this.placeName.getKeyword(token) != null) {
        return true; 
      } else { 
        // try to remove all the extra "dots"  
        StringTokenizer dotsStr = new StringTokenizer(token, ".");
        String dotsStrNew = "";
        while (dotsStr.hasMoreTokens()) {
          dotsStrNew+=dotsStr.nextToken();
        }
        if(this.placeName.getKeyword(dotsStrNew) != null) {
          return true;          
        } else { 
          // try to see if other tokens exists between "/" or "\"
          StringTokenizer slashStr = null;
          // A token made only of dots leaves nothing, so the split falls back to the token itself.
          if(dotsStrNew.compareTo("") != 0) {
            slashStr = new StringTokenizer(dotsStrNew, "\\/"); 
          } else {
            slashStr = new StringTokenizer(token, "\\/"); 
          }

          while (slashStr.hasMoreTokens()) {
            token = slashStr.nextToken();
            if(this.placeName.getKeyword(token) != null) {
              return true; 
            }
          }
        }
      }
    }
 
    return false;
  }

  public String getCountryName() {
    // Country table columns: 0 is the two-letter code, 1 the three-letter code, 2 the name.
    return this.country.getKeyword(2);
  }

  public String getCountryCode2() {
    return this.country.getKeyword(0);
  }

  public String getCountryCode3() {
    return this.country.getKeyword(1);
  }

  public int getMaxLengthOfLocalityDictionaryEntry() {
    return this.localityDictionary.getMaxLengthOfKeyword();
  }

  public String lookupLocalityDictionary(String keyword) {
    return this.localityDictionary.getKeyword(keyword);
  }

  public int getMaxLengthOfStreetDictionaryEntry() {
    return this.streetDictionary.getMaxLengthOfKeyword();
  }

  public String lookupStreetDictionary(String keyword) {
    return this.streetDictionary.getKeyword(keyword);
  }

  public int getMaxLengthOfCommonDictionaryEntry() {
    return this.commonDictionary.getMaxLengthOfKeyword();
  }

  public String lookupCommonDictionary(String keyword) {
    return this.commonDictionary.getKeyword(keyword);
  }

  public int getStreetAddressLineOrder() {
    return this.streetAddressLineOrder;
  }

  public int getPlaceNameLineOrder() {
    return this.placeNameLineOrder;
  }

  public int getRegionOrder() {
    return this.regionOrder;
  }

  public String lookupPlaceNameDictionary(String keyword) {
    return this.placeName.getKeyword(keyword);
  }

  public int getMaxLengthOfPlaceName() {
    return this.placeName.getMaxLengthOfKeyword();
  }

  public int getMaxLengthOfStreetType() {
    return this.streetType.getMaxLengthOfKeyword();
  }

  public int getMaxLengthOfInLineStreetType() {
    return this.inLineStreetType.getMaxLengthOfKeyword();
  }

  public int getMaxLengthOfSecondUnitKeyword() {
    return this.secUnit.getMaxLengthOfKeyword();
  }

  public int getMaxLengthOfPoBoxKeyword() {
    return this.poBox.getMaxLengthOfKeyword();
  }

  public int getMaxLengthOfStreetPrefix() {
    return this.prefix.getMaxLengthOfKeyword();
  }

  public int getMaxLengthOfStreetSuffix() {
    return this.suffix.getMaxLengthOfKeyword();
  }

  public String getPoBoxKeyword(String rawdata) {
    return this.poBox.getKeyword(rawdata);
  }

  public String getStreetPrefixKeyword(String rawdata) {
    return this.prefix.getKeyword(rawdata);
  }

  public String getStreetSuffixKeyword(String rawdata) {
    return this.suffix.getKeyword(rawdata);
  }

  public int getPoBoxLineOrder() {
    return this.poBoxLineOrder;
  }

  public int getHouseNumberInLineOrder() {
    return this.houseNumberInLineOrder;
  }

  public int getSecondUnitInLineOrder() {
    return this.secondUnitInLineOrder;
  }

  public int getStreetPrefixInLineOrder() {
    return this.streetPrefixInLineOrder;
  }

  public int getStreetBaseNameInLineOrder() {
    return this.streetBaseNameInLineOrder;
  }

  public int getStreetSuffixInLineOrder() {
    return this.streetSuffixInLineOrder;
  }

  public int getStreetTypeInLineOrder() {
    return this.streetTypeInLineOrder;
  }

  public int getCityLineOrder() {
    return this.cityLineOrder;
  }

  public int getCityInLineOrder() {
    return this.cityInLineOrder;
  }

  public boolean isRegionOptional() {
    return this.regionIsOptional;
  }

  public int getRegionLineOrder() {
    return this.regionLineOrder;
  }

  public int getRegionInLineOrder() {
    return this.regionInLineOrder;
  }

  public int getPostalCodeLineOrder() {
    return this.postalCodeLineOrder;
  }

  public int getPostalCodeInLineOrder() {
    return this.postalCodeInLineOrder;
  }

  public int getCountryLineOrder() {
    return this.countryLineOrder;
  }

  public int getCountryInLineOrder() {
    return this.countryInLineOrder;
  }

  public boolean shouldReplaceHyphen() {
    return this.replaceHyphen;
  }
}
