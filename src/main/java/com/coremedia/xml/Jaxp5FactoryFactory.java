package com.coremedia.xml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Factory for {@link com.coremedia.xml.Jaxp5Factory}
 */
public abstract class Jaxp5FactoryFactory {
  /**
   * System property which contains the fully qualified class name of the JaxpFactory
   * implementation. This is just beneficial if the corporate JaxpFactory wants to
   * override some feature already implemented in the default JaxpFactory.
   * In this case, the corporate JaxpFactory can just overwrite some methods and need
   * not to implement all JaxpFactory interface methods with plain delegates to the
   * default.
   */
  public static final String SYSTEM_PROPERTY_JAXP5FACTORY = "com.coremedia.xml.jaxp5factory";

  /**
   * Internal constructor.
   */
  private Jaxp5FactoryFactory() {
  }

  private static final Log log = LogFactory.getLog(Jaxp5FactoryFactory.class);

  /**
   * Create a JaxpFactory instance. Just use a factory instance to get access
   * to factory classes/singletons.
   *
   * @return a JaxpFactory.
   */
  public static Jaxp5Factory createJaxpFactory() {
    // check for customized jaxp factory
    String jfClassName = System.getProperty(SYSTEM_PROPERTY_JAXP5FACTORY);
    // An unset or empty property selects DefaultJaxp5Factory.
    Jaxp5Factory jaxpFactory = null;
    if (jfClassName != null && jfClassName.length() > 0) {
      try {
        // The class needs a public no-argument constructor and must implement Jaxp5Factory. Any
        // Exception, including a ClassCastException, is only logged, and the default is used.
        jaxpFactory = (Jaxp5Factory) Class.forName(jfClassName).newInstance();
        log.info("Use JaxpFactory " + jaxpFactory.getClass().getName());
      } catch (Exception e) {
        log.error("Could not instantiate custom JaxpFactory " + jfClassName + ". Proceeding with default.", e);
      }
    }

    // Also reached when the custom class could not be created.
    if (jaxpFactory == null) {
      jaxpFactory = new DefaultJaxp5Factory();
    }
    return jaxpFactory;
  }


  /**
   * Create a description of the jaxp implementation class.
   */
  public static String jaxpImplInfo() {
    // Each call builds a new factory; testSchemaCreation builds another one of its own.
    Jaxp5Factory jf = createJaxpFactory();
    StringBuffer info = new StringBuffer();
    info.append(Jaxp5FactoryFactory.class.getName())
        .append(":");

    info.append("\n  SAXParserFactory: ");
    SAXParserFactory spf = jf.getSaxParserFactory();
    info.append(spf.getClass().getName());

    info.append("\n  DocumentBuilderFactory: ");
    info.append(jf.getDocumentBuilderFactory().getClass().getName());

    info.append("\n  TransformerFactory: ");
    info.append(jf.getTransformerFactory().getClass().getName());

    info.append("\n  DOMImplementation: ");
    info.append(jf.getDOMImplementation().getClass().getName());

    // javac inlines the constant, so the value the running JAXP holds is read from its class.
    String schemaNsUri;
    try {
      schemaNsUri = (String) XMLConstants.class.getField("W3C_XML_SCHEMA_NS_URI").get(null);
    } catch (Exception e) {
      schemaNsUri = e.toString();
    }
    info.append("\n  XMLConstants.W3C_XML_SCHEMA_NS_URI: ");
    info.append(schemaNsUri)
        .append("  (")
        .append("http://www.w3.org/2001/XMLSchema".equals(schemaNsUri) ? "ok" : "error!")
        .append(")");

    info.append("\n  SchemaFactory(XMLConstants.W3C_XML_SCHEMA_NS_URI): ");
    info.append(jf.getSchemaFactory(XMLConstants.W3C_XML_SCHEMA_NS_URI).getClass().getName());

    // A null schema prints "-" and skips the validation check below.
    Schema schema = testSchemaCreation();
    info.append("\n  Schema: ");
    info.append(schema == null ? "-" : schema.getClass().getName());

    if (schema != null) {
      info.append("\n  Schema validation: ");
      try {
        // JAXP implementations without schema support may throw here, for example
        // UnsupportedOperationException. This is reported instead of propagated. The schema is set
        // on the factory returned by jf.
        spf.setSchema(schema);
        info.append("  Supported");
      } catch(Exception e) {
        info.append("  Not supported! (see stacktrace at System.err)");
        System.err.println("Error: schema validation not supported!");
        e.printStackTrace();
        System.err.println("\n");
      }
    }

    return info.toString();
  }

  /**
   * One element with a required Name and an optional integer Length. It is only compiled, to prove
   * schema creation works.
   */
  private static final String sampleSchema = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
      "<xs:schema " +
      " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" " +
      " targetNamespace=\"http://xmltest.example/2008/jaxpimpltest\" " +
      " xmlns=\"http://xmltest.example/2008/jaxpimpltest\" " +
      " elementFormDefault=\"qualified\">" +
      "" +
      "  <xs:element name=\"StringProperty\">" +
      "    <xs:complexType>" +
      "      <xs:simpleContent>" +
      "        <xs:extension base=\"xs:string\">" +
      "          <xs:attribute name=\"Name\" type=\"xs:string\" use=\"required\"/>" +
      "          <xs:attribute name=\"Length\" type=\"xs:integer\" use=\"optional\"/>" +
      "        </xs:extension>" +
      "      </xs:simpleContent>" +
      "    </xs:complexType>" +
      "  </xs:element>" +
      "</xs:schema>";
  /**
   * Test the schema creation with a small sample schema.
   *
   * @return the Schema, or null if it cannot be created
   */
  private static Schema testSchemaCreation() {
    Schema schema;
    try {
      Jaxp5Factory jf = createJaxpFactory();
      SchemaFactory sf = jf.getSchemaFactory(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      Source[] sources = new Source[1];
      // UTF-8 is always available in Java, so the UnsupportedEncodingException branch cannot be
      // taken.
      sources[0] = new StreamSource(new ByteArrayInputStream(sampleSchema.getBytes("UTF-8")));
      schema = sf.newSchema(sources);
    } catch (UnsupportedEncodingException e) {
      // must not happen
      throw new RuntimeException("Must not happen!", e);
    } catch (SAXException e) {
      System.err.println("Error: Cannot create schema from test data!");
      e.printStackTrace();
      System.err.println("\n");
      schema = null;
    } catch (Throwable e) {
      System.err.println("Error: Cannot create schema!");
      e.printStackTrace();
      System.err.println("\n");
      schema = null;
    }
    return schema;
  }

  public static void main(String args[]) {
    System.out.println("Check jaxp implementation...");
    System.out.println(jaxpImplInfo());
    // Exits with status 0 whatever the report contains.
    System.exit(0);
  }
}
