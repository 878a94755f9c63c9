/*
 * Builds SAX parser, transformer and DOM factories by first loading fixed Xerces or Xalan class
 * names reflectively and, when that throws, falling back to the JAXP lookup and logging the class
 * used at info level. Only the SAX factory is configured afterwards, and failures with no further
 * fallback are rethrown as XmlException.
 */
package com.coremedia.xml;

import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMImplementation;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 Prefers Xerces/Xalan DOM, SAX and transformer implementations, falling back to the JAXP defaults.
 */
public class XercesJaxpFactory extends DefaultJaxpFactory  {

  static final Log log = LogFactory.getLog(XercesJaxpFactory.class);

  final static String NAMESPACES = "http://xml.org/sax/features/namespaces";
  final static String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

  final static String DEFAULT_SAXPARSER = "org.apache.xerces.jaxp.SAXParserFactoryImpl";
  final static String DEFAULT_TRANSFORMER = "org.apache.xalan.processor.TransformerFactoryImpl";
  final static String DEFAULT_DOM_IMPLEMENTATION = "org.apache.xerces.dom.DOMImplementationImpl";

  public SAXParserFactory getSaxParserFactory() {
    SAXParserFactory sf;
    try {
      sf = (SAXParserFactory)Class.forName(DEFAULT_SAXPARSER).newInstance();
    } catch (Exception e) {
      sf = SAXParserFactory.newInstance();
      log.info("Preferred SaxParserFactory " + DEFAULT_SAXPARSER + " not available, falling back to " + sf.getClass().getName());
    }
    // Namespaces on and namespace-prefixes off, per the SAX features, so handlers get namespace
    // URIs and local names and xmlns declarations arrive as prefix mapping events rather than
    // attributes. This also runs on the fallback factory, and a factory that rejects either
    // feature makes the whole call fail.
    try {
      sf.setFeature(NAMESPACES, true);
      sf.setFeature(NAMESPACE_PREFIXES, false);
    } catch (SAXNotSupportedException e) {
      throw new XmlException(e);
    } catch (ParserConfigurationException e) {
      throw new XmlException(e);
    } catch (SAXNotRecognizedException e) {
      throw new XmlException(e);
    }
    return sf;
  }

  public TransformerFactory getTransformerFactory() {
    TransformerFactory tf;
    try {
      tf = (TransformerFactory)Class.forName(DEFAULT_TRANSFORMER).newInstance();
    } catch (Exception e) {
      tf = TransformerFactory.newInstance();
      log.info("Preferred TransformerFactory " + DEFAULT_TRANSFORMER + " not available, falling back to " + tf.getClass().getName());
    }
    return tf;
  }

  public DOMImplementation getDOMImplementation() {
    DOMImplementation di;
    try {
      di = DEFAULT_DOM_IMPLEMENTATION();
    } catch (Exception e) {
      // The fallback asks a namespace-aware DocumentBuilder for its DOMImplementation; if that
      // also fails, XmlException is thrown instead of returning anything.
      try {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        di = documentBuilderFactory.newDocumentBuilder().getDOMImplementation();
        log.info("Preferred DOMImplementation " + DEFAULT_DOM_IMPLEMENTATION + " not available, falling back to " + di.getClass().getName());
      } catch (Exception ex) {
        throw new XmlException(ex);
      }
    }
    return di;
  }

  private static DOMImplementation DEFAULT_DOM_IMPLEMENTATION() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
    // Calls the class's static no-argument getDOMImplementation; null parameter types and
    // arguments mean none, and a null target is accepted because the method is static.
    return (DOMImplementation)Class.forName(DEFAULT_DOM_IMPLEMENTATION).getMethod("getDOMImplementation", null).invoke(null, null);
  }

}
