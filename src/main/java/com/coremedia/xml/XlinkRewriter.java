/*
 * Filters a SAX stream, handing each element that carries an href attribute, and everything inside
 * it, to a Handler chosen by handlerFor. Handlers form a stack held in the handler field: a new
 * one is chained onto the current top, or the rewriter's own downstream, when its link element
 * starts. It receives the nested events while its nesting count is above zero and is popped when
 * that count returns to zero. Character data, prefix mappings and the other overridden events go
 * to the top handler when one is active; otherwise everything takes the inherited Filter methods.
 */
package com.coremedia.xml;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class XlinkRewriter extends Filter {

  /**
   * Top of the handler stack, or null when no link element is open.
   */
  Handler handler = null;
  String namespaceURI = Xlink.NAMESPACE_URI;

  protected XlinkRewriter() {
  }

  /**
   * @param namespaceURI the xlink namespace URI to use, or "" for no namespace.
   * @see Xlink#NAMESPACE_URI
   */
  protected XlinkRewriter(String namespaceURI) {
    this.namespaceURI = namespaceURI;
  }

  /**
   @see Xlink#NAMESPACE_URI
   */
  protected String getNamespaceURI() {
    return namespaceURI;
  }

  private ExtendedContentHandler getFilter() {
    return handler != null ? handler : getExtendedHandler();
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    String xlinkHref = getXLinkHref(uri, localName, qName, attributes);
    // Captured before handler is replaced, so a new handler chains onto the previous top and its
    // output flows through it.
    ExtendedContentHandler current = handler == null ? getExtendedHandler() : handler;
    if (xlinkHref != null) {
      Handler newTos = handlerFor(uri, localName, qName, attributes, xlinkHref);
      // A null from handlerFor passes the element on unchanged, with its original attributes.
      if (newTos == null)
        newTos = REWRITE_ELEMENT(uri, localName, qName, attributes);
      handler = newTos;
    }
    if (handler != null) {
      // nesting is zero only for a handler just created above: it is chained and told its link
      // element started instead of getting startElement; a b inside link a raises nesting to 2 and
      // goes to startElement.
      if (handler.nesting == 0) {
        handler.setContentHandler(current);
        handler.startLinkElement();
      } else
        handler.startElement(uri, localName, qName, attributes);
      handler.nesting++;
    } else
      super.startElement(uri, localName, qName, attributes);
  }

  protected String getXLinkHref(String uri, String localName, String qName, Attributes attributes) {
    // With the empty namespace the lookup is by qName "href"; otherwise it is by URI and local
    // name "href".
    return "".equals(getNamespaceURI()) ? attributes.getValue("href") : attributes.getValue(getNamespaceURI(), "href");
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (handler != null) {
      handler.nesting--;
      // At zero the link element closes: the handler emits its end and is popped by reading what
      // it was chained onto; reaching the rewriter's own downstream means the stack is empty.
      if (handler.nesting == 0) {
        handler.endLinkElement();
        ExtendedContentHandler tos = handler.getExtendedHandler();
        handler = tos == getExtendedHandler() ? null : (Handler)tos;
      } else
        handler.endElement(uri, localName, qName);
    } else
      super.endElement(uri, localName, qName);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    getFilter().endPrefixMapping(prefix);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    getFilter().startPrefixMapping(prefix, uri);
  }

  public void skippedEntity(String name) throws SAXException {
    getFilter().skippedEntity(name);
  }

  public void setDocumentLocator(Locator locator) {
    getFilter().setDocumentLocator(locator);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    getFilter().ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String pi, String data) throws SAXException {
    getFilter().processingInstruction(pi, data);
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    getFilter().characters(ch, start, length);
  }

  public void raw(char[] ch, int start, int length) throws SAXException {
    getFilter().raw(ch, start, length);
  }

  /**
   Called when a new xlink:href element is encountered. The callee can return
   a handler or delegate the handler creation to REWRITE_HREF, REWRITE_ELEMENT,
   DROP_ELEMENT (which removes the element) and DROP_ELEMENT_AND_CHILDREN.
   */
  protected abstract Handler handlerFor(String uri, String localName, String qName, Attributes attributes, String href) throws SAXException;

  protected Handler REWRITE_HREF(String uri, String localName, String qName, Attributes attributes, String newHref) {
    AttributesImpl newAttributes = new AttributesImpl(attributes);
    // Keeps the old attribute's qName but moves href to the end of the list; the href must be
    // found here by URI and local name.
    int hrefIndex = newAttributes.getIndex(getNamespaceURI(), "href");
    String aqName = newAttributes.getQName(hrefIndex);
    newAttributes.removeAttribute(hrefIndex);
    newAttributes.addAttribute(getNamespaceURI(), "href", aqName, "CDATA", newHref);
    return REWRITE_ELEMENT(uri, localName, qName, newAttributes);
  }

  protected Handler REWRITE_ELEMENT(String uri, String localName, String qName, Attributes attributes) {
    return new RewriteElement(uri, localName, qName, attributes);
  }

  /**
   * A bare Handler emits nothing for the link element's own tags because both hooks are empty;
   * nested events take the inherited Filter methods.
   */
  protected Handler DROP_ELEMENT() {
    return new Handler();
  }

  protected Handler DROP_ELEMENT_AND_CHILDREN() {
    return new ReplaceElementAndChildren();
  }

  protected static class Handler extends Filter {
    int nesting = 0;
    public void startLinkElement() throws SAXException {
    }
    public void endLinkElement() throws SAXException {
    }
  }

  /**
   * Replays the stored start tag and its end tag downstream around the nested content.
   */
  protected static class RewriteElement extends Handler {
    String uri;
    String localName;
    String qName;
    Attributes attributes;
    String xlinkHref;

    public RewriteElement(String uri, String localName, String qName, Attributes attributes) {
      this.uri = uri;
      this.localName = localName;
      this.qName = qName;
      this.attributes = attributes;
    }

    public void startLinkElement() throws SAXException {
      getExtendedHandler().startElement(uri, localName, qName, attributes);
    }

    public void endLinkElement() throws SAXException {
      getExtendedHandler().endElement(uri, localName, qName);
    }
  }

  /**
   * Swallows every nested event, including output of link handlers stacked on it, and produces
   * output only through writeReplacement when the link element ends.
   */
  protected static class ReplaceElementAndChildren extends Handler {
    public void writeReplacement() throws SAXException {
    }
    public void endLinkElement() throws SAXException {
      writeReplacement();
    }
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
    }
    public void endElement(String uri, String localName, String qName) throws SAXException {
    }
    public void warning(SAXParseException e) {
    }
    public void startPrefixMapping(String prefix, String uri) {
    }
    public void endPrefixMapping(String prefix) {
    }
    public void skippedEntity(String name) {
    }
    public void fatalError(SAXParseException e) {
    }
    public void setDocumentLocator(Locator locator) {
    }
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }
    public void processingInstruction(String pi, String data) {
    }
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
    }
    public void error(SAXParseException e) {
    }
    public void notationDecl(String name, String publicId, String systemId) {
    }
    public void characters(char[] ch, int start, int length) {
    }
    public void raw(char[] ch, int start, int length) {
    }
  }
}
