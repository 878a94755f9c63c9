/*
 * Turns SAX events into XML text written to a Writer, either one the caller passes in or one this
 * class wraps around an output stream. A start tag is left without its closing '>' until the next
 * event: later content closes it with '>', while an immediate endElement closes it as "/>".
 * Namespace declarations come from the shared NamespaceHelper, which collects prefix mappings
 * before each element and has them pushed in startElement and popped in endElement. endDocument
 * flushes only the writer this class built itself.
 */
package com.coremedia.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/** A SAX {@link org.xml.sax.ContentHandler} which writes an XML document to an
    output stream. */
class XmlSerializer implements ExtendedContentHandler {

  /**
   * Target of every write; all IOExceptions raised here are rethrown as XmlException.
   */
  Writer out;

  /**
   * True only when the constructor built its own OutputStreamWriter, so endDocument knows whether
   * flushing is its job.
   */
  boolean flush;

  /**
   * Set after a start tag is written without its '>'. For example, startElement("a") then
   * endElement("a") gives "<a/>", but with characters("x") in between it gives "<a>x</a>".
   */
  boolean elementOpen = false;

  NamespaceHelper namespaceHelper = new NamespaceHelper();

  /** Creates a new <code>XmlSerializer</code> that writes to the given
      <code>OutputStream</code> in the given encoding. The writer is flushed
      by {@link #endDocument}; the stream itself is never flushed. */
  public XmlSerializer(OutputStream out, String encoding) {
    try {
      this.out = new OutputStreamWriter(new NonFlushingOutputStream(out), encoding);
    } catch (UnsupportedEncodingException e) {
      throw new XmlException(e);
    }
    // Because the wrapping stream ignores flush, flushing this writer pushes the encoder's
    // buffered bytes out without flushing the caller's stream.
    flush = true;
  }

  /** Create a new <code>XmlSerializer</code> which will write to the specified
      <code>OutputStream</code> in UTF-8 encoding. */
  public XmlSerializer(OutputStream out) {
    this(out, "UTF-8");
  }

  /** Creates a new <code>XmlSerializer</code> which writes to the specified
      {@link java.io.Writer}. The <code>Writer</code> must be flushed by the
      caller. */
  public XmlSerializer(Writer out) {
    this.out = out;
    flush = false;
  }

