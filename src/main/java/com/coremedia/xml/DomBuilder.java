package com.coremedia.xml;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds DOM nodes from SAX events in the owner document and appends them under a given node,
 * nesting as the events nest. Element and attribute qNames must be filled in, as Prefixer does.
 */
class DomBuilder extends DefaultHandler {

  Document owner;
  /**
   * The node new nodes are appended to: the given parent, or the innermost open element.
   */
  Node current;

  public DomBuilder(Document owner, Node parent) {
    this.owner = owner;
    this.current = parent;
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    Element element = owner.createElementNS(emptyToNull(namespaceURI), qName);
    for (int i = 0; i < atts.getLength(); i++) {
      String aQName = atts.getQName(i);
      // The xmlns declarations Prefixer adds have no uri, but a DOM element keeps them in their
      // own namespace.
      String aUri = "xmlns".equals(aQName) || aQName.startsWith("xmlns:") ? XMLConstants.XMLNS_ATTRIBUTE_NS_URI : emptyToNull(atts.getURI(i));
      element.setAttributeNS(aUri, aQName, atts.getValue(i));
    }
    current.appendChild(element);
    current = element;
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    current = current.getParentNode();
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    current.appendChild(owner.createTextNode(new String(ch, start, length)));
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    characters(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    current.appendChild(owner.createProcessingInstruction(target, data));
  }

  private static String emptyToNull(String str) {
    return str == null || str.length() == 0 ? null : str;
  }
}
