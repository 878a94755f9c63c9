/*
 * Tests how JAXP factory implementations are chosen: a system property names a class, and the
 * default is used when the property is missing, empty or names no loadable class. Other tests
 * check that the implementations serve working parser, transformer, DOM and schema factories, and
 * that MarkupFactory uses the factory installed on it. System properties and MarkupFactory's
 * factory are global state, so the method run after each test clears both properties and installs
 * a newly created default again.
 */
package com.coremedia.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.DOMImplementation;

public class JaxpTest {

  @After
  public void clearProperties() {
    // Without this reset, a property or overridden factory set by one test would change the
    // results of later tests.
    System.clearProperty(JaxpFactoryFactory.SYSTEM_PROPERTY_JAXPFACTORY);
    System.clearProperty(Jaxp5FactoryFactory.SYSTEM_PROPERTY_JAXP5FACTORY);
    MarkupFactory.setJaxpFactory(JaxpFactoryFactory.createJaxpFactory());
  }

  @Test
  public void jaxpCheckReportsImplementationsAndSchemaSupport() {
    String info = Jaxp5FactoryFactory.jaxpImplInfo();
    assertTrue(info, info.contains("SAXParserFactory: " + SAXParserFactory.newInstance().getClass().getName()));
    assertTrue(info, info.contains("(ok)"));
    assertTrue(info, info.endsWith("Schema validation:   Supported"));
  }

  @Test
  public void factoriesComeFromTheSystemPropertyOrTheDefault() {
    // With neither property set, both lookups fall back to their default classes.
    assertEquals(DefaultJaxpFactory.class, JaxpFactoryFactory.createJaxpFactory().getClass());
    assertEquals(DefaultJaxp5Factory.class, Jaxp5FactoryFactory.createJaxpFactory().getClass());
    System.setProperty(JaxpFactoryFactory.SYSTEM_PROPERTY_JAXPFACTORY, XercesJaxpFactory.class.getName());
    System.setProperty(Jaxp5FactoryFactory.SYSTEM_PROPERTY_JAXP5FACTORY, JdkJaxp5Factory.class.getName());
    assertEquals(XercesJaxpFactory.class, JaxpFactoryFactory.createJaxpFactory().getClass());
    assertEquals(JdkJaxp5Factory.class, Jaxp5FactoryFactory.createJaxpFactory().getClass());
    // A class name that cannot be loaded also leads to the default rather than an exception.
    System.setProperty(JaxpFactoryFactory.SYSTEM_PROPERTY_JAXPFACTORY, "no.such.Factory");
    System.setProperty(Jaxp5FactoryFactory.SYSTEM_PROPERTY_JAXP5FACTORY, "no.such.Factory");
    assertEquals(DefaultJaxpFactory.class, JaxpFactoryFactory.createJaxpFactory().getClass());
    assertEquals(DefaultJaxp5Factory.class, Jaxp5FactoryFactory.createJaxpFactory().getClass());
    // An empty property value is treated like a missing one.
    System.setProperty(Jaxp5FactoryFactory.SYSTEM_PROPERTY_JAXP5FACTORY, "");
    assertEquals(DefaultJaxp5Factory.class, Jaxp5FactoryFactory.createJaxpFactory().getClass());
  }

  @Test
  public void implementationsServeWorkingFactories() throws Exception {
    JdkJaxp5Factory jdk = new JdkJaxp5Factory();
    // The JDK factory serves the parser classes built into the JDK.
    assertEquals("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", jdk.getSaxParserFactory().getClass().getName());
    assertEquals("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", jdk.getDocumentBuilderFactory().getClass().getName());
    jdk.getSchemaFactory(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema();

    // XercesJaxp5Factory can be held as a XercesJaxpFactory, and its SAX factory is of the same
    // class that SAXParserFactory.newInstance picks.
    XercesJaxpFactory xerces = new XercesJaxp5Factory();
    SAXParserFactory spf = xerces.getSaxParserFactory();
    assertEquals(SAXParserFactory.newInstance().getClass(), spf.getClass());
    // The served SAX factory has namespace processing switched on, and so do the parsers it
    // creates.
    assertTrue(spf.getFeature(XercesJaxpFactory.NAMESPACES));
    assertTrue(spf.newSAXParser().isNamespaceAware());
    assertTrue(xerces.getTransformerFactory().newTransformer() != null);
    assertTrue(xerces.getDOMImplementation().createDocument("urn:x", "x:a", null).getDocumentElement() != null);
  }

  @Test(expected = UnsupportedOperationException.class)
  public void xercesJaxp5FactoryRefusesSchemas() {
    // This factory does not offer schemas, so asking for one throws UnsupportedOperationException.
    new XercesJaxp5Factory().getSchemaFactory(XMLConstants.W3C_XML_SCHEMA_NS_URI);
  }

  @Test
  public void markupFactoryUsesTheFactorySetOnIt() {
    // A one-element array lets the anonymous subclass record the DOMImplementation it served.
    final DOMImplementation[] served = new DOMImplementation[1];
    // A document is created once before the factory is replaced.
    MarkupFactory.newDocument("", "a", null);
    MarkupFactory.setJaxpFactory(new DefaultJaxpFactory() {
      public DOMImplementation getDOMImplementation() {
        return served[0] = super.getDOMImplementation();
      }
    });
    MarkupFactory.newDocument("", "a", null);
    // A document created after the replacement comes from the exact DOMImplementation the override
    // served.
    assertSame(served[0], MarkupFactory.newDocument("", "b", null).getImplementation());
  }
}
