/*
 * Keeps the inherited Xerces-preferring parser, transformer and DOM lookup but refuses schema
 * support: getSchemaFactory always throws UnsupportedOperationException, whatever language is
 * requested.
 */
package com.coremedia.xml;

import javax.xml.validation.SchemaFactory;

/**
 Xerces-based factory without XML schema support.
 */
public class XercesJaxp5Factory extends XercesJaxpFactory implements Jaxp5Factory {

  public SchemaFactory getSchemaFactory(String schemaLanguage) {
    throw new UnsupportedOperationException("This javax.xml implementation does not support XML schema. You should switch to JDK 1.5 and use the standard implementation or use a more up-to-date 3rd party implementation or you cannot use XML schema.");
  }
}
