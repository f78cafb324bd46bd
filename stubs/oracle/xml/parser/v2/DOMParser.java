// Stand-in for Oracle's oracle.xml.parser.v2.DOMParser, written over Xerces, with only
// the members this project calls.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses XML into an {@link XMLDocument} with Xerces' DOM parser (namespace aware,
 * whitespace-only text kept). Parse errors are thrown as SAXParseException.
 */
public class DOMParser {

  private final org.apache.xerces.parsers.DOMParser parser =
      new org.apache.xerces.parsers.DOMParser();
  private PrintStream errors;

  public DOMParser() {
    try {
      parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
          XMLDocument.class.getName());
      parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      parser.setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes", false);
      parser.setFeature("http://xml.org/sax/features/namespaces", true);
    } catch (SAXException e) {
      throw new IllegalStateException(e);
    }
    parser.setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e) {
        report("Warning", e);
      }

      public void error(SAXParseException e) {
        report("Error", e);
      }

      public void fatalError(SAXParseException e) throws SAXException {
        throw e;
      }
    });
  }

  /** 0 parses without validation; any other value turns DTD validation on. */
  public void setValidationMode(int mode) {
    try {
      parser.setFeature("http://xml.org/sax/features/validation", mode != 0);
    } catch (SAXException e) {
      throw new IllegalStateException(e);
    }
  }

  public void setEntityResolver(EntityResolver resolver) {
    parser.setEntityResolver(resolver);
  }

  /** Where warnings and validation errors are reported (they are ignored otherwise). */
  public void setErrorStream(OutputStream out) {
    errors = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
  }

  public void parse(InputStream in) throws SAXException, IOException {
    parser.parse(new InputSource(in));
  }

  public void parse(Reader in) throws SAXException, IOException {
    parser.parse(new InputSource(in));
  }

  public XMLDocument getDocument() {
    return (XMLDocument) parser.getDocument();
  }

  private void report(String kind, SAXParseException e) {
    if (errors != null) {
      errors.println(kind + " at line " + e.getLineNumber() + ", column "
          + e.getColumnNumber() + ": " + e.getMessage());
    }
  }
}
