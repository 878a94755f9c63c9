package com.coremedia.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Extension of the <code>XMLFilterImpl</code>, which supports
 * the {@link com.coremedia.xml.ExtendedContentHandler} interface.
 * A <code>raw</code> event is emitted to the extended content handler.
 */
public class Filter extends XMLFilterImpl implements ExtendedContentHandler {

  /**
   * The cast relies on setContentHandler storing only ExtendedContentHandler instances.
   */
  public ExtendedContentHandler getExtendedHandler() {
    return (ExtendedContentHandler) getContentHandler();
  }

  /**
   * Plain handlers are wrapped, so raw events reach them as parsed markup.
   */
  public void setContentHandler(ContentHandler handler) {
    super.setContentHandler(handler instanceof ExtendedContentHandler
        ? (ExtendedContentHandler)handler
        : new Extended2StandardSaxConverter(handler));
  }

  public void raw(char[] chars, int start, int len) throws SAXException {
    ExtendedContentHandler handler = getExtendedHandler();
    // Null only while no handler has been set. setContentHandler wraps even a null handler.
    if (handler != null)
      handler.raw(chars, start, len);
  }
}
