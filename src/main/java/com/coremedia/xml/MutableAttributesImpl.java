/*
 * Extends the SAX AttributesImpl so that adding an attribute first drops any entry with the same
 * coordinates, keeping at most one entry per name. Coordinates are matched by qualified name when
 * the URI is empty and by URI plus local name otherwise.
 */
package com.coremedia.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

class MutableAttributesImpl extends AttributesImpl implements MutableAttributes
{

  public MutableAttributesImpl() { }

  public MutableAttributesImpl(Attributes atts)
  {
    super(atts);
  }

  /**
   * @see MutableAttributes#add(java.lang.String, java.lang.String)
   */
  public MutableAttributes add(String name, String value)
  {
    // A bare name is stored in the empty namespace, with the same string as its local and
    // qualified name and the type CDATA.
    return add("", name, name, "CDATA", value) ;
  }

  /**
   * @see MutableAttributes#add(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public MutableAttributes add(String uri,
                               String localName,
                               String qName,
                               String type,
                               String value)
  {
    // Removing first means that adding an existing name replaces its value instead of adding a
    // second entry with the same name.
    remove(uri, localName, qName);
    addAttribute(uri, localName, qName, type, value) ;
    return this ;
  }

  /**
   * @see MutableAttributes#remove(java.lang.String)
   */
  public MutableAttributes remove(String qname)
  {
    remove("", qname, qname) ;
    return this ;
  }

  /**
   * @see MutableAttributes#remove(java.lang.String, java.lang.String)
   */
  public MutableAttributes remove(String uri, String name)
  {
    remove(uri, name, name) ;
    return this ;
  }

  private void remove(String uri, String localName, String qName)
  {
    // For the empty namespace, the lookup uses the qualified name, so remove(String) finds
    // attributes by their plain name. Any other URI is matched on URI plus local name, and qName
    // is ignored. An index of -1 (not found) leaves the list unchanged.
    int index = "".equals(uri) ?
      getIndex(qName) :
      getIndex(uri, localName) ;
    if (index >= 0) {
      removeAttribute(index);
    }
  }
}
