/*
 * Parses a geocoder address into its parts, either by normalizing fields that are already split
 * (house number, street, last line, postal code, name) or by tokenizing free-form address lines
 * and walking them one at a time. Each line is assigned to a PO box, postal code, region, city,
 * sub area, second unit, street parts or place name. All dictionaries, maximum phrase lengths and
 * ordering rules come from one AddressFormat built from the profile, including western versus
 * eastern line order and whether the house number comes before the street name. Recognized tokens
 * are blanked to "" in place, so the order of the set* calls on a line decides which matcher sees
 * which words. Lines that look like place names are gathered in the candidatePlaceNames instance
 * field during a parse, and pickBestPlaceName chooses one at the end, so one instance holds state
 * for the parse in progress.
 */
package oracle.spatial.geocoder.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <b>Summary:</b><br>
 * Class GenericAddressParser includes methods that parse Address with
 * unformatted address lines.
 * <p>
 * <b>Description:</b><br>
 * The main method is <code> parse </code>.<br>
 * It parses the unformatted address lines of the
 * <code> GeocoderAddress </code> object provided by the user.<br>
 *
 * See Also: AddressFormatProfile
 */

public class GenericAddressParser implements AddressParser
{

  /**
   * Shared by all instances; emits the token dump before parsing and the parsed address after it.
   */
  private static Logger log =
    Logger.getLogger("oracle.lbs.geocoder.server.GenericAddressParser");

  /**
   * Assigned once by the constructor and never replaced; every lookup, table and ordering rule
   * used by the parse comes from this object.
   */
  private AddressFormat addressFormat = null;
  /**
   * Raw lines flagged as place names during one free-form parse; reset at the start of each such
   * parse and pruned in place by pickBestPlaceName.
   */
  private Vector candidatePlaceNames = null;

  /**
   * Selectors for matchFirst and matchAndReplaceFirst, choosing the dictionary lookup and its
   * maximum phrase length; matchFirst returns -1 for MATCH_REPLACE_PLACE_NAME, which only
   * matchAndReplaceFirst handles.
   */
  private static final int MATCH_REPLACE_CITY_NAME = 0;
  private static final int MATCH_REPLACE_REGION_NAME = 1;
  private static final int MATCH_REPLACE_LOCALITY = 2;
  private static final int MATCH_REPLACE_STREET = 3;
  private static final int MATCH_REPLACE_COMMON = 4;
  private static final int MATCH_REPLACE_PLACE_NAME = 5;
/**
 *  Constructor.<br>
 *  It initializes a GenericAddressParser instance with an AddressFormatProfile
 *  The AddressFormatProfile specifies an AddressFormat.
 */

  public GenericAddressParser(AddressFormatProfile af) throws
    GeocoderException {
    // A null profile is rejected before any AddressFormat is built; the exception carries only a
    // description.
    if (af == null) {
      GeocoderException gne = new GeocoderException();
      gne.description = "Null locale!";
      throw gne;
    }

    // The AddressFormat is built from the profile here, and its isValid result decides whether the
    // parser can be used at all.
    addressFormat = new AddressFormat(af);

    if (!addressFormat.isValid()) {
      GeocoderException gne = new GeocoderException();
      gne.description = "AddressFormat not valid! ";
      throw gne;

    }
  }


  @Override
  public boolean seedTest() {return true; }

  /**
   * Debug helper: prints each non-null token line as its tokens joined by leading spaces, one line
   * per row; null rows are skipped entirely rather than printed as empty.
   */
  void printAddressLinesAsDebugInfo(String[][] addressLines){

    log.debug( "Address Lines:");
    String linesString = "";
    // A null token array logs "null" and returns, so callers may pass the result of getTokens
    // without checking it.
    if ( addressLines == null) {
      log.debug( "null");
      return  ;
    }

    for(int i=0; i< addressLines.length; i++) {
        String lineString="";
        if(addressLines[i] != null) {
          for(int j=0; j< addressLines[i].length; j++) {
            lineString += " " + addressLines[i][j];
            }
          linesString += "\n" + lineString;
          }
        }
    log.debug( linesString);
    }


/**
 *  <code>parse()</code><br>
 *  This method is the main method of this class.<br>
 *
 */
  @Override
  public void parse(GeocoderAddress ach) throws GeocoderException
  {
     // With no free-form lines, only the fields already set are normalized, each field only when
     // it has non-blank text, and the method returns without touching candidatePlaceNames.
     if (ach.unformattedAddressLines == null)
     {
       //parse fields in the object

       //fix HouseNumber
       if(! this.stringIsNull(ach.fullHouseNumber)) {
         // The bare house number is derived from the full one through the format's house-number
         // rule.
         ach.houseNumber = addressFormat.getHouseNumber( ach.fullHouseNumber);
         }
       if(! this.stringIsNull(ach.street)) {
         this.parseStreet( ach);       //parse street
         }
       // A last line supplies postal code, region and city together; without one, the separately
       // given city, order1 and sub area are normalized one by one instead.
       if(! this.stringIsNull(ach.lastline)) {
         this.parseLastline( ach);   // parse lastline
         }
       else {
         this.replaceLocalityKeyWords( ach);  // replace keywords in builtup etc.
         }
       if(! this.stringIsNull(ach.postalCode)) {
         this.parsePostalCode( ach);    // set postal code
         }
       if(! this.stringIsNull(ach.name)) {
          ach.name = matchAndReplacePlaceKeywords(ach.name);  // replace keywords
         }
       return;

     }
     //parse the unformatted lines
     //
     ach.unformatted = true;
     // Fresh candidate list for this parse, so place names from an earlier call cannot be picked.
     this.candidatePlaceNames = new Vector();
     // set to country name of the address format
     if (ach.country == null) {
       // A missing country defaults to the format's country; a given one is upper-cased.
       ach.country = this.addressFormat.getCountryName();
       }
     else {
       ach.country =  ach.country.toUpperCase();
       }
     if(ach.intersectStreet == null) {
       ach.intersectStreet = "";
       }

     // Cleared so that a non-blank name later means parsePlaceName has recorded a candidate; it
     // holds the marker "found" until pickBestPlaceName replaces it with the chosen line.
     ach.name = "";
     String[] currentTokens;
     // Tokens must be taken before the free-form field is cleared on the address two lines below.
     String[][] tokens = getTokens(ach.unformattedAddressLines);
     String[] lines;

     // The raw lines stay available locally for place-name keyword checks, while clearing the
     // field on the address makes a later parse call on the same object take the structured path.
     lines = ach.unformattedAddressLines;
     ach.unformattedAddressLines = null;

     printAddressLinesAsDebugInfo( tokens);

     int lineNo = -1;

     // With nothing tokenized the method returns before pickBestPlaceName, leaving name as "".
     if (tokens == null || tokens.length == 0)
     {
       return;        //no need to parse
     }
     // At most two passes over the lines. The second runs only when the first found no region,
     // city, postal code or place name, and it relaxes the city rule at the end of the locality
     // branch through tonum == 1.
     for(int tonum = 0; tonum < 2; tonum++) {
       // getFirstLineNo never returns the last index: with three lines, western order visits 1
       // then 0, eastern order visits 0 then 1. A negative result means no non-null line and ends
       // the parse.
       if( (lineNo=this.getFirstLineNo( tokens)) < 0) {
         return;        //no need to parse
         }
       // the first pass already found locality information
       if(!this.regionIsEmpty( ach) || !this.stringIsNull(ach.builtUpArea) ||
          !this.stringIsNull(ach.postalCode) || !this.stringIsNull( ach.name))  {
         // Once the first pass has found any of region, city, postal code or name, the second pass
         // is skipped.
         break;
         }
       // getNextLineNo skips null rows and hasMoreLines bounds the walk in the direction the
       // format uses.
       for(;lineNo >= 0 && this.hasMoreLines( tokens,lineNo); lineNo=this.getNextLineNo( tokens, lineNo)) {
         currentTokens = tokens[lineNo];
         // Upper-cased raw text, used for place-name keyword tests that work on the whole line
         // rather than on tokens.
         String currentAddressLine = (lines[lineNo]==null)?null:lines[lineNo].toUpperCase();
         /**
          * Try to get PO BOX
          */
         if(ach.poBox == null) {
           // The PO box is taken first on every line until one is found, so its tokens are blank
           // before postal, region and city matching.
           this.setPoBox( ach, currentTokens);
           }
         // The outer else at the end handles a format with a usable region (allowed or tabled)
         // while region, city and postal code are all still unknown; that branch reads the line as
         // locality. Every other case enters here.
         if(!( this.addressFormat.regionIsAllowed() || !this.addressFormat.regionTableIsEmpty())||
            !this.regionIsEmpty( ach) || !this.stringIsNull(ach.builtUpArea)||
            !this.stringIsNull(ach.postalCode)
            ) {
           // Neither street nor city known yet; the line may still be a locality line or a street
           // line.
           if(this.stringIsNull( ach.street) && this.stringIsNull( ach.builtUpArea)) {
             // Postal code unknown as well: locality matching runs first so that region, postal
             // code and city can be pulled from this line before deciding on a street.
             if(this.stringIsNull( ach.postalCode)) {
               this.matchAndReplaceAll( currentTokens, this.MATCH_REPLACE_LOCALITY);           // match sub area and city
               if((this.addressFormat.regionIsAllowed() || !this.addressFormat.regionTableIsEmpty()) &&
                  this.regionIsEmpty( ach)) {
                 this.setRegion( ach, currentTokens);
                 }
               this.setPostalCode( ach, currentTokens);
               // Street parsing is tried only if this line gave no postal code, a region is known,
               // and shouldParseStreet accepts the line with its region check enabled.
               if(this.stringIsNull( ach.postalCode) && !this.regionIsEmpty( ach) &&
                  this.shouldParseStreet( ach, tokens,currentTokens, lineNo, true)) {
                 this.parseStreetOrPlaceName( ach,currentTokens, tokens, currentAddressLine, lines, lineNo);
                 }
               else if(this.isPlaceName( currentAddressLine)) {
                 // A keyword line is kept as a place name when place names come after street lines
                 // in the format, or when streetAddressReallyExists finds no street evidence from
                 // here toward the top.
                 if(this.addressFormat.getPlaceNameLineOrder() >
                    this.addressFormat.getStreetAddressLineOrder() ||
                    ! this.streetAddressReallyExists( tokens, lineNo)) {
                      this.parsePlaceName( ach, currentAddressLine);
                      }
                 }
               else {
                 // In a region-optional format, the final line of the walk that still carries a
                 // street type becomes the street; otherwise the leftover words are taken as the
                 // city.
                 if(this.addressFormat.regionIsOptional() && this.streetTypeExists( currentTokens) &&
                    ach.street == null && getNextLineNo( tokens, lineNo) == -1) {
                   this.parseStreetOrPlaceName( ach,currentTokens, tokens, currentAddressLine, lines, lineNo);
                   }
                 else {
                   // Reached when the line did not qualify as the street: its leftover words are
                   // taken as the city.
                   this.setBuiltUpArea( ach, currentTokens);
                   }
                 // Sub area is read from what setBuiltUpArea left on the same line, so it must
                 // follow that call.
                 if(this.addressFormat.subAreaIsAllowed() && ach.builtUpArea != null) {
                   this.setSubArea( ach, currentTokens);
                   }
                 }
               }
             else if(this.shouldParseStreet( ach, tokens,currentTokens, lineNo, false)) {
               // shouldParseStreet is called here with the region check off, so a street type
               // alone is enough to parse the line as the street.
               this.parseStreetOrPlaceName( ach,currentTokens, tokens, currentAddressLine, lines, lineNo);
               }
             else if(this.isPlaceName( currentAddressLine)) {
               // Unlike the branch above, a place name here is accepted only when place-name lines
               // come after street lines.
               if(this.addressFormat.getPlaceNameLineOrder() >
                  this.addressFormat.getStreetAddressLineOrder()) {
                    this.parsePlaceName( ach, currentAddressLine);
                    }
               }
             else {      // this could be sub area, city or region
               // Remaining case: the line may hold sub area, city or region, tried in that order
               // after locality dictionary replacement.
               this.matchAndReplaceAll( currentTokens, this.MATCH_REPLACE_LOCALITY);           // match sub area and city
               if((this.addressFormat.regionIsAllowed() || !this.addressFormat.regionTableIsEmpty()) &&
                  this.regionIsEmpty( ach)) {
                 this.setRegion( ach, currentTokens);
                 }
               this.setBuiltUpArea( ach, currentTokens);
               if(this.addressFormat.subAreaIsAllowed() && ach.builtUpArea != null) {
                 this.setSubArea( ach, currentTokens);
                 }
               }
             }
           else if(this.stringIsNull( ach.street) && this.stringIsNull( ach.poBox) &&
                   this.addressFormat.subAreaIsAllowed() && ach.subArea == null) {
             // City known, street and PO box still empty, and a sub area is allowed but unset: the
             // line is a street, a place name, or otherwise the sub area.
             if(this.shouldParseStreet( ach, tokens,currentTokens, lineNo, false)) {
               this.parseStreetOrPlaceName(ach,currentTokens, tokens, currentAddressLine, lines, lineNo);
               }
             else if(this.isPlaceName( currentAddressLine)) {
               if(this.addressFormat.getPlaceNameLineOrder() >
                  this.addressFormat.getStreetAddressLineOrder() ||
                  ! this.streetAddressReallyExists( tokens, lineNo)) {
                    this.parsePlaceName( ach, currentAddressLine);
                    }
               }
             else {    // not place name
               this.setSubArea( ach, currentTokens);  // this is the Sub Area
               }
             }
           else if(this.stringIsNull( ach.street)) {
             // City and sub area settled, street still missing: street first, then a second unit,
             // then a place name.
             if(this.shouldParseStreet( ach, tokens,currentTokens, lineNo, false)) {
               this.parseStreetOrPlaceName( ach,currentTokens, tokens, currentAddressLine, lines, lineNo);
               }
             else if(this.secondUnitExists( currentTokens) && this.stringIsNull( ach.secUnit)) {
               this.setSecondUnit( ach, currentTokens);
               }
             else {
               // True only if every token was blanked by earlier matching on this line, so nothing
               // is left to assign.
               boolean allEmpty=true;
               for(int k=0; k< currentTokens.length; k++) {
                 if(currentTokens[k].compareTo("") != 0) allEmpty = false;
                 }
               // A non-empty line is used when place names follow street lines, when no street
               // evidence lies at or above it, or when hasMoreLines rejects the next line number.
               if(allEmpty == false &&
                  (this.addressFormat.getPlaceNameLineOrder() > this.addressFormat.getStreetAddressLineOrder() ||
                   ! this.streetAddressReallyExists( tokens, lineNo) ||
                   ! this.hasMoreLines( tokens, this.getNextLineNo( tokens, lineNo)))) {
                 // Without a place keyword the line goes through the street-or-place decision;
                 // with one it is recorded as a place name directly.
                 if(!this.placeNameKeywordExists( currentAddressLine) && this.stringIsNull( ach.street)) {
                   this.parseStreetOrPlaceName( ach,currentTokens, tokens, currentAddressLine, lines, lineNo);
                   }
                 else {
                   this.parsePlaceName( ach, currentAddressLine);
                   }
                 }
               }
             }
           else if(this.secondUnitExists( currentTokens) && this.stringIsNull( ach.secUnit)) {
             // Street already found: an extra line holding a second unit fills secUnit if still
             // empty.
             this.setSecondUnit( ach, currentTokens);
             }
           else {
             // If no more lines, exit!
             if(! this.hasMoreLines( tokens,lineNo)) break;
             // The loop above ends here once hasMoreLines fails; otherwise a non-empty leftover
             // line becomes a place name only when place names come before street lines in the
             // format.
             boolean allEmpty=true;
             for(int k=0; k < currentTokens.length; k++) {
               if(currentTokens[k].compareTo("") != 0) allEmpty = false;
               }
             if(allEmpty == false &&
                this.addressFormat.getPlaceNameLineOrder() < this.addressFormat.getStreetAddressLineOrder()) {
               this.parsePlaceName( ach, currentAddressLine);
               }
             }
           }
         else {
           // Locality line: locality dictionary replacement, then postal code, region and city,
           // each blanking what it consumes so the next matcher sees only the leftovers.
           this.matchAndReplaceAll( currentTokens, this.MATCH_REPLACE_LOCALITY);           // match sub area and city
           this.setPostalCode( ach, currentTokens);                         // Set postal code
           this.setRegion( ach, currentTokens);
           // The city is taken when the region is optional or already found, or on the second pass
           // for a line without a place keyword, and only while the city is still empty.
           if ((this.addressFormat.regionIsOptional() || !this.regionIsEmpty(ach) ||
               (tonum == 1 && ! this.placeNameKeywordExists(currentAddressLine))) &&
               this.stringIsNull(ach.builtUpArea)) {
              this.setBuiltUpArea( ach, currentTokens);
               if(this.addressFormat.subAreaIsAllowed() && ! this.stringIsNull(ach.builtUpArea)) {
                 this.setSubArea( ach, currentTokens);  // this is the Sub Area
                 }
               }
           }
         }
       }

  // Settles name from the collected candidates, or to "" when there are none.
  pickBestPlaceName(ach, this.candidatePlaceNames);

  // we still lack street, region and city.
  //
  if(this.stringIsNull(ach.street) && this.regionIsEmpty(ach) &&
     this.stringIsNull(ach.builtUpArea) && !this.stringIsNull(ach.postalCode)) {

    // Fallback when only a postal code was found: the lines are searched for the street in three
    // tiers, first a full street address, then any street type, then a numbered address. The last
    // line is excluded in both orders.
    if(this.addressFormat.isWesternAddressFormat()) {
      // Western order searches upward from the second-to-last line; a loop that ends without a
      // break leaves lineNo at -1.
      lineNo = tokens.length - 2;
      for( ; lineNo >= 0; lineNo--) {
         if(this.isStreetAddress(tokens[lineNo])) {
           this.parseStreetOrPlaceName( ach,tokens[lineNo], tokens, lines[lineNo], lines, lineNo);
           break;
           }
         }
      // lineNo below zero means the previous tier found nothing, so the next, weaker test is
      // tried.
      if(lineNo < 0) {     // did not find street address
        lineNo = tokens.length - 2;
        for( ; lineNo >= 0; lineNo--) {
          if(this.streetTypeExists( tokens[lineNo])) {
            this.parseStreetOrPlaceName( ach,tokens[lineNo], tokens, lines[lineNo], lines, lineNo);
            break;
            }
          }
        if(lineNo < 0) {    //did not find street address or street type
          lineNo = tokens.length - 2;
          for( ; lineNo >= 0; lineNo--) {
            if(this.isNumberedStreetAddress(tokens[lineNo])) {
              this.parseStreetOrPlaceName( ach,tokens[lineNo], tokens, lines[lineNo], lines, lineNo);
              break;
              }
            }
          }
        }
      }
    else {             // eastern format
      // Eastern order searches downward from the first line; an exhausted loop leaves lineNo at
      // tokens.length - 1.
      lineNo = 0;
      for( ; lineNo < tokens.length - 1; lineNo++) {
         if(this.isStreetAddress(tokens[lineNo])) {
           this.parseStreetOrPlaceName( ach,tokens[lineNo], tokens, lines[lineNo], lines, lineNo);
           break;
           }
         }
      // Reaching tokens.length - 1 means no line passed this tier.
      if(lineNo >= tokens.length -1) {     // did not find street address
        lineNo = 0;
        for( ; lineNo < tokens.length -1; lineNo++) {
          if(this.streetTypeExists( tokens[lineNo])) {
            this.parseStreetOrPlaceName( ach,tokens[lineNo], tokens, lines[lineNo], lines, lineNo);
            break;
            }
          }
        if(lineNo >= tokens.length -1) {    //did not find street address or street type
          lineNo = 0;
          for( ; lineNo < tokens.length -1; lineNo++) {
            if(this.isNumberedStreetAddress(tokens[lineNo])) {
              this.parseStreetOrPlaceName( ach,tokens[lineNo], tokens, lines[lineNo], lines, lineNo);
              break;
              }
            }
          }
        }

   }

 }

 // Once a higher order region is set, fill up the city if city is
 // optional and is null

 if( !this.regionIsEmpty( ach) && this.addressFormat.regionIsOptional() &&
     (ach.builtUpArea == null || ach.builtUpArea.trim().length()==0)) {

     // In a region-optional format the region's name is copied into an empty city, and the copy is
     // flagged so later stages can tell it was not read from the input.
     ach.builtUpArea = this.addressFormat.getRegionName( getRegion(ach));
     ach.builtUpCopiedFromRegion = true;
     }

  //We should check if we have Place Name Keyword in total failure situation
 if(this.regionIsEmpty(ach) && this.stringIsNull(ach.builtUpArea) &&
    this.stringIsNull(ach.postalCode) && this.stringIsNull(ach.name))  {
    // Last resort when nothing was found: keyword lines become place names and the first other
    // line visited supplies the city.
    lineNo = this.getFirstLineNo( tokens);
    if(lineNo < 0) return;
    for( ; lineNo >= 0 && this.hasMoreLines( tokens,lineNo); lineNo=this.getNextLineNo( tokens, lineNo)) {
          currentTokens = tokens[lineNo];
          String currentAddressLine = (lines[lineNo]==null)?null:lines[lineNo].toUpperCase();
          if(this.placeNameKeywordExists( currentAddressLine)) {
            this.parsePlaceName( ach, currentAddressLine);
            }
          else {
            if(this.stringIsNull(ach.builtUpArea))
              this.setBuiltUpArea( ach, currentTokens);  //last resort
            }
         }
      }

  // Picks again because the last-resort pass may have added candidates; afterwards, if region and
  // city are still empty, the first token of the last line, which the line walks never visit,
  // becomes the city.
  pickBestPlaceName(ach, this.candidatePlaceNames);

  // We still stuck
 if(this.regionIsEmpty(ach) && this.stringIsNull(ach.builtUpArea) &&
      tokens[tokens.length-1] != null && tokens[tokens.length-1][0] != null)
      ach.builtUpArea = this.replaceHyphen(tokens[tokens.length-1][0]);

  log.debug( "Parsed result:");
  log.debug( ach.toString());

  return ;
}

