/*
 * Decides which side of a road a house number lies on and how far along that side's address range
 * it falls, as a fraction from 0 to 1. Numbers with letters or separators are split into
 * alternating integer and text runs, compared position by position with base-256 weighting, and
 * placed between the range's start and end. setHNPercentAndSideOnRoad is the entry point and
 * writes side, percent, houseNumber and houseNumber2 onto the Road it is given. getHouseNumberAt
 * maps a side's range and a fraction back to a number.
 */
package oracle.spatial.geocoder.server;

import java.util.ArrayList;

/**
 * Holds only static methods and no fields, so every result is either returned or written onto the
 * Road that is passed in.
 */
class HouseNumberHelper
{

  /**
   * Returns the suffix that starts at the first non-digit, so "12A" gives "A". A null input, an
   * empty string and an all-digit string such as "123" all give null.
   */
  private static String getHouseNumberPart2(String houseNumber)
  {
    if (houseNumber==null) return null;
    int i=0;
    for (; i<houseNumber.length(); i++)
    {
      if (!Character.isDigit(houseNumber.charAt(i)))
        break;
    }
    if (i>=0 && i<houseNumber.length())
      return houseNumber.substring(i);
    return null;
  } 


  /**
   * Each digit run becomes an Integer and each other run becomes a String with hyphens, slashes
   * and spaces removed; a run left empty is dropped. "12-B4" traces to [12, "B", 4], and "12-4"
   * gives [12, 4]. Null input gives null, and a digit run too large for int makes the Integer
   * constructor throw NumberFormatException.
   */
  private static ArrayList splitHouseNumber2(String houseNumber)
  {
    ArrayList houseNumberPartList = new ArrayList(4);           
    if (houseNumber==null)
      return null;                          
    int i, lastIndex = 0;
    boolean inDigit=false;
    for (i=0; i<houseNumber.length(); i++)
    {
      if (Character.isDigit(houseNumber.charAt(i)))
      {
        if (!inDigit)
        {
          inDigit = true;
          if (i > lastIndex)
          {
            String part = houseNumber.substring(lastIndex, i).trim().replaceAll("-", "").replaceAll("/", "").replaceAll(" ", "");
            if (part.length()>0)
              houseNumberPartList.add(part);
            lastIndex = i;
          }
        }
      }
      else
      {
        if (inDigit)
        {
          inDigit = false;
          if (i > lastIndex)
          {
            houseNumberPartList.add(new Integer(houseNumber.substring(lastIndex, i)));
            lastIndex = i;
          }
        }
      }
    }
                
    // The loop only closes a run when the other kind begins, so the last run is flushed here.
    if (inDigit)
    {
      if (i > lastIndex)
        houseNumberPartList.add(new Integer(houseNumber.substring(lastIndex, i)));
    }
    else if (i>lastIndex)
    {
      String part = houseNumber.substring(lastIndex, i).trim().replaceAll("-", "").replaceAll("/", "").replaceAll(" ", "");
      if (part.length()>0)
        houseNumberPartList.add(part);
    }
          
    return houseNumberPartList;
  }

  // get the element value (either integer or char)
  private static int getElementValue(Object elem)
  {
    if (elem instanceof Integer)
      return ((Integer)elem).intValue();
    // Strings in these lists come from splitHouseNumber2, which never stores an empty one, so
    // charAt(0) always has a character to read.
    return ((String)elem).charAt(0);
  }


