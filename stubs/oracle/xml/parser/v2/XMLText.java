// Stand-in for Oracle's oracle.xml.parser.v2.XMLText, written over Xerces, with only
// the members this project calls.
package oracle.xml.parser.v2;

import org.w3c.dom.Text;

/** A text or CDATA node built by {@link DOMParser} (see {@link XMLDocument}). */
public interface XMLText extends XMLNode, Text {
}