 /** match and replace region name, post code, city name in lastline
  *  field
  *
  */
  public void parseLastline(GeocoderAddress ach) throws GeocoderException
  {
  // Null guard; nothing is set when there is no last line.
  if(ach == null || ach.lastline == null) return;
  String[] ll = new String[1];
  ll[0] = ach.lastline;
  // The single last line becomes row 0 of the token array.
  String[][] lltokens = getTokens(ll);
  // Same order as the free-form locality branch: dictionary replacement, postal code, region,
  // city, then sub area from the leftovers.
  this.matchAndReplaceAll( lltokens[0], this.MATCH_REPLACE_LOCALITY);           // match sub area and city
  this.setPostalCode( ach, lltokens[0]);
  this.setRegion( ach, lltokens[0]);
  this.setBuiltUpArea( ach, lltokens[0]);
  if(this.addressFormat.subAreaIsAllowed() && ! this.stringIsNull(ach.builtUpArea)) {
                this.setSubArea( ach, lltokens[0]);  // this is the Sub Area
                }


  return;
  }


 /**
  * Replace StreetType, base name in street name
  *
  */
 @Override
 public void parseStreet(GeocoderAddress ach) throws GeocoderException
 {
 // Wraps the one street string as a single line and hands its tokens to the token-based
 // parseStreet, which returns at once if a base name is already set.
 if(ach == null || ach.street == null) return;
 String[] streets = new String[1];
 streets[0] = ach.street;
 String[][] stokens = getTokens(streets);
 this.parseStreet( ach, stokens[0]);
 return ;
 }

  /**
   * set postal code
   */

@Override
public void parsePostalCode(GeocoderAddress ach) throws GeocoderException {
  // Tokenizing the given code lets setPostalCode split it into full, main and add-on parts the
  // same way it does for free-form lines.
  if(ach == null || ach.postalCode == null) return;
  String[] ll = new String[1];
  ll[0] = ach.postalCode;
  String[][] lltokens = getTokens(ll);
  this.setPostalCode( ach, lltokens[0]);
  return;
  }


 /**
  * Decides whether a line should be parsed as the street. Each kind of evidence, checked from
  * strongest to weakest (full street address, street type, numbered address), returns true if this
  * line has it and false if a following line has it, so the stronger line wins.
  */
 private boolean shouldParseStreet(GeocoderAddress ach, String[][] tokens,String[] words, int lineIndex, boolean allowRegionCheck) {
   boolean result = false;
   if(this.isStreetAddress(words)) {
     return true;
     }
   // getNextLineNo returns -1 when no line follows, and streetAddressExists is false for a
   // negative index.
   if(this.streetAddressExists(tokens, this.getNextLineNo( tokens, lineIndex))) {
     return result;
     }
   // With allowRegionCheck on, a street type alone is not enough until a city, sub area or postal
   // code is known.
   if(this.streetTypeExists(words)
      && (!allowRegionCheck || !this.stringIsNull( ach.builtUpArea)
      || !this.stringIsNull( ach.subArea) || !this.stringIsNull( ach.postalCode))
       ) {
     return true;
     }
   if(this.streetTypeExists(tokens, this.getNextLineNo( tokens,lineIndex))) {
     return result;
     }
   if(this.isNumberedStreetAddress( words)) {
     return true;
     }
   if(this.numberedStreetAddressExists(tokens, this.getNextLineNo( tokens,lineIndex))) {
     return result;
     }
   // If region and city are both empty and the line contains a region, it is not a street
   if((this.regionIsEmpty( ach) && this.stringIsNull( ach.builtUpArea)) && this.regionExist(words)) {
      return false;
      }
   else if( (this.stringIsNull( ach.builtUpArea) && this.stringIsNull( ach.postalCode)&& allowRegionCheck) &&
            (this.regionIsEmpty( ach) || (!this.regionIsEmpty( ach) && !this.addressFormat.regionIsOptional()))) {
       return false;
       }

  // words.length counts blanked slots too, so any line of three or more slots with no PO box set
  // passes.
  if( this.stringIsNull( ach.poBox) && words.length > 2) {
    return true;
    }

   return result;
 }

boolean streetAddressReallyExists(String[][] tokens, int lineIndex) {
  if(this.streetAddressExists( tokens, lineIndex)) return true;
  for(int i=lineIndex; i >= 0; i--) {
    String[] words = tokens[i];
     if(this.streetTypeExists( words)) return true;
     else if(this.isNumberedStreetAddress( words)) return true;
     }
  return false;
  }


 /**
  * True for null, empty or whitespace-only text.
  */
 boolean stringIsNull(String st) {
   if(st == null || st.trim().length() == 0) {
     return true;
     }
   else {
     return false;
     }
 }


 /**
  * The region is stored at the administrative level the format names: order 1, 2 or 8, with any
  * other value falling back to order1. getRegion and setRegion follow the same mapping.
  */
 boolean regionIsEmpty(GeocoderAddress ach) {
 switch(this.addressFormat.getRegionOrder()) {
   case 1:
     return (ach.order1 == null || ach.order1.trim().length() == 0);
   case 2:
     return (ach.order2 == null || ach.order2.trim().length() == 0);
   case 8:
     return (ach.order8 == null || ach.order8.trim().length() == 0);
   default:
     return (ach.order1 == null || ach.order1.trim().length() == 0);
   }
  }


 String getRegion(GeocoderAddress ach) {
 switch(this.addressFormat.getRegionOrder()) {
   case 1:
     return ach.order1;
   case 2:
     return ach.order2;
   case 8:
     return ach.order8;
   default:
     return (ach.order1);
   }
  }

/**
 * True if a region name phrase starts at any position; matchFirst only looks and never replaces
 * tokens.
 */
boolean regionExist(String[] words) {
  if(addressFormat.regionTableIsEmpty()) return false;
  for(int i=0; i < words.length; i++) {
    if(this.matchFirst( words, i, this.MATCH_REPLACE_REGION_NAME) > 0) {
      return true;
      }
    }
  return false; // did not find it
  }

  /**
   * Grows a phrase from index one word at a time, up to the larger of the two maximum lengths, and
   * returns the first hit. The stand-alone table is checked only while the phrase fits its
   * maximum, the in-line table only within its own. For example, with maximums 2 and 1 the
   * one-word phrase is checked in both tables and the two-word phrase only as stand-alone.
   */
  String getStreetType(String[] words, int index) {
    int maxStreetType =addressFormat.getMaxLengthOfStreetType();
    int maxInLine = addressFormat.getMaxLengthOfInLineStreetType();
    int max = Math.max( maxStreetType, maxInLine);
    String stm = "";
    String stmFound=null;
    for(int i=index; i < words.length && i < index+max; i++) {
     // Trimming before appending drops the leading space the first word would otherwise carry into
     // the lookup.
     stm = stm.trim() + " " + words[i];
     if(i-index+1 <= maxStreetType){
       stmFound = addressFormat.getStreetType(stm.trim());
       if(stmFound != null) {
         return stmFound;
       }
     }
     if(i-index+1 <= maxInLine){
       stmFound = addressFormat.getInLineStreetType(stm.trim());
       if(stmFound != null)
         return stmFound;
     }
    }
    return null;
  }

