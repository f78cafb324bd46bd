// Stand-in for Oracle's oracle.xml.parser.v2.XSLException, written over Xerces and
// javax.xml.xpath, with only the members this project calls.
package oracle.xml.parser.v2;

/** Thrown by {@link XMLNode#selectNodes} and {@link XMLNode#selectSingleNode} for a bad XPath. */
public class XSLException extends Exception {

  public XSLException(String message, Throwable cause) {
    super(message, cause);
  }
}
