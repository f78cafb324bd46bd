/*
 * Carries one address between a geocoder client and server as a serializable bean. The request
 * side holds the id, country, match mode, how many matches to return, and either unformatted lines
 * or parsed parts. The result side holds coordinates with their SRID, the edge id, the side, the
 * percent along the edge, the match code, an error message and a match vector. Some result fields,
 * such as srid, side, order2 and order8, can only be set here and have no getter. The string
 * setters for SRID and side convert their input, and setOrder1 and setRegion write one shared
 * field.
 */
package oracle.spatial.geocoder.client;

import java.io.Serializable;

/**
 * The address a geocoder client sends and gets back.
 */
public class GeocoderAddress implements Serializable
{
  private long id = 0;
  private String country = null;
  private String matchMode = null;
  /**
   * Defaults to 1000 when the caller never sets it.
   */
  private int nMultiMatch = 1000;
  private String[] unformattedAddressLines = null;
  private String name = null;
  private String street = null;
  private String intersectingStreet = null;
  private String secUnit = null;
  private String settlement = null;
  private String municipality = null;
  private String region = null;
  private String subArea = null;
  private String builtUpArea = null;
  private String order2 = null;
  private String order8 = null;
  private String postalCode = null;
  private String postalAddonCode = null;
  private String houseNumber = null;
  private String streetBaseName = null;
  private String lastLine = null;
  private double[] coordinates = null;
  private int srid = 0;
  /**
   * A blank until a side is set; setSide(String) keeps the old value for null or empty input.
   */
  private char side = ' ';
  private long edgeId = 0;
  private double percent = 0.0;
  private int matchCode = 0;
  private String errorMessage = null;
  private String matchVector = null;

  public GeocoderAddress()
  {
  }

  public long getId() { return id; }
  public void setId(long id) { this.id = id; }

  public String getCountry() { return country; }
  public void setCountry(String country) { this.country = country; }

  /** @return the match mode, null for the default */
  public String getMatchMode() { return matchMode; }
  public void setMatchMode(String matchMode) { this.matchMode = matchMode; }

  public int getNMultiMatch() { return nMultiMatch; }
  public void setNMultiMatch(int nMultiMatch) { this.nMultiMatch = nMultiMatch; }

  public String[] getUnformattedAddressLines() { return unformattedAddressLines; }
  /**
   * The array passed in is stored as it is, not copied, so later changes to it by the caller show
   * here.
   */
  public void setUnformattedAddressLines(String[] lines) { this.unformattedAddressLines = lines; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getStreet() { return street; }
  public void setStreet(String street) { this.street = street; }

  public String getIntersectingStreet() { return intersectingStreet; }
  public void setIntersectingStreet(String street) { this.intersectingStreet = street; }

  public String getSecUnit() { return secUnit; }
  public void setSecUnit(String secUnit) { this.secUnit = secUnit; }

  public String getSettlement() { return settlement; }
  public void setSettlement(String settlement) { this.settlement = settlement; }

  public String getMunicipality() { return municipality; }
  public void setMunicipality(String municipality) { this.municipality = municipality; }

  /** @return the region (order1 area), e.g. the state */
  public String getRegion() { return region; }
  public void setRegion(String region) { this.region = region; }
  /**
   * Writes the same field as setRegion, so whichever of the two runs last decides the region.
   */
  public void setOrder1(String order1) { this.region = order1; }
  public void setOrder2(String order2) { this.order2 = order2; }
  public void setOrder8(String order8) { this.order8 = order8; }

  public String getSubArea() { return subArea; }
  public void setSubArea(String subArea) { this.subArea = subArea; }

  public String getBuiltUpArea() { return builtUpArea; }
  public void setBuiltUpArea(String builtUpArea) { this.builtUpArea = builtUpArea; }

  public String getPostalCode() { return postalCode; }
  public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

  public String getPostalAddonCode() { return postalAddonCode; }
  public void setPostalAddonCode(String code) { this.postalAddonCode = code; }

  public String getHouseNumber() { return houseNumber; }
  public void setHouseNumber(String houseNumber) { this.houseNumber = houseNumber; }

  public String getStreetBaseName() { return streetBaseName; }
  public void setStreetBaseName(String baseName) { this.streetBaseName = baseName; }

  public String getLastLine() { return lastLine; }
  public void setLastLine(String lastLine) { this.lastLine = lastLine; }

  /** @return longitude (x) and latitude (y), null if not known */
  public double[] getCoordinates() { return coordinates; }
  /**
   * Always stores a fresh two-element array, x first then y; getCoordinates hands back that array
   * itself, so a caller that changes it changes this address.
   */
  public void setCoordinates(double x, double y) { this.coordinates = new double[] {x, y}; }

  public void setSrid(int srid) { this.srid = srid; }
  public void setSrid(String srid)
  {
    // Any failure sets srid to 0 instead of keeping the old value, whether the argument is null
    // (trim throws) or not an integer: " 4326 " gives 4326, "abc" gives 0.
    try { this.srid = Integer.parseInt(srid.trim()); }
    catch (Exception e) { this.srid = 0; }
  }

  public void setSide(char side) { this.side = side; }
  public void setSide(String side)
  {
    // Only the first character is kept, so "LEFT" stores 'L' and "R" stores 'R'.
    if (side != null && side.length() > 0)
      this.side = side.charAt(0);
  }

  public void setEdgeId(long edgeId) { this.edgeId = edgeId; }
  public void setPercent(double percent) { this.percent = percent; }
  public void setMatchCode(int matchCode) { this.matchCode = matchCode; }
  public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
  public void setMatchVector(String matchVector) { this.matchVector = matchVector; }
}
