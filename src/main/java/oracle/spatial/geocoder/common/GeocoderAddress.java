package oracle.spatial.geocoder.common;

import java.io.Serializable;

import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.util.Util;

public class GeocoderAddress implements Cloneable,Serializable {


  /**
   * Default serial id
   */
  static final long serialVersionUID = -1671644427210214498L;

  // FIELDS FOR BOTH INPUT AND OUTPUT
  /**
   * id or address id. For output, this indicates which input this result is
   * for.
   */
  public long id;

  /**
   * matchMode is input, which controls address component relax ranking and match
   * candidate scoring. Allowable values are:
   * RELAX_STREET_TYPE RELAX_HOUSE_NUMBER RELAX_BASE_NAME
   * RELAX_POSTAL_CODE
   * RELAX_BUILTUP_AREA
   * RELAX_ALL EXACT RELAX_POI_NAME DEFAULT ADMIN_BOUND POSTALCODE
   */
  public MatchMode matchMode = null;

  /**
   * srsName is used for input or output coordinates.
   */
  public String srsName = "SDO:8307";
  /**
   * srid is the coordinate system id in SRID form.
   */
  public int srid = 0;

  /**
   * number of multi-match results to be returned.
   */
  public int nMultiMatch = 1000;

  // STREET LINES
  /**
   * input address as unformatted address lines.
   */
  public String[] unformattedAddressLines = null;

  /**
   * place name
   */
  public String name = null;
  public String street = null;
  public String intersectStreet = null; // Intersecting street
  public String secUnit = null; // Secondary unit - Apartment, Room, Suite number
  // and letters, etc.
  // LAST AND NEXT-TO-LAST LINES
  public String settlement = null;
  public String municipality = null;

  public String builtUpArea = null;
  public String subArea = null;
  public String order8 = null;
  public String order2 = null;
  public String order1 = null; // State code or region
  public String country = null;
  public String postalCode = null;
  public String postalAddonCode = null;
  public String fullPostalCode = null;
  public String lastline = null;
  /**
   * language is input, input address language code (3 letters).
   */
  public String language = null;

  /**
   * PO Box value
   */
  public String poBox = null;

  /**
   * components of the street.
   */
  public String houseNumber = null;
  public String fullHouseNumber = null;
  public String baseName = null;
  public String origBaseName = null;
  public String streetType = null;
  public String fullStreetType = null;
  public boolean streetTypeBefore = false;
  public boolean streetTypeAttached = false;
  public String streetPrefix = null;
  public String fullStreetPrefix = null;
  public String streetSuffix = null;
  public String fullStreetSuffix = null;

  public String altStreet = null;
  public String altHouseNumber = null;
  public String altFullHouseNumber = null;
  public String altBaseName = null; // Base part (minus prefix, suffix,
  // type) of StreetName
  public String altOrigBaseName = null;
  public String altStreetType = null;
  public boolean altStreetTypeBefore = false;
  public boolean altStreetTypeAttached = false;
  public String altStreetPrefix = null;
  public String altFullStreetPrefix = null;
  public String altStreetSuffix = null;
  public String altFullStreetSuffix = null;

  public int rangeFrom = 0;
  public int rangeTo = 1;
  public char side = ' ';

  // END STREET LINES

  public double percent = 0.0; // Interpolation % along edge
  public int dca = 0;
  public long edgeId = 0;

  /**
   * Coordinates of this address; null if not known.
   */
  public double[] coordinates = null;
  public int matchCode = 0;

  public StringBuffer errorMessage = null;
  public int matchSequence = 0; // 1,2,3, ... -- for multi-match results

  public int stringScore = 0;
  public String timeZone = ""; // Time zone of the address
  public String gmtOffset = ""; // Offset from GMT
  private String inputVector = null;
  private String matchVector = null;

  // Is address of this object unformatted street and lastLine ?
  public boolean unformatted = false;

  public boolean foundSubArea = true;
  public boolean baseNameIsStreetType = true;
  public String candidateStreetType = null;
  public boolean builtUpCopiedFromRegion = false;
  private boolean hasSubArea = false;  // set true if municipality is non-null
  private boolean timeZoneRequired = false; // Is output timeZone desired
  public AddressFormat addressFormat = null;
  /** 
   * Use the street value of this record as base name
   */
  public boolean useStreetAsBaseName = false; 
	
  public boolean useAltCoordinates = false;

  /**
   * Constructors
   */
  public GeocoderAddress()
  {
  }

  /**
   * Coordinates are stored as [longitude, latitude], plus the z value as a third element in the
   * constructors that take one.
   */
  public GeocoderAddress(String country, double longitude, double latitude)
  {
    this(country, longitude, latitude, null);
  }

  public GeocoderAddress(String country, double longitude, double latitude,
      int zCoord)
  {
    this(country, longitude, latitude, zCoord, null);

  }

  public GeocoderAddress(String country, double longitude, double latitude,
      String language)
  {
    setCountry(country);
    this.coordinates = new double[2];
    coordinates[0] = longitude;
    coordinates[1] = latitude;
    setAddressLanguage(language);
  }

