/*
 * Adapts java.io.Writer output to a SAX handler: every write ends in one characters call when
 * escaping, or one raw call on an ExtendedContentHandler otherwise, with SAXException rethrown
 * unchecked as XmlException.
 */
package com.coremedia.xml;

import java.io.Writer;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class SaxWriter extends Writer {
  ContentHandler handler;
  boolean escaping;

  public static SaxWriter escaping(ContentHandler handler) {
    return new SaxWriter(handler, true);
  }

  public static SaxWriter raw(ExtendedContentHandler handler) {
    return new SaxWriter(handler, false);
  }

  /**
   Writes unescaped output; the handler must be an ExtendedContentHandler.
   @see #raw(ExtendedContentHandler)
   */
  public static SaxWriter raw(ContentHandler handler) {
    // The cast happens in write, so a handler that is not an ExtendedContentHandler fails on the
    // first write rather than here.
    return new SaxWriter(handler, false);
  }

  SaxWriter(ContentHandler handler, boolean escape) {
    this.handler = handler;
    this.escaping = escape;
  }

  public ContentHandler getHandler() {
    return handler;
  }

  public boolean isEscaping() {
    return escaping;
  }

  /**
   * Per-instance buffer reused by write(int), which keeps only the low 16 bits of c.
   */
  char[] one = new char[1];
  public void write(int c) {
    one[0] = (char)c;
    write(one, 0, 1);
  }

  public void write(char[] cbuf) {
    write(cbuf, 0, cbuf.length);
  }

  public void write(String str) {
    char[] chars = str.toCharArray();
    write(chars, 0, chars.length);
  }

  public void write(String str, int off, int len) {
    char[] chars = new char[len];
    str.getChars(off, off+len, chars, 0);
    write(chars, 0, len);
  }

  public void write(char[] cbuf, int off, int len) {
    try {
      if (escaping)
        handler.characters(cbuf, off, len);
      else
        ((ExtendedContentHandler)handler).raw(cbuf, off, len);
    } catch (SAXException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Nothing is buffered and the handler is never closed, so close and flush have no effect.
   */
  public void close() {
  }

  public void flush() {
  }
}
