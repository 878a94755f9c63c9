/*
 * Replays a char array produced by Encoder as SAX events on a ContentHandler, reading it front to
 * back with the cursor pos. Names come through symbol(), whose table fills in the same order the
 * encoder assigned indexes, so both sides must start from the same two entries. Character events
 * are handed on as slices of the input array itself, and end-element names come from elementStack
 * because the stream carries none.
 */
package com.coremedia.xml;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

class Decoder {

  private char[] buf;
  int pos;

  public Decoder(char[] chars) {
    // Seeded to match the encoder's table: index 1 reads back as null and index 2 as the empty
    // string, and new symbols follow from index 3.
    symbols.add(null);
    symbols.add("");
    elementStack = new ArrayList(10);

    this.buf = chars;
  }

  ArrayList symbols = new ArrayList();
  ArrayList elementStack;

  private int read() {
    return buf[pos++];
  }

  public void decode(ContentHandler ch) throws SAXException, IOException {
    // A handler that is not an ExtendedContentHandler is wrapped in Extended2StandardSaxConverter
    // so the same calls, including raw, can be made on it.
    ExtendedContentHandler ech = ch instanceof ExtendedContentHandler ? 
      (ExtendedContentHandler) ch : new Extended2StandardSaxConverter(ch);
      
    // One AttributesImpl is cleared and refilled for every element, so handlers must copy any
    // attributes they need before startElement returns.
    AttributesImpl attributes = new AttributesImpl();

    int command;
    while (true) {
      command = read();
      switch (command) {
      // The loop has no other exit, so the stream must end with this marker.
      case Encoder.END_OF_STREAM:
        return;
      case Encoder.START_DOCUMENT:
        ech.startDocument();
        break;
      case Encoder.END_DOCUMENT:
        ech.endDocument();
        break;
      case Encoder.PROCESSING_INSTRUCTION:
        String target = string();
        String data = string();
        ech.processingInstruction(target, data);
        break;

      case Encoder.SKIPPED_ENTITY:
        String name = string();
        ech.skippedEntity(name);
        break;

      case Encoder.CHARACTERS:
        int len = chars();
        // chars() has already moved pos past the text, so the text starts at pos - len; no copy is
        // made.
        ech.characters(buf, pos - len, len);
        break;
      case Encoder.UNESCAPED:
        len = chars();
        ech.raw(buf, pos - len, len);
        break;
      case Encoder.IGNORABLE_WS:
        len = chars();
        ech.ignorableWhitespace(buf, pos - len, len);
        break;

      case Encoder.START_ELEMENT:
        String uri = symbol();
        String localName = symbol();
        String qName = symbol();
        // Names are kept here because Encoder writes end-element as a bare command. END_ELEMENT pops
        // them in reverse order.
        elementStack.add(uri);
        elementStack.add(localName);
        elementStack.add(qName);
        attributes.clear();
        int nattr = num();
        for (int i = 0; i < nattr; i++) {
          String aUri = symbol();
          String aLocalName = symbol();
          String aQName = symbol();
          String aType = symbol();
          String aValue = string();
          attributes.addAttribute(aUri, aLocalName, aQName, aType, aValue);
        }
        ech.startElement(uri, localName, qName, attributes);
        break;

      case Encoder.START_NAMESPACE:
        String prefix = symbol();
        uri = symbol();
        ech.startPrefixMapping(prefix, uri);
        break;
      case Encoder.END_NAMESPACE:
        prefix = symbol();
        ech.endPrefixMapping(prefix);
        break;

      case Encoder.END_ELEMENT:
        qName = (String) elementStack.remove(elementStack.size() - 1);
        localName = (String) elementStack.remove(elementStack.size() - 1);
        uri = (String) elementStack.remove(elementStack.size() - 1);
        ech.endElement(uri, localName, qName);
        break;
      }
    }
  }

  /**
   * One char read as an unsigned number from 0 to 65535.
   */
  int num() throws IOException {
    return read();
  }

  int chars() throws IOException {
    int len = num();
    pos += len;
    return len;
  }

  String string() throws IOException {
    int len = num();
    // A length is stored as text length + 2, and 1 stands for null. For example, "abc" is stored
    // as 5. 0 is followed by the high and the low char of a length beyond one char.
    if (len == 0) {
      len = num() << 16 | num();
    }
    if (len == 1) {
      return null;
    }
    len -= 2;
    pos += len;
    return new String(buf, pos - len, len);
  }

  String symbol() throws IOException {
    // 0 announces a new string that is appended to the table; any other value n names entry n - 1,
    // matching the index + 1 the encoder wrote.
    int index = num();
    if (index == 0) {
      String result = string();
      symbols.add(result);
      return result;
    } else {
      return (String) symbols.get(index - 1);
    }
  }

}
