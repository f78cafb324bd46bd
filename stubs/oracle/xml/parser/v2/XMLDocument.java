// Stand-in for Oracle's oracle.xml.parser.v2.XMLDocument, written over Xerces, with
// only the members this project calls.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CDATASectionImpl;
import org.apache.xerces.dom.CommentImpl;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ProcessingInstructionImpl;
import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A document built by {@link DOMParser}. Its node factories (which Xerces' parser
 * calls) build the XML* node classes, so the parsed nodes can be cast to them.
 */
public class XMLDocument extends DocumentImpl implements XMLNode {

  public XMLDocument() {
  }

  @Override
  public Element createElement(String tagName) throws DOMException {
    checkName(tagName);
    return new XMLElement(this, tagName);
  }

  @Override
  public Element createElementNS(String namespaceURI, String qualifiedName)
      throws DOMException {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  @Override
  public Element createElementNS(String namespaceURI, String qualifiedName,
      String localName) throws DOMException {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  @Override
  public Text createTextNode(String data) {
    return new TextNode(this, data);
  }

  @Override
  public CDATASection createCDATASection(String data) throws DOMException {
    return new CDATANode(this, data);
  }

  @Override
  public Comment createComment(String data) {
    return new CommentNode(this, data);
  }

  @Override
  public ProcessingInstruction createProcessingInstruction(String target, String data)
      throws DOMException {
    checkName(target);
    return new PINode(this, target, data);
  }

  private void checkName(String name) {
    if (errorChecking && !isXMLName(name, "1.1".equals(getXmlVersion()))) {
      throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid XML name: " + name);
    }
  }

  private static final class TextNode extends TextImpl implements XMLText {
    TextNode(CoreDocumentImpl owner, String data) {
      super(owner, data);
    }
  }

  private static final class CDATANode extends CDATASectionImpl implements XMLText {
    CDATANode(CoreDocumentImpl owner, String data) {
      super(owner, data);
    }
  }

  private static final class CommentNode extends CommentImpl implements XMLNode {
    CommentNode(CoreDocumentImpl owner, String data) {
      super(owner, data);
    }
  }

  private static final class PINode extends ProcessingInstructionImpl implements XMLNode {
    PINode(CoreDocumentImpl owner, String target, String data) {
      super(owner, target, data);
    }
  }
}
