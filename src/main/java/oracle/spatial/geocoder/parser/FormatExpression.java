package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
Format definitions are represented by three arrays. One for actual 
format and one for exception formats. If an input address matches 
one of the formats in format array and does not match any of the 
format exceptions, then it is a valid postal code format.
*/

public class FormatExpression {

  /**
   * Arrays below are parallel and indexed by the position of the format element in the XML list.
   */
  String[] format = null;
  String[][] exception = null;
  int[] effectiveStart = null;
  int[] effectiveEnd = null;
  int[] addonEffectiveStart = null;
  int[] addonEffectiveEnd = null;
  String[] outputFormat = null;
  String[] addonOutputFormat = null;

  /**
   * Largest word count over all formats, keyword allowances included; it is 0 until initialize
   * runs.
   */
  int maxLength = 0;
  AddressFormat addressFormat = null;
  /**
   * These select which set of range and output fields getMatchedUnit uses.
   */
  final static int MATCH_MAIN_UNIT =  0;
  final static int MATCH_ADDON_UNIT = 1; 

  /**
  Constructor
  @param root An XML NodeList containing information about formats
  */
  public FormatExpression(NodeList root, AddressFormat addressFormat) throws GeocoderException {
    // An empty list is rejected, so every instance holds at least one format.
    if( root.getLength() == 0 ){
      GeocoderException exception = new GeocoderException();
      exception.description = "No format defined!";
      throw exception;
    }
    // addressFormat must be set before initialize, which reads keyword maximum lengths from it
    // while counting format words.
    this.addressFormat = addressFormat;
    initialize(root);
  }

  /**
  Initializes the structure.
  @param root An XML NodeList containing information about formats
  */
  void initialize(NodeList root)
    throws GeocoderException {
    
    format = new String[root.getLength()];
    exception = new String[root.getLength()][];
    effectiveStart = new int[root.getLength()];
    effectiveEnd = new int[root.getLength()];
    outputFormat = new String[root.getLength()];
    addonEffectiveStart = new int[root.getLength()];
    addonEffectiveEnd = new int[root.getLength()];
    addonOutputFormat = new String[root.getLength()];

    for( int i = 0; i < root.getLength(); i++ ){
      XMLElement item = (XMLElement)root.item(i);
      // Read exceptions.
      NodeList exceptions = item.getChildrenByTagName("exception");
      // exception[i] stays null when the format has no exception children; getMatchedUnit treats
      // null as no exceptions.
      if( exceptions.getLength() > 0 ) {
        exception[i] = new String[exceptions.getLength()];
        for( int j = 0; j < exceptions.getLength(); j++ ){
          XMLElement exception = (XMLElement)exceptions.item(j);
          this.exception[i][j] = exception.getAttribute("form");
        }
      }

      // Read format.
      format[i] = item.getAttribute("form");
      if( format[i] == null || format[i].trim().length() == 0 ) {
        GeocoderException exception = new GeocoderException();
        exception.description = "Empty postal code format String";
        throw exception;
      }
      format[i] = format[i].trim();
      // Get the max length of this format form.
      int currentFormatLength = getFormatWordCount(format[i]);
      if( currentFormatLength > maxLength ){
        maxLength = currentFormatLength;
      }



      // Read output format attribute.
      outputFormat[i] = item.getAttribute("output");
      // Read effective format boundaries.
      String effective = item.getAttribute("effective");
      // Without an effective attribute the whole format is kept, from position 0 to format length
      // - 1.
      if( effective == null || effective.trim().length() == 0 ){
        effectiveStart[i] = 0;
        effectiveEnd[i] = format[i].length() - 1;
      } else {
        // The range is written "start-end" with zero-based inclusive format positions, e.g. "0-4".
        // A value without '-' or with a non-numeric part makes substring or parseInt throw and is
        // reported as an invalid format. A leading '-' leaves an empty start and fails the same
        // way.
        try{
          effectiveStart[i] =
            Integer.parseInt(effective.substring(0,effective.indexOf("-")));
          effectiveEnd[i] =
            Integer.parseInt(effective.substring(effective.indexOf("-") + 1,
              effective.length()));
        } catch( Exception exc ) {
          GeocoderException exception = new GeocoderException();
          exception.description = "Invalid format.";
          throw exception;
        }
      }

      // Read add-on output format attribute.
      addonOutputFormat[i] = item.getAttribute("addon_output");
      // Read effective add-on format boundaries.
      String addonEffective = item.getAttribute("addon_effective");
      // The default add-on range 0 to -1 copies no text characters, so the add-on result holds
      // only keyword values or addon_output text.
      if( addonEffective == null || addonEffective.trim().length() == 0 ){
        addonEffectiveStart[i] = 0;
        addonEffectiveEnd[i] = -1;
      } else {
        try{
          addonEffectiveStart[i] =
            Integer.parseInt(addonEffective.substring(0,
              addonEffective.indexOf("-")));
          addonEffectiveEnd[i] =
            Integer.parseInt(addonEffective.substring(
              addonEffective.indexOf("-") + 1, addonEffective.length()));
        } catch( Exception exc ) {
          GeocoderException exception = new GeocoderException();
          exception.description = "Invalid format.";
          throw exception;
        }
      }


    }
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

    if( format == null ||
        text == null || text.length == 0 || startIndex >= text.length )
      return -1;

    // Windows from maxLength words down to one are tried, so the longest matching run of words
    // wins.
    for( int k = maxLength - 1; k >= 0 ; k-- ){
      String longestText = "";
      int numberofArrayElements = 0;
      for( int h = startIndex; h < startIndex + k + 1 && h < text.length; h++ ){
        longestText += " " + text[h];
        numberofArrayElements++;
      }
      String match = null;
      // Words are joined with single spaces. A window made only of empty elements, such as ones
      // blanked by an earlier replacement, is skipped.
      if( longestText.trim().length() > 0 )
        match = getMatchedOutput(longestText.trim());
      if( match != null ){
        // Set first array item to the actual match and set
        // the rest to blank string.
        text[startIndex] = match;
        for( int i = startIndex + 1; i < startIndex + k + 1 && i < text.length;
          i++ ){
          text[i] = "";
        }
        // This is the number of elements actually joined, which is less than k + 1 near the end of
        // text.
        return numberofArrayElements;
      }
    }
    return -1;
  }


