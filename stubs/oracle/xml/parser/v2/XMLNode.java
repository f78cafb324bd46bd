// Stand-in for Oracle's oracle.xml.parser.v2.XMLNode, written over Xerces and
// javax.xml.xpath, with only the members this project calls.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node built by {@link DOMParser}: every document, element, text, CDATA,
 * comment and processing instruction node it builds is an XMLNode.
 */
public interface XMLNode extends Node {

  /** The nodes the XPath 1.0 expression selects from this node, in document order. */
  default NodeList selectNodes(String xpath) throws XSLException {
    return (NodeList) evaluate(xpath, XPathConstants.NODESET);
  }

  /** The first node the XPath 1.0 expression selects from this node, or null. */
  default Node selectSingleNode(String xpath) throws XSLException {
    return (Node) evaluate(xpath, XPathConstants.NODE);
  }

  /** Writes this node as XML (UTF-8; an XML declaration only for a document). */
  default void print(OutputStream out) throws IOException {
    try {
      Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
          getNodeType() == DOCUMENT_NODE ? "no" : "yes");
      t.transform(new DOMSource(this), new StreamResult(out));
    } catch (TransformerException e) {
      throw new IOException(e.getMessage(), e);
    }
    out.flush();
  }

  private Object evaluate(String xpath, QName type) throws XSLException {
    try {
      return XPathFactory.newDefaultInstance().newXPath().evaluate(xpath, this, type);
    } catch (XPathExpressionException e) {
      throw new XSLException("XPath '" + xpath + "': " + e.getMessage(), e);
    }
  }
}