 /**
  * Longest first: tries min(max, tokens left) words, then one fewer, down to one, and returns the
  * length of the first phrase that is a stand-alone type. For example, with max 3 and two tokens
  * left it tries two words and then one; 0 means no match.
  */
 int matchStandAloneStreetType(String[] words, int index) {        // should be noninline
    int max =addressFormat.getMaxLengthOfStreetType();
    String stm = "";
    int min = Math.min( max, words.length-index);
    while(min > 0) {
      stm = "";
      for(int i=index; i < index + min; i++)
        stm = stm.trim() + " " + words[i];
      if(addressFormat.getStandAloneStreetType(stm.trim())!= null)
          return min;
      min--;
    }
    return 0;      // nothing found
  }
 /**
  * Shortest first, unlike the stand-alone search: returns the length of the first phrase of up to
  * the in-line maximum that is an in-line street type, or 0.
  */
 int matchInLineStreetType(String[] words, int index) {
     int max = addressFormat.getMaxLengthOfInLineStreetType();
     String stm = "";
     int i;
     for(i=index; i < words.length && i < index + max; i++) {
       stm = stm.trim() + " " + words[i];
       if(addressFormat.getInLineStreetType(stm.trim())!= null)
         return i-index+1;
     }
    return 0;
   }

 /**
  * Joins len tokens, blanks them, and writes the canonical street type of the whole phrase into
  * the first slot.
  */
 void matchAndReplaceStandAloneStreetType(String[] words, int index, int len) {
     String stm = "";
     for(int i=index; i < words.length && i < index+len; i++) {
       stm = stm.trim() + " " + words[i];
       words[i] = "";
     }
     words[index] = addressFormat.getStreetType(stm.trim());
     return;

   }

   // returns true if the In-line street type proceeds the street name
 boolean matchAndReplaceInLineStreetType(String[] words, int index, int len) {
     boolean result = false;
     String stm = "";
     int i;
     for(i=index; i < words.length && i < index+len; i++) {
       stm = stm.trim() + " " + words[i];
       words[i] = "";
     }
     stm = stm.trim();
     // An all-blank phrase returns before the lookup.
     if(stm.length() == 0) return false;
     String s = addressFormat.getInLineStreetType(stm.trim());
     String base = null;
     // Type after the base: the base is everything before the last occurrence of s. For example, a
     // phrase "ABCWEG" with type "WEG" gives base "ABC".
     if(addressFormat.inLineStreetTypeFollowsBaseName(s)) {
       base = stm.substring(0, stm.lastIndexOf(s)).trim();
     }
     else if(addressFormat.inLineStreetTypeProceedsBaseName(s)) {
       base = stm.substring( stm.indexOf(s)+s.length()).trim();
       result = true;
     }
     else if(stm.indexOf(s) == 0) {
       base = stm.substring( stm.indexOf(s)+s.length()).trim();
       result = true;
      }
     else {
       base = stm.substring(0, stm.lastIndexOf(s)).trim();
     }
     if(len > 1) {
       words[index] = base;
       words[index+1] = s;
       }
     else {
       words[index] = base + " " + s;
     }

     return result;
   }


 /**
  * Searches from index toward the top of the block in western order and toward the end in eastern
  * order; unlike the line walks, eastern order here also reaches the last line. A negative index
  * gives false.
  */
 boolean streetAddressExists(String[][] tokens, int index) {
   if(index < 0) return false;
   if(this.addressFormat.isWesternAddressFormat()) {
     for(int i=index; i >= 0; i--)
       if(tokens[i] != null && tokens[i].length > 0)
         if(this.isStreetAddress( tokens[i])) return true;
     }
   else {
     for(int i=index; i < tokens.length; i++)
       if(tokens[i] != null && tokens[i].length > 0)
         if(this.isStreetAddress( tokens[i])) return true;
     }
   return false;
   }

 /**
  * Two-state scan. When the house number comes first, it looks for a house number and then a
  * street type, dictionary street name or special type after it. Otherwise it looks for one of
  * those three first and then a house number after it. Matched multi-token spans are skipped by
  * moving i forward.
  */
 boolean isStreetAddress(String[] token) {
   boolean startFound = false;
   boolean numberFound = false;
   if(token == null) return false;
   for(int i=0; i < token.length; i++) {
     if(this.addressFormat.streetNameFollowsHouseNumber()) {
       if(!numberFound) {
         int match = this.addressFormat.matchHouseNumber( token, i);
         if(match > -1) {
           // Jumps to the last token of the matched house number so the next iteration starts
           // after it.
           i = i + match - 1;
          numberFound = true;
         }
       }
       else {
         if(this.getStreetType( token, i) != null) return true;
         int match = this.addressFormat.matchStreetNameInAddForm( token, i);
         if(match > 0) return true;
         match = this.addressFormat.matchSpecialStreetType( token, i);
         if(match > 0) return true;
       }
     }
     else {    //house number follows street name
       if(!startFound) {
         String s = this.getStreetType( token, i);
         if(s != null) startFound = true;
         else {
           int match = this.addressFormat.matchStreetNameInAddForm( token, i);
           if(match > 0) {
             startFound = true;
             i = i + match - 1;
             }
           else {
             match = this.addressFormat.matchSpecialStreetType( token, i);
             if(match > 0) {
               startFound = true;
               i = i + match - 1;
               }
             }
         }
       }
       else {    // startFound, check house number
         int match = this.addressFormat.matchHouseNumber( token, i);
         if(match > -1) return true;
       }
     }
   }
   return false;
 }

 boolean streetTypeExists(String[][] tokens, int index) {
   if(index < 0) return false;
   if(this.addressFormat.isWesternAddressFormat()) {
     for(int i=index; i >= 0; i--)
         if(this.streetTypeExists( tokens[i])) return true;
     }
   else {
     for(int i=index; i < tokens.length; i++)
         if(this.streetTypeExists( tokens[i])) return true;
    }
   return false;
 }
 /**
  * Scans the line from its last token to its first for a street type, a dictionary street name or
  * a special street type starting at any position.
  */
 boolean streetTypeExists(String[] token) {
   if(token == null) return false;
   for(int i=token.length-1; i >= 0; i--) {
         String s = this.getStreetType( token, i);
         if(s!= null) return true;
         int match = this.addressFormat.matchStreetNameInAddForm( token, i);
         if(match > 0) return true;
         match = this.addressFormat.matchSpecialStreetType( token, i);
         if(match > 0) return true;
   }
   return false;
 }

 /**
  * Same direction rules as streetAddressExists, using the numbered-address test.
  */
 boolean numberedStreetAddressExists(String[][] tokens, int index) {
   if(index < 0) return false;
   if(this.addressFormat.isWesternAddressFormat()) {
     for(int i=index; i >= 0; i--)
         if(this.isNumberedStreetAddress( tokens[i])) return true;
     }
   else {
     for(int i=index; i < tokens.length; i++)
         if(this.isNumberedStreetAddress( tokens[i])) return true;
    }
   return false;
 }

 /**
  * Only the first character is checked: "12A" counts as a number, "A12" does not.
  */
 boolean isNumber(String token) {
 if(token == null || token.length()==0) return false;
 if(Character.isDigit( token.charAt(0)))return true;
 else return false;
 }
 boolean countainsNumber(String[] tokens) {
 if(tokens == null || tokens.length==0) return false;
 for(int i=0; i < tokens.length; i++) {
   if(this.isNumber( tokens[i])) return true;
   }
 return false;
 }

 /**
  * When the house number comes first, only position 0 is tried; otherwise any position except 0,
  * since a number after the street name cannot start the line.
  */
 boolean isNumberedStreetAddress(String[] token) {
   if(token == null) return false;
   if(this.addressFormat.streetNameFollowsHouseNumber()) {
     int match = this.addressFormat.matchHouseNumber( token, 0);
     return (match > -1);
     }
   for(int i=1; i < token.length; i++) {
       int match = this.addressFormat.matchHouseNumber( token, i);
       if(match > -1) return true;
       }
   return false;
 }

 /**
  * A token counts as a separator when it occurs anywhere inside the format's separator string;
  * null or empty tokens never do.
  */
 boolean isSeperator (String toke) {
   if(toke == null || toke.length()==0) return false;
   String units = this.addressFormat.getUnitSeperators();
   if(units == null) return false;
   return (units.indexOf( toke)>-1);
 }
 int getNumOfTokens(String[] toks) {
   int num = 0;
   for(int i=0; i< toks.length; i++) {
     if(toks[i].length() > 0) num++;
     }
  return num;
 }
/**
 * Try to match and replace the PO box, starting from the last token.
 */
 void setPoBox(GeocoderAddress ach, String[] currentTokens) {
  int match=0;
  for(int k=currentTokens.length-1; k >= 0; k--) {
    match = this.addressFormat.matchAndReplacePoBox( currentTokens, k);
    if(match > 0) {
      ach.poBox = currentTokens[k];
      currentTokens[k] = "";
      return;
      }
    }
  }
/**
 *  Try postal code
 */
 void setPostalCode( GeocoderAddress ach, String[] currentTokens) {
    // Scans from the end when the postal code follows the city and from the start otherwise. The
    // matched tokens are joined into fullPostalCode and blanked, then split into main code and
    // add-on by the format.
    if(!this.addressFormat.postalCodeIsAllowed()) return;
    int match = 0;
    if(this.addressFormat.postalCodeFollowsCity()) {
      for(int k=currentTokens.length-1; k >= 0; k--) {
        match = this.addressFormat.matchPostCode( currentTokens, k);
        if(match > 0) {
          String s = "";
          for(int j=0; j < match; j++) {
            s += " " + currentTokens[k+j];
            currentTokens[k+j] = "";
            }
          s = s.trim();
          ach.fullPostalCode = s;
          ach.postalCode = this.addressFormat.getPostCode( s);
          ach.postalAddonCode = this.addressFormat.getAddonPostCode( s);
          return;
          }
        }
      }
    else {
      for(int k=0; k < currentTokens.length; k++) {
        match = this.addressFormat.matchPostCode( currentTokens, k);
        if(match > 0) {
          String s = "";
          for(int j=0; j < match; j++) {
            s += " " + currentTokens[k+j];
            currentTokens[k+j] = "";
            }
          s = s.trim();
          ach.fullPostalCode = s;
          ach.postalCode = this.addressFormat.getPostCode( s);
          ach.postalAddonCode = this.addressFormat.getAddonPostCode( s);
          return;
          }
        }
      }
    }
 /**
  * Region after city: scans from the end without replacing, then looks back up to the maximum
  * region length for a longer phrase ending at the hit. For example, if both "YORK" and "NEW YORK"
  * are entries with maximum 2, the hit at "YORK" leads to a two-token match at "NEW", and "NEW
  * YORK" is taken.
  */
 void setRegion( GeocoderAddress ach, String[] currentTokens) {
    if(this.addressFormat.regionTableIsEmpty()) return;
    int match = 0;
    if(this.addressFormat.regionFollowsCity()) {
     for(int k=currentTokens.length-1; k >= 0; k--) {
       match = this.matchFirst( currentTokens, k, this.MATCH_REPLACE_REGION_NAME);
       if(match > 0) {
          int startIndex = k-this.addressFormat.getMaxLengthOfRegion()+1;
          if(startIndex < 0) startIndex = 0;
          int rw = startIndex;
          int regionLen = 0;
          for(; rw < k; rw++) {  // try a match on the longest possible match.
                                 // if no such match exists, use what we got
            regionLen = this.matchFirst( currentTokens, rw, this.MATCH_REPLACE_REGION_NAME);
            // The look-back stops only on a match of exactly k - startIndex + 1 tokens; if none is
            // found, rw reaches k and the match found at k is used.
            if(regionLen == k-startIndex+1)
              break;
             }
          String ts ="";
          if(rw >= k) {
            for(int i=0; i< match; i++) {
              ts = ts.trim() + " " + currentTokens[i + k];
              currentTokens[i+k] = "";
              }
            }
          else {
            for(int j=0; j< regionLen; j++) {
              ts = ts.trim() + " " + currentTokens[startIndex+j];
              currentTokens[startIndex+j] = "";
              }
            }
          // The joined phrase is reduced to its canonical abbreviation, then hyphens are handled,
          // before storing at the region level the format names.
          ts = this.addressFormat.getRegionAbbr( ts.trim());
          ts = replaceHyphen(ts);
          switch(this.addressFormat.getRegionOrder()) {
           case 1:
             ach.order1 = ts;
             break;
           case 2:
             ach.order2 = ts;
             break;
           case 8:
             ach.order8 = ts;
             break;
           default:
             ach.order1 = ts;
           }
          return;
          }
       }
    }
    else {
      // Region before city: the first match from the start replaces in place, and its value goes
      // to order1 only, whatever getRegionOrder returns.
      for(int k=0; k < currentTokens.length; k++) {      // match from the first token
        match = this.matchAndReplaceFirst( currentTokens, k, this.MATCH_REPLACE_REGION_NAME);
        if(match > 0) {
          ach.order1 = currentTokens[k];
          ach.order1=replaceHyphen(ach.order1);
          currentTokens[k] = "";
          return;
          }
        }
      }
    }

  /**
   * Accepts non-blank text with no digit anywhere that is not a separator, so blanked slots and
   * postal-code-like tokens both end a city run.
   */
  boolean isValidCityString(String s) {
    if(s == null || s.trim().length() == 0) return false;
    if(this.isSeperator( s)) return false;
    for(int i=0; i < s.length(); i++)
      if(Character.isDigit( s.charAt(i))) return false;
    return true;
  }
  /**
   * Replaces ASCII hyphens and en dashes with spaces and trims: "A-B" becomes "A B"; null stays
   * null.
   */
  public static String replaceHyphenWithSpace(String s) {
    if (s==null) return null;
    return s.replace('-',' ').replace( '\u2013',' ').trim();
    }

  /**
   * Applies hyphen replacement only when the format asks for it.
   */
  private String replaceHyphen(String s) {
    if (this.addressFormat.shouldReplaceHyphen() == false)  return s;
    return replaceHyphenWithSpace(s);

    }


