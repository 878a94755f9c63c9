package com.coremedia.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static utility. The cached factories are plain static fields, filled on first use from
 * jaxpFactory.
 */
public class MarkupFactory {

  final static Log log = LogFactory.getLog(MarkupFactory.class);

  /**
   * {@link org.xml.sax.XMLReader#getFeature} name for the namespace feature.
   */
  static final String NAMESPACES = "http://xml.org/sax/features/namespaces";

  /**
   * {@link org.xml.sax.XMLReader#getFeature} name for the namespace prefixes feature.
   */
  static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

  /**
   * {@link SAXParserFactory#setFeature} names for loading external entities and DTDs.
   */
  private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
  /**
   * Setting these features to false is attempted on every new parser factory; unsupported ones are
   * skipped by disableFeature.
   */
  private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
  /**
   * An Apache Xerces feature name. Other parsers may reject it, which disableFeature tolerates.
   */
  private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

  /**
   * JaxpFactory used by MarkupFactory
   */
  private static JaxpFactory jaxpFactory =
      JaxpFactoryFactory.createJaxpFactory();

  /**
   * Reusable instance of SAXParserFactory.
   */
  private static SAXParserFactory saxParserFactory;

  /**
   * Reusable instance of a TransformerFactory.
   */
  private static TransformerFactory transformerFactory;

  /**
   * Reusable instance of a DomImplementation.
   */
  private static DOMImplementation domImplementation;

  /** Don't allow instances of factory. */
  private MarkupFactory() {
  }

  /**
   * Clearing the caches makes the next parser, transformer or document come from the new factory.
   * Without it, the old factories would keep being used.
   */
  public static void setJaxpFactory(JaxpFactory factory) {
    jaxpFactory = factory;
    saxParserFactory = null;
    transformerFactory = null;
    domImplementation = null;
  }

  /**
   * Create a new {@link SAXParser}.
   *
   * @return the parser instance
   */
  public static SAXParser newParser() {
    try {
      if (saxParserFactory == null) {
        // Configured once on the cached factory, so every parser it creates is namespace-aware and
        // has external loading disabled where supported.
        SAXParserFactory factory = jaxpFactory.getSaxParserFactory();
        // turn on namespaces
        factory.setNamespaceAware(true);
        // do not load external entities or external DTDs
        disableFeature(factory, EXTERNAL_GENERAL_ENTITIES);
        disableFeature(factory, EXTERNAL_PARAMETER_ENTITIES);
        disableFeature(factory, LOAD_EXTERNAL_DTD);
        // Cached only after configuration, so a single thread never sees an unconfigured factory
        // here.
        saxParserFactory = factory;
      }
      // A new parser on every call, since SAXParser instances are not thread-safe.
      return saxParserFactory.newSAXParser();
    } catch (SAXException e) {
      throw new XmlException(e);
    } catch (ParserConfigurationException e) {
      throw new XmlException(e);
    }
  }

  /**
   * An unsupported feature is logged at debug and skipped. That parser then keeps its own default
   * for it.
   */
  private static void disableFeature(SAXParserFactory factory, String feature) {
    try {
      factory.setFeature(feature, false);
    } catch (ParserConfigurationException e) {
      log.debug("Feature " + feature + " not supported by " + factory.getClass().getName(), e);
    } catch (SAXException e) {
      log.debug("Feature " + feature + " not supported by " + factory.getClass().getName(), e);
    }
  }