  /**
   * Two Integers are subtracted. Two Strings fold their per-character differences over the shared
   * prefix in base 256, so "A" against "C" gives -2. With mixed types, the String ranks above the
   * Integer by its first character's code.
   */
  private static double getDiffValue(Object elem1, Object elem2)
  {
    double diffValue = 0.0;
      if (elem1 instanceof Integer && elem2 instanceof Integer)
        return ((Integer)elem1).intValue() - ((Integer)elem2).intValue();
      else
      if (elem1 instanceof String && elem2 instanceof String)
      {
        String str1 = (String)elem1;
        String str2 = (String)elem2;
        int i = 0;


        for (i = 0; i < str1.length(); i++)
        {
          if (i < str2.length())
          {
            diffValue = diffValue*256.0 + str1.charAt(i)-str2.charAt(i);
          }
          else
          {
            // When the shared prefix is equal, a longer str1 wins by its first extra character, so
            // "AB" against "A" gives 'B', which is 66.
            if (diffValue==0)
              diffValue = str1.charAt(i);
            break;
          }
        }

        // This is the mirror case, where str2 is longer and the result is negated.
        if (diffValue==0 && str2.length()>i)
          diffValue = -str2.charAt(i);
        return diffValue;
      }
      else
      {
        if (elem1 instanceof String)
          return (double)getElementValue(elem1);
        else // (elem2 instanceof String) 
          return -(double)getElementValue(elem2);
      }
  }

  /**
     Return the difference of two housenumber2s. 
     Return values:
       <0: hn1 < hn2
       >0: hn1 > hn2
  */
  private static double compareHouseNumber2Array(ArrayList hn1, ArrayList hn2, ArrayList compareVector)
  {
    // A position flagged true must hold equal elements in both lists, or -1.0 is returned, and it
    // adds nothing to value. An unflagged position shifts value by 256 and adds getDiffValue. For
    // start [12,"A"] and end [12,"D"] with flags [true,false], the result is 'A'-'D' = -3.
    double value = 0.0;
    int i;
    for (i=0; i<hn1.size(); i++)
    {
      if (i >= compareVector.size())
        return -1.0;
      if (((Boolean)compareVector.get(i)).booleanValue())
      {
        if (i>=hn2.size())
          return -1.0;
        if (!hn1.get(i).equals(hn2.get(i)))
          return -1.0;
      }
      else
      {
        // When hn2 runs out first, the extra hn1 element's own value decides the result and the
        // walk stops.
        if (i>=hn2.size()) 
        {
          value = value * 256.0 + getElementValue(hn1.get(i));
          return value;
        }
        value = value * 256.0 + getDiffValue(hn1.get(i), hn2.get(i));
      }    
    }
    // When hn2 is longer, its next element counts against hn1.
    if (i < hn2.size())
      value = value*256.0 - getElementValue(hn2.get(i)); 

    return value;
  }

  /**
   * Returns true only when all three lists have the same length and each hn2Vec element matches
   * the hnStart element at that position in type and, for Strings, in length. The per-position
   * checks look at hnStart only.
   */
  private static boolean houseNumber2sAreComparable(ArrayList hnStart, ArrayList hnEnd, ArrayList hn2Vec)
  {
    int i;
    if ((hnStart!=null && hnEnd!=null) || hn2Vec==null)
    { 

      if (hnStart.size() != hnEnd.size() || hnStart.size() != hn2Vec.size())
        return false;
      for (i=0; i<hn2Vec.size(); i++)
      {
        if (hn2Vec.get(i) instanceof String && hnStart.get(i) instanceof Integer ||
            hn2Vec.get(i) instanceof Integer && hnStart.get(i) instanceof String)
          return false;
        if (hn2Vec.get(i) instanceof String && hnStart.get(i) instanceof String && ((String)hn2Vec.get(i)).length() != ((String)hnStart.get(i)).length())
          return false;
      }
      return true;
    }
    return false;
  }


  // flags, element by element, whether hn11 and hn12 are equal; the extra elements of the longer list are flagged false
  private static ArrayList getCompareVector(ArrayList hn11, ArrayList hn12)
  {
    ArrayList compareVector = new ArrayList(hn11.size());
    if (hn11.size()>hn12.size()) // hn11 must contain smaller number of elements than hn12
    {
      ArrayList hnTemp;         
      hnTemp = hn11;
      hn11 = hn12;
      hn12 = hnTemp;
    }
    int i;
    for (i=0; i<hn11.size(); i++)
    {
      if (hn11.get(i).equals(hn12.get(i)))
        compareVector.add(new Boolean(true));
      else compareVector.add(new Boolean(false));
    }
    // Called from getHouseNumberPercentage, the two lists already have equal sizes, so this loop
    // adds nothing there.
    for (i=hn11.size(); i<hn12.size(); i++)
      compareVector.add(new Boolean(false));
    return compareVector;
  }



