/*
 * Constants and static helpers for XLink attributes in SAX: the getters read an attribute by the
 * XLink namespace URI and a local name, returning null when it is absent, and href adds such an
 * attribute so aHref can start an a element carrying it.
 */
package com.coremedia.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Xlink {

  public final static String NAMESPACE_URI = "http://www.w3.org/1999/xlink";
  public static final String HREF = "href";

  public static final String TYPE = "type";
  public static final String ROLE = "role";
  public static final String ACTUATE = "actuate";
  public static final String TITLE = "title";
  public static final String SHOW = "show";

  public static final String TYPE_SIMPLE = "simple";
  public static final String SHOW_NEW = "new";
  public static final String SHOW_REPLACE = "replace";
  public static final String SHOW_EMBED = "embed";
  public static final String SHOW_OTHER = "other";
  public static final String SHOW_NONE = "none";

  public static String getHref(Attributes attributes) {
    return attributes.getValue(NAMESPACE_URI, HREF);
  }

  public static String getType(Attributes attributes) {
    return attributes.getValue(NAMESPACE_URI, TYPE);
  }

  public static String getRole(Attributes attributes) {
    return attributes.getValue(NAMESPACE_URI, ROLE);
  }

  public static String getActuate(Attributes attributes) {
    return attributes.getValue(NAMESPACE_URI, ACTUATE);
  }

  public static String getTitle(Attributes attributes) {
    return attributes.getValue(NAMESPACE_URI, TITLE);
  }

  public static String getShow(Attributes attributes) {
    return attributes.getValue(NAMESPACE_URI, SHOW);
  }

  /**
   * Mutates and returns the same instance; the qName is the bare local name "href", without a
   * prefix.
   */
  public static AttributesImpl href(AttributesImpl attributes, String href) {
    attributes.addAttribute(NAMESPACE_URI, HREF, HREF, "CDATA", href);
    return attributes;
  }

  /**
   * Only opens the element, in no namespace; the caller must send the matching endElement for "a".
   */
  public static void aHref(ContentHandler handler, String href) throws SAXException {
    AttributesImpl attributes = href(new AttributesImpl(), href);
    handler.startElement("", "a", "a", attributes);
  }

}
