/*
 * Checks how a point is projected onto a road's polyline and how house numbers are interpolated
 * along each side. The Roads are built with null arguments, and their fields are set by hand.
 */
package oracle.spatial.geocoder.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules reverse geocoding rests on: the point projected on the road, the side,
 * the house number at that place.
 */
public class ReverseGeocoderTest
{
  @Test
  public void projectionAndSide()
  {
    Road road = new Road(null, (oracle.spatial.geocoder.parser.AddressFormat)null);
    // The polyline (0,0)-(4,0)-(4,4) is 8 long. (2,1) projects to (2,0), giving 2/8 = 0.25 on the
    // left. (5,3) projects to (4,3), giving 7/8 = 0.875 on the right. (-1,-1) clamps to the start,
    // giving 0.
    road.ordinates = new double[] {0, 0, 4, 0, 4, 4};
    ReverseGeocoder.projectOnRoad(road, 2, 1);
    assertEquals(0.25, road.percent, 1e-9);
    assertEquals(2, road.locLongitude, 1e-9);
    assertEquals(0, road.locLatitude, 1e-9);
    assertEquals('L', road.side);
    ReverseGeocoder.projectOnRoad(road, 5, 3);
    assertEquals(0.875, road.percent, 1e-9);
    assertEquals(4, road.locLongitude, 1e-9);
    assertEquals('R', road.side);
    ReverseGeocoder.projectOnRoad(road, -1, -1);
    assertEquals(0, road.percent, 1e-9);
  }

  @Test
  public void houseNumberKeepsTheSidesSchemeAndRange()
  {
    // The odd side 101..199 at 0.5 gives 150, raised to the odd 151. The even side at 0.5102 gives
    // 150. A reversed range at 0 gives its start, 198. Scheme M gives 100 + 49 = 149. An empty
    // range gives -1.
    assertEquals(151, HouseNumberHelper.getHouseNumberAt(101, 199, "O", 0.5));
    assertEquals(150, HouseNumberHelper.getHouseNumberAt(100, 198, "E", 0.5102));
    assertEquals(198, HouseNumberHelper.getHouseNumberAt(198, 100, "E", 0));
    assertEquals(149, HouseNumberHelper.getHouseNumberAt(100, 198, "M", 0.5));
    assertEquals(-1, HouseNumberHelper.getHouseNumberAt(0, 0, "O", 0.5));

    Road road = new Road(null, (oracle.spatial.geocoder.parser.AddressFormat)null);
    road.leftStartHouseNumber = 101;
    road.leftEndHouseNumber = 199;
    road.leftAddressScheme = "O";
    road.rightStartHouseNumber = 100;
    road.rightEndHouseNumber = 198;
    road.rightAddressScheme = "E";
    // Round trip over every number from 100 to 199: the side and percent set for hn must
    // interpolate back to hn on that side.
    for (int hn = 100; hn <= 199; hn++)
    {
      HouseNumberHelper.setHNPercentAndSideOnRoad(hn, null, road);
      assertEquals(hn, road.side == 'L'
        ? HouseNumberHelper.getHouseNumberAt(101, 199, "O", road.percent)
        : HouseNumberHelper.getHouseNumberAt(100, 198, "E", road.percent));
    }

    // 151A on a side whose letters run from A to AB: the longer end is compared with the shorter A
    road.leftStartHouseNumber2 = "A";
    road.leftEndHouseNumber2 = "AB";
    // With the A-to-AB letters on the left side, 151A is placed on the left at the start of the
    // road.
    HouseNumberHelper.setHNPercentAndSideOnRoad(151, "A", road);
    assertEquals('L', road.side);
    assertEquals(0, road.percent, 1e-9);
  }
}
