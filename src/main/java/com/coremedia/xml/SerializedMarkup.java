package com.coremedia.xml;

import java.io.ObjectStreamException;
import java.io.Serializable;

/** Serialized form of markup; readResolves to the markup parsed from its XML string. */
class SerializedMarkup implements Serializable {
  private static final long serialVersionUID = 355693643641158935L;
  private final String xml;
  SerializedMarkup(String xml) {
    this.xml = xml;
  }
  /**
   * Deserialization yields the markup reparsed from the stored XML, in place of this holder.
   */
  Object readResolve() throws ObjectStreamException {
    return MarkupFactory.fromString(xml);
  }
}