  /**
  Returns the number of word units of input text that are matched with this
  format expression.
  @param text Input text (address)
  @param startIndex Index number of the input text starting from which
                     format matching will start
  @return Number of words matched. -1 If there is no match.
  */
  public int match(String[] text, int startIndex){

    if( format == null || text == null || text.length == 0 ||
        startIndex >= text.length )
      return -1;


    // Unlike matchAndReplace, k is capped by the words left, and text is never modified.
    for( int k = (Math.min(maxLength,(text.length-startIndex))) - 1 ; k >= 0 ; k-- ){
      String longestText = "";
      int numberofArrayElements = 0;
      for( int h = startIndex; h < startIndex + k + 1 && h < text.length; h++ ){
        longestText += " " + text[h];
        numberofArrayElements++;
      }
      String match = null;
      if( longestText.trim().length() > 0 )
        match = getMatchedOutput(longestText.trim());
      if( match != null ){
        return numberofArrayElements;
      }
    }

    return -1;
  }


  /**
  Returns the matched output String in the form of a string
  which can be standardized to unify with the database.
  @param text The string to be tested for match.
  @return The matched part which may match with the database.
          <code>null</code> none of the inside formats matched with text.
  */
  public String getMatchedOutput(String text) {
    return getMatchedUnit(text, MATCH_MAIN_UNIT);
  }


  /**
  Returns the matched addon output String in the form of a string
  which can be standardized to unify with the database.
  @param text The string to be tested for match.
  @return The matched part which may match with the database.
          <code>null</code> none of the inside formats matched with text.
  */
  public String getMatchedAddonOutput(String text) {
    return getMatchedUnit(text, MATCH_ADDON_UNIT);
  }