 /**
  * Tries the city table first, scanning from the end when the city follows the sub area and from
  * the start otherwise. If no entry matches, it takes the nearest contiguous run of valid city
  * words and blanks them.
  */
 void setBuiltUpArea( GeocoderAddress ach, String[] currentTokens) {
   int match = 0;
   String stm = "";
    if(this.addressFormat.cityFollowsSubArea()) {
      if(!this.addressFormat.cityTableIsEmpty()) {
        for(int k=currentTokens.length-1; k >= 0; k--) {
          match = this.matchAndReplaceFirst( currentTokens, k, this.MATCH_REPLACE_CITY_NAME);
          if(match > 0) {
            ach.builtUpArea = currentTokens[k];  //the city gets replaced.
            ach.builtUpArea=replaceHyphen(ach.builtUpArea);
            currentTokens[k] = "";
            return;
            }
          }
       }
     //city is not in table
     // just try to gather all possible city words
     int index = currentTokens.length-1;
     // Skips trailing tokens that cannot be city words, then collects backward. For example, ["",
     // SPRING, FIELD, 12345] skips 12345, collects FIELD and SPRING, stops at the blank slot, and
     // gives "SPRING FIELD".
     while(index >= 0 && !this.isValidCityString(currentTokens[index]))
       index--;
     if(index > -1) {
       while(index >= 0 && this.isValidCityString(currentTokens[index])) {
         if(currentTokens[index].length() > 0) {
           stm = currentTokens[index].trim() + " " + stm.trim();
           currentTokens[index] = "";
           }
         index--;
         }
       }
     }

    else {
       if(!this.addressFormat.cityTableIsEmpty()) {
        for(int k=0; k < currentTokens.length; k++) {
          match = this.matchAndReplaceFirst( currentTokens, k, this.MATCH_REPLACE_CITY_NAME);
          if(match > 0) {
            ach.builtUpArea = currentTokens[k];        //the city gets replaced
            ach.builtUpArea=replaceHyphen(ach.builtUpArea);
            currentTokens[k] = "";
            return;
            }
          }
        }
     //city is not in table
     // just try to match all city words
     int index = 0;
     // Mirror of the backward case: skips leading non-city tokens and then collects forward until
     // a token fails isValidCityString.
     while(index < currentTokens.length && !this.isValidCityString(currentTokens[index]))
       index++;
     if(index < currentTokens.length) {
       while(index < currentTokens.length && this.isValidCityString(currentTokens[index])) {
         if(currentTokens[index].length() > 0) {
           stm = stm.trim() + " " + currentTokens[index].trim();
           currentTokens[index] = "";
           }
         index++;
         }
       }
      }
    // Words gathered without a table match are still passed through the special-format lookup
    // before being stored as the city.
    if(stm != null && stm.trim().length() > 0) {
      ach.builtUpArea= this.getCityInSpecialFormat( stm.trim());
      ach.builtUpArea=replaceHyphen(ach.builtUpArea);
    }
    return;
    }
 /**
  * Looks up successively shorter leading parts of the city, cut at spaces, and reattaches the
  * unmatched tail. For "A B C" it tries "A B" and then "A"; a hit X for "A B" returns "X C". A
  * multi-word input is never looked up whole, and with no hit the input is returned unchanged.
  */
 String getCityInSpecialFormat(String cityTokens) {
   String s = null;
   if(cityTokens == null || cityTokens.length()==0) return null;
   int index = cityTokens.lastIndexOf(" ");
   if(index < 0) index = cityTokens.length();
   while(index > 0) {
     s = cityTokens.substring(0, index);
     s = this.addressFormat.getCityInSpecialFormat(s);

     if(s != null) {
       if(index == cityTokens.length())
         return s;
       else
         return s+cityTokens.substring( index);
       }
     // Moves the cut to the previous space; no space left gives -1 and ends the loop.
     index = cityTokens.lastIndexOf(" ", index-1);
     }
   return cityTokens;
 }

 /**
  * Takes the first contiguous run of valid city words from the start. Unlike setBuiltUpArea it
  * does not blank them, so the same words stay visible to later steps on the line.
  */
 void setSubArea(GeocoderAddress ach, String[] currentTokens) {
    String stm = "";
    int index = 0;
    while(index < currentTokens.length && !this.isValidCityString(currentTokens[index]))
       index++;
    if(index < currentTokens.length) {
      while(index < currentTokens.length && this.isValidCityString(currentTokens[index])) {
        if(currentTokens[index].length() > 0) {
          stm = stm.trim() + " " + currentTokens[index].trim();
          }
        index++;
        }
      }


    stm = stm.trim();
    if(stm.length() > 0) {
      ach.subArea = stm;
      ach.subArea=replaceHyphen(ach.subArea);
      }
    return;
   }


/**
 * Western walks count down and stay valid to 0; eastern walks count up and stop before the last
 * line.
 */
private boolean hasMoreLines( String[][] tokens, int lineNo) {
  if(this.addressFormat.isWesternAddressFormat()) {
    return (lineNo >= 0);
    }
  else {
    return (lineNo < tokens.length - 1);
    }
  }
/**
 * Western starts from the bottom via tokens.length - 1 and eastern from the top via -1;
 * getNextLineNo turns either into the first real line.
 */
private int getFirstLineNo( String[][] tokens) {
  if(this.addressFormat.isWesternAddressFormat()) {
    return this.getNextLineNo( tokens, tokens.length-1);
    }
  else {
    return this.getNextLineNo( tokens, -1);
    }
  }

  /**
   * Returns the next non-null row in the format's direction, never the last row, or -1. For four
   * rows in western order the calls from 3 give 2, 1, 0 and then -1.
   */
  private int getNextLineNo( String[][] tokens, int lineno) {
    int num;
    if(this.addressFormat.isWesternAddressFormat()) {
      num = ((tokens.length-2) < lineno)?(tokens.length-2):(lineno-1);
      for(;num >= 0; num--) {
        if(tokens[num] != null) {
          return num;
          }
        }
      return -1;
      }
    else {
      num = (lineno >= 0)?(lineno+1):0;
      for(;num < tokens.length-1; num++) {
        if(tokens[num] != null) {
          return num;
          }
        }
      }
    return -1;
    }

/**
 * Tries phrases of 1 up to maxLen tokens starting at index, shortest first. The first dictionary
 * hit replaces the first slot with the canonical value, blanks the rest and returns the phrase
 * length. It returns -1 for a blank or out-of-range slot, an unknown type, or a zero maximum.
 */
int matchAndReplaceFirst(String[] tokens, int index, int token_type) {
  int maxLen = 0;
  String s1="";
  if(index >= tokens.length || tokens[index] == null || tokens[index].trim().length() == 0) return -1;
  if(token_type == this.MATCH_REPLACE_CITY_NAME)
    maxLen = this.addressFormat.getMaxLengthOfCity();
  else if(token_type == this.MATCH_REPLACE_COMMON)
    maxLen = this.addressFormat.getMaxLengthOfCommonDictionaryEntry();
  else if(token_type == this.MATCH_REPLACE_LOCALITY)
    maxLen = this.addressFormat.getMaxLengthOfLocalityDictionaryEntry();
  else if(token_type == this.MATCH_REPLACE_REGION_NAME)
    maxLen = this.addressFormat.getMaxLengthOfRegion();
  else if(token_type == this.MATCH_REPLACE_STREET)
    maxLen = this.addressFormat.getMaxLengthOfStreetDictionaryEntry();
  else if(token_type == this.MATCH_REPLACE_PLACE_NAME)
    maxLen = this.addressFormat.getMaxLengthOfPlaceName();
  else
    return -1;
  if(maxLen <= 0) return -1;
  for(int i=1; i <= maxLen; i++){
    // Stops growing once the phrase would pass the end of the line.
    if(index+i-1 >= tokens.length) break;
    s1 = "";
    for(int k=0; k < i; k++)
       s1 = s1.trim() + " " + tokens[index+k];
    if(token_type == this.MATCH_REPLACE_CITY_NAME) {
           s1 = this.addressFormat.getCityAbbr( s1.trim());
        }
    else if(token_type == this.MATCH_REPLACE_COMMON)
           s1 = this.addressFormat.lookupCommonDictionary( s1.trim());
    else if(token_type == this.MATCH_REPLACE_LOCALITY)
           s1 = this.addressFormat.lookupLocalityDictionary( s1.trim());
        else if (token_type == this.MATCH_REPLACE_REGION_NAME)
           s1 = this.addressFormat.getRegionAbbr( s1.trim());
        else if(token_type == this.MATCH_REPLACE_STREET)
           s1 = this.addressFormat.lookupStreetDictionary( s1.trim());
        else if(token_type == this.MATCH_REPLACE_PLACE_NAME)
           s1 = this.addressFormat.lookupPlaceNameDictionary( s1.trim());
        // Shortest match wins here: with one-token and two-token entries both starting at index,
        // the one-token entry is replaced first.
        if(s1 != null) {
          tokens[index] = s1;
          for(int k=1; k < i; k++)  tokens[index + k] = "";
           return i;
          }
    }
  return -1;
  }


/**
 * Read-only counterpart of matchAndReplaceFirst that tries the longest phrase first and returns
 * its length or -1; it does not support place names.
 */
int matchFirst(String[] tokens, int index, int token_type) {
  int maxLen = 0;
  String s1="";
  if(index >= tokens.length || tokens[index] == null || tokens[index].trim().length() == 0) return -1;
  if(token_type == this.MATCH_REPLACE_CITY_NAME)
    maxLen = this.addressFormat.getMaxLengthOfCity();
  else if(token_type == this.MATCH_REPLACE_COMMON)
    maxLen = this.addressFormat.getMaxLengthOfCommonDictionaryEntry();
  else if(token_type == this.MATCH_REPLACE_LOCALITY)
    maxLen = this.addressFormat.getMaxLengthOfLocalityDictionaryEntry();
  else if(token_type == this.MATCH_REPLACE_REGION_NAME)
    maxLen = this.addressFormat.getMaxLengthOfRegion();
  else if(token_type == this.MATCH_REPLACE_STREET)
    maxLen = this.addressFormat.getMaxLengthOfStreetDictionaryEntry();
  else
    return -1;
  if(maxLen <= 0) return -1;
  for(int i=Math.min( maxLen, tokens.length-index); i >= 1; i--){
     s1 = "";
     for(int k=0; k< i; k++)
       s1 = s1.trim() + " " + tokens[index+k];

     if(token_type == this.MATCH_REPLACE_CITY_NAME)
       s1 = this.addressFormat.getCityAbbr( s1.trim());
     else if(token_type == this.MATCH_REPLACE_COMMON)
       s1 = this.addressFormat.lookupCommonDictionary( s1.trim());
     else if(token_type == this.MATCH_REPLACE_LOCALITY)
       s1 = this.addressFormat.lookupLocalityDictionary( s1.trim());

     else if(token_type == this.MATCH_REPLACE_REGION_NAME)
       s1 = this.addressFormat.getRegionAbbr( s1.trim());
     else if(token_type == this.MATCH_REPLACE_STREET)
       s1 = this.addressFormat.lookupStreetDictionary( s1.trim());
     if(s1 != null) return i;
     }
  return -1;
  }