  /**
   * Returns where the number lies between the side's start and end, from 0 to 1, or -1.0 when it
   * lies outside the range or cannot be compared.
   */
  private static double getHouseNumberPercentage(int houseNumber, String houseNumber2, 
	int leftStart, int leftEnd, String leftStart2, String leftEnd2)
  {
    double housePercent = -1.0;
    // Two inputs pass this check: a purely alphanumeric number, where houseNumber and both ends
    // are not positive and houseNumber2 is given, or a positive number inside the range taken in
    // either direction.
    if (!((houseNumber<=0 && leftStart<=0 && leftEnd<=0 && houseNumber2!=null) || (houseNumber>0 && 
        houseNumber >= Math.min(leftStart,leftEnd) && houseNumber <= Math.max(leftStart, leftEnd))))
      return -1.0;

    if (leftStart==leftEnd || houseNumber2!=null)
    {
      if (houseNumber2!=null)
      {
        // A null range string splits to null and then fails the comparability check, so that side
        // yields -1.0.
        ArrayList hnStart = splitHouseNumber2(leftStart2);
        ArrayList hnEnd = splitHouseNumber2(leftEnd2);
        ArrayList hnMas = splitHouseNumber2(houseNumber2);
        if (!houseNumber2sAreComparable(hnStart, hnEnd, hnMas))
          return -1.0;
        ArrayList compareVector = getCompareVector(hnStart, hnEnd);
        double diff = compareHouseNumber2Array(hnStart, hnEnd, compareVector);
        double diff1 = compareHouseNumber2Array(hnStart, hnMas, compareVector);
        double diff2 = compareHouseNumber2Array(hnEnd, hnMas, compareVector);
        // The number must fall between start and end. With start [12,"A"], end [12,"D"] and input
        // [12,"B"], diff is -3, diff1 is -1 and diff2 is 2, which gives -1/-3, about 0.33.
        if (diff<0)
        {
          if (diff1<=0 && diff2>=0)
            housePercent = diff1/diff;
          else
            return -1.0;
        }
        else if (diff>0)
        {
          if (diff1>=0 && diff2<=0)
            housePercent = diff1/diff;
          else 
            return -1.0;
        }
        else //diff == 0
        {
          if (diff1==0 && diff2==0) // houseNumber is same as leftStart and leftEnd
            housePercent = 0.5;
          else
            return -1.0;
        }
        return housePercent;
      }
      else
      {
        // A numeric number on a single-point range takes the middle.
        return 0.5;
      }
    }
    else 
    {
      // Direction does not matter here: start 200, end 100 and number 120 give |-80/-100| = 0.8.
      housePercent = Math.abs((houseNumber-leftStart)*1.0/(leftEnd-leftStart));
    }
    return housePercent;
  }

  /**
   * Parity comes from the last digit in houseNumber2, so "12B" is even. With no digit there, or no
   * houseNumber2, houseNumber decides, and a negative odd value gives -1 from %, which counts as
   * odd.
   */
  private static boolean isHouseNumberEven(int houseNumber, String houseNumber2)
  {
    int hn =0;
    int i;

    if (houseNumber2==null)
      return (houseNumber % 2 == 0);
    else
    {
      for (i=houseNumber2.length()-1; i>=0; i--)
      {
        if (Character.isDigit(houseNumber2.charAt(i)))
        {
          hn = Character.digit(houseNumber2.charAt(i), 10);
          return (hn%2 == 0);
        }
      }
      return (houseNumber % 2 == 0); 
    }
  }


