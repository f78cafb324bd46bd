package oracle.spatial.geocoder;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.server.GeocoderConfig;

/**
 * This is the interface of Geocoder 
 */
public interface Geocoder
{
    /**
     * geocode an address
     *
     * @param gcInAddress is an input address
     * @return a list of results, good result and/or error messages
     * @exception LBSException if anything goes wrong
     */
    public ArrayList geocode(GeocoderAddress gcInAddress) throws LBSException ;


    /**
     * geocode a batch of addresses
     *
     * @param gcInAddressVec a list of input addresses
     * @return a list of result lists, each result list is corresponding to an input address.
     *         each of the lists has good result and/or error messages
     * @exception LBSException if anything goes wrong
     */
    public ArrayList batchGeocode(ArrayList gcInAddressVec) throws LBSException ;

    /**
     * this method return a list of countries that are supported in this geocoder.
     *
     * @return a list of countries of string type
     */
    public ArrayList getCountryList();

    /**
     * get the geocoder configuration
     *
     * @return a instance of GeocoderConfig
     */
    public GeocoderConfig getConfig();


}