  /**
  Returns the matched unit String in the form of a string
  which can be standardized to unify with the database.
  @param text The string to be tested for match.
  @param unitType Whether part of the actual output or add-on
         output is to be matched.
         <code>MATCH_MAIN_UNIT</code> Actual output is to be matched.
         <code>MATCH_ADDON_UNIT</code> Add-on output is to be matched.
  @return The matched part which may match with the database.
          <code>null</code> none of the inside formats matched with text.
  */
  public String getMatchedUnit(String text, int unitType) {

    String output = null;

    if( format == null || text == null || text.trim().length() == 0 ) {
      return null;
    }

    for( int i = 0; i < format.length; i++ ) {
      int effective = 0;
      int effectiveEnd = 0;
      String outputFormat = null;
      // Any unitType other than MATCH_MAIN_UNIT selects the add-on fields.
      if (unitType == MATCH_MAIN_UNIT ) {
        effective = effectiveStart[i];
        effectiveEnd = this.effectiveEnd[i];
        outputFormat = this.outputFormat[i];
      } else {
        effective = addonEffectiveStart[i];
        effectiveEnd = this.addonEffectiveEnd[i];
        outputFormat = addonOutputFormat[i];
      }
      output =
        getMatchWithFormat(format[i], text, effective, effectiveEnd, outputFormat);
      // An empty result counts as no match, and the next format is tried. Formats are tried in
      // definition order, and the first one that matches and hits none of its exceptions wins. A
      // null exception row means the format has no exceptions.
      if( output != null && output.length() > 0 ){
        if( exception[i] == null ) {
          return output;
        } else {
          // Test if it matches any of the exceptions.
          int j = 0;
          // Exceptions are matched against the whole text, and only whether a result is non-null
          // counts, even an empty one. The range 0-1 and the null output format therefore do not
          // change the outcome.
          while( j < exception[i].length &&
              getMatchWithFormat(exception[i][j], text, 0, 1, null) == null ) {
            j++;
          }
          if( j >= exception[i].length ) {
            return output;
          }
        }
      }
    }
    return null;
  }