  /**
   * Returns null unless a side was chosen and that side has an alphanumeric start. Otherwise the
   * caller's houseNumber2 is preferred over the side's start value.
   */
  private static String getMatchedHouseNumber2(String inputHouseNumber2, Road road)
  {
    if (road.percent < 0) return null;
    String matchedHouseNumber2 = null;
    if (road.side=='L')
    {
      if (road.leftStartHouseNumber2==null) return null;
    }
    else 
    {
      if (road.rightStartHouseNumber2==null) return null;
    }

    matchedHouseNumber2 = (road.side=='L')?road.leftStartHouseNumber2:road.rightStartHouseNumber2;
    if (inputHouseNumber2!=null) return inputHouseNumber2;
    return matchedHouseNumber2;
    
  }


  public static void setHNPercentAndSideOnRoad(int houseNumber, String houseNumber2, Road road)
  {
    double pLeft = -1.0;
    double pRight = -1.0;
    // The reset comes first so that the early return below leaves the road with no side and a
    // negative percent.
    road.side = ' ';
    road.percent = -1;

    if (!(houseNumber>0 || houseNumber2 != null)) return;

    pLeft = getHouseNumberPercentage(houseNumber, houseNumber2, road.leftStartHouseNumber, 
        road.leftEndHouseNumber, road.leftStartHouseNumber2, road.leftEndHouseNumber2);

    pRight =  getHouseNumberPercentage(houseNumber, houseNumber2, road.rightStartHouseNumber,
        road.rightEndHouseNumber, road.rightStartHouseNumber2, road.rightEndHouseNumber2);

    // Sides are tried in priority order, and each later test runs only while side is still blank:
    // left with scheme "M", right with "M", then left and right whose "E" or "O" scheme matches
    // the number's parity. A side also needs a percentage of 0 or more.
    if (road.leftAddressScheme!=null && road.leftAddressScheme.equals("M") && pLeft >= 0)
    {
      road.side = 'L';
      road.percent = pLeft;
    }
    if (road.side == ' ' &&  road.rightAddressScheme!=null && road.rightAddressScheme.equals("M") && pRight >= 0)
    {
      road.side = 'R';
      road.percent = pRight;
    }

    boolean houseNumberIsEven = isHouseNumberEven(houseNumber, houseNumber2);

    if (road.side == ' ' && (houseNumberIsEven && road.leftAddressScheme!=null && road.leftAddressScheme.equals("E") ||
                             !houseNumberIsEven && road.leftAddressScheme!=null && road.leftAddressScheme.equals("O")) && pLeft >= 0)
    { 
      road.side = 'L';
      road.percent = pLeft;
    }

    if (road.side == ' ' && (houseNumberIsEven && road.rightAddressScheme!=null && road.rightAddressScheme.equals("E") ||
                             !houseNumberIsEven && road.rightAddressScheme!=null && road.rightAddressScheme.equals("O")) && pRight >= 0)
    {
      road.side = 'R';
      road.percent = pRight;
    }
		
    if (road.percent >= 0)
    {
      road.houseNumber = houseNumber;
      road.houseNumber2 = getMatchedHouseNumber2(houseNumber2, road); 
    }
    else 
    {
      // Here houseNumber -1 marks the failed match, and road.houseNumber2 is not changed.
      road.houseNumber = -1;
    }
  }

  /**
     Return the house number at percent along a side's range, the inverse of
     setHNPercentAndSideOnRoad: odd ('O') and even ('E') schemes step by two
     from the start of the range, mixed ('M') by one; -1 if the side has no range.
  */
  static int getHouseNumberAt(int start, int end, String scheme, double percent)
  {
    // A range with only one non-positive end still goes on to the calculation.
    if (start <= 0 && end <= 0) return -1;
    int step = ("O".equals(scheme) || "E".equals(scheme)) ? 2 : 1;
    // Rounding whole steps keeps start's parity. From 101 to 199 with "O" at 0.5, this gives 101 +
    // 2*round(24.5) = 151. From 199 to 101 at 0.25, it gives 199 + 2*round(-12.25) = 175.
    return start + step*(int)Math.round(percent*(end-start)/step);
  }

}