  /**
   * Creates an identity transformer.
   *
   * @return a transformer instance
   */
  public static Transformer newTransformer() {
    try {
      if (transformerFactory == null) {
        // Shares the cached factory with newTransformer(Source) and newTemplates.
        transformerFactory = jaxpFactory.getTransformerFactory();
      }
      return transformerFactory.newTransformer();
    } catch (TransformerConfigurationException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Creates a transformer instance for the given XSLT stylesheet.
   *
   * @param stylesheet XSLT stylesheet to create a Transformer instance for
   * @return Transformer instance
   * @throws XmlException if stylesheet is not well-formed, e.g.
   */
  public static Transformer newTransformer(Source stylesheet) {
    try {
      if (transformerFactory == null) {
        transformerFactory = jaxpFactory.getTransformerFactory();
      }
      // Stylesheet errors surface as the unchecked XmlException.
      return transformerFactory.newTransformer(stylesheet);
    } catch (TransformerConfigurationException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Creates javax.xml.transform.Templates instances from XSLT stylesheets.
   *
   * @param stylesheet XSLT StyleSheet
   * @return the Templates instance
   * @throws XmlException if the stylesheet is not well-formed, e.g.
   */
  public static Templates newTemplates(Source stylesheet) {
    try {
      if (transformerFactory == null) {
        transformerFactory = jaxpFactory.getTransformerFactory();
      }
      // Templates can be reused across threads to create many transformers.
      return transformerFactory.newTemplates(stylesheet);
    } catch (TransformerConfigurationException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Creates a new XML Document node.
   *
   * @param namespaceURI      namespace uri of the document element to create.
   * @param qualifiedName     the qualified name of the document to be created.
   * @param documentType      the type of document to be created.
   * @return the Document created
   */
  public static Document newDocument(String namespaceURI, String qualifiedName, DocumentType documentType) {
    // Cached on first use and cleared by setJaxpFactory.
    if (domImplementation == null) {
      domImplementation = jaxpFactory.getDOMImplementation();
    }
    return domImplementation.createDocument(namespaceURI, qualifiedName, documentType);
  }

  /**
   * Reads an XML (or HTML) string, and displays it as Markup.
   *
   * @param s   A string containing an XML (or HTML) string
   * @return the given XML string <em>as</em> a Markup.
   */
  public static Markup fromString(String s) {
    // Parsed as XML by the namespace-aware parser, so HTML input must be well-formed.
    return fromReader(new StringReader(s));
  }

  /**
   * Reads an XML (or HTML) document from an input stream, and displays it as Markup.
   *
   * @param s An input stream containing an XML (or HTML) document
   * @return the XML document read from the stream, as a Markup.
   */
  public static Markup fromInputStream(InputStream s) {
    return fromInputSource(new InputSource(s));
  }

  /**
   * Reads an XML (or HTML) document from a systemId (uri or file path), and displays it as Markup.
   *
   * @param systemId A string naming the systemId of an XML (or HTML) document
   * @return the XML document at the given systemId, as a Markup.
   */
  public static Markup fromUri(String systemId) {
    // The parser opens the system id itself. External entities and DTDs stay disabled only where
    // the parser supports those features.
    return fromInputSource(new InputSource(systemId));
  }

  /**
   * Reads an XML (or HTML) document from a Reader, and displays it as Markup.
   *
   * @param reader   A reader providing an XML (or HTML) document
   * @return the given XML document <em>as</em> a Markup.
   */
  public static Markup fromReader(Reader reader) {
    return fromInputSource(new InputSource(reader));
  }

  /**
   * Reads an XML (or HTML) document from an InputSource, and displays it as Markup.
   *
   * @param inputSource An InputSource pointing to an XML (or HTML) document
   * @return the given XML or HTML document <em>as</em> a Markup.
   */
  public static Markup fromInputSource(InputSource inputSource) {
    SAXParser parser = newParser();
    // Uses the configured shared factory. The overload taking a parser uses whatever settings the
    // caller gave it.
    return fromInputSource(inputSource, parser);
  }

  /**
   * Reads an XML (or HTML) document from an InputSource using a given SAX parser,
   * and displays it as {@link Markup}.
   *
   * @param inputSource   An InputSource pointing to an XML (or HTML) document
   * @param parser       The SAX parser
   * @return the given XML or HTML document <em>as</em> a Markup.
   */
  public static Markup fromInputSource(InputSource inputSource, SAXParser parser) {
    try {
      // The grammar is left null. Parse errors and I/O failures both become the unchecked
      // XmlException.
      return new MarkupImpl(Encoder.encode(inputSource, parser.getXMLReader()), null);
    } catch (SAXException saxException) {
      throw new XmlException(saxException);
    } catch (IOException ioException) {
      throw new XmlException(ioException);
    }
  }

  /**
   * Read an XML (or HTML) document from a Source, and displays it as Markup.
   *
   * @param source a Source pointing to an XML (or HTML) document
   * @return the given XML or HTML document <em>as</em> a Markup.
   */
  public static Markup fromSource(Source source) {
    // A fresh identity transformer on every call.
    Transformer transformer = newTransformer();
    return fromSource(source, transformer);

  }

  /**
   * Read an XML (or HTML) document from a Source with a given Transformer, and displays it as Markup.
   *
   * @param source   a Source pointing to an XML (or HTML) document
   * @param transformer the transformer to transform the document from the given source.
   * @throws XmlException if transformation fails because of illegal XML syntax
   * @return the given XML or HTML document <em>as</em> a Markup.
   */
  public static Markup fromSource(Source source, Transformer transformer) {
    try {
      // Transformation errors become the unchecked XmlException.
      return new MarkupImpl(Encoder.encode(source, transformer), null);
    } catch (TransformerException e) {
      throw new XmlException(e);
    }

  }

  /**
   * Produces markup from a DOM object.
   * @param node the node to build markup for
   * @return a XML markup containing exactly the contents of the node
   */
  public static Markup fromDOM(Node node) {
    try {
      MarkupResult markupResult = new MarkupResult();
      // Converts the node to SAX events directly, without a transformer or parser.
      DomToSax.convert(node, markupResult.getHandler());
      return markupResult.getMarkup();
    } catch (SAXException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Read an XML (or HTML) document from a Node using a Transformer, and displays it as Markup.
   *
   * @param node an xml node pointing to a document to read.
   * @param transformer the transformer read the markup 
   * @return the given XML or HTML document <em>as</em> a Markup.
   */
  public static Markup fromNode(Node node, Transformer transformer) {
    Source source = new DOMSource(node);
    return fromSource(source, transformer);
  }

  /**
   * Obtain a serializer. Uses the emitted extended sax commands (internal !)
   *
   * @param writer the writer to be written to
   * @return serializer serializer
   */
  public static ExtendedContentHandler newSerializer(Writer writer) {
    // Unlike a plain ContentHandler, the serializer also accepts raw events.
    return new XmlSerializer(writer);
  }

  /**
   * Obtain a serializer. Uses the emitted extended sax commands (internal !)
   *
   * @param outputStream the outputStream to be written to
   * @return serializer serializer
   */
  public static ExtendedContentHandler newSerializer(OutputStream outputStream) {
    return new XmlSerializer(outputStream);
  }

  /**
   * Obtain a MutableAttributes instance.
   *
   * @return mutableAttributes
   */
  public static MutableAttributes newAttributes() {
    return new MutableAttributesImpl();
  }

  /**
   * Factory method to obtain a MutableAttributes instance based on a given Attributes instance.
   * @param attributes the attributes to start from
   * @return MutableAttributes
   */
  public static MutableAttributes newAttributes(Attributes attributes) {
    // Starts as a copy-based mutable view of the given attributes.
    return new MutableAttributesImpl(attributes);
  }

}