  /**
   * Mappings started before the document stay pending, so the root element declares them.
   */
  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
    if (flush) {
      try {
        // Needed because OutputStreamWriter may hold encoded bytes in its buffer until it is
        // flushed.
        out.flush();
      } catch (IOException e) {
        throw new XmlException(e);
      }
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      maybeCloseElement();
      writeEscapedBody(ch, start, length);
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Writes the characters unescaped, so the caller must supply text that is already well-formed
   * markup.
   */
  public void raw(char[] chars, int start, int len) throws SAXException {
    try {
      maybeCloseElement();
      out.write(chars, start, len);
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }
  
  /**
   * Whitespace reported here is dropped and never reaches the output.
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

  public void skippedEntity(String name) throws SAXException {
    // NOP
  }

  public void setDocumentLocator(Locator locator) {}

  private static final char[] START_PI = "<?".toCharArray();
  private static final char[] END_PI = "?>".toCharArray();

  public void processingInstruction(String target, String data)
          throws SAXException {
    try {
      maybeCloseElement();
      out.write(START_PI);
      out.write(target);
      // With a null data only "<?target?>" is written, with no trailing space.
      if (data != null) {
        out.write(' ');
        out.write(data);
      }
      out.write(END_PI);

    } catch (IOException e) {
      throw new XmlException(e);
    }
  }

  private static final char[] XMLNS_DEFAULT = "xmlns=\"".toCharArray();
  private static final char[] XMLNS = "xmlns:".toCharArray();
  static private final char[] EQ_QUOTE = "=\"".toCharArray();

  public void startElement(String namespaceURI,
                           String localName,
                           String qName,
                           Attributes atts)
          throws SAXException {
    try {
      // Called before anything is written so the mappings gathered for this element are taken as
      // this element's scope; the returned list alternates prefix and URI.
      ArrayList newPrefixes = namespaceHelper.pushPrefixes();

      maybeCloseElement();
      out.write('<');
      namespaceHelper.writeQName(namespaceURI, qName, localName, out);

      int attsLength = atts.getLength();
      for (int i = 0 ; i < attsLength ; ++i) {
        String aUri = atts.getURI(i);
        String aLocalName = atts.getLocalName(i);
        String aQName = atts.getQName(i);
        String aValue = atts.getValue(i);

        // Skips attributes that are themselves namespace declarations, with an empty URI and a
        // name of exactly "xmlns" or starting with "xmlns:", because declarations are written from
        // the prefix list below. A name such as "xmlnsx" is still written as an ordinary
        // attribute.
        if (aUri.length() != 0 ||
            !aQName.startsWith("xmlns") ||
            (aQName.length() != 5 && aQName.charAt(5) != ':')) {
          out.write(' ');
          namespaceHelper.writeQName(aUri, aQName, aLocalName, out);
          out.write(EQ_QUOTE);
          writeEscapedAttributeValue(aValue);
          out.write('"');
        }
      }

      if (newPrefixes != null) {
        prefixes:
        for (int i = 0; i < newPrefixes.size(); i += 2) {
          String prefix = (String) newPrefixes.get(i);
          String uri = (String) newPrefixes.get(i + 1);

          // scan ahead to see if prefix is mapped again
          for (int j = i + 2; j < newPrefixes.size(); j += 2) {
            if (newPrefixes.get(j).equals(prefix)) {
              continue prefixes;
            }
          }

          out.write(' ');
          // An empty prefix is the default namespace and is written as xmlns="uri".
          if (prefix.length() == 0) {
            out.write(XMLNS_DEFAULT);
          } else {
            out.write(XMLNS);
            out.write(prefix);
            out.write(EQ_QUOTE);
          }
          writeEscapedAttributeValue(uri);
          out.write('"');
        }
      }

      // Set last so that the next event decides whether the tag ends with '>' or "/>".
      elementOpen = true;
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }

  private static final char[] SLASH_GT = "/>".toCharArray();
  private static final char[] LT_SLASH = "</".toCharArray();

  public void endElement(String namespaceURI,
                         String localName,
                         String qName)
          throws SAXException {
    try {
      // No content arrived after the start tag, so the element is written as a self-closing tag
      // and no end tag is needed.
      if (elementOpen) {
        out.write(SLASH_GT);
      } else {
        out.write(LT_SLASH);
        namespaceHelper.writeQName(namespaceURI, qName, localName, out);
        out.write('>');
      }
      // Done on both paths so that each pushPrefixes in startElement is matched by exactly one
      // pop.
      namespaceHelper.popPrefixes();
      elementOpen = false;
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }

  static private final char[] ENT_LT    = "&lt;".toCharArray();
  static private final char[] ENT_AMP   = "&amp;".toCharArray();
  static private final char[] ENT_GT    = "&gt;".toCharArray();
  static private final char[] ENT_QUOT  = "&quot;".toCharArray();

  /**
   * Writes the text between special characters in runs. The double quote is escaped too, because
   * values are always written between double quotes; for example, a"b becomes a&quot;b.
   */
  private void writeEscapedAttributeValue(String value) throws IOException {
    int off = 0;

    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
      case '<':
        out.write(value, off, i - off);
        out.write(ENT_LT);
        off = i + 1;
        break;
      case '&':
        out.write(value, off, i - off);
        out.write(ENT_AMP);
        off = i + 1;
        break;
      case '>':
        out.write(value, off, i - off);
        out.write(ENT_GT);
        off = i + 1;
        break;
      case '"':
        out.write(value, off, i - off);
        out.write(ENT_QUOT);
        off = i + 1;
        break;
      }
    }
    // Writes the tail after the last escaped character, or the whole value if nothing needed
    // escaping.
    out.write(value, off, value.length() - off);
  }

  /**
   * Unlike attribute values, double quotes in text content are left as they are.
   */
  private void writeEscapedBody(char[] chars, int off, int len)
          throws IOException {
    int end = off + len;
    int start = off;

    // Text between special characters is written in runs. For example, "a<b" is written as "a",
    // "&lt;" and "b".
    for (; off < end; off++) {
      char c = chars[off];
      switch (c) {
      case '<':
        out.write(chars, start, off - start);
        out.write(ENT_LT);
        start = off + 1;
        break;
      case '&':
        out.write(chars, start, off - start);
        out.write(ENT_AMP);
        start = off + 1;
        break;
      case '>':
        out.write(chars, start, off - start);
        out.write(ENT_GT);
        start = off + 1;
        break;
      }
    }
    out.write(chars, start, end - start);
  }

  /**
   * Called first by each content-writing event so that the pending start tag is completed before
   * its content.
   */
  private void maybeCloseElement() throws IOException {
    if (elementOpen) {
      out.write('>');
      elementOpen = false;
    }
  }

  public void startPrefixMapping(String prefix, String uri)
          throws SAXException {
    namespaceHelper.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    namespaceHelper.endPrefixMapping(prefix);
  }

  /**
   * Wraps the caller's stream so that flushing the encoding writer never flushes the stream
   * itself, while writes and close are passed straight through.
   */
  static class NonFlushingOutputStream extends OutputStream {
    OutputStream delegate;

    public NonFlushingOutputStream(OutputStream delegate) {
      this.delegate = delegate;
    }

    public void flush() throws IOException {}

    public void write(int b) throws IOException {
      delegate.write(b);
    }

    public void write(byte[] b) throws IOException {
      delegate.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      delegate.write(b, off, len);
    }

    public void close() throws IOException {
      delegate.close();
    }
  }
}
