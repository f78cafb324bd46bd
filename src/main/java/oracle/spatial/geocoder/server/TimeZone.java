/*
 * Finds the time zone and offset whose geometry in gc_timezone contains or covers a geocoded point
 * and stores both on the result.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

public class TimeZone
{

	private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.TimeZone");
	CountryProfile countryProfile = null;
	/**
	 * Default SRID taken from the profile, used unless the coordinates carry a third value.
	 */
	String srid = "0";

	public TimeZone(CountryProfile countryProfile)
	{
		this.countryProfile = countryProfile;
		srid = countryProfile.getSrid();
	}

	public void setTimeZone(GeocoderAddress result)
		throws GeocoderException
	{

		Connection conn;
		conn = null;
		String srid = this.srid;
		// A third coordinate is treated as the SRID and formatted with Double.toString, so a value
		// of 8307 appears as 8307.0 in the query.
		if (result.coordinates.length == 3)
		{
			srid = Double.toString(result.coordinates[2]);
		}
		// Builds a two-dimensional point geometry (gtype 2001) from x and y; only the first
		// matching zone row is read.
		String sql = "select tz, offset from gc_timezone a where sdo_relate(a.geom, MDSYS.SDO_GEOMETRY(" +
		             2001 + "," + srid + "," + "MDSYS.SDO_POINT_TYPE(" + result.coordinates[0] + "," + result.coordinates[1] + ", NULL),NULL,NULL), 'mask=" +
		             "CONTAINS+COVERS" + "')='TRUE'";
		Statement stmt = null;
		ResultSet rset = null;
		GeocoderException e = null;
		String timeZone = "";
		String timeOffset = "";
		try
		{
			conn = countryProfile.getConfig().getConnection();
			stmt = conn.createStatement();
			rset = stmt.executeQuery(sql);

			// With no matching zone, both values stay empty strings and are still stored.
			if (rset.next())
			{
				timeZone = rset.getString(1);
				timeOffset = rset.getString(2);
			}
		} catch (Exception ex)
		{
			// The failure is held until the end of finally, so resources are released before it is
			// thrown and the result is left unchanged.
			e = new GeocoderException();
			e.subComponent = "TimeZone.getTimeZone";
			e.severityLevel = 60;
			e.description = ex.getMessage();
		}
		finally
		{
			if (rset != null)
			{
				try
				{
					rset.close();
					rset = null;
				} catch (Exception ex)
				{
					log.error(ex);
				}
			}


			if (stmt != null)
			{
				try
				{
					stmt.close();
					stmt = null;
				} catch (Exception ex)
				{
					log.error(ex);
				}
			}

			if (conn != null)
			{
				try
				{
					countryProfile.getConfig().release(conn);
					conn = null;
				} catch (Exception ex)
				{
					log.error(ex);
				}
			}

			if (e != null)
			{
				throw e;
			}
		}
		result.setTimeZone(timeZone, timeOffset);
	}
}