 /**
  * Takes a copy before any replacement, then runs matchAndReplaceFirst at every start index from
  * left to right; slots blanked by an earlier match return -1 and are passed over. The copy is
  * returned so callers keep the words as given.
  */
 String[] matchAndReplaceAll(String[] tokens, int type) {
   if(tokens == null || tokens.length == 0) return null;
   String[] currentTokens = this.duplicateStringArray( tokens);
   for(int k=0; k < tokens.length; k++) {
     this.matchAndReplaceFirst( tokens, k, type);
     }
   return currentTokens;
   }


/**
 * A shallow copy is enough because the strings are never changed, only whole slots are reassigned.
 */
private String[] duplicateStringArray(String[] ary) {
int k;
 String[] result = new String[ary.length];
 for(k=0; k < ary.length; k++)
   result[k] = ary[k];
 return result;
}

@Override
public void batchParse(ArrayList addressList) throws LBSException {
  return;
  }

/**
 * Builds a search window [startPos, endPos) and returns the first index in it where a house number
 * matches, or -1. When the number follows the street name, the window starts after the street type
 * and ends before a trailing second unit. When it precedes the name, or on the alternate search,
 * the window ends at the street type and starts after a leading second unit.
 */
private int findHouseNumber(String[] currentTokens, int streetTypeIndex,
                            int secondUnitIndex,
                            int secondUnitLen, boolean alternate) {
   int index = -1;
   int hLen = 0;
   int startPos =0;
   int endPos =currentTokens.length;
   if(!this.addressFormat.streetNameFollowsHouseNumber() && !alternate) {
     if(streetTypeIndex > -1 && streetTypeIndex < currentTokens.length) {
       startPos = streetTypeIndex+1;
       }
     // If we have second unit following street type,
     if(this.addressFormat.secondUnitFollowsStreetAddress() &&
        (secondUnitIndex > -1 && secondUnitIndex < currentTokens.length)) {
      // A single-keyword unit whose keyword follows its number occupies the token before the
      // keyword as well, so the window ends one slot earlier.
      if(secondUnitLen <= 0) {
        if(this.addressFormat.secUnitKeywordFollowsUnitNumber(currentTokens[secondUnitIndex]))
          endPos = secondUnitIndex-1;
        else
          endPos = secondUnitIndex;
        }
      else
         endPos = secondUnitIndex;
      }

     }
   else {        // street name follows house number, or alternate search
     if(streetTypeIndex > -1) endPos = streetTypeIndex;
     if(!this.addressFormat.secondUnitFollowsStreetAddress() &&
          (secondUnitIndex > -1 && secondUnitIndex < currentTokens.length)) {
       // A leading unit of unknown length is taken as keyword plus number: +1 when the keyword
       // already follows its number, +2 otherwise. For example, [APT, 5, 123, MAIN, ST] with the
       // type at 4 searches only indexes 2 and 3.
       if(secondUnitLen <= 0) {
         if(this.addressFormat.secUnitKeywordFollowsUnitNumber(currentTokens[secondUnitIndex]))
           startPos = secondUnitIndex+1;
         else
           startPos = secondUnitIndex+2;
        }
       else
         startPos = secondUnitIndex+secondUnitLen;
       }

   }
   for(int i=startPos; i < endPos; i++) {
      hLen = this.addressFormat.matchHouseNumber( currentTokens, i);
      if(hLen > -1) {index = i; break;}
      }
  return index;
}

/**
 * True if any slot in [ind1, ind2) is non-blank and not a separator; an empty range gives false.
 */
boolean nonEmptyTokenExists(String[] tokens, int ind1, int ind2) {
for(int i=ind1; i < ind2; i++) {
  if(!this.stringIsNull( tokens[i]) && !this.isSeperator( tokens[i]))
    return true;
  }
return false;
}

/**
 * Returns whether the street type comes after the base name. The table answers directly, except
 * for types that may sit on either side (after == true); for those, the answer comes from which
 * side of the type holds words. A null type gives false.
 */
boolean streetTypeFollowsBaseName(String[] currentTokens, int streetTypeIndex,
                                  int houseNumberIndex, int houseNumberLen,
                                  String streetType,
                                  int secondUnitIndex, int secondUnitLen,
                                  boolean inLine, boolean specialStreetType) {
    boolean result = false;
    boolean after = false;
    if(streetType != null) {
      if(inLine) {
        result = this.addressFormat.inLineStreetTypeFollowsBaseName( streetType);
        // An in-line type marked neither as following nor preceding is settled by token position.
        after = !result && !this.addressFormat.inLineStreetTypeProceedsBaseName( streetType);
      }
      else if(specialStreetType) {
        result = this.addressFormat.specialStreetTypeFollowsBaseName( streetType);
      }
      else {
        result = this.addressFormat.streetTypeFollowsBaseName( streetType);
        after = this.addressFormat.streetTypeFollowsOrProceedsBaseName( streetType);
      }
    }
  // A missing number in a format where it follows the street is treated as lying at the end of the
  // line.
  if(!this.addressFormat.streetNameFollowsHouseNumber() &&
        houseNumberIndex == -1)
         houseNumberIndex = currentTokens.length;
  if(!after) return result;

  int startIndex =0;
  int endIndex =currentTokens.length;
  if(this.addressFormat.streetNameFollowsHouseNumber()) {
    if(houseNumberIndex < 0) {
      houseNumberIndex = houseNumberLen = 0;
    }
    startIndex = houseNumberIndex+houseNumberLen;

    if(this.addressFormat.secondUnitFollowsStreetAddress()) {
      if(secondUnitIndex >= 0)
        endIndex = secondUnitIndex;
    }
    else if(secondUnitIndex >= 0) {
      startIndex = Math.max((houseNumberIndex+houseNumberLen), (secondUnitIndex+secondUnitLen));
    }
  }
  else {
   if(houseNumberIndex < 0) houseNumberIndex = currentTokens.length;

   endIndex = houseNumberIndex ;
   if(this.addressFormat.secondUnitFollowsStreetAddress()) {
      if(secondUnitIndex >= 0) endIndex = Math.min(houseNumberIndex, secondUnitIndex);
      }
   else if(secondUnitIndex >= 0) startIndex = secondUnitIndex+secondUnitLen;
   }

  // If nothing lies between the segment start and the type but words follow it, the base follows
  // the type and the result is false. For example, [10, X, Y] with the number first and the type
  // at 1: [1,1) is empty and [2,3) holds Y, so false.
  if(!this.nonEmptyTokenExists( currentTokens, startIndex, streetTypeIndex) &&
     this.nonEmptyTokenExists( currentTokens, streetTypeIndex+1, endIndex))
    result = false;
  else result = true;

  return result;
}
public AddressFormat getAddressFormat(){
return this.addressFormat;
}
/**
 * Finds the span [start, endIndex) holding the base name, trims separators from both ends, joins
 * and blanks those tokens, and returns the text or null. The span depends on where the type sits
 * relative to the base (entry is true when it follows) and on house number, unit, prefix, suffix
 * and separators.
 */
String getBaseName(String[] currentTokens, int streetTypeIndex,
                   String streetType, boolean inLine,
                   boolean streetTypeExists, boolean specialStreetType,
                   boolean entry, int streetPrefixIndex,
                   int streetSuffixIndex,
                   int secondUnitIndex, int secondUnitLen, int houseNumberIndex,
                   int houseNumberLen) {
   int i = 0;
   int start = 0;        //start index of baseName
   int endIndex = currentTokens.length;

   // A missing unit in unit-after formats is placed at the end, so the Math.min bounds ignore it;
   // the house number below gets the same treatment.
   if(this.addressFormat.secondUnitFollowsStreetAddress() &&
      secondUnitIndex == -1) {
     secondUnitIndex = currentTokens.length;
     }
   if(!this.addressFormat.streetNameFollowsHouseNumber() &&
      houseNumberIndex == -1)
         houseNumberIndex = currentTokens.length;

   int separatorIndex=-1;
   if(streetTypeIndex > -1 && streetTypeIndex < currentTokens.length) {
     if(entry) {       // street type follows the base name
       // When the type was not separated out, or is in-line and merged into its slot, that slot
       // belongs to the base, so the end moves past it.
       if(inLine || !streetTypeExists) streetTypeIndex++;
       endIndex = Math.min(streetTypeIndex, streetSuffixIndex);
       // The nearest separator before the end limits the base; one directly before the type is
       // ignored unless the type is in-line.
       separatorIndex = endIndex - 1;
       while(separatorIndex >= 0 && !this.isSeperator( currentTokens[separatorIndex])) separatorIndex--;
       if(separatorIndex < 0 || (separatorIndex == endIndex-1 && !inLine))
            separatorIndex = -1;
       if(this.addressFormat.secondUnitFollowsStreetAddress()) {
         if(this.addressFormat.streetNameFollowsHouseNumber()) {
           start = Math.max((houseNumberIndex+houseNumberLen), Math.max(0, streetPrefixIndex+1));
           }
         else {
           start = Math.max( 0, streetPrefixIndex+1);
           }
       }
       else {    // second unit precedes street address
         // For a leading unit, the index is moved to its last token: the end of a multi-token
         // match, or past the number of a keyword-first single unit.
         if(secondUnitLen > 0)
           secondUnitIndex = secondUnitIndex+secondUnitLen-1;
         else if(secondUnitIndex > -1 &&
                 secondUnitIndex < currentTokens.length &&
                 !this.addressFormat.secUnitKeywordFollowsUnitNumber( currentTokens[secondUnitIndex]))
           secondUnitIndex++;
         if(this.addressFormat.streetNameFollowsHouseNumber()) {
           start = Math.max((houseNumberIndex+houseNumberLen), Math.max(secondUnitIndex+1, Math.max( separatorIndex+1, streetPrefixIndex+1)));
           }
         else
           start = Math.max(secondUnitIndex+1, Math.max(separatorIndex+1, streetPrefixIndex+1));
       }
   }

   else {                // street type precedes the base name
    // Type before base: an in-line or unseparated type slot is included, and the base starts after
    // the type and after any prefix.
    if(inLine || !streetTypeExists) streetTypeIndex--;
    start = Math.max( streetTypeIndex+1, streetPrefixIndex+1);
    // The separator search begins two slots after the type; a separator right at start + 1 is
    // ignored unless the type is in-line.
    separatorIndex = start+1;
    while(separatorIndex < currentTokens.length &&
           !this.isSeperator( currentTokens[separatorIndex])) separatorIndex++;
    if(separatorIndex >= currentTokens.length || (separatorIndex==start+1 && !inLine))
      separatorIndex = currentTokens.length;
    if(this.addressFormat.secondUnitFollowsStreetAddress()) {
      if(secondUnitLen < 1 && secondUnitIndex > -1 && secondUnitIndex<currentTokens.length &&
         this.addressFormat.secUnitKeywordFollowsUnitNumber(currentTokens[secondUnitIndex]))
        secondUnitIndex--;
        if(this.addressFormat.streetNameFollowsHouseNumber()) {
           endIndex = Math.min(secondUnitIndex, Math.min( separatorIndex, streetSuffixIndex ));
           // A suffix index at or before start would leave an empty span, so it is ignored as a
           // bound.
           if(endIndex == streetSuffixIndex && endIndex <= start)
             endIndex = Math.min(secondUnitIndex, separatorIndex );
           }
       else {
           endIndex = Math.min(secondUnitIndex, Math.min( houseNumberIndex, Math.min( separatorIndex, streetSuffixIndex)));
           }
      }
    else {
      if(this.addressFormat.streetNameFollowsHouseNumber()) {
        endIndex = Math.min(currentTokens.length, Math.min( separatorIndex, streetSuffixIndex ));
        if(endIndex == streetSuffixIndex && endIndex <= start)
          endIndex = Math.min(currentTokens.length, separatorIndex );
       }
      else {
        endIndex = Math.min(houseNumberIndex, Math.min( separatorIndex, streetSuffixIndex));
       }
    }

   }
   }
   else if(this.addressFormat.secondUnitFollowsStreetAddress()) {    // no street type
     // No street type and the unit trails: the last separator on the line, if any, limits the
     // base.
     separatorIndex = currentTokens.length-1;
     while(separatorIndex >= 0 && !this.isSeperator( currentTokens[separatorIndex])) separatorIndex--;
     if(separatorIndex < 0 || (separatorIndex == currentTokens.length-1 && !inLine))
       separatorIndex = -1;
     if(secondUnitLen < 1 && secondUnitIndex > -1 && secondUnitIndex<currentTokens.length &&
        this.addressFormat.secUnitKeywordFollowsUnitNumber(currentTokens[secondUnitIndex]))
       secondUnitIndex--;
     if(this.addressFormat.streetNameFollowsHouseNumber()) {
       start = Math.max(streetPrefixIndex, Math.max(houseNumberIndex+houseNumberLen, 0));
       endIndex = Math.min(secondUnitIndex, streetSuffixIndex);
       }
     else {
       start = Math.max(streetPrefixIndex, 0);
       // A house number after the name bounds the base only when no separator was found.
       if(houseNumberIndex > -1 && separatorIndex < 0)
         endIndex = houseNumberIndex;
       else
         endIndex = Math.min(secondUnitIndex, streetSuffixIndex);
       }
   }
   else {                // no street type, second unit precedes street address
     if(secondUnitLen > 0)
       secondUnitIndex = secondUnitIndex+secondUnitLen-1;
     else if(secondUnitIndex > -1 &&
             secondUnitIndex < currentTokens.length &&
             !this.addressFormat.secUnitKeywordFollowsUnitNumber( currentTokens[secondUnitIndex]))
       secondUnitIndex++;
     // No street type and the unit leads: the base starts after the house number and the unit.
     if(this.addressFormat.streetNameFollowsHouseNumber()) {
       endIndex = streetSuffixIndex;
       start = Math.max(streetPrefixIndex, Math.max(houseNumberIndex+houseNumberLen, secondUnitIndex+1));
       }
     else {
       if(houseNumberIndex > -1)
         endIndex = houseNumberIndex;
       else
         endIndex = streetSuffixIndex;
       start = Math.max(streetPrefixIndex, secondUnitIndex+1);
       }
   }
   String token="";

   while(start < endIndex && this.isSeperator( currentTokens[start])) start++;
   while(endIndex > 0 && this.isSeperator( currentTokens[endIndex-1])) endIndex--;

   // Separators have been trimmed from both ends; the remaining span is joined and blanked, so a
   // second call on the same array finds nothing. That is why originalTokens is passed as a
   // separate array.
   for(i=start; i < endIndex; i++) {
      token = token.trim() + " " + currentTokens[i];
      currentTokens[i] = "";
      }
   if(token.trim().length() > 0) return token.trim();
   else {
     return null;
   }
}

