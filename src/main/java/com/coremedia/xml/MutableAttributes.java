package com.coremedia.xml;

import org.xml.sax.Attributes;

/**
 * Attributes that can be changed by adding and removing entries.
 **/
public interface MutableAttributes extends Attributes {
  /**
   * Adds the attribute named name, with value, in the empty namespace.
   * @param name the name
   * @param value the value
   * @return this instance
   */
  MutableAttributes add(String name, String value);

  /**
   * Adds the attribute provided through the parameters, 
   * removing a possibly pre-existing attribute with these coordinates
   * beforehand.
   * @param uri the uri
   * @param localName the local name
   * @param qName the qualified name
   * @param type the type
   * @param value the value
   * @return this instance
   */
  MutableAttributes add(String uri, String localName, String qName, String type, String value);

  /**
   * Removes the attribute with the given local name, 
   * if it exists in the empty namespace.
   * Otherwise, does nothing.
   * @param localName the local name
   * @return this instance
   */
  MutableAttributes remove(String localName);

  /**
   * Removes the attribute identified by uri and name. 
   * If the attribute does not exist,
   * does nothing.
   * @param uri the URI (namespace)
   * @param name the name
   * @return this instance
   */
  MutableAttributes remove(String uri, String name);
}
