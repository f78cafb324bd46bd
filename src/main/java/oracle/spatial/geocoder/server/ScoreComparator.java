package oracle.spatial.geocoder.server;

import java.util.Comparator;

class ScoreComparator implements Comparator {
  public int compare(Object o1, Object o2) {
    if (o1 instanceof Road && o2 instanceof Road) {
      return (((Road)o1).matchScore > ((Road)o2).matchScore) ? -1 : 1;
    }else  if (o1 instanceof Intersection && o2 instanceof Intersection) {
      return (((Intersection)o1).matchScore > ((Intersection)o2).matchScore) ? -1 : 1;
    } else if (o1 instanceof POI && o2 instanceof POI){
      return (((POI)o1).matchScore > ((POI)o2).matchScore) ? -1 : 1;
    }else {
      throw new ClassCastException("Only Road and Intersection are supported for sorting!");
    }
  }
}
