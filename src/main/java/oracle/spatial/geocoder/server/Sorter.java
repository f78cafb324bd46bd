package oracle.spatial.geocoder.server;

import java.util.ArrayList;

/**
 * Hands out roads, intersections or POIs by descending match score;
 * equal scores keep their order.
 */
class Sorter
{
  private ArrayList items = null;
  private int next = 0;

  Sorter(ArrayList list)
  {
    ScoreComparator comparator = new ScoreComparator();
    items = new ArrayList(list.size());
    for (int i = 0; i < list.size(); i++)
    {
      int j = items.size();
      while (j > 0 && comparator.compare(list.get(i), items.get(j-1)) < 0)
        j--;
      items.add(j, list.get(i));
    }
  }

  boolean hasNext()
  {
    return next < items.size();
  }

  /** @return the next best item, null after the last */
  Object getNext()
  {
    return hasNext() ? items.get(next++) : null;
  }
}
