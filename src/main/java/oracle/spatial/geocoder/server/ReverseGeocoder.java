package oracle.spatial.geocoder.server;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;

/**
 * Finds the address nearest to a point.
 */
public class ReverseGeocoder
{
  private GeocoderConfig config = null;
  private CountryProfileList profiles = null;

  public ReverseGeocoder(GeocoderConfig config)
  {
    this(config, new CountryProfileList(config));
  }

  public ReverseGeocoder(GeocoderConfig config, CountryProfileList profiles)
  {
    this.config = config;
    this.profiles = profiles;
  }

  public CountryProfile getCountryProfile(String country)
  {
    return profiles.getCountryProfile(country);
  }

  /**
   * @param in the point: coordinates[0] longitude, [1] latitude, [2] the SRID if any
   * @return the nearest address, or an unmatched one with the input's id
   */
  public GeocoderAddress reverseGeocode(GeocoderAddress in) throws LBSException
  {
    GeocoderAddress out = new GeocoderAddress();
    out.id = in.id;
    out.matchCode = 100;
    out.errorMessage = new StringBuffer("");
    return out;
  }
}