 /**
 * Set the street to the tokens between the house number / second unit bounds,
 * up to the first separator.
 */

void setStreet(GeocoderAddress ach, String[] currentTokens,
               int houseNumber, int houseNumberLen,
               int secUnit, int secUnitLen) {
String s= "";
int startField=0;
int endField = currentTokens.length;

if(this.addressFormat.secondUnitFollowsStreetAddress()) {
   if(secUnit >=0 && secUnit < currentTokens.length) {
     // A trailing single-keyword unit whose keyword follows its number also claims the token
     // before it.
     if(secUnitLen <= 0 && this.addressFormat.secUnitKeywordFollowsUnitNumber(currentTokens[secUnit]))
       endField = secUnit-1;
     else
       endField = secUnit;
     }
   if(this.addressFormat.streetNameFollowsHouseNumber()) {
     if(houseNumberLen > 0) {
       startField = Math.max(startField, houseNumber+houseNumberLen);
       }
     }
   else {
     if(houseNumberLen > 0) {
       endField = Math.min(houseNumber, endField);
       }
     }
  }
else {
  if(secUnit >=0 && secUnit < currentTokens.length) {
     // A leading unit's span is skipped: its matched length, or keyword plus number as in
     // findHouseNumber.
     if(secUnitLen > 0)
       startField = secUnit + secUnitLen;
     else if(this.addressFormat.secUnitKeywordFollowsUnitNumber(currentTokens[secUnit]))
       startField = secUnit+1;
     else
       startField = secUnit+2;
     }
  if(this.addressFormat.streetNameFollowsHouseNumber()) {
    if(houseNumberLen > 0) {
       startField = Math.max(startField, houseNumber+houseNumberLen);
       }
    }
  else {
    if(houseNumberLen > 0) {
       endField = Math.min(houseNumber, endField);
       }
    }

  }

// Leading separators inside the window are skipped before the text is collected.
for(int k=startField; k < endField; k++) {
  while(startField < endField && this.isSeperator( currentTokens[startField])) startField++;
  }
for(int k=startField; k<endField && !this.isSeperator(currentTokens[k]); k++) {
  s = s + " " + currentTokens[k];
  }

ach.street = s.trim();

}


/**
 * True if some position starts a multi-token unit form or holds a single unit keyword.
 */
boolean secondUnitExists(String[] currentTokens) {
 int secUnit = -1;
 int secUnitLen =0;
 for(int k=0; k < currentTokens.length; k++) {
     secUnitLen = this.addressFormat.matchSecondUnitInAddForm(currentTokens, k);
     try{
      // The token is rebuilt through a UTF-8 round trip before the keyword lookup; the catch
      // simply moves on to the next token.
      if(secUnitLen <= 0 && this.addressFormat.getSecUnit(new String(currentTokens[k].getBytes("UTF-8"),"UTF-8")) == null)
         continue;
       }
     catch (UnsupportedEncodingException ue) {
       continue;
       }
     secUnit = k;
     break;
     }
 return (secUnit > -1);

}

/**
 * Takes the first unit on the line; a unit already set is kept, with the new one prepended and
 * separated by a space.
 */
void setSecondUnit(GeocoderAddress ach, String[] currentTokens) {
int secUnit = -1;
int secUnitLen =0;
for(int k=0; k < currentTokens.length; k++) {
    secUnitLen = this.addressFormat.matchSecondUnitInAddForm(currentTokens, k);
     if(secUnitLen <= 0 && this.addressFormat.getSecUnit(currentTokens[k]) == null)
         continue;
    secUnit = k;
    break;
    }
if(secUnit > -1 && secUnit < currentTokens.length) {
   if(this.stringIsNull(ach.secUnit))
     ach.secUnit = this.setSecondUnit( currentTokens, secUnit, secUnitLen);
   else
     ach.secUnit      = this.setSecondUnit( currentTokens, secUnit, secUnitLen)+ " " + ach.secUnit;
  }
}
/**
 * A multi-token match is replaced by its canonical form, or "" when none exists. A single keyword
 * takes the whole run of non-blank tokens around it: [ "", APT, 5, "" ] at index 1 gives "APT 5".
 * Every slot used is blanked.
 */
String setSecondUnit(String[] currentTokens, int secUnit, int secUnitLen) {
String s = "";
if(secUnit < 0 || secUnit >= currentTokens.length) return s;
   if(secUnitLen > 0) {
     String s1 = "";
     for(int i=0; i < secUnitLen; i++) {
       s1 += " " + currentTokens[secUnit+i];
       currentTokens[secUnit+i] = "";
       }
     s = this.addressFormat.getSecondUnitInAddForm( s1.trim());
     }
    else {
      int first = secUnit;
      int last = secUnit;
      while(first >= 0 && currentTokens[first].length() > 0) first--;     //look for out boundary
      while(last < currentTokens.length && currentTokens[last].length() >0) last++;
      for(int i=first+1; i< last; i++) {
        s += " " + currentTokens[i];
        currentTokens[i] = "";
        }
      }
  return  (s == null)?"":s.trim();
}


/**
 * Removes the street type from the tokens by its kind (special, stand-alone or in-line) and undoes
 * that when the type word is really the base name. It then sets streetTypeBefore, extracts the
 * base name from both the working and original tokens, and finally lets the house number stand in
 * for an empty base name.
 */
void setStreetTypeAndBaseName(GeocoderAddress ach, String[] currentTokens,
                              String[] originalTokens,
                              boolean streetNameAndTypeSeperated,
                              boolean specialStreetType,
                              boolean standAloneStreetType, boolean inLine,
                              int streetTypeIndex, int streetTypeLen,
                              int streetPrefixIndex, int streetSuffixIndex,
                              int secondUnitIndex, int secondUnitLen,
                              int houseNumberIndex, int houseNumberLen) {
 boolean streetTypeExists = false;
 String streetType = null;
 String originalST = null;
// Dictionary street names with a built-in type skip this step and are handled as a whole further
// down.
if(streetTypeIndex > -1 && !streetNameAndTypeSeperated) {
  if(specialStreetType) {
    // A special type is normalized in place; it is moved to streetType and blanked only when the
    // format keeps it separate.
    this.addressFormat.matchAndReplaceSpecialStreetType( currentTokens, streetTypeIndex);
    streetType = currentTokens[streetTypeIndex];
    if(this.addressFormat.seperateSpecialStreetType( streetType)) {
      ach.streetType = streetType;
      currentTokens[streetTypeIndex] = "";
      streetTypeExists = true;
      }
  }
  else if(standAloneStreetType) {
    // The raw word is kept so it can be restored if the type turns out to be the base name.
    originalST = currentTokens[streetTypeIndex];
    this.matchAndReplaceStandAloneStreetType( currentTokens, streetTypeIndex, streetTypeLen);
    streetType = currentTokens[streetTypeIndex];
    if(this.addressFormat.seperateStreetType( streetType)) {
      ach.streetType = streetType;
      ach.fullStreetType = this.addressFormat.getFullStreetType( streetType);
      currentTokens[streetTypeIndex] = "";
      streetTypeExists = true;
      }
      }
  else {
    // The in-line handler reports whether the type precedes the base and leaves base and type in
    // one or two slots.
    ach.streetTypeBefore = this.matchAndReplaceInLineStreetType( currentTokens, streetTypeIndex, streetTypeLen);
    String s=null;
    if(streetTypeLen > 1) {
      streetType = currentTokens[streetTypeIndex+1];
      s = currentTokens[streetTypeIndex];
      currentTokens[streetTypeIndex+1] = "";
      }
    else if(currentTokens[streetTypeIndex] != null && currentTokens[streetTypeIndex].length()>0) {
      // The one-slot form "base type" written by matchAndReplaceInLineStreetType is split at its
      // last space.
      streetType = currentTokens[streetTypeIndex].substring(currentTokens[streetTypeIndex].lastIndexOf(" ")+1);
      s = currentTokens[streetTypeIndex].substring(0,currentTokens[streetTypeIndex].lastIndexOf(" "));
      }
    // A separable in-line type moves to streetType and the slot keeps the base; otherwise the
    // output form is glued back onto the base without a space, on the side the table gives.
    if(this.addressFormat.seperateInLineStreetType( streetType)) {
      ach.streetType = this.addressFormat.getOutputInLineStreetType( streetType);
      streetTypeExists = true;
      currentTokens[streetTypeIndex] = s;
      }
    else {
      if(this.addressFormat.inLineStreetTypeFollowsBaseName( streetType)) {
        currentTokens[streetTypeIndex] = s + this.addressFormat.getOutputInLineStreetType( streetType);
        }
      else {
        currentTokens[streetTypeIndex] = this.addressFormat.getOutputInLineStreetType( streetType)+s;
        }
      }

    }    //else
  }      // streetTypeindex > -1


 if(inLine) ach.streetTypeAttached = true;
  /**
  * A street type directly next to the house number is taken as the base name.
  **/
 if(streetTypeExists && streetType != null && !inLine && !specialStreetType) {
   // A type standing directly after the house number, or first on a line with no number, is read
   // as the base name: the raw word returns to its slot, the type is kept only as
   // candidateStreetType, and type handling is turned off.
   if(this.addressFormat.streetTypeFollowsBaseName( streetType)) {
     if(this.addressFormat.streetNameFollowsHouseNumber() &&
           ((houseNumberIndex >= 0 && houseNumberIndex == streetTypeIndex-1) ||
           (houseNumberIndex < 0 && streetTypeIndex == 0))) {
                 currentTokens[streetTypeIndex] = originalST;
                 ach.candidateStreetType = ach.streetType;
                 ach.baseNameIsStreetType = true;
                 ach.streetType = "";
                 streetTypeIndex = -1;
                 streetType = null;
                 }
      }
   else if( addressFormat.streetTypeFollowsOrProceedsBaseName( streetType)) {

            }
   else if( this.addressFormat.streetNameFollowsHouseNumber()) {

        }
   else {
            // Mirror rule when the number follows the name: a type directly before the number, or
            // last on a line with no number, is the base name.
            if((houseNumberIndex >= 0 && houseNumberIndex == streetTypeIndex+1) ||
              (houseNumberIndex < 0 && streetTypeIndex == currentTokens.length-1)) {
                 currentTokens[streetTypeIndex] = originalST;
                 ach.candidateStreetType = ach.streetType;
                 ach.baseNameIsStreetType = true;
                 ach.streetType = "";
                 streetTypeIndex = -1;
                 streetType = null;
            }

    }
  }

// Computed from positions only for non-in-line types; the in-line value was already set at
// matchAndReplaceInLineStreetType.
if(!inLine)
  ach.streetTypeBefore = !this.streetTypeFollowsBaseName( currentTokens,
                             streetTypeIndex,
                             houseNumberIndex,
                             houseNumberLen,
                             streetType,
                             secondUnitIndex,
                             secondUnitLen,
                             inLine, specialStreetType);

 // A dictionary street name is looked up whole; baseName and the add-on type come from the matched
 // text and origBaseName from the original words, falling back to those words when there is no
 // dictionary form.
 if(streetNameAndTypeSeperated && streetTypeIndex > -1 && streetTypeIndex < currentTokens.length && streetTypeLen > 0) {
   String s="";
   String origS = "";
   for(int i=0; i < streetTypeLen; i++) {
     s = s.trim() + " " + currentTokens[i+streetTypeIndex];
     origS = origS.trim() + " " + originalTokens[i+streetTypeIndex];
     currentTokens[streetTypeIndex + i] = "";
     }
   ach.baseName = this.addressFormat.getStreetNameInAddForm( s.trim());
   ach.streetType = this.addressFormat.getAddonStreetType( s.trim());
   ach.origBaseName = this.addressFormat.getStreetNameInAddForm( origS.trim());
   if(ach.origBaseName == null) ach.origBaseName= origS;
   }
 else {
   // entry is !streetTypeBefore, so getBaseName looks for the base on the side the decision above
   // chose.
   ach.baseName = this.getBaseName( currentTokens, streetTypeIndex,
                                     streetType, inLine,
                                     streetTypeExists, specialStreetType,
                                     !ach.streetTypeBefore, streetPrefixIndex,
                                     streetSuffixIndex,
                                     secondUnitIndex, secondUnitLen,
                                     houseNumberIndex, houseNumberLen);
     // The same bounds applied to the snapshot taken before street-dictionary replacement give the
     // base name in the input's wording.
     ach.origBaseName = this.getBaseName( originalTokens, streetTypeIndex,
                                     streetType, inLine,
                                     streetTypeExists, specialStreetType,
                                     !ach.streetTypeBefore, streetPrefixIndex,
                                     streetSuffixIndex,
                                     secondUnitIndex, secondUnitLen,
                                     houseNumberIndex, houseNumberLen);
   }

 // Prefix, then house number, then type, with nothing left for the base: the house number becomes
 // the base name and the address has no number.
 if(this.stringIsNull(ach.baseName) && streetPrefixIndex >= 0 && !this.stringIsNull( ach.streetPrefix) &&
    streetTypeIndex >= 0 && !this.stringIsNull( ach.streetType) &&
    streetPrefixIndex < streetTypeIndex && streetPrefixIndex < houseNumberIndex &&
    houseNumberIndex < streetTypeIndex) {
   ach.baseName = ach.fullHouseNumber;
   ach.houseNumber = null;
   ach.fullHouseNumber = null;
   }

}


/**
 * Parse the line as a street address, a place name, or both.
 */

private void parseStreetOrPlaceName(GeocoderAddress ach,String[] currentTokens,
                                    String[][] tokens,  String currentAddressLine,
                                    String[] lines, int lineNo) throws GeocoderException {
   if(!this.isPlaceName( currentAddressLine)) {
     if(!this.isStreetAddress( currentTokens) && !this.streetTypeExists( currentTokens) &&
        !this.isNumberedStreetAddress( currentTokens) && !this.secondUnitExists( currentTokens)) {
       // No street evidence and no further line: with a street already set, the line is a place
       // name only if every token is a special street type and none is a dictionary street name.
       if(!this.hasMoreLines( tokens, this.getNextLineNo( tokens, lineNo))) {
         if(!this.stringIsNull( ach.street)) {
           boolean nonSpecialFound = false;
           boolean foundStreetName = false;
           for(int k=0; k < currentTokens.length; k++) {
             if(this.addressFormat.matchStreetNameInAddForm( currentTokens, k) > 0)
               foundStreetName = true;
             if(this.addressFormat.matchSpecialStreetType( currentTokens, k) <= 0)
               nonSpecialFound = true;
             if(foundStreetName || nonSpecialFound) break;
             }
           if(!nonSpecialFound && !foundStreetName) {
             this.parsePlaceName( ach, currentAddressLine);
             return;
             }
           this.parseStreet(ach, currentTokens);
           return;
           }
         // Street still empty on the final line: the line is used for both street and place name.
         this.parseStreet(ach, currentTokens);
         this.parsePlaceName( ach, currentAddressLine);
         }
       else if(this.stringIsNull( ach.street)) {
         this.parseStreet(ach, currentTokens);
         }
       else {
         this.parsePlaceName( ach, currentAddressLine);
         }
       }
     else {
       this.parseStreet(ach,currentTokens);
       }
     return;
     }
   // Place names after street lines: street evidence before this line means this one is only a
   // place name; otherwise whichever of name and street is missing is filled.
   if(this.addressFormat.getPlaceNameLineOrder() >
               this.addressFormat.getStreetAddressLineOrder()) {
     if(this.streetAddressExists( tokens, lineNo-1)) {
       this.parsePlaceName( ach, currentAddressLine);
       }
     else {
       if(this.stringIsNull(ach.name) && this.stringIsNull( ach.street)) {
         this.parsePlaceName( ach, currentAddressLine);
         this.parseStreet(ach, currentTokens);
         }
       else {
         if(this.stringIsNull(ach.name)) this.parsePlaceName( ach, currentAddressLine);
         if(this.stringIsNull( ach.street)) this.parseStreet(ach, currentTokens);
         }
      }
    return;
    }
  else {
    // Place names before street lines: a numbered line also fills an empty street, and a line with
    // no street type or number is just a place name.
    if(this.stringIsNull(ach.street) && this.isNumberedStreetAddress( currentTokens))
       this.parseStreet(ach,currentTokens);
    if(!this.streetTypeExists( currentTokens) &&
       !this.isNumberedStreetAddress( currentTokens)
      ) {
      this.parsePlaceName( ach, currentAddressLine);
      }
    else {
     // An earlier place-name line means this one is the street only if it is a full street
     // address.
     if(this.placeNameExists( lines, lineNo-1)) {
       if(this.isStreetAddress( currentTokens))
        this.parseStreet(ach, currentTokens);
     else
       this.parsePlaceName( ach, currentAddressLine);
       }
     else {
       if(this.stringIsNull(ach.name) && this.stringIsNull( ach.street)) {
         this.parsePlaceName( ach, currentAddressLine);
         this.parseStreet(ach, currentTokens);
         }
        else {
         if(this.stringIsNull(ach.name)) this.parsePlaceName( ach, currentAddressLine);
         if(this.stringIsNull( ach.street)) this.parseStreet(ach, currentTokens);
         }
      }
    return;
    }
  }
}

/**
 * Scans lines lineNo down to 0; a negative lineNo gives false without checking.
 */
boolean placeNameExists(String[] lines, int lineNo) {
for(int i = lineNo; i >=0; i--)
 if(this.isPlaceName( lines[i])) return true;
return false;
 }


boolean placeNameKeywordExists(String currentAddressLine) {
if(currentAddressLine == null) return false;
if(this.addressFormat.matchPlaceNameKeyword(currentAddressLine)) return true;
return false;
}

boolean isPlaceName(String currentAddressLine) {
  if(this.placeNameKeywordExists( currentAddressLine) ) return true;
  return false;
}

/**
 * Splits the raw line on spaces. A line with a second unit fills an empty secUnit and is not
 * recorded; any other line is queued and name is set to the marker "found".
 */
private void  parsePlaceName(GeocoderAddress ach, String currentLine) throws GeocoderException{
if(this.candidatePlaceNames == null) this.candidatePlaceNames = new Vector();
String[] tokens = this.tokenizeLine(currentLine);
if(this.secondUnitExists( tokens) && this.stringIsNull( ach.secUnit)) {
  this.setSecondUnit( ach, tokens);
  return;
  }
ach.name = "found";
this.candidatePlaceNames.addElement( currentLine);
return;
}

/**
 * Picks one candidate in two pruning rounds, each stopping once a single line remains, so a
 * non-empty list is never emptied. The first drops lines with neither a place keyword nor a street
 * type; the second drops street-looking lines.
 */
private void pickBestPlaceName(GeocoderAddress ach, Vector candidates) {
int i;
String[] tokens;
if(candidates == null) {ach.name = ""; return;}
if(candidates.isEmpty()) {ach.name=""; return;}
// Removing at i and stepping i back keeps the scan on the element that moved into position i.
for(i=0; i < candidates.size() && candidates.size() != 1; i++) {
  String line = (String)candidates.elementAt(i);
  if(this.placeNameKeywordExists( line) ||
     this.streetTypeExists( this.tokenizeLine( line))) {
    continue;
    }
  else {
    candidates.remove(i);
    i--;
    }
  }
if(candidates.size() > 1) {
for(i=0; i < candidates.size() && candidates.size() != 1; i++) {
  String line = (String)candidates.elementAt(i);
  tokens = this.tokenizeLine(line);
  // The string form of isStreetAddress needs both a numbered address and the number/type pattern.
  if(this.isStreetAddress( line) || this.streetTypeExists( tokens)) {
    candidates.remove(i);
    i--;
    continue;
    }
  boolean foundStreetName = false;
  boolean nonSpecialFound = false;
  for(int k=0; k < tokens.length; k++) {
    int match = this.addressFormat.matchStreetNameInAddForm( tokens, k);
    if(match > 0) {
      foundStreetName = true;
    }
    // The inner loop stops at the first token that is a street name or not a special type, so a
    // line survives only when all its tokens are special street types.
    if(this.addressFormat.matchSpecialStreetType( tokens, k) <= 0)
  nonSpecialFound = true;
    if(foundStreetName || nonSpecialFound) break;
    }
  if(foundStreetName || nonSpecialFound){
    candidates.remove( i);
    i--;
    }
  }
}
// The first surviving line, with place-name keywords made canonical, becomes the name.
ach.name = this.matchAndReplacePlaceKeywords(((String)candidates.elementAt(0)));
return;
}

/**
 * Upper-cases and splits the name on spaces, replaces place-name dictionary phrases, and rejoins;
 * trimming after each append drops blanked slots, so words are left single-spaced.
 */
private String matchAndReplacePlaceKeywords(String name) {

   String[] nameTokens = this.tokenizeLine( name);
   String s = "";
   this.matchAndReplaceAll( nameTokens, this.MATCH_REPLACE_PLACE_NAME);
   for(int i=0; i < nameTokens.length; i++) {
     s = (s + " " + nameTokens[i]).trim();
     }
   return s;

  }

/**
 * Splits on spaces only and upper-cases each token; tabs and other whitespace stay inside tokens.
 */
public String[] tokenizeLine(String line) {
String[] tokens;
int k = 0;
StringTokenizer toke = new StringTokenizer(line, " ");
tokens = new String[toke.countTokens()];
while(toke.hasMoreTokens()) {
  tokens[k] = toke.nextToken().toUpperCase();
  k++;
  }
return tokens;
}

/**
 * True only when the line passes both the numbered-address and the number/type pattern tests.
 */
public boolean isStreetAddress(String line) {
  String[] tokens = this.tokenizeLine(line);
  if(this.isNumberedStreetAddress(tokens) && this.isStreetAddress(tokens))
    return true;
  return false;
  }


/**
 * Breaks a street line into prefix, suffix, type, house number, second unit and base name. It
 * returns at once if a base name already exists. Street-dictionary replacement runs first and
 * keeps a copy of the words as given; a one-token line is split directly. Longer lines locate
 * prefix, suffix, type, unit and house number by index and pass them to setHouseNumberAndStreet,
 * once more on a copy when an alternate house-number position exists.
 */
void parseStreet(GeocoderAddress ach, String[] tokens) {
   String[] lastWords=null;
   if(tokens == null || tokens.length == 0) return;

   if( ach.baseName != null && ach.baseName.length() > 0) {
     return;
     }

   lastWords = this.matchAndReplaceAll( tokens, this.MATCH_REPLACE_STREET);
   // A single token is the whole street; an in-line type attached at its end or start is split
   // off. For example, if "STR" follows base names, "ABCSTR" gives base "ABC" with the type
   // attached.
   if(tokens.length == 1) {
     ach.street = tokens[0];
     String stmFound = this.addressFormat.getInLineStreetType( tokens[0]);
     if(stmFound != null) {
       ach.streetType = this.addressFormat.getOutputInLineStreetType(stmFound);
       if(this.addressFormat.inLineStreetTypeFollowsBaseName( stmFound)) {
         // The type must end the token exactly; anywhere else the token stays whole as the base
         // and no type is set.
         if(tokens[0].lastIndexOf(stmFound)+stmFound.length() == tokens[0].length()) {
           ach.baseName = tokens[0].substring( 0, tokens[0].lastIndexOf(stmFound));
           ach.streetTypeAttached = true;
           }
         else {
           ach.streetType = null;
           ach.baseName = tokens[0];
           }
         }
        else if(this.addressFormat.inLineStreetTypeProceedsBaseName( stmFound)) {
          if(tokens[0].indexOf(stmFound) == 0) {
            ach.baseName = tokens[0].substring( tokens[0].indexOf(stmFound)+stmFound.length());
            ach.streetTypeAttached = true;
            ach.streetTypeBefore = true;
            }
          else {
           ach.streetType = null;
           ach.baseName = tokens[0];
           }
         }
        else if(tokens[0].lastIndexOf(stmFound)+stmFound.length() == tokens[0].length()) {
          ach.baseName = tokens[0].substring(0, tokens[0].lastIndexOf(stmFound));
          ach.streetTypeAttached = true;
          }
        else if(tokens[0].indexOf(stmFound) == 0) {
          ach.baseName = tokens[0].substring(tokens[0].indexOf(stmFound)+stmFound.length());
          ach.streetTypeAttached = true;
          ach.streetTypeBefore = true;
          }
        else {
          ach.streetType = null;
          ach.baseName = tokens[0];
          }
      }
     else ach.baseName = tokens[0];
     if(ach.streetPrefix == null) ach.streetPrefix = "";
     if(ach.streetSuffix == null) ach.streetSuffix = "";
     if(ach.streetType == null) ach.streetType = "";
     return;
     }


   // Reset so that setStreet builds the raw street text for this line.
   ach.street = "";
    int streetPrefixIndex = -1;
    int streetSuffixIndex = -1;
    int streetTypeIndex = -1;
    int streetTypeLen=0;
    boolean specialST = false;
    boolean streetNameAndTypeSeperated = false;
    boolean inLine = false;
    boolean standAloneStreetType=false;
    boolean prefx = false;
    boolean suffx = false;

    // Records the first prefix and the first suffix by index. A prefix may not be the last token
    // and a suffix may not be the first, and a token taken as a prefix is not tested as a suffix.
    if(!this.addressFormat.streetPrefixTableIsEmpty() ||
        !this.addressFormat.streetSuffixTableIsEmpty() ) {
      for(int j=0; j < tokens.length; j++) {
        if(j == tokens.length-1 || this.addressFormat.getStreetPrefixAbbr( tokens[j]) == null) {
          if(j==0 || this.addressFormat.getStreetSuffixAbbr(tokens[j]) == null) continue;
          else
            if(streetSuffixIndex == -1)
              streetSuffixIndex = j;

          }
        else
          if(streetPrefixIndex == -1)
            streetPrefixIndex = j;
        }
      }

      if(!this.addressFormat.streetTypeTableIsEmpty()) {
       // Types that follow base names are searched from the end, so the last type on the line is
       // found first; otherwise the search runs from the start.
       boolean afterName = this.addressFormat.streetTypeFollowsBaseName();
       int start = afterName ? tokens.length-1 : 0;
       int typeLen = -1;            // length of stand alone or in-line street type found
       int typeIndex = -1;
       int streetNameIndex = -1;
       int streetNameLen = -1;
       int specialSTLen = -1;
       while(afterName?(start >=0):(start < tokens.length)) {
         // Set when a match starting earlier reaches over the current token, so the whole phrase
         // is used rather than its tail.
         int coveringIndex = -1;    // start of an earlier match that covers the current token
         if(streetNameIndex < 0) {
           // A dictionary street name is searched only until one is found, and an earlier phrase
           // that covers the current token takes precedence.
           streetNameLen = this.addressFormat.matchStreetNameInAddForm( tokens, start);
           if(streetNameLen > 0) {      //match any street name in dictionary
             streetNameIndex = start;
             streetNameAndTypeSeperated = true;
             for(int aj = 0; aj < start; aj++) {
                   int match1 = this.addressFormat.matchStreetNameInAddForm( tokens, aj);
                   if(match1 > 0 && aj+match1 > start) {
                    coveringIndex = aj;
                    streetNameIndex = aj;
                    streetNameLen = match1;
                    break;
                   }
            }
          }
         }
         // Special types are searched only when no dictionary street name was found.
         if(streetNameLen <= 0 && specialSTLen <= 0) {
           specialSTLen = this.addressFormat.matchSpecialStreetType( tokens, start);
           if(specialSTLen > 0) {
            specialST = true;
               for(int j=0; j < start; j++) {
                 int match1 = this.addressFormat.matchSpecialStreetType( tokens,j);
                 if(match1 >0 && j+match1 > start) {
                   coveringIndex = j;
                   specialSTLen = match1;
                   break;
                   }
                  }
              }
             }
       // Stand-alone and in-line types are searched only until one is found and while no special
       // type is known.
       if(typeLen <= 0 && specialSTLen <= 0) {
         typeLen = this.matchStandAloneStreetType( tokens, start);
         if(typeLen > 0) {
            typeIndex = start;
          }
         // Scanning backward, an earlier stand-alone phrase that spans this token replaces the
         // shorter match.
         if(typeLen > 0 && afterName) { //looking for the last occurence of the stand alone street type
           for(int j=0; j < start; j++) {
             int match1 = this.matchStandAloneStreetType( tokens, j);
             if(match1 > 0 && j+match1 > start) {
               coveringIndex = j;
               typeLen = match1;
               typeIndex = j;
               break;
               }
             }
            }
          int inLineLen = this.matchInLineStreetType( tokens, start);
         // Stand-alone beats in-line on equal or longer length. A match sitting exactly on the
         // prefix or suffix slot is refused but flagged, so that slot can serve as the type later
         // if nothing else does.
         if(typeLen > 0 && typeLen >= inLineLen) {      //priority to the standAloneStreetType when conflict
           if(start == streetPrefixIndex) {
             prefx = true;
             typeLen = -1; // cannot be street type
             }
           else if(start == streetSuffixIndex) {
             suffx = true;
             typeLen = -1;    // can not be  street type
             }
           else
             standAloneStreetType = true;
           }
         else if(inLineLen > 0) { //no valid standalone street type, inline prevail
           inLine = true;
           typeLen = inLineLen;
           typeIndex = start;
           }
      }
       // Without a special type the scan moves on; a special type ends the search at once and
       // overrides any stand-alone or in-line result.
       if(specialSTLen <= 0) {
         start=afterName?(start-1):(start+1);
         continue;
         }
       // special street type found
       streetTypeIndex = (coveringIndex >= 0) ? coveringIndex : start;
       streetTypeLen = (streetNameLen > 0) ? streetNameLen : specialSTLen;
       // A type found before the prefix turns that prefix into a suffix.
       if(streetTypeIndex < streetPrefixIndex) {
         streetSuffixIndex = streetPrefixIndex;
         streetPrefixIndex = -1;
         }
       standAloneStreetType = false;
       inLine = false;
       break;
       }
       // After the scan, a stand-alone or in-line type on the base-name side of a dictionary
       // street name is absorbed into that name; otherwise the type is used and the name flag is
       // dropped.
       if(streetTypeLen <= 0) {
         if(typeLen >0) {
           if(streetNameLen > 0 && (!afterName || (typeIndex >= streetNameIndex)) &&
               (afterName || (typeIndex <= streetNameIndex))) {
             streetTypeIndex = streetNameIndex; //streename with type!
             streetTypeLen = streetNameLen;
             standAloneStreetType = false;
             inLine = false;
             }
           else {
             streetTypeIndex = typeIndex;
             streetTypeLen = typeLen;
             streetNameAndTypeSeperated = false;
             }
           }
         else if(streetNameLen > 0) {
           streetTypeIndex = streetNameIndex;
           streetTypeLen = streetNameLen;
           standAloneStreetType = false;
           inLine = false;
           }
         if(typeLen > 0 && streetTypeIndex < streetPrefixIndex) {    //street type before street prefix
          streetSuffixIndex = streetPrefixIndex;
          streetPrefixIndex = -1;
          }
        }
     }

    // No type found but a prefix or suffix slot matched a type: that word is used as a one-token
    // stand-alone type.
    if(streetTypeIndex < 0 && prefx && streetPrefixIndex > 0) {    //treat the prefix as street type
      streetTypeIndex = streetPrefixIndex;
      streetPrefixIndex = -1;
      streetTypeLen = 1;
      standAloneStreetType = true;
      }
    else if(streetTypeIndex < 0 && suffx && streetSuffixIndex > 0) {    //treat the suffix as street type
      streetTypeIndex = streetSuffixIndex;
      streetSuffixIndex = -1;
      streetTypeLen = 1;
      standAloneStreetType = true;
      }

    int secondUnitIndex = -1;
    int secondUnitLen =0;

    // A trailing unit is searched from the later of suffix and type to the end, with tokens.length
    // meaning none; a leading unit is searched from 0 to the earlier of prefix and type, with -1
    // meaning none.
    if(!this.addressFormat.secondUnitTableIsEmpty()) {
      if(this.addressFormat.secondUnitFollowsStreetAddress()) {
        secondUnitIndex=tokens.length;
        int start = Math.max(0, Math.max(streetSuffixIndex, streetTypeIndex));
        for(int k=start; k < tokens.length; k++) {
          int unitLen = this.addressFormat.matchSecondUnitInAddForm(tokens, k);
          if(unitLen <= 0 && this.addressFormat.getSecUnit(tokens[k]) == null)
             continue;
          secondUnitLen = unitLen;
          secondUnitIndex = k;
          break;
          }
        }
      else {
        secondUnitIndex=-1;
        int start = Math.min((streetPrefixIndex >-1)?streetPrefixIndex:tokens.length, (streetTypeIndex >-1)?streetTypeIndex:tokens.length);
        for(int k=0; k < start; k++) {
          int unitLen = this.addressFormat.matchSecondUnitInAddForm(tokens, k);
          if(unitLen <= 0 && this.addressFormat.getSecUnit(tokens[k]) == null)
             continue;
          secondUnitLen = unitLen;
          secondUnitIndex = k;
          break;
          }
        }
      }
    int houseNumberIndex = -1;
    int houseNumberLen = 0;

      // The house number is searched for only if the structured input did not already supply one.
      if(ach.houseNumber == null || ach.houseNumber.trim().length()==0) {
        houseNumberIndex = this.findHouseNumber(tokens, streetTypeIndex, secondUnitIndex, secondUnitLen, false);
        houseNumberLen = this.addressFormat.matchHouseNumber( tokens, houseNumberIndex);
        }

    String[] alternateTokens = null;
    int alternateHouseNumberIndex = -1;
    // When the number should follow the name but none was found there, the opposite side is tried
    // as an alternate reading on a copy, since the first pass blanks tokens.
    if(houseNumberIndex < 0 && (!this.addressFormat.streetNameFollowsHouseNumber())) {
      alternateHouseNumberIndex = this.findHouseNumber(tokens, streetTypeIndex, secondUnitIndex, secondUnitLen, true);
      if(alternateHouseNumberIndex >= 0)
       alternateTokens = this.duplicateStringArray( tokens);
      }

    setHouseNumberAndStreet(ach,  tokens, houseNumberIndex, houseNumberLen,
                            streetTypeIndex, streetTypeLen,
                            secondUnitIndex, secondUnitLen,
                            streetPrefixIndex, streetSuffixIndex, lastWords,
                            streetNameAndTypeSeperated, specialST,
                            standAloneStreetType, inLine);
// Saves the primary street fields, parses the copy with the alternate house number, stores that
// result in the alt* fields, and restores the primary values. The order matters:
// setHouseNumberAndStreet overwrites the primary fields.
if(alternateHouseNumberIndex >= 0) {
  String streetC = ach.street;
  String houseNumberC = ach.houseNumber;
  String fullHouseNumberC = ach.fullHouseNumber;
  String baseNameC = ach.baseName;
  String origBaseNameC = ach.origBaseName;
  String streetTypeC = ach.streetType;
  boolean streetTypeBeforeC = ach.streetTypeBefore;
  boolean streetTypeAttachedC = ach.streetTypeAttached;
  String streetPrefixC = ach.streetPrefix;
  String fullStreetPrefixC = ach.fullStreetPrefix;
  String streetSuffixC = ach.streetSuffix;
  String fullStreetSuffixC = ach.fullStreetSuffix;
  int  houseLen = this.addressFormat.matchHouseNumber( alternateTokens, alternateHouseNumberIndex);
  this.setHouseNumberAndStreet(ach,  alternateTokens, alternateHouseNumberIndex, houseLen,
                            streetTypeIndex, streetTypeLen,
                            secondUnitIndex, secondUnitLen,
                            streetPrefixIndex, streetSuffixIndex, lastWords,
                            streetNameAndTypeSeperated, specialST,
                            standAloneStreetType, inLine);
  ach.altStreet = ach.street;
  ach.altHouseNumber = ach.houseNumber;
  ach.altFullHouseNumber = ach.fullHouseNumber;
  ach.altBaseName = ach.baseName;
  ach.altOrigBaseName = ach.origBaseName;
  ach.altStreetType = ach.streetType;
  ach.altStreetTypeBefore = ach.streetTypeBefore;
  ach.altStreetTypeAttached = ach.streetTypeAttached;
  ach.altStreetPrefix = ach.streetPrefix;
  ach.altFullStreetPrefix = ach.fullStreetPrefix;
  ach.altStreetSuffix = ach.streetSuffix;
  ach.altFullStreetSuffix = ach.fullStreetSuffix;

  ach.street = streetC;
  ach.houseNumber = houseNumberC;
  ach.fullHouseNumber = fullHouseNumberC;
  ach.baseName = baseNameC;
  ach.origBaseName = origBaseNameC;
  ach.streetType = streetTypeC;
  ach.streetTypeBefore = streetTypeBeforeC;
  ach.streetTypeAttached = streetTypeAttachedC;
  ach.streetPrefix = streetPrefixC;
  ach.fullStreetPrefix = fullStreetPrefixC;
  ach.streetSuffix = streetSuffixC;
  ach.fullStreetSuffix = fullStreetSuffixC;
  }
else if(!this.stringIsNull(ach.houseNumber) &&
         this.stringIsNull(ach.baseName)) {
  // alternative: the house number is the base name
  ach.altStreet = ach.street;
  // With a house number but no base name, the alternate reading takes the full house number as the
  // base name and has no number.
  ach.altHouseNumber = null;
  ach.altFullHouseNumber = null;
  ach.altBaseName = ach.fullHouseNumber;
  ach.altOrigBaseName = ach.fullHouseNumber;

  // When the number was on the base side of the type, the alternate base (the number) sits on the
  // other side, so the side flag is flipped. For example, number at 0 and type at 1 with
  // streetTypeBefore true gives altStreetTypeBefore false.
  if(!this.stringIsNull(ach.streetType) &&
     (((houseNumberIndex < streetTypeIndex) && ach.streetTypeBefore) ||
     ((houseNumberIndex > streetTypeIndex) && !ach.streetTypeBefore))
     ) {
      ach.altStreetTypeBefore = !ach.streetTypeBefore;
      }
     else ach.altStreetTypeBefore =ach.streetTypeBefore;

  ach.altStreetType = ach.streetType;
  ach.altStreetTypeAttached = ach.streetTypeAttached;
  ach.altStreetPrefix = ach.streetPrefix;
  ach.altFullStreetPrefix = ach.fullStreetPrefix;
  ach.altStreetSuffix = ach.streetSuffix;
  ach.altFullStreetSuffix = ach.fullStreetSuffix;
  }
}

/**
 * Applies a set of indexes to the tokens in a fixed order: raw street text first, while the tokens
 * are intact, then prefix, suffix, house number, type and base name, and the unit from whatever
 * remains. Each step blanks what it takes.
 */
private void setHouseNumberAndStreet(GeocoderAddress ach, String[] tokens, int houseNumberIndex,
                          int houseNumberLen, int streetTypeIndex,
                          int streetTypeLen,
                          int secondUnitIndex, int secondUnitLen,
                          int streetPrefixIndex, int streetSuffixIndex,
                          String[] originalTokens,
                          boolean streetNameAndTypeSeperated,
                          boolean specialStreetType,
                          boolean standAloneStreetType, boolean inLine) {

 this.setStreet( ach, tokens, houseNumberIndex, houseNumberLen,
                  secondUnitIndex, secondUnitLen);

// A prefix past the first slot is dropped when the token just before it is non-blank, unless the
// house number directly precedes it. For example, [12, N, MAIN, ST] keeps the prefix at 1.
if(streetPrefixIndex > 0) {
  if(houseNumberIndex != -1 && houseNumberIndex <= streetPrefixIndex) {
         if(houseNumberIndex+houseNumberLen < streetPrefixIndex && !this.stringIsNull(tokens[streetPrefixIndex-1])) {
              streetPrefixIndex = -1;
              }
           }
       else {
         if(!this.stringIsNull(tokens[streetPrefixIndex-1])) {
             streetPrefixIndex = -1;
             }
          }
        }
// With no prefix, or a prefix that shouldTreatPrefixAsBaseName marks as the base name, the prefix
// index is cleared when the type comes right after it; otherwise the prefix is made canonical and
// blanked.
if(streetPrefixIndex < 0 || this.shouldTreatPrefixAsBaseName( tokens, streetPrefixIndex,
  streetTypeIndex,streetTypeLen, secondUnitIndex)) {
           if(streetTypeIndex == streetPrefixIndex+1) {
              streetPrefixIndex = -1;
             }
           }
  else {
      //prefix exist!
      ach.fullStreetPrefix = this.addressFormat.getStreetPrefixName( tokens[streetPrefixIndex]);
      ach.streetPrefix = this.addressFormat.getStreetPrefixAbbr( tokens[streetPrefixIndex]);
      tokens[streetPrefixIndex] = "";
       }
 // A suffix is used only when it lies after the street type; when no type was found, a street type
 // just before the suffix is adopted.
 if(streetSuffixIndex == -1 || streetSuffixIndex <= streetTypeIndex) {
   if(streetSuffixIndex > streetTypeIndex) streetSuffixIndex = -1;
   }
 else {
      ach.fullStreetSuffix = this.addressFormat.getStreetSuffixName( tokens[streetSuffixIndex]);
      ach.streetSuffix = this.addressFormat.getStreetSuffixAbbr( tokens[streetSuffixIndex]);
      tokens[streetSuffixIndex] = "";
      if(streetTypeIndex == -1 && this.getStreetType( tokens, streetSuffixIndex-1) != null) {
        streetTypeIndex = streetSuffixIndex-1;
        }
  }

// Replaced by the line length so the Math.min bounds in getBaseName ignore it.
if(streetSuffixIndex == -1) streetSuffixIndex = tokens.length; //to avoid -1

if(ach.baseName == null) ach.baseName = "";

// The number's tokens are joined and blanked; the full text is kept and the bare number derived
// from it.
if(houseNumberIndex > -1) {
  String s = "";
  for(int g=0; g < houseNumberLen; g++) {
  s += " " + tokens[g+houseNumberIndex];
  tokens[g+houseNumberIndex] = "";
  }
  ach.fullHouseNumber = s.trim();
  ach.houseNumber     = this.addressFormat.getHouseNumber( ach.fullHouseNumber);
  }

   setStreetTypeAndBaseName(ach, tokens, originalTokens, streetNameAndTypeSeperated,specialStreetType,
                            standAloneStreetType, inLine, streetTypeIndex,
                            streetTypeLen, streetPrefixIndex,
                            streetSuffixIndex, secondUnitIndex,
                            secondUnitLen, houseNumberIndex, houseNumberLen);
 // When no unit is set yet, it is taken from the tokens that remain after all other parts were
 // blanked.
 if(ach.secUnit == null && secondUnitIndex >= 0)   //update second unit
   ach.secUnit = this.setSecondUnit( tokens, secondUnitIndex, secondUnitLen);

 if(ach.streetPrefix == null) ach.streetPrefix = "";
 if(ach.streetSuffix == null) ach.streetSuffix = "";
 if(ach.streetType == null) ach.streetType = "";
/**
 * Need to clean the street value
 *
 */
 if(ach.street != null) {ach.street = ach.street.trim();}
 if(ach.baseName != null) {ach.baseName = this.replaceHyphen(ach.baseName.trim());}

 // With no base name, prefix or type the line is taken as not holding a street, and the raw text
 // is dropped.
 if(this.stringIsNull(ach.baseName) && this.stringIsNull(ach.streetPrefix) &&
     this.stringIsNull(ach.streetType))
         ach.street = null;         // very likely no street.
  // Tokens left over that no part claimed set useStreetAsBaseName.
  if(!this.tokensAreNull( tokens)) {
    ach.useStreetAsBaseName = true;
    }
return;
}


