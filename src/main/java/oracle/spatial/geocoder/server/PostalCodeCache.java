/*
 * Loads every postal-code row of one country into an array, in the order the database returns for
 * postal code then language code, and answers lookups against it. The constructor first counts the
 * rows to size the array, then loadPostalCode fills it. getPostalCode runs a binary search for one
 * entry with the requested code, scans outward from it to gather neighbours, and then narrows by
 * addon code and language as PostalCode.resolveInDB does.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.util.Logger;

/**
 * <code>PostalCodeCache</code> manages an in-memory list of Postal Codes 
 * for each <code>CountryProfile</code>. 
 *
 */
public class PostalCodeCache
{
    private static Logger log = 
       Logger.getLogger("oracle.spatial.geocoder.server.PostalCodeCache");
    /**
     * The row count from the constructor's count query. It is set to 0 when loading fails, which
     * makes getPostalCode return null for every lookup.
     */
    int cacheSize = 0;
    boolean isValid = true;
    PostalCode[] postalCodeArray = null;
    CountryProfile countryProfile = null;

    public PostalCodeCache(Connection con, CountryProfile countryProfile) {
        Statement stmt = null;
        ResultSet rs = null;
        this.countryProfile = countryProfile;
        // Counts only rows with a postal code, the same filter the load query uses, so the array
        // is sized for the rows that query returns.
        String sql = "select count(1) from " + 
                     countryProfile.getPostalCodeTableName() + 
            " WHERE postal_code is not null and COUNTRY_CODE_2 = '" + 
            countryProfile.getCountryCode2() + "'";
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                this.cacheSize = rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.error(e);
                } 
            }
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (Exception e) {
                    log.error(e);
                } 
            }
        }
        // Loading runs even if counting failed; loadPostalCode then returns at once because
        // cacheSize is still 0.
        loadPostalCode(con);
    }

    void loadPostalCode(Connection con) {
        if (this.cacheSize <= 0) return;
        // The array length is fixed to the count. The load query's postal_code ordering is what
        // getPostalCode's binary search and neighbour scans depend on.
        this.postalCodeArray = new PostalCode[cacheSize];
        Statement stmt = null;
        ResultSet rs = null;
        PostalCode pc = null;
        String sql = "select POSTAL_CODE,SETTLEMENT_NAME,MUNICIPALITY_NAME," + 
        "REGION_NAME," + 
                     "LANG_CODE,SETTLEMENT_ID,MUNICIPALITY_ID,REGION_ID," +
                     "CENTER_LONG," +
        "CENTER_LAT,ROAD_SEGMENT_ID,COUNTRY_CODE_2,"  +
                     countryProfile.getPartitionKeyColumnName() +
                     " from " + 
            countryProfile.getPostalCodeTableName() +
        " WHERE postal_code is not null and COUNTRY_CODE_2 = '" + 
            countryProfile.getCountryCode2() + "' order by postal_code, lang_code";
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            int i = 0;
            while (rs.next()) {
                pc = new PostalCode(rs.getString(1),
                                    null,
                                    rs.getString(2),
                                    rs.getString(3),
                                    rs.getString(4),
                                    rs.getString(5),
                                    rs.getLong(6),
                                    rs.getLong(7),
                                    rs.getLong(8),
                                    rs.getDouble(9),
                                    rs.getDouble(10),
                                    rs.getLong(11),
                                    rs.getString(12),
                                    rs.getInt(13));
                pc.countryProfile = countryProfile;
                this.postalCodeArray[i++] = pc;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log.error(e);
            // A failed load zeroes cacheSize, so a partly filled array is never searched.
            this.cacheSize = 0;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.error(e);
                } 
            }
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (Exception e) {
                    log.error(e);
                } 
            }
        }
    }

    /* Finds the cached postal codes matching the given postal code by a
    * binary search over the sorted cache.
    * 
    *@param  postalCode postal code to look up.
    *@param  addonCode addon code; when given, prefix matches are accepted.
    *@param  languageCode preferred language, <code>null</code> for any.
    *@return the matching postal codes, or <code>null</code> if none.
    */
    
    public
    ArrayList getPostalCode(String postalCode,
                            String addonCode, 
                            String languageCode) {
        if ( this.cacheSize <= 0 || postalCode == null ) {
            return null; 
        }
        int s = 0; // find the entry postalCode match
        int e = this.cacheSize-1;
        boolean firstFound = false;
        int n = (s+e)/2;
        ArrayList al = new ArrayList(10);
        // Both ends are checked before searching. A first entry greater than the code ends the
        // lookup unless an addon is given and that entry starts with the code. A last entry
        // smaller than the code ends it. Example: entries A1, B2, C3 and code B2 pass both checks,
        // and the search finds index 1.
        int result = 
            this.postalCodeArray[s].postalCode.compareTo(postalCode);
        if (result > 0) {
            if (addonCode != null && 
                addonCode.trim().length() > 0 && 
                this.postalCodeArray[s].postalCode.startsWith(postalCode)) {
                firstFound = true;
                n = s;
            }
            else return null;
        } else if (result == 0) {
            firstFound = true;
            n = s;
        }
        result = this.postalCodeArray[e].postalCode.compareTo(postalCode);
        if (result < 0) {
            return null;
        } else if (result == 0) {
            firstFound = true;
            n = e;
        }
        else {
            // Halves the range between s and e until an entry equals the code or s and e are
            // adjacent; s moves up on smaller entries and e moves down on larger ones.
            while (!firstFound && s < e-1) {
                n = (s+e)/2;
                result = this.postalCodeArray[n].postalCode.compareTo(postalCode);
                if (result == 0) {
                firstFound = true;
                break;
                } else if (result < 0) {
                s = n;
                } else {
                if (addonCode != null && 
                    addonCode.trim().length() > 0 &&  
                    this.postalCodeArray[s].postalCode.startsWith(postalCode)) { 
                    firstFound = true;
                    break;
                }
                e = n;
                } 
            } 
        }
        if (firstFound == false) {
            // not match by prefix for addonCode. 
            return null;
        }
        // collect the range of matching postal codes around the found entry
        for (int i = n; i >= 0; i--) {
            // Scanning down from n, exact matches are added. With an addon, entries that start
            // with the code are added too and the scan continues. The first other entry stops it.
            if (!postalCodeArray[i].postalCode.equals(postalCode)) {
            if (addonCode != null && 
                addonCode.trim().length() > 0 && 
                postalCodeArray[i].postalCode.startsWith(postalCode)) {
                addToResult(al, postalCodeArray[i]);
                continue; // cover all
            }
                i++;
                break;
            } else addToResult(al, postalCodeArray[i]);
        }
        // Scanning up from n+1 follows the same rule, so equal codes on both sides of the hit are
        // gathered.
        for (int i = n+1; i < this.cacheSize; i++) {
            if (!postalCodeArray[i].postalCode.equals(postalCode)) {
            if (addonCode != null && 
                addonCode.trim().length() > 0 && 
                postalCodeArray[i].postalCode.startsWith(postalCode)) {
                addToResult(al, postalCodeArray[i]);
                continue;
            }
                break;
            } else addToResult(al, postalCodeArray[i]);
           
        }
        // Rows ending with the addon replace the matches if any exist. Then the requested language
        // is preferred, falling back to all rows when none match it.
        ArrayList alNew = new ArrayList(1);
        PostalCode p = null;
        if (addonCode != null && 
            addonCode.trim().length() > 0) {
            for (int i = 0; i < al.size(); i++) {
                p = (PostalCode)al.get(i);
                if (p.postalCode.endsWith(addonCode)) {
                    addToResult(alNew, p);
                }
            }
        }
        if (alNew.size() > 0) {
            al = alNew;
            alNew = new ArrayList(1);
        }
        for (int i = 0; i < al.size(); i++) {
            p = (PostalCode)al.get(i);
            if (p.languageCode.equals(languageCode) || 
            languageCode == null) {
            addToResult(alNew, p);
            }
        }
        if (alNew.size() == 0) {
            for (int i = 0; i < al.size(); i++) {
            p = (PostalCode)al.get(i);
                addToResult(alNew, p);
            }
        }    
        return alNew;
    }

    public boolean isValid() {
        return this.isValid;
    }
    public static 
    void addToResult(ArrayList al, PostalCode pc) {
        PostalCode p = null;
        for (int i = 0; i < al.size(); i++) {
            p = (PostalCode)al.get(i);
            if (p.municipalityId == pc.municipalityId && 
            p.settlementId == pc.settlementId &&
            p.regionId == pc.regionId &&
            p.dca == pc.dca &&
            p.languageCode.equals(pc.languageCode)) {
                return;
            }
        }
        al.add(pc);
    }
}