  public GeocoderAddress(String country, double longitude, double latitude,
      int zCoord, String language)
  {
    setCountry(country);
    this.coordinates = new double[3];
    coordinates[0] = longitude;
    coordinates[1] = latitude;
    coordinates[2] = zCoord;
    setAddressLanguage(language);
  }

  /** Constructor for full address */
  public GeocoderAddress(String name, String street, String builtUpArea,
      String order8, String order2, String order1, String country,
      String postalCode, String postalAddonCode)
  {
    setName(name);
    setStreet(street);
    setBuiltUpArea(builtUpArea);
    setOrder8(order8);
    setOrder2(order2);
    setOrder1(order1);
    setCountry(country);
    setPostalCode(postalCode);
    setPostalAddonCode(postalAddonCode);
  }

  /** Constructor for full address */
  public GeocoderAddress(String name, String street, String settlement,
      String municipality, String region, String country, String postalCode,
      String postalAddonCode)
  {
    setName(name);
    setStreet(street);
    // The settlement must be set before the municipality. setMunicipality then moves it from
    // builtUpArea into subArea. The reverse order would overwrite the municipality.
    setSettlement(settlement);
    setMunicipality(municipality);
    setRegion(region);
    setCountry(country);
    setPostalCode(postalCode);
    setPostalAddonCode(postalAddonCode);
  }

  public GeocoderAddress(String country, String postalCode, String postalAddOn,
      String language)
  {
    setCountry(country);
    setPostalCode(postalCode);
    setPostalAddonCode(postalAddOn);
    setAddressLanguage(language);
  }

  /**
   * Constructors which omit the postalCode addon
   */
  public GeocoderAddress(String country, String postalCode, String language)
  {
    this(country, postalCode, null, language);
  }

  /** Constructors which omit the country */

  public GeocoderAddress(double longitude, double latitude)
  {
    this(null, longitude, latitude, null);
  }

  public GeocoderAddress(double longitude, double latitude, int zCoord)
  {
    this(null, longitude, latitude, zCoord, null);
  }

  public GeocoderAddress(double longitude, double latitude, String language)
  {
    this(null, longitude, latitude, language);
  }

  public GeocoderAddress(double longitude, double latitude, int zCoord,
      String language)
  {
    this(null, longitude, latitude, zCoord, language);
  }

  /**
   * Get the id of this address.
   */
  public long getId()
  {
    return id;
  }

  /**
   * Supply an id for this address.
   */
  public void setId(long id)
  {
    this.id = id;
  }

  public long getEdgeId()
  {
    return edgeId;
  }

  /**
   * Supply a lat/long coord for this address. This is a two dimensional
   * coordinate array (longitude, latitude) for this address.
   */
  public void setCoordinates(double longitude, double latitude)
  {
    this.coordinates = new double[2];
    coordinates[0] = longitude;
    coordinates[1] = latitude;
  }

  /**
   * Supply a x/y/z coord for this address. This is a three dimensional
   * coordinate array (x, y, z) for this address.
   */
  public void setCoordinates(double longitude, double latitude, int zCoord)
  {
    this.coordinates = new double[3];
    coordinates[0] = longitude;
    coordinates[1] = latitude;
    coordinates[2] = zCoord;
  }

  /**
   * Get the coordinate array for this address.
   */
  public double[] getCoordinates()
  {
    return coordinates;
  }

  /**
   * Get the matching mode used to determine the match.
   */
  public MatchMode getMatchMode()
  {
    return this.matchMode;
  }

  /*
   * Used to reset values, synchronized to prevent concurrent thread errors
   * trying to update the mode on the same address
   */
  public synchronized void setMatchMode(String mode)
  {
    // The lock covers only this setter; matchMode is public and can still be assigned without it.
    String localMode = null;
    // Null or empty input selects DEFAULT.
    if (mode == null || mode.equals(""))
    {
      mode = "DEFAULT";
    }

    mode = mode.toUpperCase();

    // A RELAX_MASK= mode is passed on uppercased without checking against the named modes.
    if (mode.startsWith("RELAX_MASK="))
    {
      localMode = mode;
    }
    else
    {
      // An unrecognised mode name falls back to DEFAULT and does not raise an error.
      if (!(mode.equals("EXACT")
          || mode.equals("RELAX_STREET_TYPE")
          || mode.equals("RELAX_HOUSE_NUMBER")
          || mode.equals("RELAX_BASE_NAME")
          || mode.equals("RELAX_POSTAL_CODE")
          || mode.equals("RELAX_BUILTUP_AREA")
          || mode.equals("ADMIN_BOUND")
          || mode.equals("POSTALCODE")
          || mode.equals("RELAX_ALL")
          || mode.equals("RELAX_POI_NAME")
          || mode.equals("PARSE_ONLY")
          || mode.equals("DEFAULT")))
      {
        mode = "DEFAULT";
      }

      localMode = mode.toUpperCase();

    }

    this.matchMode = new MatchMode(localMode);
  }

  public int getNMultiMatch()
  {
    return this.nMultiMatch;
  }

  public void setNMultiMatch(int nMultiMatch)
  {
    // Zero or negative counts are ignored and the previous value, 1000 by default, is kept.
    if (nMultiMatch > 0)
      this.nMultiMatch = nMultiMatch;
  }

