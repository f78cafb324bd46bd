package oracle.spatial.geocoder.parser;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;

/**
 * Parser Interface
 */
public interface AddressParser
{
	/**
	 * Parse the address and update the address object
	 *
	 * @param address GeocoderAddress object
	 * @exception LBSException
	 */
	public void parse(GeocoderAddress address) throws LBSException;

	/**
	 * Parse the street info. of the address and update the address object
	 *
	 * @param address GeocoderAddress object
	 * @exception LBSException
	 */
	public void parseStreet(GeocoderAddress address) throws LBSException;

	/**
	 * Parse the postal code of the address and update the address object
	 *
	 * @param address GeocoderAddress object
	 * @exception LBSException
	 */
	public void parsePostalCode(GeocoderAddress address) throws LBSException;

	/**
	 * Parse an array of address.
	 * This is for presenting a batch-mode interface
	 *
	 * @param addrBuf
	 * @exception LBSException
	 */
	public void batchParse(ArrayList addrBuf) throws LBSException;

	/**
	 * Test if the given parser is working properly
	 * @return true if operating correctly
	 */
	public boolean seedTest();
}
