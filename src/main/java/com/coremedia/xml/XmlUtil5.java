package com.coremedia.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Helper class containing methods for XML manipulation.
 *
 */
public class XmlUtil5 {

  /**
   * A Jaxp 5 factory implementation, 
   * either passed in or 
   * created by the default factory.
   */
  private final Jaxp5Factory jaxpFactory;
  
  /**
   * Factory variable used for retrieving a SAX parser.
   */
  private final SAXParserFactory spf;
  
  /**
   * Factory variable used for retrieving a document builder to create DOM representation
   * of Xml document.
   */
  private final DocumentBuilderFactory dbf;
  
  /**
   * Remember schemas by uri.
   * Note: to avoid race conditions all operations on this map
   * must be synchronized using this very map.
   */
  private final HashMap<String, Schema> schemaByUri = new HashMap<>();

  /**
   * Set only by the constructor. When true, access to the shared factories and to the schema cache
   * is serialized.
   */
  private boolean threadSafe = true;

  private static final Log log = LogFactory.getLog("hox.util.XmlUtil5");

  public XmlUtil5() {
    this(null, true);
  }

  public XmlUtil5(boolean threadSafe) {
    this(null, threadSafe);
  }

  /**
   * A null factory falls back to the default one. Either way, its parser factories are shared by
   * all calls on this instance.
   */
  public XmlUtil5(Jaxp5Factory jaxpFactory, boolean threadSafe) {
    // unless already provided use the default implementation
    this.jaxpFactory = (jaxpFactory == null) ? Jaxp5FactoryFactory.createJaxpFactory() : jaxpFactory; 
      
    spf = this.jaxpFactory.getSaxParserFactory();
    dbf = this.jaxpFactory.getDocumentBuilderFactory();
    // External general and parameter entities are switched off on both factories before any parser
    // is made. An implementation that rejects these features only logs a warning, and construction
    // still succeeds with that factory's defaults.
    disableExternalEntities(spf);
    disableExternalEntities(dbf);

    this.threadSafe = threadSafe;
  }