  public String[] getUnformattedAddressLines()
  {
    return unformattedAddressLines;
  }

  public void setUnformattedAddressLines(String[] unformattedAddressLines)
  {
    this.unformattedAddressLines = unformattedAddressLines;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    // A null argument leaves the current value unchanged, so these setters cannot clear a field;
    // non-null values are stored uppercased.
    if (name != null)
    {
      this.name = name.toUpperCase();
    }
  }

  public String getStreet()
  {
    return street;
  }

  public void setStreet(String street)
  {
    if (street != null)
    {
      this.street = street.toUpperCase();
    }
  }

  /** Intersecting Street **/
  public String getIntersectStreet()
  {
    return intersectStreet;
  }

  public void setIntersectStreet(String intersectStreet)
  {
    if (intersectStreet != null)
    {
      this.intersectStreet = intersectStreet.toUpperCase();
    }
  }

  /** secondary unit - Apartment, Room, Suite number and letters, etc. */
  public String getSecUnit()
  {
    return secUnit;
  }

  public void setSecUnit(String secUnit)
  {
    if (secUnit != null)
    {
      this.secUnit = secUnit.toUpperCase();
    }
  }

  /** Settlement is the sub-area if set, otherwise the built-up area */
  public String getSettlement()
  {
    // A non-empty subArea wins; otherwise the builtUpArea stands in as the settlement.
    return (subArea != null && subArea.length() > 0) ? subArea : builtUpArea;
  }

  public void setSettlement(String settlement)
  {
    if (settlement != null && settlement.trim().length() != 0)
    {
      settlement = settlement.trim().toUpperCase();
    } else
    {
      settlement = null;
    }

    // Where the settlement goes depends on whether a municipality has been set. Without one it is
    // the builtUpArea; with one it is the subArea beneath the municipality's builtUpArea.
    if (!hasSubArea)
    {
      builtUpArea = settlement;
    } else
    {
      subArea = settlement;
    }
  }

  public String getMunicipality()
  {
    // A municipality exists only when a subArea exists; then builtUpArea holds it. Without a
    // subArea, builtUpArea is the settlement itself and is not reported here.
    if (subArea == null)
    {
      return null;
    } else
    {
      return builtUpArea;
    }
  }

  public void setMunicipality(String municipality)
  {
    // The first non-blank municipality moves the current builtUpArea down into subArea before
    // taking its place. For example, setSettlement("NORTH END") then setMunicipality("CITY") gives
    // subArea "NORTH END" and builtUpArea "CITY".
    if (municipality != null && municipality.trim().length() != 0)
    {
      if (!hasSubArea)
      {
        subArea = builtUpArea;
      }
      builtUpArea = municipality.toUpperCase();
      hasSubArea = true;
    } else if (hasSubArea)
    {
      hasSubArea = false;
      builtUpArea = subArea;
    }
  }

  public String getRegion()
  {
    return order1;
  }

  // Region is a synonym for order1
  public void setRegion(String region)
  {
    // Unlike setOrder1, a null or blank region clears order1.
    if (region != null && region.trim().length() != 0)
    {
      order1 = region.toUpperCase();
    } else
    {
      order1 = null;
    }
  }

  public void setSubArea(String subArea)
  {
    // This writes the field directly and leaves hasSubArea untouched, so the settlement and
    // municipality setters do not know about it.
    this.subArea = subArea;
  }

  public String getBuiltUpArea()
  {
    return builtUpArea;
  }

  public void setBuiltUpArea(String builtUpArea)
  {
    if (builtUpArea != null && builtUpArea.trim().length() >= 0)
    {
      this.builtUpArea = builtUpArea.toUpperCase();
    } else
    {
      this.builtUpArea = null;
    }
  }

  public String getOrder8()
  {
    return order8;
  }

  public void setOrder8(String order8)
  {
    if (order8 != null)
    {
      this.order8 = order8.toUpperCase();
    }
  }

  public String getOrder2()
  {
    return this.order2;
  }

  public void setOrder2(String order2)
  {
    if (order2 != null)
    {
      this.order2 = order2.toUpperCase();
    }
  }

  public String getOrder1()
  {
    return order1;
  }

  public void setOrder1(String order1)
  {
    if (order1 != null)
    {
      this.order1 = order1.toUpperCase();
    }
  }

  public String getCountry()
  {
    return country;
  }

  public void setCountry(String country)
  {
    if (country != null)
    {
      this.country = country.toUpperCase();
    }
  }

  /** Postal Code Accessor/Setter Methods */
  public String getPostalCode()
  {
    return postalCode;
  }

  public void setPostalCode(String postalCode)
  {
    if (postalCode != null)
    {
      this.postalCode = postalCode.toUpperCase();
    }
  }

  public String getPostalAddonCode()
  {
    return postalAddonCode;
  }

