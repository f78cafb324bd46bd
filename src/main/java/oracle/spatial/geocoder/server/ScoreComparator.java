/*
 * Sorts Road, Intersection or POI candidates by descending matchScore; swapping the arguments to
 * Integer.compare puts scores 90, 70 in that order. Mixed or other types throw ClassCastException.
 */
package oracle.spatial.geocoder.server;

import java.util.Comparator;

class ScoreComparator implements Comparator {
  public int compare(Object o1, Object o2) {
    if (o1 instanceof Road && o2 instanceof Road) {
      return Integer.compare(((Road)o2).matchScore, ((Road)o1).matchScore);
    }else  if (o1 instanceof Intersection && o2 instanceof Intersection) {
      return Integer.compare(((Intersection)o2).matchScore, ((Intersection)o1).matchScore);
    } else if (o1 instanceof POI && o2 instanceof POI){
      return Integer.compare(((POI)o2).matchScore, ((POI)o1).matchScore);
    }else {
      throw new ClassCastException("Only Road and Intersection are supported for sorting!");
    }
  }
}
