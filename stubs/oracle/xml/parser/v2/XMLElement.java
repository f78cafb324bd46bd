// Stand-in for Oracle's oracle.xml.parser.v2.XMLElement, written over Xerces, with
// only the members this project calls.
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** An element built by {@link DOMParser}. */
public class XMLElement extends ElementNSImpl implements XMLNode {

  XMLElement(CoreDocumentImpl owner, String tagName) {
    super(owner, tagName);
  }

  XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName) {
    super(owner, namespaceURI, qualifiedName);
  }

  XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName,
      String localName) {
    super(owner, namespaceURI, qualifiedName, localName);
  }

  /** The immediate element children whose tag name is tagName. */
  public NodeList getChildrenByTagName(String tagName) {
    List<Node> hits = new ArrayList<>();
    for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == ELEMENT_NODE && n.getNodeName().equals(tagName)) {
        hits.add(n);
      }
    }
    return new NodeList() {
      public Node item(int i) {
        return i >= 0 && i < hits.size() ? hits.get(i) : null;
      }

      public int getLength() {
        return hits.size();
      }
    };
  }
}