  public void setPostalAddonCode(String postalAddonCode)
  {
    if (postalAddonCode != null)
    {
      this.postalAddonCode = postalAddonCode.toUpperCase();
    }
  }

 
  /** Clone a new GeocoderAddress  **/
  public Object clone()
  {
    try
    {
      // super.clone() copies every field by reference. errorMessage and coordinates are copied
      // below so that edits to the copy's buffer or array leave this address unchanged. Other
      // arrays and objects stay shared.
      GeocoderAddress g = (GeocoderAddress) super.clone();
      
      if (this.errorMessage != null)
        g.errorMessage = new StringBuffer(this.errorMessage.toString());
      if (this.coordinates != null)
      {
        g.coordinates = new double[this.coordinates.length];
        g.coordinates[0] = this.coordinates[0];
        g.coordinates[1] = this.coordinates[1];
        if (this.coordinates.length > 2)
          g.coordinates[2] = this.coordinates[2];
      }
      
      return g;
      
    } catch (CloneNotSupportedException e)
    {
      // The class implements Cloneable, so this branch is not reached through super.clone().
      return null; 
    }
  } // End GeocoderAddress.clone()

  /**
   * Method toPostalAddress. Formats this address in the given address format.
   * Unformatted address lines are returned as the user entered them.
   */
  public String toPostalAddress(AddressFormat af) throws GeocoderException
  {
    String postalAddress = "";

    String oPCS = af.getCountry(this.country);
    // This is the layout grid: rows are output lines and columns are positions within a line. A
    // line or position order above 7 or 10 throws ArrayIndexOutOfBoundsException in addEntity.
    String lastLineProps[][] = new String[8][11]; // Max 8 lines with 11 pieces

    // User-entered lines are echoed with a newline after each. No format, deduplication, trimming
    // or country line applies to them.
    if (unformattedAddressLines != null)
    {
      for (int i = 0; i < unformattedAddressLines.length; i++)
      {
        postalAddress = postalAddress + unformattedAddressLines[i] + "\n";
      }
      return postalAddress;
    }

    // if unformattedAddressLines is empty, continue to do
    // formattedAddressline, only using property map...
    addEntity(lastLineProps, af.getPoBoxLineOrder(), 0, poBox);
    addEntity(lastLineProps, af.getPlaceNameLineOrder(), 0, name);
    addEntity(lastLineProps, af.getStreetAddressLineOrder(),
        af.getHouseNumberInLineOrder(), houseNumber);
    addEntity(lastLineProps, af.getStreetAddressLineOrder(),
        af.getSecondUnitInLineOrder(), secUnit);

    // First set streetProps
    int streetProps[] = new int[4];
    streetProps[0] = af.getStreetPrefixInLineOrder();
    streetProps[1] = af.getStreetBaseNameInLineOrder();
    streetProps[2] = af.getStreetSuffixInLineOrder();
    streetProps[3] = af.getStreetTypeInLineOrder();

    // The whole street string is placed at the earliest position the format gives to any street
    // component.
    int minStreetProp = this.min(streetProps);
    // and then set their value...
    addEntity(lastLineProps, af.getStreetAddressLineOrder(), minStreetProp,
        street);
    addEntity(lastLineProps, af.getCityLineOrder(), af.getCityInLineOrder(),
        this.builtUpArea);
    // Region is dropped only when it equals the built-up area and the format marks region
    // optional.
    if (order1 == null || this.builtUpArea == null
        || order1.compareTo(this.builtUpArea) != 0 || !af.isRegionOptional())
      addEntity(lastLineProps, af.getRegionLineOrder(),
          af.getRegionInLineOrder(), this.order1);
    addEntity(lastLineProps, af.getPostalCodeLineOrder(),
        af.getPostalCodeInLineOrder(), this.postalCode);
    addEntity(lastLineProps, af.getCountryLineOrder(),
        af.getCountryInLineOrder(), this.country);

    String prevTemp = "";
    for (int i = 0; i < lastLineProps.length; i++)
    {
      String singRow[] = lastLineProps[i];
      String temp = "";

      for (int j = 0; j < singRow.length; j++)
      {
        String curr = singRow[j];
        if (curr != null)
        {
          temp = temp + curr + " ";
        }
      }

      // A row equal to the previous one, ignoring case and outer blanks, is skipped. Since
      // prevTemp starts empty, leading empty rows vanish, and runs of empty rows collapse to one
      // blank line.
      if (temp.toUpperCase().trim()
          .compareTo(prevTemp.toUpperCase().trim()) != 0)
      {
        postalAddress = postalAddress + temp + "\n";
        prevTemp = temp;
      }
    }

    // The country-specific text follows a blank line; the final trim removes trailing newlines
    // when it is absent.
    if (oPCS != null)
    {
      postalAddress = postalAddress + "\n" + oPCS;
    } else
    {
      postalAddress = postalAddress + "\n";
    }

    return postalAddress.trim();
  }

  private int max(int[] a)
  {
    int max = a[0];
    for (int i = 1; i < a.length; i++)
    {
      if (a[i] > max)
        max = a[i];
    }

    return max;
  }

  // Smallest value that is not -1
  private int min(int[] a)
  {
    // Returns the smallest value other than -1, or -1 when all are -1. For {-1, 2, 0, 3}: -1, then
    // 2, then 0, so the result is 0.
    int min = a[0];
    for (int i = 1; i < a.length; i++)
    {
      if (min == -1)
        min = a[i];
      else if (a[i] != -1 && a[i] < min)
        min = a[i];
    }

    return min;
  }

