/*
 * Collects SAX events from an XMLReader or a Transformer into a growing CharBuffer and, once the
 * source is done, returns the finished stream from encoded(). Names go through symbol(), which
 * writes each distinct string once and afterwards only its table index, in the order Decoder
 * rebuilds. Consecutive text events of the same kind are merged into one command, and every other
 * event resets that merging through lastCharCommandOffset. End-element carries no names, since
 * Decoder recovers them from its own stack.
 */
package com.coremedia.xml;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Serializes SAX events into a compact char array, which Decoder reads back. Each event is one
 * command char followed by its arguments, and numbers and lengths take one char each, but for
 * string lengths beyond a char, which take three.
 */
class Encoder implements ExtendedContentHandler {

  public static final char START_DOCUMENT = 'D';
  public static final char END_DOCUMENT = 'd';
  public static final char START_ELEMENT = 'E';
  public static final char END_ELEMENT = 'e';
  public static final char CHARACTERS = 'C';
  public static final char UNESCAPED = 'U';
  public static final char IGNORABLE_WS = 'I';
  public static final char PROCESSING_INSTRUCTION = 'P';
  public static final char SKIPPED_ENTITY = 'S';
  public static final char START_NAMESPACE = 'N';
  public static final char END_NAMESPACE = 'n';
  public static final char END_OF_STREAM = '#';
  static final char SYMBOL = 0;
  static final char NULL = 1;

  HashMap symbols;

  CharBuffer buf;
  int lastCharCommandOffset;

  Stack defaultNamespaces;
  static final int MAX_LEN = 65533;

  Encoder() {
    symbols = new HashMap();
    // null and "" are preset so they never reach string(), which refuses null; they are written as
    // 1 and 2.
    symbols.put(null, new Integer(SYMBOL));
    symbols.put("", new Integer(NULL));
    buf = CharBuffer.allocate(256);
    lastCharCommandOffset = -1;
    defaultNamespaces = new Stack();
  }

  public static char[] encode(InputSource source, XMLReader reader) throws SAXException, IOException {
    Encoder encoder = new Encoder();
    reader.setContentHandler(encoder);
    reader.parse(source);
    return encoder.encoded();
  }

  public static char[] encode(Source source, Transformer transformer) throws TransformerException {
    Encoder encoder = new Encoder();
    SAXResult result = new SAXResult(encoder);
    transformer.transform(source, result);
    return encoder.encoded();
  }

  char[] encoded() {
    // The end marker is appended, then flip limits the buffer to what was written so only that
    // part is copied out.
    put(END_OF_STREAM);
    buf.flip();
    char[] result = new char[buf.remaining()];
    buf.get(result);
    return result;
  }

  void num(int value) throws SAXException {
    put((char) value);
  }

  private void put(char v) {
    ensure(1);
    buf.put(v);
  }

  private void ensure(int n) {
    if (buf.remaining() < n) {
      int fill = buf.position();
      int capacity = buf.capacity();
      int newCapacity = 2 * capacity;
      // Grows to at least twice the capacity, adding one more capacity until n fits; e.g. capacity
      // 256 with 250 used and n = 600 grows 512, 768, then 1024.
      while (newCapacity - fill < n) {
        newCapacity += capacity;
      }
      CharBuffer larger = CharBuffer.allocate(newCapacity);
      buf.flip();
      larger.put(buf);
      buf = larger;
    }
  }

  void string(String value) throws SAXException {
    if (value == null) {
      throw new IllegalArgumentException("Nullen moegen wir nicht");
    }

    // Written as length + 2 so that 1 can mean null when decoding. For example, "abc" is written
    // as 5 followed by the text. A length + 2 above the largest char is written as 0, its high
    // char and its low char.
    int len = 2 + value.length();
    if (len > Character.MAX_VALUE) {
      num(0);
      num(len >>> 16);
    }
    num(len);
    ensure(value.length());
    buf.put(value);
  }

  private void put(char[] value, int off, int len) {
    ensure(len);
    buf.put(value, off, len);
  }

  void symbol(String symbol) throws SAXException {
    Integer index = (Integer) symbols.get(symbol);

    if (index == null) {
      num(SYMBOL);
      string(symbol);
      // The new entry's index is the table size before the put; the first name after the two
      // presets gets 2 and is referred to as 3 afterwards.
      symbols.put(symbol, new Integer(symbols.size()));
    } else {
      num(index.intValue() + 1);
    }

  }

  public void startDocument() throws SAXException {
    lastCharCommandOffset = -1;
    put(START_DOCUMENT);
  }

