/*
 * Passes SAX events through to a target ContentHandler unchanged, except that elements get
 * qualified names for themselves and their attributes, and newly declared prefix mappings become
 * xmlns attributes on the element that opens their scope. Prefix mappings go into a
 * NamespaceHelper alongside forwarding. Each startDocument or startElement pushes a scope that the
 * matching endDocument or endElement pops, so the class relies on balanced, well-ordered events.
 */
package com.coremedia.xml;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

class Prefixer implements ContentHandler {
  ContentHandler target;
  NamespaceHelper namespaceHelper = new NamespaceHelper();
  public Prefixer(ContentHandler target) {
    this.target = target;
  }

  public void startDocument() throws SAXException {
    namespaceHelper.pushPrefixes();
    target.startDocument();
  }

  public void endDocument() throws SAXException {
    target.endDocument();
    namespaceHelper.popPrefixes();
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    target.characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    target.ignorableWhitespace(ch, start, length);
  }

  public void skippedEntity(String name) throws SAXException {
    target.skippedEntity(name);
  }

  public void setDocumentLocator(Locator locator) {
    target.setDocumentLocator(locator);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    this.target.processingInstruction(target, data);
  }

  /**
   * The mapping is recorded before the target sees it; SAX reports mappings before the
   * startElement they belong to, so the push in startElement comes after them.
   */
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    namespaceHelper.startPrefixMapping(prefix, uri);
    target.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    target.endPrefixMapping(prefix);
    namespaceHelper.endPrefixMapping(prefix);
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    // A non-null result is read as alternating prefix and URI strings, and each pair becomes one
    // attribute: prefix "x" with URI U gives xmlns:x="U", and an empty prefix gives xmlns="U".
    ArrayList newPrefixes = namespaceHelper.pushPrefixes();
    if (newPrefixes != null) {
      AttributesImpl withPrefixes = new AttributesImpl(atts);
      Iterator i = newPrefixes.iterator();
      while (i.hasNext()) {
        String prefix = (String)i.next();
        String uri = (String)i.next();
        withPrefixes.addAttribute("", "", prefix.length() > 0 ? "xmlns:" + prefix : "xmlns", "CDATA", uri);
      }
      atts = withPrefixes;
    }
    qName = namespaceHelper.getQName(namespaceURI, localName, qName);
    {
      // Attributes are rebuilt only if at least one has an empty qName; then every attribute gets
      // its qName from the helper, keeping URI, local name, type and value.
      boolean hasEmptyAttributeQNames = false;
      for (int i = 0; i < atts.getLength(); i++)
        if (atts.getQName(i).length() == 0) {
          hasEmptyAttributeQNames = true;
          break;
        }
      if (hasEmptyAttributeQNames) {
        AttributesImpl newAttributes = new AttributesImpl();
        for (int i = 0; i < atts.getLength(); i++) {
          String aqName = atts.getQName(i);
          String aUri = atts.getURI(i);
          String aLocalName = atts.getLocalName(i);
          String aType = atts.getType(i);
          String aValue = atts.getValue(i);
          aqName = namespaceHelper.getQName(aUri, aLocalName, aqName);
          newAttributes.addAttribute(aUri, aLocalName, aqName, aType, aValue);
        }
        atts = newAttributes;
      }
    }
    target.startElement(namespaceURI, localName, qName, atts);
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // The name is resolved before popPrefixes, so the element's own declarations are still in
    // scope, as they were in startElement.
    qName = namespaceHelper.getQName(namespaceURI, localName, qName);
    target.endElement(namespaceURI, localName, qName);
    namespaceHelper.popPrefixes();
  }
}