    public void addEntity(String lastline[][], int row, int column, String entity)
  {
    // A negative row or column means the format does not place this component, so it is skipped.
    if (row <= -1 || column <= -1)
      return;
    lastline[row][column] = entity;
  }

  public String toString()
  {
    String rtnString = "id = " + id + "\n";
    rtnString = rtnString + " seq = " + matchSequence + "\n";
    rtnString = rtnString + " name = " + name + "\n";
    rtnString = rtnString + " street = " + street + "\n";

    // street info
    rtnString = rtnString + " (houseNumber = " + houseNumber;
    rtnString = rtnString + " streetPrefix = " + streetPrefix + " baseName = "
        + baseName;
    rtnString = rtnString + " streetType = " + streetType + " streetSuffix = "
        + streetSuffix + " apt = " + secUnit + ")\n";
    rtnString = rtnString + " intersecting_street = " + intersectStreet + "\n";

    rtnString = rtnString + " PO Box = " + poBox + "\n";
    rtnString = rtnString + " subArea = " + subArea + "\n";
    rtnString = rtnString + " settlement = " + settlement + "\n";
    rtnString = rtnString + " builtUpArea = " + builtUpArea + "\n";
    rtnString = rtnString + " order8_area = " + order8 + "\n";
    rtnString = rtnString + " order2_area = " + order2 + "\n";
    rtnString = rtnString + " order1_area = " + order1 + "\n";

    rtnString = rtnString + " country = " + country + "\n";
    rtnString = rtnString + " postalCode = " + postalCode + "\n";
    rtnString = rtnString + " postalAddOnCode = " + postalAddonCode + "\n";

    rtnString = rtnString + " edgeId = " + edgeId + " side = " + side
        + " percent = " + percent + "\n";
    rtnString = rtnString + " rangeFrom = " + rangeFrom + " rangeTo = "
        + rangeTo + "\n";
    if (coordinates != null)
    {
      rtnString = rtnString + " longitude = " + coordinates[0] + "\n";
      rtnString = rtnString + " latitude = " + coordinates[1] + "\n";
    } else
    {
      rtnString = rtnString + "Null Coords" + "\n";
    }
    // Result info
    rtnString = rtnString + " matchCode = " + matchCode + "\n";
    rtnString = rtnString + " errorMessage = " + errorMessage + "\n";
    rtnString = rtnString + " dca = " + dca;

    if (srid != 0)
    {
      rtnString = rtnString + "\n srid = " + srid;
    }
    return rtnString;
  }

  /** check if this address is matched **/
  public boolean isMatched()
  {
    // Codes 1 to 20 count as matched; 0 (unset) and 100 (setUnmatched) do not.
    return (matchCode > 0 && matchCode <= 20) ? true
        : false;
  }

  /** check if this address is empty */
  public boolean isEmpty()
  {
    // Country, house number, secondary unit, PO box and coordinates are not considered. A string
    // of blanks counts as content, since only "" is treated as empty.
    return (unformattedAddressLines == null
        && (name == null || name.equals(""))
        && (this.subArea == null || subArea.equals(""))
        && (order1 == null || order1.equals(""))
        && (order2 == null || order2.equals(""))
        && (order8 == null || order8.equals(""))
        && (builtUpArea == null || builtUpArea.equals(""))
        && (street == null || street.equals(""))
        && (lastline == null || lastline.equals(""))
        && (postalCode == null || postalCode.length() == 0)) ? true : false;
  }

  public boolean isUnformatted()
  {
    // Unformatted lines make the address unformatted regardless of the flag.
    if(unformattedAddressLines != null)
      return true;
    
    return unformatted;
  }

  /**
   * Method setUnmatched.  Setter method to set the address as unmatched.
   */
  public void setUnmatched()
  {
    // 100 lies outside the 1..20 range isMatched accepts.
    matchCode = 100;
  }

  public String getSubArea()
  {
    return subArea;
  }

  public String getHouseNumber()
  {
    return houseNumber;
  }

  public String getFullHouseNumber()
  {
    return fullHouseNumber;
  }

  public String getStreetType()
  {
    return streetType;
  }

  public String getStreetBaseName()
  {
    return baseName;
  }

  public String getStreetPrefix()
  {
    return streetPrefix;
  }

  public String getStreetSuffix()
  {
    return streetSuffix;
  }

  public int getMatchCode()
  {
    return matchCode;
  }

  // Is this an exact match?
  public boolean isExactMatch()
  {
    return (this.matchCode == 1);
  }

  // Have at least a housenumber match?
  public boolean isHouseNumberMatch()
  {
    // Only the upper bound is checked here and in isStreetNameMatch, so the default code 0 also
    // yields true.
    return (this.matchCode <= 2);
  }

  // Have at least a Street Name match?
  public boolean isStreetNameMatch()
  {
    return (this.matchCode <= 3);
  }

  // Have a house number match?
  public boolean houseNumberMatched()
  {
    // These checks need a non-null errorMessage long enough for the index. Otherwise they throw
    // NullPointerException or StringIndexOutOfBoundsException.
    return (this.errorMessage.charAt(4) == '#');
  }

  // Have a street prefix match?
  public boolean streetPrefixMatched()
  {
    return (this.errorMessage.charAt(5) == 'E');
  }

