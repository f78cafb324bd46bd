package oracle.spatial.geocoder.util;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;

public class GCUtil {
  /**
   * The callback name is reduced to identifier characters; a callBack of "a-b" becomes "ab",
   * giving var _CBVarab='[...]'; followed by MVXMLHttpRequest.callBack('ab',_CBVarab);. The array
   * is placed inside single quotes, so its single quotes are escaped first. A null callback is
   * appended as the text null.
   */
  public static String getJSResponse(ArrayList addresses, String callBack) {
    callBack = identifierChars(callBack);
    StringBuffer JSResponse = new StringBuffer()
                             .append("var _CBVar").append(callBack).append("='")
                             .append(escapeQuote(getJSONAddress(addresses),'\''))
                             .append("';\n")
                             .append("MVXMLHttpRequest.callBack('")
                             .append(callBack).append("',_CBVar")
                             .append(callBack).append(");\n");

    return JSResponse.toString();
  }

  public static String getJSONResponse(ArrayList addresses) {
    return getJSONAddress(addresses);
  }

  /**
   * Keeps Unicode letters and digits, underscore and dollar, dropping everything else; null passes
   * through.
   */
  private static String identifierChars(String value) {
    if(value == null) return value;
    StringBuffer buf = new StringBuffer(value.length());
    for (int i=0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * An address without coordinates becomes {}; numbers and the match code are written raw, while
   * text fields are quoted and escaped.
   */
  private static String getJSONAddress(GeocoderAddress address) {
    StringBuffer buf = new StringBuffer(100);
    buf.append("{");
    if(address.coordinates != null) {
          buf.append("x:" + address.coordinates[0] + ",");
          buf.append("y:" + address.coordinates[1] + ",");
          buf.append("houseNumber:\"" + UTF8Encode(address.houseNumber) + "\",");
          buf.append("street:\""+ UTF8Encode(address.street)+ "\",");
          buf.append("settlement:\"" + UTF8Encode(address.getSettlement()) + "\",");
          buf.append("municipality:\"" + UTF8Encode(address.getMunicipality()) + "\",");
          buf.append("region:\"" + UTF8Encode(address.getRegion()) + "\",");
          buf.append("postalCode:\"" + UTF8Encode(address.getPostalCode()) + "\",");
          buf.append("country:\"" + UTF8Encode(address.getCountry()) + "\",");
          buf.append("edgeId:" + address.edgeId + ",");
          buf.append("percent:" + address.percent + ",");
          buf.append("side:\"" + address.side + "\",");
          buf.append("matchVector:\"" + address.getMatchVector() + "\",");
          buf.append("accuracy:" + getAccuracy(address) + ",");
          buf.append("matchCode:" + address.getMatchCode() + "");
    }
    buf.append("}");
    return buf.toString();
  }

  /**
   * A null list yields [], and any element that is not a GeocoderAddress is cast to a list and
   * written as a nested array.
   */
  private static String getJSONAddress(ArrayList addresses) {
    if(addresses == null) {
      addresses = new ArrayList();
    }
    StringBuffer jsonArray = new StringBuffer(100 * addresses.size());
    jsonArray.append("[");
    for(int i=0; i<addresses.size();i++){
        if(i > 0){
            jsonArray.append(",");
        }
        if(addresses.get(i) instanceof GeocoderAddress){
            jsonArray.append(getJSONAddress((GeocoderAddress)addresses.get(i)));
        }
        else {
            jsonArray.append(getJSONAddress((ArrayList)addresses.get(i)));
        }
    }
    jsonArray.append("]");
    return jsonArray.toString();
  }

  private static String UTF8Encode(String value){
      if(value == null) return "";
      StringBuffer result = new StringBuffer(value.length() * 6);
      for(int i=0;i<value.length();i++){
          char ch = value.charAt(i);
          if(ch>255 || ch < 16 || (ch >=16 && ch < 32) || ch == '\"' || ch == '\'' || ch == '\\'){
              String code = Integer.toHexString(ch);
              if(code.length() == 1)
                  code = "000"+code;
              else if(code.length() == 2)
                  code = "00" + code;
              else if(code.length() == 3)
                  code = "0" + code;
              result.append("\\u"+code);
          }else
              result.append(ch);
      }
      return result.toString();
  }

  /**
   * Prefixes each occurrence of ch with a backslash unless the previous character is already a
   * backslash. For example a'b becomes a\'b, while a\'b is left as it is.
   */
  private static String escapeQuote(String value, char ch) {
    if(value == null) return value;
    StringBuffer buf = new StringBuffer(value.length()*1+5);
    for (int i=0; i < value.length(); i++) {
      if ((value.charAt(i) == ch) && (i == 0 || value.charAt(i-1) != '\\')){
        buf.append('\\');
      }
      buf.append(value.charAt(i));
    }
    return buf.toString();
  }

  /**
   * Returns -1 when matchCode is outside 1 to 20. Otherwise it returns 1 for a house number, 2 for
   * a street, 3 for a settlement, 4 for a municipality, 5 for a region and 6 when all are blank.
   * For example, with a blank house number and street but a settlement present, the result is 3.
   */
  private static int getAccuracy(GeocoderAddress result){
      int accuracy = -1;
      if(result.matchCode < 1 || result.matchCode > 20){
        return accuracy;
      }
      String vect = result.getMatchVector();
      if(!isNull(result.getHouseNumber())){
          accuracy = 1;
      }else if(!isNull(result.getStreet())){
          accuracy = 2;
      }else if(!isNull(result.getSettlement())){
          accuracy = 3;
      }else if(!isNull(result.getMunicipality())){
          accuracy = 4;
      }else if(!isNull(result.getRegion())){
          accuracy = 5;
      }else{
          accuracy = 6;
      }
      return accuracy;
  }
  /**
   * Whitespace-only strings count as absent.
   */
  private static boolean isNull(String strVal){
      return (strVal == null || strVal.trim().length() == 0);
  }
}