  /**
  Returns the String which is matched with a given form expression.
  @param format Format to be matched with
  @param text Input text
  @param effectiveEnd Part of the format that will be effective
  @return Matched part of the input text. <code>null</code> if given format
          is not matched.
  */
  private String getMatchWithFormat(String format, String text,
    int effectiveStart, int effectiveEnd, String formatPart){
    // Non-data characters of the input string (text) are matched exactly.
    // Conditional characters are matched according to the given format.
    // If the conditions are met then they are removed from the text i.e.,
    // returned String is equal to the text with out the conditional
    // characters.
    StringBuffer matched = new StringBuffer(100);

    int textPointer = 0;
    int formatPointer = 0;
    boolean lastStarMatched = false;
    boolean numeric = false;
    boolean alpha = false;
    boolean alphaNumeric = false;
    boolean whiteSpace = false;
    boolean street_type = false;
    boolean sec_unit = false;
    boolean pobox_keyword = false;
    boolean street_prefix = false;
    boolean street_suffix = false;
    boolean region_keyword = false;
    String myOutput = null;
    // formatPointer may equal format.length() so that a '*' ending the format can keep consuming
    // text. The non-star branch breaks out by itself once the format is used up.
    while( textPointer < text.length() && formatPointer <= format.length() ){
      if( !lastStarMatched ) {
        if( formatPointer == format.length() )
          break;
        char ch = format.charAt(formatPointer++);
        // Pattern checking. (e.g., 000-00)
        if( ch == '0' ) {
          numeric = true;
          alpha = false;
          alphaNumeric = false;
          whiteSpace = false;
          if( !Character.isDigit(text.charAt(textPointer)) ) {
            break;
          }
        // Pattern checking. (e.g., AAA-AA)
        } else if( ch == '1' ) {
          alpha = true;
          numeric = false;
          alphaNumeric = false;
          whiteSpace = false;
          if( !Character.isLetter(text.charAt(textPointer)) ) {
            break;
          }
        // Pattern checking. (e.g., AA0-0A)
        } else if( ch == '2' ) {
          alphaNumeric = true;
          alpha = false;
          numeric = false;
          whiteSpace = false;
          if( !Character.isLetterOrDigit(text.charAt(textPointer)) ) {
            break;
          }
        // Pattern checking. (e.g., A 111 A)
        } else if( ch == '3' ) {
          whiteSpace = true;
          alphaNumeric = false;
          alpha = false;
          numeric = false;
          // Unlike the other codes, '3' accepts any character that is not whitespace.
          if( Character.isWhitespace(text.charAt(textPointer)) ) {
            break;
          }
        // (e.g., 00*-**00 => 001-1100 or 1122-5667)
        } else if( textPointer > 0 && ch == '*' && //authorized only from the second char
          (numeric || alpha || alphaNumeric || whiteSpace ) ) {
          lastStarMatched = true;
          if( numeric ) {
            if( !Character.isDigit(text.charAt(textPointer)) ) {
              // A failed first repetition means the star matched nothing. A trailing star ends the
              // loop; otherwise the same text character is retried against the next format
              // character.
              if( formatPointer == format.length() )
                break;
              lastStarMatched = false;
              continue;
            }
          } else if( alpha ) {
            if( !Character.isLetter(text.charAt(textPointer)) ) {
              if( formatPointer == format.length() )
                break;
              lastStarMatched = false;
              continue;
            }
          } else if( alphaNumeric ) {
            if( !Character.isLetterOrDigit(text.charAt(textPointer)) ) {
              if( formatPointer == format.length() )
                break;
              lastStarMatched = false;
              continue;
            }
          } else if( whiteSpace ) {
            if( Character.isWhitespace(text.charAt(textPointer)) ) {
              if( formatPointer == format.length() )
                break;
              lastStarMatched = false;
              continue;
            }
          }
        // ($ [ST] => Street types, $[SU] => Second unit keywords)
        } else if( ch == '$' ) {
          // Each star is also matches into street type, second unit
          // PO Box keyword, or street prefix or suffix.
          // For performance reasons it is always better to mark
          // an experession as street type or sec_unit or pobox_keyword or
          // street_prefix or street_suffix or region keyword and
          // then apply it instead of
          // trying each one in each character.
          boolean found = false;
          int textEndPointer = text.length();
          // Each tag selects which AddressFormat lookup is tried below. An unknown tag after '$'
          // fails the whole match.
          if( format.substring(formatPointer).startsWith("[ST]") ) {
            street_type = true;
            sec_unit = false;
            pobox_keyword = false;
            street_prefix = false;
            street_suffix = false;
            region_keyword = false;
            formatPointer += 4;
          } else if( format.substring(formatPointer).startsWith("[SU]") ) {
            sec_unit = true;
            street_type = false;
            pobox_keyword = false;
            street_prefix = false;
            street_suffix = false;
            region_keyword = false;
            formatPointer += 4;
          } else if( format.substring(formatPointer).startsWith("[PB]") ) {
            pobox_keyword = true;
            sec_unit = false;
            street_type = false;
            street_prefix = false;
            street_suffix = false;
            region_keyword = false;
            formatPointer += 4;
          } else if( format.substring(formatPointer).startsWith("[PF]") ) {
            street_prefix = true;
            sec_unit = false;
            street_type = false;
            pobox_keyword = false;
            street_suffix = false;
            region_keyword = false;
            formatPointer += 4;
          } else if( format.substring(formatPointer).startsWith("[SF]") ) {
            street_suffix = true;
            sec_unit = false;
            street_type = false;
            pobox_keyword = false;
            street_prefix = false;
            region_keyword = false;
            formatPointer += 4;
          } else if( format.substring(formatPointer).startsWith("[RA]") ) {
            region_keyword = true;
            sec_unit = false;
            street_type = false;
            pobox_keyword = false;
            street_prefix = false;
            street_suffix = false;
            formatPointer += 4;
          } else {
            break;
          }
          // Candidate keyword ends are tried from the end of the remaining text back to each
          // earlier space, so the longest keyword wins. For "NORTH EAST 5" the tries are the whole
          // rest, then "NORTH EAST", then "NORTH".
          while( textEndPointer > textPointer ) {
            // Try all possible stopping points in input.
            // Search the matches from right to left
            String item = null;
            if( street_type ) {
              item =
                addressFormat.getStandAloneStreetType(
                  text.substring(textPointer, textEndPointer));
            } else if( sec_unit ) {
              item =
                addressFormat.getSecUnit(
                  text.substring(textPointer, textEndPointer));
            } else if( pobox_keyword ) {
              item =
                addressFormat.getPoBoxKeyword(
                  text.substring(textPointer, textEndPointer));
            } else if( street_prefix ) {
              item =
                addressFormat.getStreetPrefixKeyword(
                  text.substring(textPointer, textEndPointer));
            } else if( street_suffix ) {
              item =
                addressFormat.getStreetSuffixKeyword(
                  text.substring(textPointer, textEndPointer));
            } else if( region_keyword ) {
              item = addressFormat.getRegionAbbr(text.substring(textPointer, textEndPointer));
            }

            if( item != null ) {
              // textPointer is left on the space after the keyword, or at the end, so the next
              // format character must match that space. The looked-up value, not the input text,
              // becomes myOutput and is appended only when no output format is given.
              textPointer = textEndPointer;
              myOutput = item;
              if( formatPart == null || formatPart.length() == 0 ) {
                matched.append(item);
              }
              found = true;
              break;
            } else {
              textEndPointer = text.lastIndexOf(" ", textEndPointer - 1);
              if( textEndPointer < 0 || textEndPointer <= textPointer ) {
                break;
              }
            }
          }
          if( found ) {
            // continue skips the per-character append below, so keyword text is never subject to
            // the effective range.
            continue;
          } else {
            break;
          }
        } else {
          lastStarMatched = false;
          numeric = false;
          alpha = false;
          alphaNumeric = false;
          whiteSpace = false;
          // Any other format character is a literal; '-' and the en dash match each other.
          if( (isHyphen(ch) && isHyphen(text.charAt(textPointer))) ||
              text.charAt(textPointer) == ch ) {
            // One item matches so continue.
          } else {
            break;
          }
        }
      } else {
        // Last star was matched.
        if( numeric && !Character.isDigit(text.charAt(textPointer)) ){
          lastStarMatched = false;
          numeric = false;
          continue;
        } else if( alpha && !Character.isLetter(text.charAt(textPointer)) ){
          lastStarMatched = false;
          alpha = false;
          continue;
        } else if( alphaNumeric &&
                   !Character.isLetterOrDigit(text.charAt(textPointer)) ) {
          lastStarMatched = false;
          alphaNumeric = false;
          continue;
        } else if( whiteSpace &&
          Character.isWhitespace(text.charAt(textPointer)) ) {
          lastStarMatched = false;
          whiteSpace = false;
          continue;
        }
      }
      // The effective range is zero-based and inclusive over format positions. formatPointer
      // already points past the format character just matched, so this keeps text characters whose
      // format character lies in [effectiveStart, effectiveEnd]. Characters repeated by a '*'
      // count at the star's own position. For "00000-0000" with effective "0-4", only the first
      // five digits are kept.
      if( formatPointer > effectiveStart && formatPointer <= effectiveEnd + 1 ){
        matched.append(text.charAt(textPointer));
      }
      textPointer++;
    }
    // A match needs all text consumed and the format either used up or left with only a trailing
    // '*' unread. For example, "0*" matches "5" because the loop ends as soon as '0' consumes the
    // only character. Any other leftover format, or any unconsumed text, gives null.
    if( textPointer == text.length() && ( formatPointer == format.length() ||
        formatPointer == format.length() - 1 && format.charAt(formatPointer) == '*') ) {
      String output = new String(matched);
      if( formatPart != null && formatPart.trim().length() > 0 ) {
        // We then first test whether there is the "$" sign in the format part.
        // If it is, then we expand it before returning.
        int dollarIndex = formatPart.indexOf('$');
        // Without '$' the output attribute is returned as it stands, whatever text matched.
        if( dollarIndex < 0 ) {
          return formatPart;
        } else {
          String formatPartChewing = formatPart;
          // Each '$[..]' through its ']' is replaced by the last keyword value, and each bare '$'
          // by the matched text. For example, output "BOX $" with matched "123" gives "BOX 123".
          // The index moves past each insertion so that a '$' inside inserted text is not expanded
          // again.
          while( dollarIndex >= 0 ) {
            if( myOutput != null && formatPartChewing.length() > dollarIndex + 1 &&
                formatPartChewing.charAt(dollarIndex + 1) == '[') {
              formatPartChewing =
                formatPartChewing.substring(0, dollarIndex) + myOutput +
                  formatPartChewing.substring(
                    formatPartChewing.indexOf(']', dollarIndex) + 1);
              dollarIndex += myOutput.length();
            } else {
              formatPartChewing =
                formatPartChewing.substring(0, dollarIndex) + output +
                  formatPartChewing.substring(dollarIndex + 1);
              dollarIndex += output.length();
            }
            dollarIndex = formatPartChewing.indexOf('$', dollarIndex);
          }
          return formatPartChewing;
        }
      } else {
        return output;
      }
    }
    return null;
  }

