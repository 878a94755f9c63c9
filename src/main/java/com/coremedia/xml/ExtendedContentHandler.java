package com.coremedia.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Extension to the SAX ContentHandler:
 * Passes unescaped data out if {@link #raw}
 */
public interface ExtendedContentHandler extends ContentHandler {
  /**
   * SAX extension:
   * Provide any text if the markup contains unescaped text.
   */
  public void raw(char[] chars, int start, int len) throws SAXException;
}
