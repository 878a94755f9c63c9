/*
 * Replaces the SAX parser factory and the DOM builder factory with the JDK-internal Xerces
 * implementations. Each overridden getter first takes the factory from DefaultJaxp5Factory and
 * returns it unchanged if it already has that class. Otherwise it loads the internal class by name
 * through the system class loader and instantiates it. If that fails, it logs the failure and
 * returns the superclass factory.
 */
package com.coremedia.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.LogFactory;

/**
 * The JdkJaxp5Factory tries to ensure schema validation support even for jaxp-jdk factories.
 */
public class JdkJaxp5Factory extends DefaultJaxp5Factory implements Jaxp5Factory {

  public SAXParserFactory getSaxParserFactory() {
    SAXParserFactory spf = super.getSaxParserFactory();

    // Ensure SAXParser supports the schema validation feature.
    String spfClassname = "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl";
    // The class is matched by its name string rather than by instanceof, so this file has no
    // compile-time reference to the internal Xerces class.
    if (spfClassname.equals(spf.getClass().getName())) {
      return spf;
    }
    try {
      // load the class via the system classloader
      Class spfClass = ClassLoader.getSystemClassLoader().loadClass(spfClassname);
      // In this path a new factory instance is built and the superclass factory fetched above is
      // discarded.
      return (SAXParserFactory) spfClass.newInstance();
    } catch (Exception e) {
      // The plain Apache Xerces factory gets a warning and any other class only a debug message;
      // both branches return the superclass factory.
      if ("org.apache.xerces.jaxp.SAXParserFactoryImpl".equals(spf.getClass().getName())) {
        LogFactory.getLog(getClass().getName()).warn(
            "This jaxp implementation does not support XML schema validation!  " +
                "If you make use of XML Schema grammars, you will run into trouble."
        );
      } else {
        LogFactory.getLog(getClass().getName()).debug(
            "Unknown jaxp implementation " + spf.getClass().getName() +
                ". Hopefully it supports schema validation."
        );
      }
      return spf;
    }
  }

  public DocumentBuilderFactory getDocumentBuilderFactory() {
    DocumentBuilderFactory dbf = super.getDocumentBuilderFactory();
    // ensure DocumentBuilder supports the schema validation feature.
    String dbfClassname = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";
    if (dbfClassname.equals(dbf.getClass().getName())) {
      return dbf;
    }
    try {
      // load the class via the system classloader
      Class dbfClass = ClassLoader.getSystemClassLoader().loadClass(dbfClassname);
      return (DocumentBuilderFactory) dbfClass.newInstance();
    } catch (Exception e) {
      // Unlike the parser path, this path logs every failure at debug level only.
      LogFactory.getLog(getClass().getName()).debug(
          "Unknown jaxp implementation " + dbf.getClass().getName() +
              ". Hopefully it supports schema validation."
      );
      return dbf;
    }
  }

}
