/*
 * Tests the XmlUtil5 helpers: DOM and SAX parsing with namespace, entity and validation flags, DTD
 * resolution, validation against registered or given XML schemas, parsing fragments against a DTD,
 * serializing nodes, creating transformer handlers, and escaping and hex text. The DTD and schema
 * are kept in strings and supplied through a resolver or streams, so no files are needed except
 * where a file URI is being tested. Schemas registered on an XmlUtil5 stay with that instance, and
 * JUnit creates a new test object, and so a new util, for each test method.
 */
package com.coremedia.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.TransformerHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.AttributeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XmlUtil5Test {

  /**
   * A schema for namespace urn:s in which n must be an integer: VALID holds 42 and INVALID holds
   * text.
   */
  static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:s' elementFormDefault='qualified'>"
      + "<xs:element name='n' type='xs:integer'/></xs:schema>";
  static final String VALID = "<n xmlns='urn:s'>42</n>";
  static final String INVALID = "<n xmlns='urn:s'>forty-two</n>";
  /**
   * The DTD lets doc contain only item elements and defines entity e.
   */
  static final String DTD = "<!ELEMENT doc (item*)><!ELEMENT item (#PCDATA)><!ENTITY e 'entity text'>";

  XmlUtil5 util = new XmlUtil5();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static InputStream stream(String s) throws Exception {
    return new ByteArrayInputStream(s.getBytes("UTF-8"));
  }

  static final EntityResolver DTD_RESOLVER = new EntityResolver() {
    public InputSource resolveEntity(String publicId, String systemId) {
      // Only a system id ending in doc.dtd is served; for any other the resolver returns null.
      return systemId.endsWith("doc.dtd") ? new InputSource(new StringReader(DTD)) : null;
    }
  };

  /** Collects the messages of recoverable errors. */
  static class Errors extends DefaultHandler {
    List messages = new ArrayList();

    /**
     * Recoverable errors are collected instead of thrown, so parsing continues and the test can
     * check afterwards that an error occurred.
     */
    public void error(SAXParseException e) {
      messages.add(e.getMessage());
    }
  }

  static final ErrorHandler THROWING = new DefaultHandler() {
    public void error(SAXParseException e) throws SAXException {
      // Rethrowing makes each validation error stop the parse with a SAXParseException.
      throw e;
    }
  };

  @Test
  public void parsesDom() throws Exception {
    assertNull(util.createDocument().getDocumentElement());
    assertEquals("a", util.parse("<a/>".getBytes("UTF-8")).getDocumentElement().getTagName());
    assertEquals("a", util.parse(stream("<a/>")).getDocumentElement().getTagName());

    String ns = "<p:a xmlns:p='urn:p'/>";
    // This overload parses without namespace awareness, so the prefixed root has no namespace URI.
    assertNull(util.parse(stream(ns), null).getDocumentElement().getNamespaceURI());
    // With these flags the parse is namespace aware and the root gets urn:p.
    assertEquals("urn:p", util.parse(stream(ns), null, false, true, true).getDocumentElement().getNamespaceURI());

    String withEntity = "<!DOCTYPE doc SYSTEM 'doc.dtd'><doc>&e;</doc>";
    Document expanded = util.parse(stream(withEntity), "file:/base/", DTD_RESOLVER, null);
    // The DTD comes through the resolver, and entity e is replaced by its text.
    assertEquals("entity text", expanded.getDocumentElement().getTextContent());
    Document unexpanded = util.parse(stream("<!DOCTYPE doc [" + DTD + "]><doc>&e;</doc>"), null, false, false, false);
    // With these flags the entity is kept as an entity reference node.
    assertEquals(Node.ENTITY_REFERENCE_NODE, unexpanded.getDocumentElement().getFirstChild().getNodeType());

    Errors errors = new Errors();
    // other is not allowed by the DTD; with validation on, the error goes to the collecting
    // handler and the parse completes.
    util.parse(stream("<!DOCTYPE doc SYSTEM 'doc.dtd'><doc><other/></doc>"), null, DTD_RESOLVER, errors, true, true, true);
    assertFalse(errors.messages.isEmpty());

    Document elements = util.parseElements("<a x='1'>text<b/></a>".getBytes("UTF-8"));
    Element root = elements.getDocumentElement();
    assertEquals("1", root.getAttribute("x"));
    // The text "text" is dropped and only element b remains as a child, while the attribute x is
    // kept.
    assertEquals(1, root.getChildNodes().getLength());
    assertEquals("b", root.getFirstChild().getNodeName());
  }

  @Test
  public void validatesAgainstRegisteredAndGivenSchemas() throws Exception {
    assertFalse(util.knowsSchema("urn:s"));
    util.registerSchema("urn:s", XMLConstants.W3C_XML_SCHEMA_NS_URI, new InputStream[]{stream(SCHEMA)});
    assertTrue(util.knowsSchema("urn:s"));
    // After registration, a namespace URI alone selects the schema.
    assertEquals("42", util.parse(stream(VALID), null, null, THROWING, "urn:s").getDocumentElement().getTextContent());
    util.saxParse(stream(VALID), new DefaultHandler(), null, "urn:s");
    try {
      util.parse(stream(INVALID), null, null, THROWING, "urn:s");
      fail();
    }
    catch (SAXParseException expected) {
    }
    try {
      // A delegating handler with no error handler lets the validation error surface as a
      // SAXParseException.
      util.saxParse(stream(INVALID), new XmlUtil5.DelegatingSaxHandler(null, null, null), null, "urn:s");
      fail();
    }
    catch (SAXParseException expected) {
    }

    File file = folder.newFile("s.xsd");
    FileOutputStream out = new FileOutputStream(file);
    out.write(SCHEMA.getBytes("UTF-8"));
    out.close();
    XmlUtil5 other = new XmlUtil5(false);
    // A schema can also be registered from a file URI, here on a separate instance.
    other.registerSchema("urn:t", XMLConstants.W3C_XML_SCHEMA_NS_URI, new String[]{file.toURI().toString()});
    assertTrue(other.knowsSchema("urn:t"));

    Errors errors = new Errors();
    // With no namespace given, the schema streams passed in are used directly, and the errors go
    // to the collector.
    other.parse(stream(INVALID), null, null, errors, null, XMLConstants.W3C_XML_SCHEMA_NS_URI, new InputStream[]{stream(SCHEMA)});
    assertFalse(errors.messages.isEmpty());
  }

  @Test
  public void unknownSchemaWithoutStreamsIsRefused() throws Exception {
    try {
      // An unregistered namespace with no schema streams is refused with IllegalArgumentException.
      util.parse(stream(VALID), null, null, null, "urn:unknown");
      fail();
    }
    catch (IllegalArgumentException expected) {
    }
    try {
      util.saxParse(stream(VALID), new DefaultHandler(), null, "urn:unknown");
      fail();
    }
    catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void parsesFragmentsAgainstADtd() throws Exception {
    // The stream has no DOCTYPE; the system id and root name supplied to the call let the DTD be
    // found, so e expands.
    Document document = util.parseValidFragment(stream("<doc><item>&e;</item></doc>"), null, null, null, "doc.dtd", "doc", DTD_RESOLVER, null);
    assertEquals("entity text", document.getDocumentElement().getTextContent());
    try {
      // Without an error handler, the validation error is thrown, and its message names the
      // offending element.
      util.parseValidFragment(stream("<doc><other/></doc>"), "UTF-8", null, "-//T//DTD doc//EN", "doc.dtd", "doc", DTD_RESOLVER, null);
      fail();
    }
    catch (SAXParseException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("other"));
    }
  }

  @Test
  public void serializesNodes() throws Exception {
    Document document = util.parse(stream("<!DOCTYPE doc SYSTEM 'doc.dtd'><doc a='1' b='x'><item/></doc>"), null, DTD_RESOLVER, null);
    // With a null encoding, the output declares UTF-8 and keeps the DOCTYPE of the parsed
    // document.
    String xml = new String(util.serialize(document, null), "UTF-8");
    assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
    assertTrue(xml, xml.contains("<!DOCTYPE doc SYSTEM \"doc.dtd\">"));
    assertTrue(xml, xml.endsWith("<doc a=\"1\" b=\"x\"><item/></doc>"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writing to a stream returns null; with the two flags set, children are indented by four
    // spaces.
    assertNull(util.serialize(document.getDocumentElement(), "ISO-8859-1", true, true, out));
    assertEquals("<doc a=\"1\" b=\"x\">\n    <item/>\n</doc>", out.toString("ISO-8859-1").trim());
    // Each attribute is preceded by a space, and quotes and ampersands in values are escaped.
    assertEquals(" a=\"1\" b=\"x\"", util.serializeAttributes(document.getDocumentElement()));
    document = util.parse(stream("<doc a='&quot;1&quot; &amp; 2'/>"));
    assertEquals(" a=\"&quot;1&quot; &amp; 2\"", util.serializeAttributes(document.getDocumentElement()));
    // A document node has no attributes, so the result is empty.
    assertEquals("", util.serializeAttributes(document));
  }

  /**
   * Sends the event sequence for <a><b/></a> to the handler.
   */
  static void writeAB(TransformerHandler handler) throws SAXException {
    handler.startDocument();
    handler.startElement("", "a", "a", new AttributesImpl());
    handler.startElement("", "b", "b", new AttributesImpl());
    handler.endElement("", "b", "b");
    handler.endElement("", "a", "a");
    handler.endDocument();
  }

  @Test
  public void newTransformerHandlerAppliesOutputProperties() throws Exception {
    StringWriter out = new StringWriter();
    writeAB(util.newTransformerHandler(out, true, true));
    // The two true flags give indented output.
    assertEquals("<a>\n    <b/>\n</a>", out.toString().trim());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writeAB(util.newTransformerHandler("UTF-16", bytes, false, false));
    // With both flags false there is no indentation; the declaration names the chosen encoding.
    assertTrue(bytes.toString("UTF-16").endsWith("?><a><b/></a>"));
    assertTrue(bytes.toString("UTF-16").startsWith("<?xml version=\"1.0\" encoding=\"UTF-16\""));
  }

  @Test
  public void textHelpers() {
    // All five special characters are escaped.
    assertEquals("a&lt;b &amp; &apos;c&apos; &quot;d&quot;&gt;", XmlUtil5.escape("a<b & 'c' \"d\">"));
    assertNull(XmlUtil5.escape(null));
    assertEquals("&amp;", XmlUtil5.escape('&'));
    // Hex digits are uppercase, and the separator goes before every byte, including the first.
    assertEquals("0AFF", util.toHexChars(new byte[]{0x0A, (byte) 0xFF}));
    assertEquals(":0A:FF", util.toHexChars(new byte[]{0x0A, (byte) 0xFF}, ":"));
    assertEquals('B', util.toHexChar((byte) 11));
    // Lowercase hex digits are accepted; an odd number of digits fails with
    // StringIndexOutOfBoundsException.
    assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, util.toBytes("0aFF"));
    try {
      util.toBytes("0aF");
      fail();
    }
    catch (StringIndexOutOfBoundsException expected) {
    }
  }

  @Test
  public void saxHelpers() throws Exception {
    final StringBuffer events = new StringBuffer();
    // The byte-array overload is namespace aware, so the handler receives uri urn:p and local name
    // a.
    util.saxParse("<p:a xmlns:p='urn:p'/>".getBytes("UTF-8"), new DefaultHandler() {
      public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) {
        events.append(uri).append(' ').append(localName);
      }
    });
    assertEquals("urn:p a", events.toString());

    Errors errors = new Errors();
    XmlUtil5.DelegatingSaxHandler delegating = new XmlUtil5.DelegatingSaxHandler(DTD_RESOLVER, null, errors);
    // The delegating handler passes on the resolver and the collector, so the DTD is found and the
    // error is collected; with no error handler, the same input throws.
    util.saxParse(stream("<!DOCTYPE doc SYSTEM 'doc.dtd'><doc><other/></doc>"), delegating, null, true, true);
    assertFalse(errors.messages.isEmpty());
    try {
      util.saxParse(stream("<!DOCTYPE doc SYSTEM 'doc.dtd'><doc><other/></doc>"),
          new XmlUtil5.DelegatingSaxHandler(DTD_RESOLVER, null, null), null, true, true);
      fail();
    }
    catch (SAXParseException expected) {
    }

    events.setLength(0);
    // The adapter feeds SAX1 callbacks: the element name is the qualified name p:a, and the first
    // attribute reported is x rather than the xmlns declaration.
    util.saxParse("<p:a xmlns:p='urn:p' x='1'>t</p:a>".getBytes("UTF-8"), new XmlUtil5.DocumentHandlerAdapter(new HandlerBase() {
      public void startElement(String name, AttributeList atts) {
        events.append('<').append(name).append(' ').append(atts.getName(0)).append('=').append(atts.getValue(0));
      }

      public void characters(char[] ch, int start, int length) {
        events.append(ch, start, length);
      }

      public void endElement(String name) {
        events.append("</").append(name);
      }
    }));
    assertEquals("<p:a x=1t</p:a", events.toString());
  }
}