  // Have a street basename match?
  public boolean streetBaseNameMatched()
  {
    return (this.errorMessage.charAt(6) == 'N');
  }

  // Have a street suffix match?
  public boolean streetSuffixMatched()
  {
    return (this.errorMessage.charAt(7) == 'U');
  }

  // Have a streetType match?
  public boolean streetTypeMatched()
  {
    return (this.errorMessage.charAt(8) == 'T');
  }

  // Have a built-up area match?
  public boolean cityMatched()
  {
    return (this.errorMessage.charAt(10) == 'B');
  }

  // Have a region match?
  public boolean regionMatched()
  {
    return (this.errorMessage.charAt(13) == '1');
  }

  // Have a postal code match?
  public boolean postalCodeMatched()
  {
    return (this.errorMessage.charAt(15) == 'P');
  }

  public void setErrorMesesage(String errorMessage)
  {
    this.errorMessage = new StringBuffer(errorMessage);
  }

  public void setHouseNumber(String houseNumber)
  {
    this.houseNumber = houseNumber;
  }

  public void setMatchCode(int matchCode)
  {
    this.matchCode = matchCode;
  }

  public void setSide(char side)
  {
    this.side = side;
  }

  public void setSide(String sideChar)
  {
    // Null or empty leaves the side unchanged; only the first character is kept.
    if (sideChar != null && sideChar.length() != 0)
      this.side = sideChar.charAt(0);

  }

  public void setSrid(int srid)
  {
    this.srid = srid;
  }

  public void setSrid(String str)
  {
    try
    {
      // Any failure in checking or parsing sets srid to 0, the value meaning no SRID; toString
      // prints srid only when non-zero.
      this.srid = Integer.parseInt(Util.checkSQLName(str,
          32));
    } catch (Exception e)
    {
      this.srid = 0;
    }
  }

  public int getSrid()
  {
    return this.srid;
  }

  public String getAddressLanguage()
  {
    return language;
  }

  /** Address language code is ISO Code in ONLY! 3 letters. */
  public void setAddressLanguage(String language)
  {
    // A null value, or one whose trimmed length is not 3, leaves the current language unchanged. A
    // 3-character value that fails the check clears it to null.
    if (language == null
        || language.trim().length() != 3)
    {
    } else
    {
      try
      {
        this.language = Util.checkSQLName(language,
            3).toUpperCase();
      } catch (Exception e)
      {
        this.language = null;
      }
    }// END valid language
  }


  public void useAltCoordinatesTrue()
  {
    useAltCoordinates = true;
  }

  /** Request Time Zone to be Returned */
  public void requireTimeZone()
  {
    this.timeZoneRequired = true;
  }

  public boolean timeZoneIsRequired()
  {
    return this.timeZoneRequired;
  }

  /**
   * Set the time zone and the offset from GMT; null values are stored as
   * empty strings.
   */
  public void setTimeZone(String timeZone, String gmtOffset)
  {
    // Null values become empty strings, so the getters never return null.
    if (timeZone == null)
    {
      this.timeZone = "";
    } else
    {
      this.timeZone = timeZone;
    }

    if (gmtOffset == null)
    {
      this.gmtOffset = "";
    } else
    {
      this.gmtOffset = gmtOffset;
    }
  }

  /** Standard way to retrieve time zone from an address */
  public String getTimeZone()
  {
    return this.timeZone;
  }

  /** Standard way to retrieve GMTOffset from an address */
  public String getGMTOffset()
  {
    return this.gmtOffset;
  }

  // ============START MATCH VECTORS==================

  /** Standard way to get string which is '.' if the field was non-null */
  public String getInputVector()
  {
    // Built once and cached. Later field changes are not reflected unless setInputVector(null)
    // clears the cache.
    if (inputVector == null)
    {
      // Positions 3 to 10 and 13 to 15 are set below; positions 0 to 2, 11, 12 and 16 always stay
      // '?'. The positions line up with the errorMessage checks in the *Matched() methods.
      StringBuffer vector = new StringBuffer("?????????????????");

      if (!isNull(name))
      {
        vector.setCharAt(3, '.');
      }
      if (!isNull(this.houseNumber))
      {
        vector.setCharAt(4, '.');
      }
      if (!isNull(this.streetPrefix))
      {
        vector.setCharAt(5, '.');
      }
      // Position 6 follows the whole street string, while getMatchVector also tests street for
      // this position.
      if (!isNull(street))
      {
        vector.setCharAt(6, '.');
      }
      if (!isNull(this.streetSuffix))
      {
        vector.setCharAt(7, '.');
      }
      if (!isNull(this.streetType))
      {
        vector.setCharAt(8, '.');
      }
      if (!isNull(this.secUnit))
      {
        vector.setCharAt(9, '.');
      }
      if (!isNull(getSettlement()))
      {
        vector.setCharAt(10, '.');
      }
      if (!isNull(order1))
      {
        vector.setCharAt(13, '.');
      }
      if (!isNull(country))
      {
        vector.setCharAt(14, '.');
      }
      if (!isNull(postalCode))
      {
        vector.setCharAt(15, '.');
      }

      inputVector = new String(vector);
    }
    return inputVector;
  }

