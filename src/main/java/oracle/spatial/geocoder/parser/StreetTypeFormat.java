package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
An instance of this class represents a <code>FormatExpression</code>
limited to street type formats.
*/

public class StreetTypeFormat {

  FormatExpression[] formats = null;
  /**
   * Arrays are parallel to the street type entries in the XML list; index i of each describes the
   * same entry.
   */
  boolean[] seperate = null;
  boolean[] followsBaseName = null;


  /**
  Constructor
  @param root A <code>NodeList</code> containing XML nodes corresponding
              to street type format definitions.
  @param addressFormat An <code>AddressFormat</code> instance 
                       representing XML parsing profile.
  */
  public StreetTypeFormat(NodeList root, AddressFormat addressFormat) throws GeocoderException {
    // A street type format needs at least one entry.
    if( root.getLength() == 0 ){
      GeocoderException exception = new GeocoderException();
      exception.description = "No street type format defined!";
      throw exception;
    }
    formats = new FormatExpression[root.getLength()];
    seperate = new boolean[root.getLength()];
    followsBaseName = new boolean[root.getLength()];
    
    for( int i = 0; i < root.getLength(); i++ ){
      XMLElement item = (XMLElement)root.item(i);
      // Only the exact value "yes" sets a flag; an absent attribute or any other value, including
      // "Yes", gives false.
      if("yes".equals(item.getAttribute("seperate"))) {
        seperate[i] = true;
      } else {
        seperate[i] = false;
      }
      if("yes".equals(item.getAttribute("follows_base_name"))){
        followsBaseName[i] = true;
      } else {
        followsBaseName[i] = false;
      }
      // Each entry needs at least one nested format element, or FormatExpression throws.
      formats[i] = 
        new FormatExpression(item.getChildrenByTagName("format"), addressFormat);
    }
  }

  /**
  Returns the number of word units of input text that are matched with
  street type formats.
  @param text Input text (address)
  @param startIndex Index number of the input text starting from which
                     format matching will start
  @return Number of words matched. -1 If there is no match.
  */
  public int match(String[] text, int startIndex){

    if( formats == null )
      return -1;

    // Entries are tried in definition order, and the first with a positive count wins, so earlier
    // entries take priority.
    for( int i = 0; i < formats.length; i++ ){
      int match = formats[i].match(text, startIndex);
      if( match > 0 )
        return match;
    }
    return -1;
  }

  
  /**
  Checks whether the matched street type follows base name.
  in the street address.
  @param text Input text
  @return <code>true</code> if the street type follows base name.
  */
  public boolean followsBaseName(String text){
    
    if( formats == null )
      return false;

    // The flag comes from the first entry whose formats match the text. No match gives false, the
    // same as an explicit no.
    for( int i = 0; i < formats.length; i++ ){
      String match = formats[i].getMatchedOutput(text);
      if( match != null ){
        return followsBaseName[i];
      }
    }
    
    return false;
  }
  
  
  
  
  /**
  Checks whether the matched output is seperated from base name
  in the street address.
  @param text Input text
  @return <code>true</code> if the street type is to be seperated from the
                            base name in the street address.
  */
  public boolean seperateFromBaseName(String text){
    
    if( formats == null )
      return false;

    // As in followsBaseName, the first matching entry decides, and no match gives false.
    for( int i = 0; i < formats.length; i++ ){
      String match = formats[i].getMatchedOutput(text);
      if( match != null ){
        return seperate[i];
      }
    }
    
    return false;
  }
  
  
  
  
  
  /**
  Returns the number of word units of input text that are matched with this
  format expression.
  @param text Input text (address)
  @param startIndex Index number of the input text starting from which
                     format matching will start
  @return Number of words matched. -1 If there is no match.
  */
  public int matchAndReplace(String[] text, int startIndex){

    if( formats == null )
      return -1;

    // Only the first matching entry rewrites text; an entry that does not match returns -1 and
    // leaves text unchanged.
    for( int i = 0; i < formats.length; i++ ){
      int match = formats[i].matchAndReplace(text, startIndex);
      if( match > 0 )
        return match;
    }
    return -1;
  }


  /**
  Returns the matched output String in the form of a string
  which can be standardized  to unify with the database.
  @param text The string to be tested for match.
  @return The matched part which may match with the database.
          <code>null</code> none of the inside formats matched with text.
  */
  public String getMatchedOutput(String text) {

    if( formats == null )
      return null;

    // The first entry producing a non-null output wins, in definition order.
    for( int i = 0; i < formats.length; i++ ){
      String output = formats[i].getMatchedOutput(text);
      if( output != null )
        return output;
    }
    
    return null;
  }

}