  /**
  Tests whether a given character is a hyphen.
  @param ch A character
  @return <code>true</code> if it is a hyphen, <code>false</code> otherwise.
  */
  private boolean isHyphen(char ch){
    if( ch == '-' || ch == '\u2013' )
      return true;
    return false;
  }

  /**
  Returns the maximum word count for the formats defined in the instance.
  @return Maximum word count for all formats.
  */
  public int getMaxFormatLength(){
    return maxLength;
  }

  /**
  Returns the number of words in a given format.
  @param text Format part to be checked
  @return number of words in a given format.
  */
  private int getFormatWordCount(String text){
    if( text == null || text.trim().length() == 0 )
      return 0;

    // Words are counted as spaces plus one, so consecutive spaces count extra.
    int length = 1;
    for( int i = 0; i < text.length(); i++ ){
      if( text.charAt(i) == ' ' )
        length++;
    }

    int index = text.indexOf("$");

    // Each $[..] tag adds the longest keyword word count of its kind on top of its own word. With
    // street types of at most 2 words, "0* $[ST]" gives 2 + 2 = 4. The count errs high, which only
    // adds windows tried before shorter ones. An unknown tag stops the counting.
    if( index >= 0 ) {
      // Try best match.
      while( index >= 0 && index < text.length() ) {
        // Increase the length value by the maximum keyword length.
        if( text.indexOf("$[ST]", index) == index ){
          int wordCount = addressFormat.getMaxLengthOfStreetType();
          length += wordCount;
        } else if( text.indexOf("$[SU]", index) == index ){
          int wordCount = addressFormat.getMaxLengthOfSecondUnitKeyword();
          length += wordCount;
        } else if( text.indexOf("$[PB]", index) == index ){
          int wordCount = addressFormat.getMaxLengthOfPoBoxKeyword();
          length += wordCount;
        } else if( text.indexOf("$[PF]", index) == index ){
          int wordCount = addressFormat.getMaxLengthOfStreetPrefix();
          length += wordCount;
        } else if( text.indexOf("$[SF]", index) == index ){
          int wordCount = addressFormat.getMaxLengthOfStreetSuffix();
          length += wordCount;
        } else if( text.indexOf("$[RA]", index) == index ){
          int wordCount = addressFormat.getMaxLengthOfRegion();
          length += wordCount;
        } else
          break;
        // Skips the five characters of the tag just counted.
        index = text.indexOf("$", index + ("$[ST]").length());
      }
    }
    return length;
  }

  /**
  Returns the number of words contained in a string.
  @param text Input string
  @return The number of words in the string.
  */
  public static int getWordCount(String text) {
    if( text == null || text.trim().length() == 0 )
      return 0;

    // Each single space adds a word, so "A  B" counts as 3, and leading or trailing spaces add
    // words too.
    int length = 1;
    for( int i = 0; i < text.length(); i++ ){
      if( text.charAt(i) == ' ' )
        length++;
    }
    return length;
  }

}
