package com.coremedia.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.DOMImplementation;

/**
 * Internal interface to allow access to the DOM implementation
 * and to the sax parser factory independently of a possibly
 * used jdk version.
 */
public interface JaxpFactory {
  /**
   * MarkupFactory caches what these getters return until setJaxpFactory installs another factory.
   */
  public SAXParserFactory getSaxParserFactory();

  public DocumentBuilderFactory getDocumentBuilderFactory();

  public TransformerFactory getTransformerFactory();

  public DOMImplementation getDOMImplementation();
}