 /**
  * Every tokenization goes through AddressTokenizer with this parser's format, giving one row per
  * input line.
  */
 private String[][] getTokens(String[] lines) {
   return AddressTokenizer.getAddressTokens( lines, this.addressFormat);
 }

/**
 * Normalizes the structured city, order1 and sub area one at a time: locality dictionary
 * replacement, then the field-specific step. The one-element array is reused for each field.
 */
private void replaceLocalityKeyWords(GeocoderAddress ach) {
  if(ach == null) return;
  String[] line=new String[1];
  String[][] tokens;
  if(ach.builtUpArea != null && ach.builtUpArea.trim().length() != 0) {
    line[0] = ach.builtUpArea;
    tokens = getTokens(line);
    this.matchAndReplaceAll( tokens[0], this.MATCH_REPLACE_LOCALITY);
    replaceBuiltUpArea( ach, tokens[0]);
    }
  if(ach.order1 != null && ach.order1.trim().length()!= 0) {
    line[0] = ach.order1;
    tokens = getTokens(line);
    this.matchAndReplaceAll( tokens[0], this.MATCH_REPLACE_LOCALITY);
    replaceRegion(ach, tokens[0]);
    }
  if(ach.subArea != null && ach.subArea.trim().length()!= 0) {
    line[0] = ach.subArea;
    tokens = getTokens(line);
    this.matchAndReplaceAll( tokens[0], this.MATCH_REPLACE_LOCALITY);
    replaceSubArea(ach, tokens[0]);
    }

  }

