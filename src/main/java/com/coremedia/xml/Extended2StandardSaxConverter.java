package com.coremedia.xml;

import java.io.CharArrayReader;
import java.io.IOException;
import java.nio.CharBuffer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Internal helper class to convert an ExtendedContentHandler into
 * a simple ContentHandler.
 */
class Extended2StandardSaxConverter implements ExtendedContentHandler {

  /**
   * Receives every forwarded event, including the inner events parsed out of raw text.
   */
  ContentHandler targetHandler;

  public Extended2StandardSaxConverter(ContentHandler targetHandler) {
    this.targetHandler = targetHandler; 
  }

  public ContentHandler getTargetHandler() {
    return targetHandler;
  }

  /**
   * SAX extension:
   * Provide any text if the markup contains unescaped text (like a script 
   * element). It is the job of the consumer to detect the containing element
   * as a script element and do the appropriate conversion to access the text.
   *
   * This handler parses the raw text as markup and forwards the resulting
   * events, without the wrapping element, to the target handler.
   */
  public void raw(char[] chars, int start, int len) throws SAXException {
    // create an xml document:
    // <f>script-chars</f>
    CharBuffer content = CharBuffer.allocate(7 + len);
    // The buffer holds exactly 7 + len chars: "<f>" is 3 and "</f>" is 4, so 10 raw chars fill 17.
    // The wrapper turns bare text or several top-level elements into one well-formed document.
    content.put("<f>");
    content.put(chars, start, len);
    content.put("</f>");

    // now use a standard sax parser to parse the converted stuff
    SAXParser p = MarkupFactory.newParser();
    // The wrapped text must be well-formed and namespace-correct on its own. Prefixes declared in
    // the surrounding markup are not in scope here, so a parse error surfaces as SAXException from
    // raw.
    XMLReader xmlReader = p.getXMLReader();
    xmlReader.setContentHandler(new ContentHandler() {
      // Counts open elements. At depth 0, events for the wrapper element and anything outside it
      // are dropped.
      int depth = 0;
      // The inner document's start and end are swallowed, so the target sees only the outer
      // document's pair.
      public void endDocument() {
      }

      public void startDocument() {
      }

      public void characters(char[] ch, int start, int length) throws SAXException {
        // don't add the first element containing the raw content
        if (depth > 0)
          targetHandler.characters(ch, start, length);
      }

      public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // don't add the first element containing the raw content
        if (depth > 0)
          targetHandler.ignorableWhitespace(ch, start, length);
      }

      public void endPrefixMapping(String prefix) throws SAXException {
        if (depth > 0)
          targetHandler.endPrefixMapping(prefix);
      }

      public void skippedEntity(String name) throws SAXException {
        if (depth > 0)
          targetHandler.skippedEntity(name);
      }

      // Parsers usually supply the locator before the first element, while depth is still 0, so
      // the inner locator is normally not forwarded.
      public void setDocumentLocator(Locator locator) {
        if (depth > 0)
          targetHandler.setDocumentLocator(locator);
      }

      public void processingInstruction(String target, String data) throws SAXException {
        if (depth > 0)
          targetHandler.processingInstruction(target, data);
      }

      public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (depth > 0)
          targetHandler.startPrefixMapping(prefix, uri);
      }

      // Decrementing first drops the wrapper's own end tag. For <f><b></b></f>: end b leaves depth
      // 1 and is forwarded, end f leaves depth 0 and is dropped.
      public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        depth--;
        // don't add the first element containing the raw content
        if (depth > 0) {
          targetHandler.endElement(namespaceURI, localName, qName);
        }
      }

      // Checking before incrementing drops the wrapper's start tag. The first inner element is
      // seen at depth 1.
      public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // don't add the first element containing the raw content
        if (depth > 0) {
          targetHandler.startElement(namespaceURI, localName, qName, atts);
        }
        depth++;
      }
    });

    try {
      // position() is the number of chars written, here the whole 7 + len.
      xmlReader.parse(new InputSource(new CharArrayReader(content.array(), 0, content.position())));
    } catch (IOException io) {
      // Wrapped so raw keeps the SAXException-only signature.
      throw new SAXException("IOException while parsing unescaped body", io);
    }
  }

  public void endDocument() throws SAXException {
    targetHandler.endDocument();
  }

  public void startDocument() throws SAXException {
    targetHandler.startDocument();
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    targetHandler.characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    targetHandler.ignorableWhitespace(ch, start, length);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    targetHandler.endPrefixMapping(prefix);
  }

  public void skippedEntity(String name) throws SAXException {
    targetHandler.skippedEntity(name);
  }

  public void setDocumentLocator(Locator locator) {
    targetHandler.setDocumentLocator(locator);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    targetHandler.processingInstruction(target, data);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    targetHandler.startPrefixMapping(prefix, uri);
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    targetHandler.endElement(namespaceURI, localName, qName);
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    targetHandler.startElement(namespaceURI, localName, qName, atts);
  }
}
