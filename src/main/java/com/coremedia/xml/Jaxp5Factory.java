package com.coremedia.xml;

import javax.xml.validation.SchemaFactory;

/**
 * Extension of the JAXP factory to support XML schema validation.
 */
public interface Jaxp5Factory extends JaxpFactory {
  /**
   * schemaLanguage is a schema language URI such as XMLConstants.W3C_XML_SCHEMA_NS_URI.
   */
  public SchemaFactory getSchemaFactory(String schemaLanguage);
}