  /** Store an input vector */
  public void setInputVector(String inputVector)
  {
    this.inputVector = inputVector;
  }

  /**
   * Standard getter to return match vector, built from the inputVector and the
   * matching process error message. <br>
   * <ul>
   * <li>any unknown vectors return "?????????????????"
   * <li>Code 0: field was input and matched
   * <li>Code 1: field was not input and is empty
   * <li>Code 2: field was input, not matched, and is still set
   * <li>Code 3: field was input, not matched, and is now empty
   * <li>Code 4: field was not input but is set
   * </ul>
   */

  public String getMatchVector()
  {
    if (this.matchVector != null)
    {
      return this.matchVector;
    }

    // The match vector needs an input vector. This reads the field, not getInputVector(), so if no
    // input vector was built or stored first, the result is all '?'.
    if (this.inputVector != null)
    {
      // Side effect: a null or blank errorMessage is replaced by 17 '?' characters. That keeps the
      // charAt(2..15) reads below in range.
      if (errorMessage == null || isNull(errorMessage.toString()))
      {
        errorMessage = new StringBuffer("?????????????????");
      }

      StringBuffer vector = new StringBuffer("?????????????????");

      // A non-'?' in errorMessage marks a matched component. A non-null errorMessage shorter than
      // 16 characters throws StringIndexOutOfBoundsException here or below.
      if (errorMessage.charAt(2) != '?')
      {
        vector.setCharAt(2, '0');
      }

      // Each position gets one code. 0 means input and matched, 2 means input, unmatched and still
      // set, and 3 means input, unmatched and now empty. 1 means not input and empty, and 4 means
      // not input but filled by the match.
      if (inputVector.charAt(3) == '.') // Was an inputed field name?
      {
        if (errorMessage.charAt(3) != '?')
        {
          vector.setCharAt(3, '0');
        } else if (!isNull(name))
        {
          vector.setCharAt(3, '2');
        } else
        {
          vector.setCharAt(3, '3');
        }
      } else
      {
        if (isNull(name))
        {
          vector.setCharAt(3, '1');
        } else
        {
          vector.setCharAt(3, '4');
        }

      } // End name field

      if (inputVector.charAt(4) == '.') // Was an inputed housenumber?
      {
        if (errorMessage.charAt(4) != '?')
        { // Matching HouseNumber (#)
          vector.setCharAt(4, '0');
        } else if (!isNull(houseNumber))
        {
          vector.setCharAt(4, '2');
        } else
        {
          vector.setCharAt(4, '3');
        }
      } else
      {
        if (isNull(houseNumber))
        {
          vector.setCharAt(4, '1');
        } else
        {
          vector.setCharAt(4, '4');
        }
      }

      if (inputVector.charAt(5) == '.') // Was an inputed prefix?
      {
        if (errorMessage.charAt(5) != '?')
        {

          vector.setCharAt(5, '0');
        } else if (!isNull(streetPrefix))
        {
          vector.setCharAt(5, '2');
        } else
        {
          vector.setCharAt(5, '3');
        }
      } else
      {
        if (isNull(streetPrefix))
        {
          vector.setCharAt(5, '1');
        } else
        {
          vector.setCharAt(5, '4');
        }
      }

      if (inputVector.charAt(6) == '.') // Was an inputed street?
      {
        if (errorMessage.charAt(6) != '?')
        {
          vector.setCharAt(6, '0');
        } else if (!isNull(street))
        {
          vector.setCharAt(6, '2');
        } else
        {
          vector.setCharAt(6, '3');
        }
      } else
      {
        if (isNull(street))
        {
          vector.setCharAt(6, '1');
        } else
        {
          vector.setCharAt(6, '4');
        }
      }

      if (inputVector.charAt(7) == '.') // Was an inputed Suffix?
      {
        if (errorMessage.charAt(7) != '?')
        {
          vector.setCharAt(7, '0');
        } else if (!isNull(streetSuffix))
        {
          vector.setCharAt(7, '2');
        } else
        {
          vector.setCharAt(7, '3');
        }
      } else
      {
        if (isNull(streetSuffix))
        {
          vector.setCharAt(7, '1');
        } else
        {
          vector.setCharAt(7, '4');
        }
      }

      if (inputVector.charAt(8) == '.') // Was an inputed StreetType?
      {
        if (errorMessage.charAt(8) != '?')
        {
          vector.setCharAt(8, '0');
        } else if (!isNull(streetType))
        {
          vector.setCharAt(8, '2');
        } else
        {
          vector.setCharAt(8, '3');
        }

      } else
      {
        if (isNull(streetType))
        {
          vector.setCharAt(8, '1');
        } else
        {
          vector.setCharAt(8, '4');
        }
      }

      if (inputVector.charAt(9) == '.') // Was an inputed secondary unit?
      {
        if (errorMessage.charAt(9) != '?')
        {
          vector.setCharAt(9, '0');
        } else if (!isNull(secUnit))
        {
          vector.setCharAt(9, '2');
        } else
        {
          vector.setCharAt(9, '3');
        }

      } else
      {
        if (isNull(secUnit))
        {
          vector.setCharAt(9, '1');
        } else
        {
          vector.setCharAt(9, '4');
        }
      }

      if (inputVector.charAt(10) == '.') // Was an inputed settlement?
      {
        if (errorMessage.charAt(10) != '?')
        {
          vector.setCharAt(10, '0');
        } else if (!isNull(getSettlement()))
        {
          vector.setCharAt(10, '2');
        } else
        {
          vector.setCharAt(10, '3');
        }
      } else
      {
        if (isNull(getSettlement()))
        {
          vector.setCharAt(10, '1');
        } else
        {
          vector.setCharAt(10, '4');
        }
      }

      if (inputVector.charAt(13) == '.') // Was an inputed region?
      {
        if (errorMessage.charAt(13) != '?')
        {
          vector.setCharAt(13, '0');
        } else if (!isNull(getRegion()))
        {
          vector.setCharAt(13, '2');
        } else
        {
          vector.setCharAt(13, '3');
        }
      } else
      {
        if (isNull(getRegion()))
        {
          vector.setCharAt(13, '1');
        } else
        {
          vector.setCharAt(13, '4');
        }
      }

      // Country counts as matched whenever it is filled
      if (!isNull(getCountry()))
      {
        vector.setCharAt(14, '0');
      }

      if (inputVector.charAt(15) == '.') // Was an inputed postal code?
      {
        if (errorMessage.charAt(15) != '?')
        {
          vector.setCharAt(15, '0');
        } else if (!isNull(postalCode))
        {
          vector.setCharAt(15, '2');
        } else
        {
          vector.setCharAt(15, '3');
        }
      } else
      {
        if (isNull(postalCode))
        {
          vector.setCharAt(15, '1');
        } else
        {
          vector.setCharAt(15, '4');
        }
      }

      return vector.toString();
    }
    return "?????????????????";
  }