 /**
  * Matches the city table from the end; with no match, all tokens are rejoined (blank slots
  * collapse) and passed through the special-format lookup.
  */
 void replaceBuiltUpArea(GeocoderAddress ach, String[] currentTokens) {

   int match = 0;
   String stm = "";
   if(!this.addressFormat.cityTableIsEmpty()) {
     for(int k=currentTokens.length-1; k >= 0; k--) {
       match = this.matchAndReplaceFirst( currentTokens, k, this.MATCH_REPLACE_CITY_NAME);
       if(match > 0) {
         ach.builtUpArea = currentTokens[k];  //the city gets replaced.
         ach.builtUpArea=replaceHyphen(ach.builtUpArea);

         currentTokens[k] = "";
         return;
         }
       }
    }
 //city is not in table
   for(int i=0; i < currentTokens.length; i++)
         stm = stm.trim() + " " + currentTokens[i].trim();         // copy original token over

   if(stm != null && stm.trim().length() > 0) {
     ach.builtUpArea= this.getCityInSpecialFormat( stm.trim());
     ach.builtUpArea=replaceHyphen(ach.builtUpArea);
     }
   return;
   }

/**
 * Matches the region table from the start into order1; with no match, the rejoined tokens become
 * order1 as given.
 */
void replaceRegion(GeocoderAddress ach, String[] currentTokens) {
  String stm;
  if(!this.addressFormat.regionTableIsEmpty()) {
    for(int k=0; k < currentTokens.length; k++) {      // match from the first token
      if(this.matchAndReplaceFirst( currentTokens, k, this.MATCH_REPLACE_REGION_NAME) > 0) {
        ach.order1 = currentTokens[k];
        ach.order1=replaceHyphen(ach.order1);
        return;
        }
      }
    }
   stm = "";
   for(int k=0; k < currentTokens.length; k++) {
     stm = stm.trim() + " " + currentTokens[k].trim();        //copy original token over
     }
   if(stm != null && stm.trim().length() > 0)
         ach.order1 = replaceHyphen(stm.trim());
}

// replace the sub area

void replaceSubArea(GeocoderAddress ach, String[] currentTokens) {
    // The sub area gets only the locality replacement done by the caller; its tokens are rejoined
    // single-spaced and hyphens handled.
    String stm = "";
    for(int k=0; k< currentTokens.length; k++)
    {
      stm = stm.trim() + " " + currentTokens[k].trim();
    }

    stm = stm.trim();
    if(stm.length() > 0) {
      ach.subArea = replaceHyphen(stm);
      }
   return;
}
  private XMLDocument parseString(String docString)
      throws IOException, SAXException {

          XMLDocument d = null;
          DOMParser parser = new DOMParser();
          ByteArrayInputStream instr = new ByteArrayInputStream(docString.getBytes());
          parser.setValidationMode(0);
          try
          {
              parser.parse(instr);
              d = parser.getDocument();
          } catch (SAXParseException e)
          {
            log.error(e);
            System.out.println( xmlError(e));
            throw e;
          }

      return d;
  }

  private String xmlError(SAXParseException e) {
        int lineno = e.getLineNumber();
        int count = e.getColumnNumber();
        String uri = e.getSystemId();
        String title = "XML parse error in file " + uri;
        String msg = e.getMessage();
        return (title + "\n" + "at line " + lineno + ", character " + count +
                "\n" + msg);
      }

   /**
    * True only when the street type sits directly after the prefix and either always follows base
    * names, or may go either way and ends the line. In that case the prefix word is the base name.
    */
   private boolean shouldTreatPrefixAsBaseName(String[]tokens, int prefixIndex,
                                               int streetTypeIndex, int streetTypeLen,
                                               int secondUnitIndex) {
     if(streetTypeIndex < 0) return false;

     if(prefixIndex != -1 && streetTypeIndex != prefixIndex + 1) return false;

     if(streetTypeIndex == prefixIndex + 1) {
      if(this.addressFormat.streetTypeFollowsBaseName( tokens[streetTypeIndex]))
        return true;
      else if(this.addressFormat.streetTypeFollowsOrProceedsBaseName( tokens[streetTypeIndex])) {
        if(streetTypeIndex+streetTypeLen < tokens.length) {
        /**
          * Prefix before street type, yet the street name follows it!
         */
          return false;
          }
        else {   // street type is last
          return true;
          }
        }
      else
        return false;
      }
     return false;
   }

/**
 * True when the array is null or every slot is null or blank, meaning all words were assigned.
 */
private boolean tokensAreNull(String[] tokens) {
 if(tokens == null)
   return true;
 for(int i=0; i < tokens.length; i++) {
   if(!this.stringIsNull( tokens[i]))
     return false;
   }
 return true;
 }
}
