package oracle.spatial.geocoder.client;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.LBSException;

/**
 * A client of the geocoder: over HTTP or through the database.
 */
public interface GeocoderClient
{
  /**
   * @return the matches (GeocoderAddress) of one address
   */
  public ArrayList geocode(GeocoderAddress address) throws LBSException;

  /**
   * @return one list of matches for each address of the list
   */
  public ArrayList batchGeocode(ArrayList addresses) throws LBSException;

  /**
   * @return the two letter codes of the countries served
   */
  public ArrayList getCountryList();
}
