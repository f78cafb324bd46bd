/*
 * Turns a point into the nearest address. It picks a country profile, queries the nearest road
 * segment within 500 meters together with its road, projects the point onto the segment's line to
 * get the side and the fraction along it, interpolates a house number from that side's range,
 * resolves the settlement or municipality area, and converts the road into the returned address.
 * The configuration supplies the connection for the query, which is released again after that one
 * query. When no segment is found the result is an unmatched address with match code 100.
 */
package oracle.spatial.geocoder.server;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.util.Logger;

/**
 * Finds the address nearest to a point: the nearest road segment, the point
 * projected on it, the house number there on that side of the road.
 */
public class ReverseGeocoder
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.ReverseGeocoder");

  /** meters from the point within which a road segment is looked for */
  static final int SEARCH_DISTANCE = 500;

  private GeocoderConfig config = null;
  private CountryProfileList profiles = null;

  public ReverseGeocoder(GeocoderConfig config)
  {
    // Builds its own profile list from the same configuration.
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
   * @param in the point: coordinates[0] longitude, [1] latitude, taken in the SRID of
   * the country's data; the country if known
   * @return the nearest address, or an unmatched one (match code 100) with the input's id
   */
  public GeocoderAddress reverseGeocode(GeocoderAddress in) throws LBSException
  {
    // The input must carry at least two coordinates, or this fails before any lookup.
    double x = in.coordinates[0];
    double y = in.coordinates[1];
    CountryProfile cp = null;
    // A non-blank country name takes precedence; otherwise the country is looked up from the
    // point.
    if (in.country != null && in.country.trim().length() > 0)
      cp = profiles.getCountryProfile(in.country);
    else
      cp = profiles.getCountryProfile(x, y);
    // When only one country is loaded, it is used whenever the lookup by name or point fails.
    if (cp == null && profiles.getCountryList().size() == 1)
      cp = profiles.getCountryProfile((String)profiles.getCountryList().get(0));
    if (cp == null)
    {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "ReverseGeocoder.reverseGeocode(GeocoderAddress)";
      ge.severityLevel = 90;
      ge.description = "Cannot find the country profile for " + in.country;
      throw ge;
    }

    Road road = new Road(cp, null, Boolean.TRUE);
    // The query is skipped when the road reports no segment table, and in that case, as when no
    // segment lies within SEARCH_DISTANCE, an unmatched address is returned.
    if (!road.roadSegmentTable || !findNearestSegment(cp, road, x, y))
    {
      // The unmatched result carries only the input's id, match code 100 and an empty error
      // message.
      GeocoderAddress out = new GeocoderAddress();
      out.id = in.id;
      out.matchCode = 100;
      out.errorMessage = new StringBuffer("");
      return out;
    }

    // Projection must come first, because it sets the side and percent that the house number
    // lookup reads.
    projectOnRoad(road, x, y);
    // 'L' uses the left range; any other side, which projectOnRoad sets to 'R', uses the right
    // range.
    if (road.side == 'L')
      road.houseNumber = HouseNumberHelper.getHouseNumberAt(road.leftStartHouseNumber,
        road.leftEndHouseNumber, road.leftAddressScheme, road.percent);
    else
      road.houseNumber = HouseNumberHelper.getHouseNumberAt(road.rightStartHouseNumber,
        road.rightEndHouseNumber, road.rightAddressScheme, road.percent);

    // the area as GenericGeocoder.setRoadArea finds it
    ArrayList areas = null;
    // A settlement id takes precedence over a municipality id; when both are 0 or resolution
    // yields nothing, an empty AdminArea is used.
    if (road.settlementId > 0)
      areas = new Settlement(cp, road.settlementId, road.dca, road.languageCode).resolve();
    else if (road.municipalityId > 0)
      areas = new Municipality(cp, road.municipalityId, road.dca, road.languageCode).resolve();
    if (areas != null && areas.size() > 0)
      road.area = (AdminArea)areas.get(0);
    else
      road.area = new AdminArea();

    // A fixed match vector is stored and the match code is derived from it by Road.getMatchCode.
    road.matchVector = "????#ENUT?B281CP?";
    road.matchCode = Road.getMatchCode(new StringBuffer(road.matchVector));
    return road.toAddress(cp, in);
  }

  /**
   * reads the road segment nearest to the point, and its road, into the road
   *
   * @return false if no segment is within SEARCH_DISTANCE
   */
  private boolean findNearestSegment(CountryProfile cp, Road road, double x, double y)
    throws LBSException
  {
    // The point expression appears twice in the query, once in the distance column and once in the
    // filter, so x and y are bound twice, as parameters 1–2 and then 3–4.
    String point = "MDSYS.SDO_GEOMETRY(2001, " + cp.getSridInt() + ", MDSYS.SDO_POINT_TYPE(";
    // The reads below depend on this column order, and ordering by dist makes the first row the
    // nearest segment.
    String sql = "select s.ROAD_SEGMENT_ID, s.ROAD_ID, s." + cp.getPartitionKeyColumnName() +
      ", s.GEOMETRY.sdo_ordinates, s.L_ADDR_SCHEME, s.R_ADDR_SCHEME, s.L_START_HN, s.L_END_HN, " +
      "s.R_START_HN, s.R_END_HN, r.LANG_CODE, r.NAME, r.BASE_NAME, r.PREFIX, r.SUFFIX, " +
      "r.STYPE_BEFORE, r.STYPE_AFTER, r.STYPE_ATTACHED, r.POSTAL_CODE, r.SETTLEMENT_ID, " +
      "r.MUNICIPALITY_ID, r.PARENT_AREA_ID, r.COUNTRY_CODE_2, " +
      "SDO_GEOM.SDO_DISTANCE(s.GEOMETRY, " + point + ":1, :2, NULL), NULL, NULL), 0.05, 'unit=M') dist " +
      "from " + cp.getRoadSegmentTableName() + " s, " + cp.getRoadTableName() + " r " +
      "where SDO_WITHIN_DISTANCE(s.GEOMETRY, " + point + ":3, :4, NULL), NULL, NULL), 'distance=" +
      SEARCH_DISTANCE + " unit=M') = 'TRUE' and r.ROAD_ID = s.ROAD_ID and r." +
      cp.getPartitionKeyColumnName() + " = s." + cp.getPartitionKeyColumnName() + " order by dist";
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      conn = config.getConnection();
      ps = conn.prepareStatement(sql);
      ps.setDouble(1, x);
      ps.setDouble(2, y);
      ps.setDouble(3, x);
      ps.setDouble(4, y);
      rs = ps.executeQuery();
      // With no row the method returns false; the finally block still closes everything.
      if (!rs.next())
        return false;
      road.segmentId = rs.getLong(1);
      road.roadId = rs.getLong(2);
      road.dca = rs.getInt(3);
      Array ordinates = rs.getArray(4);
      // The ordinates come back as BigDecimal values and are copied into doubles as x,y pairs for
      // projectOnRoad.
      BigDecimal[] tmpOrdinates = (BigDecimal[])ordinates.getArray();
      road.ordinates = new double[tmpOrdinates.length];
      for (int i = 0; i < tmpOrdinates.length; i++)
        road.ordinates[i] = tmpOrdinates[i].doubleValue();
      road.leftAddressScheme = rs.getString(5);
      road.rightAddressScheme = rs.getString(6);
      road.leftStartHouseNumber = rs.getInt(7);
      road.leftEndHouseNumber = rs.getInt(8);
      road.rightStartHouseNumber = rs.getInt(9);
      road.rightEndHouseNumber = rs.getInt(10);
      road.languageCode = rs.getString(11);
      road.streetName = rs.getString(12);
      road.baseName = rs.getString(13);
      road.streetPrefix = rs.getString(14);
      road.streetSuffix = rs.getString(15);
      road.streetTypeBefore = rs.getString(16);
      road.streetTypeAfter = rs.getString(17);
      road.streetTypeAttached = rs.getString(18);
      road.postalCode = rs.getString(19);
      road.settlementId = rs.getLong(20);
      road.municipalityId = rs.getLong(21);
      road.parentAreaId = rs.getLong(22);
      road.countryCode = rs.getString(23);
      return true;
    }
    catch (Exception e)
    {
      // Any failure, including SQL errors and cast errors, is logged and rethrown as a
      // GeocoderException with severity 60 carrying the original message.
      log.error(e);
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "ReverseGeocoder.findNearestSegment";
      ge.severityLevel = 60;
      ge.description = e.getMessage();
      throw ge;
    }
    finally
    {
      // Each close has its own try so that one failing close does not skip the others; the
      // connection goes back through config.release.
      try { if (rs != null) rs.close(); } catch (Exception e) { log.error(e); }
      try { if (ps != null) ps.close(); } catch (Exception e) { log.error(e); }
      try { if (conn != null) config.release(conn); } catch (Exception e) { log.error(e); }
    }
  }

  /**
   * projects the point on the road's line: sets the projected point, the
   * fraction of the line's length before it (as Road measures percent) and
   * the side of the line the point is on, in the line's direction
   */
  static void projectOnRoad(Road road, double x, double y)
  {
    // Example: for the line (0,0),(10,0),(10,10) and the point (12,5), the first segment clamps t
    // to 1, giving (10,0) at a squared distance of 29. The second segment gives t 0.5 and (10,5)
    // at a squared distance of 4, so along is 15 of a length of 20, the percent is 0.75, and the
    // side value 0*5−10*2 = −20 makes the side 'R'.
    double[] c = road.ordinates;
    double length = 0, best = Double.MAX_VALUE, along = 0;
    // Needs at least two vertices; with fewer, percent becomes 0 and the side and location are
    // left unchanged.
    for (int i = 2; i + 1 < c.length; i += 2)
    {
      double dx = c[i] - c[i-2], dy = c[i+1] - c[i-1];
      double d = Math.sqrt(dx*dx + dy*dy);
      // A zero-length segment uses t 0 to avoid dividing by zero, and t is clamped so the
      // projection stays on the segment.
      double t = (d == 0) ? 0 : Math.max(0, Math.min(1, ((x - c[i-2])*dx + (y - c[i-1])*dy) / (d*d)));
      double px = c[i-2] + t*dx, py = c[i-1] + t*dy;
      double dist = (x - px)*(x - px) + (y - py)*(y - py);
      if (dist < best)
      {
        best = dist;
        along = length + t*d;
        road.locLongitude = px;
        road.locLatitude = py;
        // The sign of the cross product of the segment direction and the point's offset gives the
        // side: positive is left of the direction of travel.
        road.side = (dx*(y - c[i-1]) - dy*(x - c[i-2]) > 0) ? 'L' : 'R';
      }
      length += d;
    }
    // Zero total length gives percent 0 instead of a division by zero.
    road.percent = (length == 0) ? 0 : along / length;
  }
}
