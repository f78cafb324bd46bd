/*
 * Geocoder error whose no-argument constructor tags it with componentId 1.
 */
package oracle.spatial.geocoder.server;

import oracle.spatial.geocoder.common.LBSException;

public class GeocoderException extends LBSException
{  
  public GeocoderException()
  {
    componentId = 1;
  }
}