  private static void disableExternalEntities(DocumentBuilderFactory factory) {
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      log.warn("DocumentBuilderFactory " + factory.getClass().getName() +
                " does not support disabling external entities.", e);
    }
  }

  private static void disableExternalEntities(SAXParserFactory factory) {
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException | SAXException e) {
      log.warn("SAXParserFactory " + factory.getClass().getName() +
                " does not support disabling external entities.", e);
    }
  }

  /**
   * Compile a schema for maximum re-use. The schema can be used for validation
   * with {@link #parse(InputStream, String, EntityResolver, ErrorHandler, String)} or with
   * {@link #saxParse(InputStream, DefaultHandler, String, String)}.
   *
   * @param schemaUri     the uri under which the schema is remembered
   * @param schemaLang    the schema language
   * @param schemaStreams the streams containing the schema
   * @throws SAXException if schema parsing fails
   */
  public void registerSchema(String schemaUri, String schemaLang,
          InputStream[] schemaStreams) throws SAXException {
    // pre-register the schema
    fetchSchema(schemaUri, schemaLang, schemaStreams, true);
  }

  /**
   * Like the above, compile a schema for maximum re-use, but get the streams
   * from urls first.
   *
   * @param schemaUri    the uri under which the schema is remembered
   * @param schemaLang   the schema language
   * @param locationUrls the url(s) from which to take the schema information
   * @throws IOException  if schema streams can not be opened
   * @throws SAXException if schema parsing fails
   */
  public void registerSchema(String schemaUri, String schemaLang, String[] locationUrls) throws SAXException, IOException {
    // Streams are opened from the last url to the first. If one fails to open, the finally block
    // closes those already opened and skips the null slots. All streams are closed only after
    // registerSchema has compiled them.
    InputStream[] iss = new InputStream[locationUrls.length];
    try {
      for (int i = locationUrls.length; --i >= 0;)
        iss[i] = new URL(locationUrls[i]).openStream();
      registerSchema(schemaUri, schemaLang, iss);
    } finally {
      for (int i = iss.length; --i >= 0;) {
        if (iss[i] != null) iss[i].close();
      }
    }
  }

  /**
   * Escape xml input, characters &lt; &gt; &quot; &amp; &apos; will be replaced
   * to their corresponding escape sequences.
   *
   * @param xml the given xml string to escape
   * @return escaped xml string
   */
  public static String escape(String xml) {
    // Null stays null rather than becoming an empty string.
    if (xml == null)
      return null;

    char[] c = xml.toCharArray();
    StringBuffer ret = new StringBuffer();

    for (int i = 0; i < c.length; ++i) {
      appendEscaped(ret, c[i]);
    }

    return ret.toString();
  }

  public static String escape(char c) {
    return appendEscaped(new StringBuffer(), c).toString();
  }

  /**
   * All five predefined XML entities are produced, so the result fits element text and attribute
   * values in either quote style. Example: a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
   */
  private static StringBuffer appendEscaped(StringBuffer buf, char c) {
    switch (c) {
      case '<':
        return buf.append("&lt;");
      case '&':
        return buf.append("&amp;");
      case '>':
        return buf.append("&gt;");
      case '"':
        return buf.append("&quot;");
      case '\'':
        return buf.append("&apos;");
      default:
        return buf.append(c);
    }
  }

  /**
   * Transforms the given byte array to a string with two hex chars representing each byte.
   *
   * @param bytes the bytes to transform
   * @return the transformed bytes
   */
  public String toHexChars(byte bytes[]) {
    return toHexChars(bytes, "");
  }

  /**
   * Transforms the given byte array to a string with two hex chars representing each byte
   * and the optional separator between the bytes.
   *
   * @param bytes the bytes to transform
   * @param sep   an optional separator
   * @return the transformed bytes
   */
  public String toHexChars(byte bytes[], String sep) {
    // The separator is written before every byte, the first one included: bytes {0x0A, 0xFF} with
    // ":" give ":0A:FF", and with "" give "0AFF". sep must not be null. The initial capacity
    // equals the final length.
    StringBuffer sb = new StringBuffer(bytes.length * (2 + sep.length()));

    for (int i = 0; i < bytes.length; i++) {
      sb.append(sep);
      sb.append(toHexChars(bytes[i]));
    }

    return sb.toString();
  }

  /**
   * Transforms the given byte to a two char string representing the hex value.
   *
   * @param b the byte to transform
   * @return the transformed byte
   */
  public String toHexChars(byte b) {
    StringBuffer result = new StringBuffer(2);

    // The byte is widened to int with sign extension before the shift, and the mask keeps only the
    // four wanted bits. Example: (byte) 0xAB is -85; shifted it gives 0x0FFFFFFA, masked 0xA, so
    // the result is "AB".
    byte highNibble = (byte) ((b >>> 4) & 0x0f);
    byte lowNibble = (byte) (b & 0x0f);

    result.append(toHexChar(highNibble));
    result.append(toHexChar(lowNibble));

    return result.toString();
  }

  /**
   * Transforms a byte to a single hex char.
   *
   * @param b a byte, values > 15 will give unexpected results
   * @return the transformed byte
   */
  public char toHexChar(byte b) {
    // Meant for 0 to 15: 0-9 map to '0'-'9' and 10-15 to uppercase 'A'-'F', so 11 gives 'B'.
    return (char) ((b < 10) ? b + '0' : (b - 10) + 'A');
  }

  /**
   * Transforms a string of hex bytes to a byte array.
   *
   * @param hexChars string of hex values
   * @return byte array with hex values from the string
   */
  public byte[] toBytes(String hexChars) {
    // Two characters make one byte, in upper or lower case: "0aFF" gives {0x0A, (byte) 0xFF}. The
    // length must be even; an odd length throws StringIndexOutOfBoundsException when the missing
    // low nibble is read.
    byte[] result = new byte[hexChars.length() / 2];

    for (int i = 0; i < hexChars.length(); i = i + 2) {
      char highNibble = hexChars.charAt(i);
      char lowNibble = hexChars.charAt(i + 1);

      result[i / 2] = (byte) ((Character.digit(highNibble, 16) << 4) | Character.digit(lowNibble, 16));
    }

    return result;
  }

  /**
   * Create an empty document.
   *
   * @return newly created empty document
   * @throws ParserConfigurationException should not happen
   */
  public Document createDocument() throws ParserConfigurationException {
    DocumentBuilder db = getDocumentBuilder();
    return db.newDocument();
  }

  /**
   * Parse and create a document. No entity resolver is used.
   *
   * @param bytes byte array of the xml document
   * @return the parsed document
   * @throws IOException                  on IO problems
   * @throws SAXException                 on parsing problem
   * @throws ParserConfigurationException should not happen
   */
  public Document parse(byte[] bytes) throws IOException, SAXException,
          ParserConfigurationException {
    return parse(new ByteArrayInputStream(bytes));
  }

  /**
   * Parse and create a document. No entity resolver is used.
   *
   * @param is inputstream with the xml document
   * @return the parsed document
   * @throws IOException                  on IO problems
   * @throws SAXException                 on parsing problem
   * @throws ParserConfigurationException should not happen
   */
  public Document parse(InputStream is) throws IOException, SAXException,
          ParserConfigurationException {
    return parse(is, null);
  }

  /**
   * Parse and create a document. No entity resolver is used.
   *
   * @param is       inputstream with the xml document
   * @param systemId the doc system id, null allowed
   * @return the parsed document
   * @throws IOException                  on IO problems
   * @throws SAXException                 on parsing problem
   * @throws ParserConfigurationException should not happen
   */
  public Document parse(InputStream is, String systemId) throws IOException,
          SAXException, ParserConfigurationException {
    return parse(is, systemId, null, null);
  }

  /**
   * Parse and create a document.
   *
   * @param is            inputstream with the xml document
   * @param systemId      the doc system id, null allowed
   * @param resolver      EntityResolver or null
   * @param errorHandler  ErrorHandler or null
   * @return parsed document
   * @throws IOException                  on IO problems
   * @throws SAXException                 on parsing problem
   * @throws ParserConfigurationException should not happen
   */
  public Document parse(InputStream is, String systemId,
          EntityResolver resolver, ErrorHandler errorHandler) throws IOException,
          SAXException, ParserConfigurationException {
    // Defaults: no validation, no namespace awareness, entity references expanded.
    return parse(is, systemId, resolver, errorHandler, false, false, true);
  }

  /**
   * Parse and create a document. No entity resolver is used.
   *
   * @param is         inputstream with the xml document
   * @param systemId   the doc system id, null allowed
   * @param validate   whether to use a validating parser
   * @param namespace  whether to use a namespace aware parser
   * @param entities   whether to expand entity references
   * @return           parsed document
   * @throws IOException                  on IO problems
   * @throws SAXException                 on parsing problem
   * @throws ParserConfigurationException should not happen
   */
  public Document parse(InputStream is, String systemId,
          boolean validate, boolean namespace, boolean entities) throws IOException,
          SAXException, ParserConfigurationException {
    return parse(is, systemId, null, null, validate, namespace, entities);
  }

  /**
   * Parse and create a document.
   *
   * @param is          inputstream with the xml document
   * @param systemId    the doc system id, null allowed
   * @param resolver    EntityResolver or null
   * @param errorHandler   ErrorHandler or null
   * @param validate   whether to use a validating parser
   * @param namespace  whether to use a namespace aware parser
   * @param entities   whether to expand entity references
   * @return           parsed document
   * @throws IOException                  on IO problems
   * @throws SAXException                 on parsing problem
   * @throws ParserConfigurationException should not happen
   */
  public Document parse(InputStream is, String systemId,
          EntityResolver resolver, ErrorHandler errorHandler, boolean validate,
          boolean namespace, boolean entities)
          throws IOException, SAXException, ParserConfigurationException {
    DocumentBuilder db = getDocumentBuilder(validate, namespace, entities,
            false, null);
    return parse(db, resolver, errorHandler, systemId, is);
  }

  /**
   * Parse and create a document with validation against the given schema.
   *
   * @param is           inputstream with the xml document
   * @param systemId     the doc system id, null allowed
   * @param resolver     EntityResolver or null
   * @param errorHandler ErrorHandler or null
   * @return the parsed document
   * @throws ParserConfigurationException should not happen
   * @throws SAXException                 on parsing problem
   * @throws IOException                  on IO problems
   * @throws IllegalArgumentException     when schemaUri is not null
   *                                      and the schema is unknown.
   */
  public Document parse(InputStream is, String systemId,
          EntityResolver resolver, ErrorHandler errorHandler, String schemaUri)
          throws SAXException, ParserConfigurationException, IOException {
    return parse(is, systemId, resolver, errorHandler, schemaUri, null, null);
  }

  /**
   * Parse and create a document with validation against the given schema.
   *
   * @param is            inputstream with the xml document
   * @param systemId      the doc system id, null allowed
   * @param resolver      EntityResolver or null
   * @param errorHandler  ErrorHandler or null
   * @param schemaUri     the uri under which the schema is remembered
   * @param schemaLang    the schema language
   * @param schemaStreams the streams containing the schema or null
   * @return the parsed document
   * @throws ParserConfigurationException should not happen
   * @throws SAXException                 on parsing problem
   * @throws IOException                  on IO problems
   */
  public Document parse(InputStream is, String systemId,
          EntityResolver resolver, ErrorHandler errorHandler,
          String schemaUri, String schemaLang, InputStream[] schemaStreams)
          throws SAXException, ParserConfigurationException, IOException {
    // A schema uri without streams is accepted only if it was registered before, since otherwise
    // there is nothing to compile. If streams are given for a known uri, the cached schema wins
    // and the streams are ignored.
    if (schemaUri != null && schemaStreams == null) {
      if (!knowsSchema(schemaUri))
        throw new IllegalArgumentException(
                "Called parse without schema stream for unknown schema " + schemaUri);
    }
    Schema schema = fetchSchema(schemaUri,
            schemaLang, schemaStreams, false);
    DocumentBuilder db = getDocumentBuilder(schema);
    return parse(db, resolver, errorHandler, systemId, is);
  }

  /**
   * Parse a document fragment with validation against given DTD. Note: If the
   * DTD can not be deduced from doctypePublic or doctypeSystem, ensure that it
   * is referenced from an additional entityResolver.
   *
   * @param fragment       inputstream with the xml fragment
   * @param encoding       the encoding of the fragment (default utf-8)
   * @param systemId       the doc system id, null allowed
   * @param doctypePublic  the public id of the fragment's DTD
   * @param doctypeSystem  the system id of the fragment's DTD
   * @param rootTag        the name of the root tag
   * @param resolver       EntityResolver or null
   * @param errorHandler   ErrorHandler or null (default throws on error)
   * @return               the parsed document
   * @throws IOException                  on IO problems
   * @throws ParserConfigurationException should not happen
   * @throws SAXException                 on parsing problem
   */
  public Document parseValidFragment(InputStream fragment,
          String encoding, String systemId, String doctypePublic,
          String doctypeSystem, String rootTag, EntityResolver resolver,
          ErrorHandler errorHandler)
          throws IOException, ParserConfigurationException, SAXException {

    // The header is encoded with the same encoding it declares, and the fragment bytes follow it
    // unchanged, so the fragment must already be in that encoding.
    if (encoding == null)
      encoding = "UTF-8";

    // The fragment has no prolog of its own; this header supplies the xml declaration and DOCTYPE
    // that DTD validation needs. Example: encoding "UTF-8", rootTag "doc", system id "doc.dtd" and
    // no public id give <?xml version="1.0" encoding="UTF-8"?><!DOCTYPE doc SYSTEM "doc.dtd">.
    String header = makeXmlHeader(encoding, rootTag,
            doctypePublic, doctypeSystem);

    ByteArrayInputStream headerStream =
            new ByteArrayInputStream(header.getBytes(encoding));

    InputStream xmlStream =
            new SequenceInputStream(headerStream, fragment);

    // The builder validates, is namespace aware, expands entities and ignores whitespace in
    // element-only content. The last setting only takes effect while a DTD is validated.
    DocumentBuilder db = getDocumentBuilder(true, true, true, true, null);

    // DefaultHandler ignores recoverable errors, so without this override validation errors would
    // not stop parsing. Warnings are still ignored.
    if (errorHandler == null)
      errorHandler = new DefaultHandler() {
        public void error(SAXParseException e)
                throws SAXException {
          throw e;
        }
      };

    return parse(db, resolver, errorHandler, systemId, xmlStream);
  }

  /**
   * Parse simple elements without namespaces.
   *
   * @param is inputstream with the xml document
   * @return the parsed document
   * @throws ParserConfigurationException on parsing problem
   * @throws SAXException                 on parsing problem
   * @throws IOException                  on IO problems
   */
  public Document parseElements(InputStream is)
          throws ParserConfigurationException, SAXException, IOException {
    SAXParser sp = getSaxParser();

    // The SAX1 parser is wrapped in a ParserAdapter so that the SAX2 ElementHandler can receive
    // its events.
    ParserAdapter pa = new ParserAdapter(sp.getParser());
    ElementHandler elementHandler = new ElementHandler();
    pa.setContentHandler(elementHandler);
    pa.parse(new InputSource(is));

    return elementHandler.getDocument();
  }

  /**
   * Parse simple elements without namespaces.
   *
   * @param bytes byte array of the xml document
   * @return the parsed document
   * @throws ParserConfigurationException on parsing problem
   * @throws SAXException                 on parsing problem
   * @throws IOException                  on IO problems
   */
  public Document parseElements(byte[] bytes)
          throws ParserConfigurationException, SAXException, IOException {
    return parseElements(new ByteArrayInputStream(bytes));
  }

  /**
   * Serialize the given node to a byte array using &lt;!doctype root ...&gt;
   * from the node if it is a document. Note: systemId and publicId
   * are independent, either may be omitted.
   *
   * @param node          the root of the tree to serialize
   * @param encoding      the encoding to use (default utf-8)
   * @param omitXmlDecl   the value of the omit-xml-declaration property
   * @param indent        adds white space in output for node indentation
   * @param os            the outstream to serialize the node to or null
   * @return              byte array representation of the node
   * @throws TransformerException on serialization problem
   */
  public byte[] serialize(Node node, String encoding,
          boolean omitXmlDecl, boolean indent, OutputStream os)
          throws TransformerException {
    String systemId = null;
    String publicId = null;
    // The doctype is taken only from a Document, and only when the declaration is kept. With
    // omitXmlDecl no DOCTYPE properties are set at all.
    if (!omitXmlDecl && node.getNodeType() == Node.DOCUMENT_NODE) {
      DocumentType doctype = ((Document) node).getDoctype();
      if (doctype != null) {
        systemId = doctype.getSystemId();
        publicId = doctype.getPublicId();
      }
    }

    return serialize(node, publicId, systemId, encoding,
            omitXmlDecl, indent, os);
  }

  /**
   * Serialize the given node to a byte array using &lt;!doctype root ...&gt;
   * from the node if it is a document.
   *
   * @param node     the root of the tree to serialize
   * @param encoding the encoding to use (default utf-8)
   * @param os       the outstream to serialize the node to or null
   * @return   byte array representation of the node
   * @throws TransformerException on serialization problem
   */
  public byte[] serialize(Node node, String encoding, OutputStream os)
          throws TransformerException {
    return serialize(node, encoding, false, false, os);
  }

  /**
   * Serialize the given node to a byte array using &lt;!doctype root ...&gt;
   * from the node if it is a document.
   *
   * @param node the root of the tree to serialize
   * @param os   the outstream to serialize the node to or null
   * @return   byte array representation of the node
   * @throws TransformerException on serialization problem
   */
  public byte[] serialize(Node node, OutputStream os) throws
          TransformerException {
    return serialize(node, "UTF-8", os);
  }

  /**
   * Serialize a node's attributes to a string.
   * @param node the attributed node
   * @return a string with the serialized attributes
   */
  public String serializeAttributes(Node node) {
    // Only elements have an attribute map; other nodes give "". Each attribute is preceded by a
    // space, so a="1" and b="2" give ` a="1" b="2"` in the order the map returns them. Values are
    // escaped.
    NamedNodeMap attrs = node.getAttributes();
    if (attrs == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < attrs.getLength(); i++) {
      sb.append(" ").append(attrs.item(i).getNodeName()).
      append("=\"").append(escape(attrs.item(i).getNodeValue())).append("\"");
    }
    return sb.toString();
  }

  /**
   * Create sax trasform handler for simple (indented) outputstream writing.
   *
   * @param encoding    the encoding to use
   * @param os          the stream to write to
   * @param omitXmlDecl whether to omit <?xml?> declaration in output
   * @param indent      whether to indent the output
   * @return            a sax trasform handler
   * @throws TransformerConfigurationException on tf failure
   * @throws UnsupportedEncodingException      on invalid encoding
   */
  public TransformerHandler newTransformerHandler(String encoding,
          OutputStream os, boolean omitXmlDecl, boolean indent)
          throws TransformerConfigurationException,
          UnsupportedEncodingException {
    // An unknown encoding name fails here with UnsupportedEncodingException, before any handler is
    // created.
    Writer out = new OutputStreamWriter(os, encoding);
    TransformerHandler ser = newTransformerHandler(out, omitXmlDecl, indent);
    // The declaration must name the writer's encoding. Output properties take effect when the
    // result is set, so it is set again.
    ser.getTransformer().setOutputProperty(OutputKeys.ENCODING, encoding);
    ser.setResult(new StreamResult(out));
    return ser;
  }

  /**
   * Create sax trasform handler for simple (indented) writer output.
   *
   * @param out         the writer to write to
   * @param omitXmlDecl whether to omit <?xml?> declaration in output
   * @param indent      whether to indent the output
   * @return            a sax trasform handler
   * @throws TransformerConfigurationException on tf failure
   */
  public TransformerHandler newTransformerHandler(Writer out,
          boolean omitXmlDecl, boolean indent)
          throws TransformerConfigurationException {
    // The cast requires the platform TransformerFactory to be a SAXTransformerFactory; otherwise a
    // ClassCastException is thrown. A new factory is created per call.
    TransformerHandler ser = ((SAXTransformerFactory)
            SAXTransformerFactory.newInstance()).newTransformerHandler();

    Properties oprops = new Properties();
    oprops.put(OutputKeys.METHOD, "xml");
    oprops.put(OutputKeys.INDENT, (indent) ? "yes" : "no");
    oprops.put(OutputKeys.OMIT_XML_DECLARATION,
            (omitXmlDecl) ? "yes" : "no");

    ser.getTransformer().setOutputProperties(oprops);
    ser.setResult(new StreamResult(out));
    return ser;
  }

  /**
   * SAX parse given byte input without schema validation.
   *
   * @param bytes the bytes to parse
   * @param ch the handler to use
   * @throws ParserConfigurationException on parsing problem
   * @throws SAXException                 on parsing problem
   * @throws IOException                  on IO problems
   */
  public void saxParse(byte[] bytes, DefaultHandler ch)
          throws ParserConfigurationException, SAXException, IOException {
    saxParse(bytes, ch, null, false, true);
  }

  /**
   * SAX parse given byte input.
   *
   * @param bytes     the bytes to parse
   * @param ch        handler to use
   * @param systemId  doc system id, null allowed
   * @param validate  whether to validate document
   * @param nameSpaceAware whether to use namespace aware parser
   * @throws SAXException                 on parsing problem
   * @throws ParserConfigurationException on parsing problem
   * @throws IOException                  on IO problems
   */
  public void saxParse(byte[] bytes, DefaultHandler ch, String systemId,
          boolean validate, boolean nameSpaceAware)
          throws ParserConfigurationException, SAXException, IOException {

    InputStream is = new ByteArrayInputStream(bytes);
    saxParse(is, ch, systemId, validate, nameSpaceAware);
  }

  /**
   * SAX parse given input.
   *
   * @param is         the stream containing the xml input
   * @param ch         listener
   * @param systemId   doc system id, null allowed
   * @param validate   whether to validate document
   * @param nameSpaceAware whether to use namespace aware parser
   */
  public void saxParse(InputStream is, DefaultHandler ch, String systemId,
          boolean validate, boolean nameSpaceAware)
          throws ParserConfigurationException, SAXException, IOException {

    SAXParser sp = getSaxParser(validate, nameSpaceAware);
    sp.parse(is, ch, systemId);
  }

  /**
   * SAX parse given input with validation against given schema.
   *
   * @param is           the stream containing the xml input
   * @param ch           listener
   * @param systemId     the doc system id, null allowed
   * @param schemaUri    the uri under which the schema is remembered
   * @param schemaLang   the schema language
   * @param schemaStreams the streams containing the schema or null
   * @throws ParserConfigurationException on parsing problem
   * @throws SAXException                 on parsing problem
   * @throws IOException                  on IO problems
   */
  public void saxParse(InputStream is, DefaultHandler ch,
          String systemId, String schemaUri,
          String schemaLang, InputStream[] schemaStreams)
          throws ParserConfigurationException, SAXException, IOException {

    // Same rule as in parse: a uri without streams must already be registered, and a cached schema
    // takes precedence over any streams passed.
    if (schemaUri != null && schemaStreams == null) {
      if (!knowsSchema(schemaUri))
        throw new IllegalArgumentException(
                "Called saxParse without schema stream for unknown schema " + schemaUri);
    }

    Schema schema = fetchSchema(schemaUri, schemaLang,
            schemaStreams, false);
    SAXParser sp = getSaxParser(schema);
    sp.parse(is, ch, systemId);
  }

  /**
   * SAX parse given input with validation against given schema.
   *
   * @param is       the stream containing the xml input
   * @param ch       listener
   * @param systemId doc system id, null allowed
   * @param schemaUri the uri of an already registered schema
   * @throws SAXException on parsing problem
   */
  public void saxParse(InputStream is, DefaultHandler ch,
          String systemId, String schemaUri) throws ParserConfigurationException,
          SAXException, IOException {

    saxParse(is, ch, systemId, schemaUri, null, null);
  }

  /**
   * Check whether the given schemaUri is already known.
   * 
   * @param schemaUri the uri of the schema
   * @return true if this schema is known already.
   */
  public boolean knowsSchema(String schemaUri) {
    synchronized (schemaByUri) {
      return schemaByUri.containsKey(schemaUri);
    }
  }

  private Schema doFetchSchema(String schemaUri, boolean force,
          String schemaLang, InputStream[] schemaStreams) throws SAXException {
    Schema schema = null;
    // force skips the cache and recompiles, replacing any schema registered under the same uri. A
    // null uri compiles a schema that is never cached.
    if (schemaUri != null && !force)
      schema = schemaByUri.get(schemaUri);
    // Streams are read only when no cached schema exists. When the uri is already known, the
    // streams passed in are left unread.
    if (schema == null) {
      SchemaFactory sf = jaxpFactory.getSchemaFactory(schemaLang);
      Source[] sources = new Source[schemaStreams.length];
      for (int i = schemaStreams.length; --i >= 0;) {
        sources[i] = new StreamSource(schemaStreams[i]);
      }
      schema = sf.newSchema(sources);
      if (schemaUri != null)
        schemaByUri.put(schemaUri, schema);
    }
    return schema;
  }
  
  private Schema fetchSchema(String schemaUri, String schemaLang,
          InputStream[] schemaStreams, boolean force) throws SAXException {
    if (threadSafe) {
      // Lookup and insert happen under the map lock, so two threads asking for the same new uri
      // compile it one after the other, and the second gets the cached result.
      synchronized (schemaByUri) {
        return doFetchSchema(schemaUri, force, schemaLang, schemaStreams);
      }
    } else {
      return doFetchSchema(schemaUri, force, schemaLang, schemaStreams);
    }
  }

  private DocumentBuilder doGetDocumentBuilder(boolean validate,
          Schema schema, boolean namespaceAware, boolean entities,
          boolean whitespace) throws ParserConfigurationException {
    // dbf is shared, so its settings carry over between calls; every flag is rewritten on each
    // call. That includes setSchema(null), which clears a schema left by an earlier call. With a
    // schema, DTD validation is switched off and namespace awareness forced on, so the schema
    // alone validates.
    dbf.setValidating(validate && schema == null);
    dbf.setNamespaceAware(namespaceAware || (schema != null));
    dbf.setSchema(schema); // not tested for null.
    dbf.setExpandEntityReferences(entities);
    dbf.setIgnoringElementContentWhitespace(whitespace);
    return dbf.newDocumentBuilder();
  }
  
  private DocumentBuilder getDocumentBuilder(boolean validate,
          boolean namespaceAware, boolean entities,
          boolean whitespace, Schema schema) throws ParserConfigurationException {
    // The flags are set on the shared factory and then read by newDocumentBuilder, so these two
    // steps must not interleave between threads. Without threadSafe the caller must keep this
    // instance to one thread.
    if (threadSafe) {
      synchronized (dbf) {
        return doGetDocumentBuilder(validate, 
            schema, namespaceAware, entities, whitespace);
      }
    } else {
      return doGetDocumentBuilder(validate, schema, namespaceAware, entities, whitespace);
    }
  }

  private DocumentBuilder getDocumentBuilder(Schema schema) throws ParserConfigurationException {
    // A builder for a schema is always namespace aware and expands entities.
    return getDocumentBuilder(false, true, true, false, schema);
  }

  private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    // Plain builder: not validating and not namespace aware.
    return getDocumentBuilder(false, false, true, false, null);
  }
  
  private SAXParser doGetSaxParser(
          boolean validate, Schema schema, boolean namespaceAware)
          throws ParserConfigurationException, SAXException {
    // Same rule as for the document builder: every flag is rewritten on the shared spf, a schema
    // turns DTD validation off and forces namespace awareness, and a null schema clears the
    // previous one.
    spf.setValidating(validate && schema == null);
    spf.setNamespaceAware(namespaceAware || (schema != null));
    try {
      spf.setSchema(schema); // not tested for null.
    } catch (UnsupportedOperationException e) {
      log.warn("Your SAXParserFactory implementation " +
                spf.getClass().getName() + " does not support setSchema." +
                "  The parser will not validate." +
                "  You should remove any 3rd party javax.xml implementations" +
                " from your class path (watch out for xercesImpl.jar and" +
                " xml-apis.jar) and use a JVM not older than 1.5.0.", e);
    }
    return spf.newSAXParser();
  }

  private SAXParser getSaxParser(
          boolean validate, boolean namespaceAware, Schema schema)
          throws ParserConfigurationException, SAXException {
    // Setting the flags and calling newSAXParser must run as one step on the shared factory; see
    // getDocumentBuilder.
    if (threadSafe) {
      synchronized (spf) {
        return doGetSaxParser(validate, schema, namespaceAware);
      }
    } else {
      return doGetSaxParser(validate, schema, namespaceAware);
    }
  }

  private SAXParser getSaxParser(boolean validate, boolean nameSpaceAware)
          throws ParserConfigurationException, SAXException {
    return getSaxParser(validate, nameSpaceAware, null);
  }

  private SAXParser getSaxParser()
          throws ParserConfigurationException, SAXException {
    // Namespace aware but not validating.
    return getSaxParser(false, true);
  }

  private SAXParser getSaxParser(Schema schema)
          throws ParserConfigurationException, SAXException {
    // validate is true here, but it is turned off again when a schema is given. With a null schema
    // it means DTD validation.
    return getSaxParser(true, true, schema);
  }

  private Document parse(DocumentBuilder db, EntityResolver resolver,
          ErrorHandler errorHandler, String systemId, InputStream is)
          throws SAXException, IOException {
    // Resolver and error handler are set only when given; otherwise the builder's own defaults
    // apply. A system id gives relative references in the document a base to resolve against.
    if (resolver != null)
      db.setEntityResolver(resolver);
    if (errorHandler != null)
      db.setErrorHandler(errorHandler);
    return (systemId != null) ? db.parse(is, systemId) : db.parse(is);
  }

  /**
   * Serialize the given node to a byte array using <!doctype root ...>
   * from the node if it is a document.
   *
   * @param node     the root of the tree to serialize
   * @param publicId the public identifier of the DTD
   * @param systemId the system identifier for the DTD
   * @param encoding the encoding to use (default utf-8)
   * @param os       the outstream to serialize the node to or null
   * @return              byte array representation of the node
   * @throws TransformerException on serialization problem
   */
  private byte[] serialize(Node node, String publicId, String systemId,
          String encoding, boolean omitXmlDecl, boolean indent, OutputStream os)
          throws TransformerException {

    // A new factory and transformer are created per call, so nothing here is shared between calls.
    TransformerFactory tf = TransformerFactory.newInstance();
    javax.xml.transform.Transformer serializer = tf.newTransformer();
    Properties oprops = new Properties();
    oprops.put(OutputKeys.METHOD, "xml");
    oprops.put(OutputKeys.INDENT, (indent) ? "yes" : "no");
    oprops.put(OutputKeys.OMIT_XML_DECLARATION,
            (omitXmlDecl) ? "yes" : "no");
    // A null encoding leaves the transformer's default in place.
    if (encoding != null)
      oprops.put(OutputKeys.ENCODING, encoding);
    if (systemId != null)
      oprops.put(OutputKeys.DOCTYPE_SYSTEM, systemId);
    if (publicId != null)
      oprops.put(OutputKeys.DOCTYPE_PUBLIC, publicId);

    serializer.setOutputProperties(oprops);

    // With no stream given, the output is buffered and returned. With a stream, the bytes go there
    // and null is returned.
    ByteArrayOutputStream bytes = null;
    if (os == null)
      os = bytes = new ByteArrayOutputStream();
    serializer.transform(new DOMSource(node), new StreamResult(os));

    return (bytes != null) ? bytes.toByteArray() : null;
  }

  private static String makeXmlHeader(String encoding,
          String rootTag, String doctypePublic, String doctypeSystem) {
    StringBuffer header = new StringBuffer();
    header.append("<?xml version=\"1.0\" encoding=\"");
    header.append(encoding);
    header.append("\"?>");

    header.append("<!DOCTYPE ");
    header.append(rootTag);

    // When both ids are given, the system literal follows the public one: public "P" plus system
    // "s" give <!DOCTYPE doc PUBLIC "P" "s">. The keyword SYSTEM is written only when there is no
    // public id.
    if (doctypePublic != null) {
      header.append(" PUBLIC \"");
      header.append(doctypePublic);
      header.append("\"");
    }
    if (doctypeSystem != null) {
      if (doctypePublic == null)
        header.append(" SYSTEM");
      header.append(" \"");
      header.append(doctypeSystem);
      header.append("\"");
    }
    header.append(">");

    return header.toString();
  }

  //----------------------------------------------------------------

  /**
   * A SAX ElementHandler for Elements.
   */
  private class ElementHandler extends DefaultHandler {

    private Document document;
    private Node current;

    public void startDocument() throws SAXException {
      try {
        // A fresh document is built on each startDocument, so a handler instance holds only the
        // last document it parsed.
        DocumentBuilder db = dbf.newDocumentBuilder();
        document = db.newDocument();
        current = document;
      } catch (ParserConfigurationException e) {
        // startDocument may only throw SAXException, so the configuration failure is wrapped.
        throw new SAXException(getClass().getName() + ": Cannot start document.", e);
      }
    }

    /**
     * Method startElement.
     *
     * @param qName      qualified name
     * @param uri        the namespace
     * @param localName  name without namespace
     * @param attributes element attibutes
     * @throws SAXException on appending problems
     */
    public void startElement(String uri, String localName, String qName,
            Attributes attributes)
            throws SAXException {

      // Elements and attributes are created from local names, so namespace URIs and prefixes are
      // dropped. Text, comments and processing instructions have no handler here and are not kept,
      // so the result holds only the element tree and its attributes.
      Element elem = document.createElement(localName);

      // copy all attribute
      for (int i = attributes.getLength(); --i >= 0;) {
        elem.setAttribute(attributes.getLocalName(i),
                attributes.getValue(i));
      }

      // append tag to open element on stack.
      current.insertBefore(elem, null);
      current = elem;
    }

    /**
     * Method endElement.
     *
     * @param uri       the namespace
     * @param localName name without namespace
     * @param qName     qualified name
     * @throws SAXException on appending problems
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
      current = current.getParentNode();
    }

    public Document getDocument() {
      return document;
    }
  }

  
  /**
   * A sax handler delegating to an entity resolver, a DTD handler and an
   * error handler.
   */
  public static class DelegatingSaxHandler extends DefaultHandler {
    
    private EntityResolver entityResolver;
    private DTDHandler dtdHandler;
    private ErrorHandler errorHandler;
    
    public DelegatingSaxHandler(EntityResolver entityResolver,
      DTDHandler dtdHandler, ErrorHandler errorHandler) {
      this.entityResolver = entityResolver;
      this.dtdHandler = dtdHandler;
      this.errorHandler = errorHandler;
    }
    
    public InputSource resolveEntity(String publicId, String systemId)
      throws SAXException {
      try {
        if (entityResolver != null)
            return entityResolver.resolveEntity(publicId, systemId);
        else
            return super.resolveEntity(publicId, systemId);
      } catch (IOException e) {
        throw new SAXException(e);
      }
    }
    
    public void notationDecl(String name, String publicId, String systemId)
      throws SAXException {
      if (dtdHandler != null)
        dtdHandler.notationDecl(name, publicId, systemId);
      else
        super.notationDecl(name, publicId, systemId);
    }
    
    public void unparsedEntityDecl(String name, String publicId,
      String systemId,
      String notationName) throws SAXException {
      if (dtdHandler != null)
        dtdHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
      else
        super.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
    
    /**
     * Unlike DefaultHandler, a recoverable error aborts parsing when no handler is given. Fatal
     * errors and warnings keep DefaultHandler's behaviour.
     */
    public void error(SAXParseException exception) throws SAXException {
      if (errorHandler != null)
        errorHandler.error(exception);
      else
        throw exception;
    }
    
    public void fatalError(SAXParseException exception) throws SAXException {
      if (errorHandler != null)
        errorHandler.fatalError(exception);
      else
        super.fatalError(exception);
    }
    
    public void warning(SAXParseException exception) throws SAXException {
      if (errorHandler != null)
        errorHandler.warning(exception);
      else
        super.warning(exception);
    }

  }


  /**
   * Adapts a SAX1 DocumentHandler to the SAX2 handler interface.
   */
  public static class DocumentHandlerAdapter extends DelegatingSaxHandler {
        
    /**
     * Must not be null, since every content callback forwards to it without a check.
     */
    private final DocumentHandler delegate;

    public DocumentHandlerAdapter(DocumentHandler delegate, 
                                  EntityResolver entityResolver, 
                                  DTDHandler dtdHandler, 
                                  ErrorHandler errorHandler) {
        super(entityResolver, dtdHandler, errorHandler);
        this.delegate = delegate;
    }
    public DocumentHandlerAdapter(DocumentHandler delegate) {
        this(delegate, null, null, null);
    }

    public void startDocument() throws SAXException {
        delegate.startDocument();
    }
    public void endDocument() throws SAXException {
        delegate.endDocument();
    }
    public void characters(char[] ch, int start, int length) throws SAXException {
        delegate.characters(ch, start, length);
    }
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        delegate.ignorableWhitespace(ch, start, length);
    }
    public void setDocumentLocator(Locator locator) {
        delegate.setDocumentLocator(locator);
    }
    public void processingInstruction(String target, String data) throws SAXException {
        delegate.processingInstruction(target,data);
    }
    
    /**
     * SAX1 knows only qualified names, so the namespace URI and local name are dropped. Each
     * attribute is passed by qName, type and value, in document order.
     */
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        AttributeListImpl attList = new AttributeListImpl();
        for (int i=0;i < attributes.getLength(); i++) {
            String aqName = attributes.getQName(i);
            String type = attributes.getType(i);
            String value = attributes.getValue(i);
            attList.addAttribute(aqName, type, value);
        }
        delegate.startElement(qName, attList);
    }
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        delegate.endElement(qName);
    }
  }

}
