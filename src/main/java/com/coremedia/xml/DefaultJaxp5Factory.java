/*
 * Adds a SchemaFactory for the given schema language, looked up through the standard JAXP
 * newInstance mechanism.
 */
package com.coremedia.xml;

import javax.xml.validation.SchemaFactory;

public class DefaultJaxp5Factory extends DefaultJaxpFactory implements Jaxp5Factory {
  public SchemaFactory getSchemaFactory(String schemaLanguage) {
    return SchemaFactory.newInstance(schemaLanguage);
  }
}
