package oracle.spatial.geocoder.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.server.ConnectionManager;
import oracle.sql.ArrayDescriptor;

/**
 * Geocoder client that talks to the database geocoder over a JDBC connection.
 * Addresses are serialized into delimited strings, passed to the stored function
 * sdo_gcdr.batch_geocode, and the returned strings are parsed back into
 * GeocoderAddress instances.
 */
public class ThinClientGeocoder implements GeocoderClient{
    /**
     * Binds the serialized addresses, the uppercased database user and the maximum number of
     * matches per address.
     */
    private static final String sql = "select sdo_gcdr.batch_geocode(:1, :2, :3) from dual";
    // Number of addresses sent to the database in one call.
    private static final int BATCH_SIZE = 15;
    //Max number of matches that can be returned from one Address Object.
    //Thus if the geocoder client specified a larger than 1000 value we will label
    //it as 1000
    private static final int MAX_MATCH_NUMBER = 1000;
    static ArrayDescriptor inputAddressListDesc = null;
    ConnectionManager connManager = new ConnectionManager();
    ArrayList countryList = new ArrayList();
    String dbHost = null;
    String dbPort = null;
    String dbSid = null;
    String dbUser = null;
    String dbPassword = null;
    String dbMode = null;


    public ThinClientGeocoder(String host, String port, String sid, String user, String password, String mode) throws LBSException {
        dbHost = host;
        dbPort = port;
        dbSid = sid;
        dbUser = user;
        dbPassword = password;
        dbMode = mode;
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            conn = connManager.getConnection(dbHost, dbPort, dbSid, dbUser, dbPassword, dbMode);
            // Static, so every construction replaces the descriptor shared by all instances.
            inputAddressListDesc = ArrayDescriptor.createDescriptor ("MDSYS.SDO_KEYWORDARRAY", conn);
            st = conn.createStatement();
            rs = st.executeQuery("select country_code_2 from gc_country_profile");
            while(rs.next()){
                // Loaded once, so later changes to gc_country_profile are not seen by this
                // instance.
                countryList.add(rs.getString(1));
            }
        }
        catch (SQLException se) {
            LBSException le = new LBSException();
            le.subComponent="ThinClientGeocoder Constructor";
            le.description=se.getMessage();
            throw le;
        }
        finally {
            // Each close has its own try, so a null left by a failed getConnection, or one failing
            // close, does not skip the others.
            try {
                rs.close();
            }
            catch (Exception ex) {
            }
            try {
                st.close();
            }
            catch (Exception ex) {
            }
            try {
                conn.close();
            }
            catch (Exception ex) {
            }

        }
    }

    public ArrayList batchGeocode(ArrayList al) throws LBSException {
        // Uses the largest allowed match count, 1000.
        return batchGeocode(al, MAX_MATCH_NUMBER);
    }   //batchGeocode

    /** Takes a list of Addresses and geocodes them in batches through the database.
     * <b>DO NOT CHANGE THIS METHOD SIGNATURE NOR THE BEHAVIOR!!!!</b>
     * @param addressesList The list with GeocoderAddress objects that need to be geocoded.
     * @param nMultiMatch Maximum number of matches requested per address.
     *                    Values above 1000 are reduced to 1000, values below 1 are raised to 1.
     * @return An Array List with lists inside. The returned format is:
     *         [<GeocodedAddr1>]
     *         [<GeocodedAddr2>]<GeocodedAddr2b>]
     *         [<GeocodedAddr3>]<GeocodedAddr3b>]<GeocodedAddr3c>]
     *         Consecutive results with the same id are grouped into one inner list.
     */
    public ArrayList batchGeocode(ArrayList addressesList, int nMultiMatch) throws LBSException {
        //If the caller ask for more than 1000 addresses re assign it to 1000
        if (nMultiMatch > MAX_MATCH_NUMBER) {
            nMultiMatch = MAX_MATCH_NUMBER;
        }
        if (nMultiMatch <= 0) {
            nMultiMatch = 1;
        }

        OracleResultSet addressStrings = null;
        StringBuffer partialAddressListSB = null;
        PreparedStatement pst = null;
        Connection conn = null;
        ArrayList resArray = new ArrayList();
        //Batch Geocode max 15 addresses at a time because of character limitation
        partialAddressListSB = new StringBuffer(1500);
        int startIndex = 0;
        try {
            for (; startIndex < addressesList.size(); startIndex += BATCH_SIZE) {
                // Each batch gets its own connection and statement, and both are closed at the end
                // of the pass.
                conn = connManager.getConnection(dbHost, dbPort, dbSid, dbUser, dbPassword, dbMode);
                pst = conn.prepareStatement(sql);
                int addressIndex = startIndex;
                //Copy and repeat at most BATCH_SIZE times before process those rows with Stored Procedure
                for (; addressIndex < addressesList.size() && addressIndex < startIndex + BATCH_SIZE; ++addressIndex) {
                    //Save index in case buffer exceeds maximum capacity
                    int beginIndex = partialAddressListSB.length();
                    putAddressIntoStringBuffer(partialAddressListSB,
                        (GeocoderAddress) addressesList.get(addressIndex));
                    //If buffer capacity is full then Process all those before the current row, if there are any
                    if (partialAddressListSB.length() >= 4000 && beginIndex > 0) {
                        //delete current row
                        partialAddressListSB.delete(beginIndex, partialAddressListSB.length());
                        // Rewinds so that, after the loop adds BATCH_SIZE, the next batch starts
                        // at the row just removed. Example: startIndex 30, break at addressIndex
                        // 36 gives 30 - (15 - 6) = 21, and 21 + 15 = 36.
                        startIndex = startIndex - ((BATCH_SIZE - (addressIndex - startIndex)));
                        break;
                    }
                }
                pst.setString(1, partialAddressListSB.toString());
                pst.setString(2, dbUser.toUpperCase());
                pst.setInt(3, nMultiMatch);
                addressStrings = (OracleResultSet) pst.executeQuery();
                if (addressStrings.next()) {
                    String[] resAddStrings = ((String[])
                        addressStrings.getArray(1).getArray());
                    // A null array is treated as no matches for the whole batch.
                    if (resAddStrings == null) {
                        resAddStrings = new String[0];
                        //No need to add to the ArrayList. Just continue
                    }
                    for (int i = 0; i < resAddStrings.length; i++) {
                        if (resArray == null) {
                            resArray = loadAddresses(resAddStrings[i]);
                        } else {
                            resArray.addAll(loadAddresses(resAddStrings[i]));
                        }
                    }
                }
                if (addressStrings != null) {
                    try {
                        addressStrings.close();
                    }
                    catch (Exception ex) {}
                    addressStrings = null;
                }

                if (pst != null) {
                    try {
                        pst.close();
                    }
                    catch (Exception ex) {}
                    pst = null;
                }
                if (conn != null) {
                    try {
                        conn.close();
                    }
                    catch (Exception ex) {}
                    conn = null;
                }
                // The buffer must be empty before the next batch, because the 4000 check treats
                // any text already in it as rows queued for the call.
                partialAddressListSB.delete(0, partialAddressListSB.length());
            } //for loop
        }
        catch (Exception e) {
            // Retry the failing batch and the ones after it one address at a time
            try {
                if (addressStrings != null) {
                    try {
                        addressStrings.close();
                    }
                    catch (Exception ex) {}
                    addressStrings = null;
                }

                if (pst != null) {
                    try {
                        pst.close();
                    }
                    catch (Exception ex) {}
                    pst = null;
                }
                if (conn != null) {
                    try {
                        conn.close();
                    }
                    catch (Exception ex) {}
                    conn = null;
                }
                // Retries from startIndex to the end of the list, one address per call and per
                // connection. Results from batches that finished before the failure are kept.
                for (int addressIndex = startIndex; addressIndex < addressesList.size();
                    ++addressIndex) {
                    // Also clears whatever the failed batch left in the buffer.
                    partialAddressListSB.delete(0, partialAddressListSB.length());
                    putAddressIntoStringBuffer(partialAddressListSB,
                        (GeocoderAddress) addressesList.get(addressIndex));
                    conn = connManager.getConnection(dbHost, dbPort, dbSid, dbUser, dbPassword, dbMode);
                    pst = conn.prepareStatement(sql);
                    pst.setString(1, partialAddressListSB.toString());
                    pst.setString(2, dbUser.toUpperCase());
                    pst.setInt(3, nMultiMatch);
                    addressStrings = (OracleResultSet) pst.executeQuery();
                    if (addressStrings.next()) {
                        String[] resAddLines = (String[]) addressStrings.getArray(1).getArray();
                        // Joins the array elements so a record that continues across elements is
                        // parsed as one string. The batch path parses each element on its own.
                        String resAddStrings = resAddLines == null ? null : String.join("", resAddLines);
                        if (resArray == null) {
                            resArray = loadAddresses(resAddStrings);
                        } else {
                            resArray.addAll(loadAddresses(resAddStrings));
                        }
                    }
                    if (addressStrings != null) {
                        try {
                            addressStrings.close();
                        }
                        catch (Exception ex) {}

                        addressStrings = null;
                    }

                    if (pst != null) {
                        try {
                            pst.close();
                        }
                        catch (Exception ex) {}

                        pst = null;
                    }
                    if (conn != null) {
                        try {
                            conn.close();
                        }
                        catch (Exception ex) {}

                        conn = null;
                    }
                    partialAddressListSB.delete(0, partialAddressListSB.length());
                }

            }
            catch (Exception ex) {
                LBSException le = new LBSException();
                le.subComponent="ThinClientGeocoder.batchGeocode";
                // Reports the message of the first failure, not the one that stopped the retry.
                le.description=e.getMessage();
                throw le;
            }
            finally {
                try {
                    addressStrings.close();
                }
                catch (Exception ex) {
                }
                try {
                    pst.close();
                }
                catch (Exception ex) {
                }
                try {
                    conn.close();
                }
                catch (Exception ex) {
                }

            }
        }
        finally {
            try {
                addressStrings.close();
            }
            catch (Exception ex) {
            }
            try {
                pst.close();
            }
            catch (Exception ex) {
            }
            if (conn != null) {
                try {
                    connManager.release(conn);
                }
                catch (Exception ex) {
                }
            }

        }
        // Groups the flat result list so each inner list holds the matches of one address id.
        return reOrganizeArray(resArray);
    }    //batchGeocode


    /**
     * Groups only consecutive results with the same id, so equal ids separated by another id form
     * separate groups. A null or empty input is returned unchanged.
     */
    static ArrayList reOrganizeArray(ArrayList currentArray) {
        //First check to see where the returned multi matches.
        //In that case as we saw before we are going to get
        //a list with many GeocodersAddress with the same id. Thus
        //what we want to do is to re organize this huge list to
        //a complex List := List(List(GeocoderAddress))
        //If there is no multiple match does this.
        long prevId = -1;
        ArrayList subArrayRecord = null;
        if (currentArray == null || currentArray.size() == 0) {
            return currentArray;
        }
        ArrayList resultArray = new ArrayList(currentArray.size());
        for (int i = 0; i < currentArray.size(); i++) {
            // i != 0 stops the first element from joining a group when its id equals the starting
            // prevId of -1, since no group list exists yet.
            if ( ( (GeocoderAddress) currentArray.get(i)).getId() == prevId &&
                i != 0) {
                subArrayRecord.add(currentArray.get(i));
                continue;
            }
            prevId = ( (GeocoderAddress) currentArray.get(i)).getId();
            subArrayRecord = new ArrayList(1);
            subArrayRecord.add(currentArray.get(i));
            resultArray.add(subArrayRecord);
        }
        return resultArray;
    }               //reOrganizeArray


    static boolean isNull(String st) {
        // A string of only whitespace also counts as empty.
        return st == null || st.trim().length() == 0;
    }

    /** Takes an Address and geocodes it through the database.
     * <b>DO NOT CHANGE THIS METHOD SIGNATURE NOR THE BEHAVIOR!!!!</b>
     * @param address The input address
     * @return A list of Addresses that match the input address. More than
     * one match can be found for some addresses.
     * If no matches is found, an empty list is returned.
     */
    public ArrayList geocode(GeocoderAddress address) throws LBSException {
        OracleResultSet addressStrings = null;
        PreparedStatement pst = null;
        Connection conn = null;
        ArrayList alMatchedAddresses = new ArrayList(200);
        try {
            conn = connManager.getConnection(dbHost, dbPort, dbSid, dbUser, dbPassword, dbMode);
            pst = conn.prepareStatement(sql);
            StringBuffer addressStringBuffer = new StringBuffer(100);
            putAddressIntoStringBuffer(addressStringBuffer, address);
            pst.setString(1, addressStringBuffer.toString());
            pst.setString(2, dbUser.toUpperCase());
            // The match count is passed as it is, without the 1 to 1000 clamping that batchGeocode
            // applies.
            pst.setInt(3, address.getNMultiMatch());
            addressStrings = (OracleResultSet) pst.executeQuery();
            if (addressStrings.next()) {
                String[] resAddStrings = ((String[])
                    addressStrings.getArray(1).getArray());
                for (int i = 0; resAddStrings != null && i < resAddStrings.length; i++) {
                    alMatchedAddresses.addAll(loadAddresses(resAddStrings[i]));
                }
            }
        }
        catch (Exception ex) {
            LBSException le = new LBSException();
            le.subComponent="ThinClientGeocoder.parse";
            le.description = ex.getMessage();
            throw le;
        }
        finally {
            try {
                addressStrings.close();
            }
            catch (Exception ex) {
            }
            try {
                pst.close();
            }
            catch (Exception ex) {
            }
            try {
                conn.close();
            }
            catch (Exception ex) {
            }

        }
        return alMatchedAddresses;
    }                     //geocode


    public ArrayList batchParse(ArrayList addressList) throws LBSException {
        /** TO BE IMPLEMENTED */
        return addressList;
    }

    /**
     * Returns a ISO-2 list with all the supported countries by the Geocoder.
     */
    public ArrayList getCountryList() {
        // Returns the internal list itself, so changes made by the caller show up in later calls.
        return this.countryList;
    }

    //-----------------------------------------------------------

    /**
     * Translates a GeocoderAddress into the delimited string form that is passed to the
     * database. Fields are separated by ';' and unformatted address lines by ':'.
     * Empty fields have nothing between their separation characters. The characters
     * ';', ':' and '\' inside field values are escaped with '\'.
     *
     * @param sb StringBuffer that will be used to store the GeocoderAddress fields
     * @param address GeocoderAddress object that will be translated into a string type.
     */
    private static void putAddressIntoStringBuffer(StringBuffer sb,
                                                   GeocoderAddress address) {
        // The id is written unescaped, and loadAddresses parses it back as a long.
        sb.append(address.getId());
        sb.append(';');
        sb.append(escape(address.getCountry()));
        sb.append(';');
        // A null match mode is sent as "DEFAULT".
        sb.append(escape(address.getMatchMode() != null ?
                         address.getMatchMode() : "DEFAULT"));
        sb.append(';');
        //if unformatted_addr_lines filled in then other address components would be ignored
        if (address.getUnformattedAddressLines() != null &&
            address.getUnformattedAddressLines().length > 0) {
            // Every line, the last one included, is followed by ':', because loadAddresses keeps
            // only ':'-terminated lines.
            for (int i = 0; i < address.getUnformattedAddressLines().length;
                             i++) {
                sb.append(escape(address.getUnformattedAddressLines()[i])).
                    append(':');
            }
            // Closes field 3, which also ends the record in the unformatted form, as in
            // id;country;mode;line1:line2:;
            sb.append(';');
        } else {
            // An empty field 3 marks the structured form, and loadAddresses reads fields 4 onward
            // only when field 3 is empty. The field order here must match the case numbers there.
            sb.append(';');
            sb.append(escape(address.getName()));
            sb.append(';');
            sb.append(escape(address.getStreet()));
            sb.append(';');
            sb.append(escape(address.getIntersectingStreet()));
            sb.append(';');
            sb.append(escape(address.getSecUnit()));
            sb.append(';');
            // Settlement falls back to the built-up area when it is null.
            sb.append(escape(address.getSettlement() != null ?
                             address.getSettlement() : address.getBuiltUpArea()));
            sb.append(';');
            sb.append(escape(address.getMunicipality()));
            sb.append(';');
            sb.append(escape(address.getRegion()));
            sb.append(';');
            sb.append(escape(address.getPostalCode()));
            sb.append(';');
            sb.append(escape(address.getPostalAddonCode()));
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(escape(address.getHouseNumber()));
            sb.append(';');
            sb.append(escape(address.getStreetBaseName()));
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(';');
            sb.append(escape(address.getLastLine()));
            sb.append(';');
            // Both branches close fields 28 to 31, so every structured record has exactly 32
            // ';'-terminated fields, numbered 0 to 31 as in loadAddresses. With coordinates 1.5
            // and 2.5 the tail is "1.5;2.5;;;", without them it is ";;;;".
            if (address.getCoordinates() != null)
                sb.append(address.getCoordinates()[0] + ";" + address.getCoordinates()[1]);
            else
                sb.append(';');
            sb.append(";;;");
        }

    }

    /**
     * This method just escaped ; : or \ characters.
     */
    static String escape(String s) {
        // Null becomes an empty string, so the field is empty between its separators. Example:
        // "a;b:c" becomes "a\;b\:c".
        if (s == null)
            return "";
        // Strings without '\', ';' or ':' are returned unchanged.
        if (s.indexOf("\\") >= 0 || s.indexOf(";") >= 0 ||
            s.indexOf(":") >= 0) {
            StringBuffer buf = new StringBuffer(s.length() + 2);
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '\\' || s.charAt(i) == ';' ||
                    s.charAt(i) == ':') {
                    buf.append("\\" + s.charAt(i));
                } else {
                    buf.append(s.charAt(i));
                }
            }
            return buf.toString();
        }
        return s;
    }

    /**
     * Breaks the string returned by the database apart on ';' separators and fills
     * GeocoderAddress instances from the extracted fields. Unformatted address lines
     * are split on ':'. Each completed GeocoderAddress is added to the list.
     *
     * @param geoStrings A big string that contains info about one or many matching addresses.
     * @return A list of GeocoderAddress instance. Each component of it is extracted from the geoStrings
     */
    public static ArrayList loadAddresses(String geoStrings) throws LBSException {
        ArrayList geoAddress = new ArrayList(20);
        if (isNull(geoStrings))
            return geoAddress;
        StringBuffer sb = new StringBuffer(100);
        GeocoderAddress geoAddr = new GeocoderAddress();
        int fieldNo = 0;
        double x = 0;
        double y = 0;
        String part;
        for (int i = 0; i < geoStrings.length(); ++i) {
            // A backslash normally escapes the next character, but inside field 3 an escaped ':'
            // keeps its backslash so the line splitting in case 3 can tell it from a line end.
            if (geoStrings.charAt(i) != '\\' ||
                (fieldNo == 3 && geoStrings.charAt(i + 1) == ':'))
            {
                if (geoStrings.charAt(i) == ';') {
                    // Every field value is uppercased, including the error message and the srid.
                    part = sb.toString().toUpperCase();
                    switch (fieldNo) {
                        case 0:
                            try {
                                geoAddr.setId(Long.parseLong(part));
                            } catch (Exception ex) {}
                            break;
                        case 1:
                            // A country name the table does not map falls back to "US".
                            geoAddr.setCountry(CountryNameTable.getCountryCode2(part));
                            if (geoAddr.getCountry() == null) {
                                geoAddr.setCountry("US");
                            }
                            break;
                        case 2:
                            geoAddr.setMatchMode(part);
                            break;
                        case 3:
                            // A non-empty field 3 means the unformatted form, which ends the
                            // record here. An empty one goes on to the structured fields 4 to 31.
                            if (part.length() > 0) {
                                StringBuffer recordPart = new StringBuffer(100);
                                ArrayList tmp = new ArrayList(5);
                                for (int k = 0; k < part.length(); k++) {
                                    //An escaped ':' belongs to the line, a bare ':' ends it
                                    if (part.charAt(k) == '\\' && k + 1 < part.length() && part.charAt(k + 1) == ':') {
                                        recordPart.append(':');
                                        k++;
                                    } else if (part.charAt(k) == ':') {
                                        tmp.add(recordPart.toString());
                                        recordPart.delete(0, recordPart.length());
                                    } else {
                                        recordPart.append(part.charAt(k));
                                    }
                                }
                                // With no ':'-terminated line the lines stay unset, but the
                                // address is still added.
                                if (tmp.size() > 0)
                                {
                                    String[] arrLines = new String[tmp.size()];
                                    for (int k = 0; k < tmp.size(); k++)
                                    {
                                        arrLines[k] = (String) tmp.get(k);
                                    }
                                    geoAddr.setUnformattedAddressLines(arrLines);
                                }
                                geoAddress.add(geoAddr);
                                // Set to -1 because the increment below brings it to 0 for the
                                // next record's id.
                                fieldNo = -1;
                                sb.delete(0, sb.length());
                                geoAddr = new GeocoderAddress();
                                //continue to prepare for the next addresses
                                break;
                            } else {//part.length==0
                                break;
                            }
                        case 4:
                            geoAddr.setName(part);
                            break;
                        case 5:
                            geoAddr.setStreet(part);
                            break;
                        case 6:
                            geoAddr.setIntersectingStreet(part);
                            break;
                        case 7:
                            geoAddr.setSecUnit(part);
                            break;
                        case 8:
                            geoAddr.setSettlement(part);
                            break;
                        case 9:
                            geoAddr.setMunicipality(part);
                            break;
                        case 10:
                            geoAddr.setRegion(part);
                            break;
                        case 11:
                            geoAddr.setPostalCode(part);
                            break;
                        case 12:
                            geoAddr.setPostalAddonCode(part);
                            break;
                        case 13:
                            break;
                        case 14:
                            break;
                        case 15:
                            geoAddr.setHouseNumber(part);
                            break;
                        case 16:
                            geoAddr.setStreetBaseName(part);
                            break;
                        case 17:
                            break;
                        case 18:
                            break;
                        case 19:
                            break;
                        case 20:
                            break;
                        case 21:
                            break;
                        case 22:
                            // An empty side field is stored as character 0.
                            geoAddr.setSide(part.length() > 0 ? part.charAt(0) : 0);
                            break;
                        case 23:
                            // A value that does not parse is ignored and the field keeps its
                            // default. The same holds for the id, edge id and match code.
                            try {
                                geoAddr.setPercent(Double.parseDouble(part));
                            } catch (Exception ex) {}
                            break;
                        case 24:
                            try {
                                geoAddr.setEdgeId(Long.parseLong(part));
                            } catch (Exception ex) {}
                            break;
                        case 25:
                            geoAddr.setErrorMessage(part);
                            break;
                        case 26:
                            try {
                                geoAddr.setMatchCode(Integer.parseInt(part));
                            } catch (Exception ex) {}
                            break;
                        case 27:
                            geoAddr.setLastLine(part);
                            break;
                        case 28:
                            if (!isNull(part)) {
                                try {
                                    x = Double.parseDouble(part);
                                } catch (Exception ex) {
                                }
                            }
                            break;
                        case 29:
                            if (!isNull(part)) {
                                try {
                                    y = Double.parseDouble(part);
                                } catch (Exception ex) {
                                }
                            }
                            // Coordinates are set only when the y field is non-empty. x is the
                            // value field 28 last parsed.
                            if (!isNull(part))
                                geoAddr.setCoordinates(x, y);
                            break;
                        case 30:
                            geoAddr.setMatchVector(part);
                            break;
                        case 31:
                            geoAddr.setSrid(part);
                            // Field 31 closes a structured record. Text after the last closing ';'
                            // is never added.
                            geoAddress.add(geoAddr);
                            fieldNo = -1;
                            geoAddr = new GeocoderAddress();
                            break;
                    }

                    ++fieldNo;
                    sb.delete(0, sb.length());
                } else {
                    sb.append(geoStrings.charAt(i));
                }

            } else {
                // Skips the backslash and takes the next character literally, so an escaped ';'
                // never ends a field.
                sb.append(geoStrings.charAt(++i));
            }
        }

        // A record whose last field lacks its closing ';' is not in the returned list.
        return geoAddress;
    }    //loadAddresses

}