  // Return a client GeocoderAddress representation of this object
  public oracle.spatial.geocoder.client.GeocoderAddress toClientGeocoderAddress()
  {
    oracle.spatial.geocoder.client.GeocoderAddress co =
            new oracle.spatial.geocoder.client.GeocoderAddress();
    co.setCountry(this.country);
    co.setBuiltUpArea(this.builtUpArea);

    // Only longitude and latitude are passed on; a third coordinate is dropped.
    if (this.coordinates != null)
    {
      if (coordinates.length >= 2)
      {
        co.setCoordinates(this.coordinates[0], this.coordinates[1]);
      }
    }

    co.setSrid(this.srid);
    co.setEdgeId(this.edgeId);
    co.setId(this.id);
    co.setIntersectingStreet(this.intersectStreet);
    co.setLastLine(this.lastline);
    co.setMatchCode(this.matchCode);
    // With no mode set, the client copy gets DEFAULT.
    if (this.matchMode == null)
    {
      co.setMatchMode("DEFAULT");
    } else
    {
      co.setMatchMode(this.matchMode.matchModeStr);
    }
    co.setName(this.name);
    co.setNMultiMatch(this.nMultiMatch);
    co.setOrder1(this.order1);
    co.setOrder2(this.order2);
    co.setOrder8(this.order8);
    co.setPercent(this.percent);
    co.setPostalAddonCode(this.postalAddonCode);
    co.setPostalCode(this.postalCode);
    co.setSecUnit(this.secUnit);
    co.setSide(this.side);
    co.setStreet(this.street);
    co.setSubArea(this.subArea);
    co.setUnformattedAddressLines(this.unformattedAddressLines);
    return co;
  }


  private boolean isNull(String str)
  {
    // Blank strings count as null for the vectors.
    if (str == null || str.trim().length() == 0)
      return true;
    else
      return false;
  }


  // Copy of this address using the alternative street fields
  public GeocoderAddress getAlternativeAddress()
  {
    // Without an alternative base name there is no alternative address.
    if (this.altBaseName == null)
      return null;

    GeocoderAddress a = new GeocoderAddress();
    a = (GeocoderAddress) this.clone();

    // The alternative street fields replace the primary ones in the copy.
    a.street = this.altStreet;
    a.houseNumber = this.altHouseNumber;
    a.fullHouseNumber = this.altFullHouseNumber;
    a.baseName = this.altBaseName;
    a.origBaseName = this.altOrigBaseName;
    a.streetType = this.altStreetType;
    a.streetTypeBefore = this.altStreetTypeBefore;
    a.streetTypeAttached = this.altStreetTypeAttached;
    a.streetPrefix = this.altStreetPrefix;
    a.fullStreetPrefix = this.altFullStreetPrefix;
    a.streetSuffix = this.altStreetSuffix;
    a.fullStreetSuffix = this.altFullStreetSuffix;
    // The copy's alternative fields are cleared, so it offers no further alternative.
    a.altStreet = null;
    a.altHouseNumber = null;
    a.altFullHouseNumber = null;
    a.altBaseName = null;
    a.altOrigBaseName = null;
    a.altStreetType = null;
    a.altStreetTypeBefore = false;
    a.altStreetTypeAttached = false;
    a.altStreetPrefix = null;
    a.altFullStreetPrefix = null;
    a.altStreetSuffix = null;
    a.altFullStreetSuffix = null;

    return a;
  }

}// END GEOCODER ADDRESS