  public void endDocument() throws SAXException {
    lastCharCommandOffset = -1;
    put(END_DOCUMENT);
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (uri == null)
      uri = "";
    lastCharCommandOffset = -1;
    put(START_NAMESPACE);
    symbol(prefix);
    symbol(uri);
    if (prefix == null || prefix.length() == 0) {
      defaultNamespaces.push(uri);
    }
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    if (prefix == null || prefix.length() == 0) {
      defaultNamespaces.pop();
    }
    lastCharCommandOffset = -1;
    put(END_NAMESPACE);
    symbol(prefix);
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    lastCharCommandOffset = -1;
    put(START_ELEMENT);
    symbol(nullToEmpty(namespaceURI));
    symbol(localName);
    symbol(qName);

    int realAttributes = 0;
    // Namespace declarations are left out, and the count must be written before the attributes, so
    // they are counted in a first pass.
    for (int i = 0; i < atts.getLength(); i++) {
      String aUri = atts.getURI(i);
      String aQName = nullToEmpty(atts.getQName(i));
      if (!isNsAttr(aUri, aQName)) {
        realAttributes++;
      }
    }

    num(realAttributes);
    for (int i = 0; i < atts.getLength(); i++) {
      String aUri = atts.getURI(i);
      String aQName = nullToEmpty(atts.getQName(i));
      if (!isNsAttr(aUri, aQName)) {
        String aLocalName = atts.getLocalName(i);
        String aType = atts.getType(i);
        String aValue = atts.getValue(i);

        // An attribute without a prefix is in no namespace, so a URI reported for it is dropped.
        if (aUri.length() > 0 && aQName.equals(aLocalName)) {
          aUri = "";
        }

        symbol(aUri);
        symbol(aLocalName);
        symbol(aQName);
        symbol(aType);
        string(aValue);
      }
    }

  }

  private boolean isNsAttr(String aUri, String aqName) {
    // True for attributes in the xmlns namespace or named exactly xmlns or xmlns:p; a name such as
    // xmlnsfoo counts as an ordinary attribute.
    return "http://www.w3.org/2000/xmlns/".equals(aUri) ||
      aqName.startsWith("xmlns") && (aqName.length() == "xmlns".length() || aqName.charAt("xmlns".length()) == ':');
  }

  private String nullToEmpty(String str) {
    return str == null ? "" : str;
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    lastCharCommandOffset = -1;
    put(END_ELEMENT);
  }

  void characters(char command, char[] ch, int start, int length) throws SAXException {
    // Runs are cut into chunks of at most MAX_LEN so each length fits one char; 70000 chars become
    // 65533 then 4467.
    while (length > MAX_LEN) {
      doCharacters(command, ch, start, MAX_LEN);
      length -= MAX_LEN;
      start += MAX_LEN;
    }
    doCharacters(command, ch, start, length);
  }

  private void doCharacters(char command, char[] ch, int start, int length) {
    char lastCharCommand = 0;
    int lastLen = 0;
    // When the previous command was text, its command char and length are read back from the
    // buffer by absolute position.
    if (lastCharCommandOffset != -1) {
      lastCharCommand = buf.get(lastCharCommandOffset);
      lastLen = buf.get(lastCharCommandOffset + 1);
    }
    // With the same command and room left, the stored length is raised in place and the text
    // appended; e.g. "ab" then "cd" as CHARACTERS leave C, 4, a, b, c, d. With no previous text,
    // lastCharCommand is 0, which matches no command.
    if (command == lastCharCommand && lastLen + length <= MAX_LEN) {
      put(lastCharCommandOffset + 1, (char) (lastLen + length));
    } else {
      // Remembering where this header sits lets the next text event of the same kind extend it.
      lastCharCommandOffset = buf.position();
      put(command);
      put((char) length);
    }
    put(ch, start, length);

  }

  private void put(int i, char c) {
    buf.put(i, c);
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    characters(CHARACTERS, ch, start, length);
  }

  public void raw(char[] ch, int start, int length) throws SAXException {
    characters(UNESCAPED, ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    characters(IGNORABLE_WS, ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    // Like every non-text event, this stops the next text from merging into earlier text.
    lastCharCommandOffset = -1;
    put(PROCESSING_INSTRUCTION);
    string(target);
    string(data);
  }

  public void skippedEntity(String name) throws SAXException {
    lastCharCommandOffset = -1;
    put(SKIPPED_ENTITY);
    string(name);
  }

}
