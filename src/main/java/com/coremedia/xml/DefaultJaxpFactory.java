/*
 * Supplies JAXP parser, document builder and transformer factories through the platform's default
 * newInstance lookup, each call returning a new factory.
 */
package com.coremedia.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.DOMImplementation;

public class DefaultJaxpFactory implements JaxpFactory {

  public SAXParserFactory getSaxParserFactory() {
    return SAXParserFactory.newInstance();
  }

  public DocumentBuilderFactory getDocumentBuilderFactory() {
    return DocumentBuilderFactory.newInstance();
  }

  public TransformerFactory getTransformerFactory() {
    return TransformerFactory.newInstance();
  }

  public DOMImplementation getDOMImplementation() {
    try {
      // Goes through getDocumentBuilderFactory so a subclass's factory is used; namespace
      // awareness is set before building, and the checked configuration failure is rethrown
      // unchecked.
      DocumentBuilderFactory dbf = getDocumentBuilderFactory();
      dbf.setNamespaceAware(true);
      return dbf.newDocumentBuilder().getDOMImplementation();
    }
    catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

}
