/*
 * Tests Markup end to end: reading from strings, streams, files and DOM, writing to strings,
 * streams and SAX handlers, and keeping content unchanged through the encoding. Other tests cover
 * conversion to DOM, use as a SAX source or XMLReader, chains of filters, XSLT transformations,
 * equality, custom types and Java serialization, and raw text. Most checks compare asXml output
 * with exact strings, so the expected text fixes quote style, entity escaping and where namespace
 * declarations go. Each test builds its own markup; the temporary folder is the only per-test
 * resource.
 */
package com.coremedia.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class MarkupTest {

  /**
   * The root is prefixed and the child is not, and the text holds an escaped ampersand. asXml is
   * expected to return this exact string.
   */
  static final String XML = "<p:doc xmlns:p=\"urn:p\"><x>a &amp; b</x></p:doc>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each call builds a new source, because the StringReader behind it can be read only once.
   */
  static Source source(String xml) {
    return new StreamSource(new StringReader(xml));
  }

  static String stylesheet(String body) {
    return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" + body + "</xsl:stylesheet>";
  }

  /**
   * The parameter n defaults to 0 and is written into the output attribute, so tests can see
   * values passed in. value-of collects the text of x.
   */
  static final String VALUE_OF_X = stylesheet("<xsl:param name='n' select='0'/>"
      + "<xsl:template match='/'><r n='{$n}'><xsl:value-of select='//x'/></r></xsl:template>");

  /** Records element starts and character runs of the events it receives. */
  static class Recorder extends DefaultHandler {
    /**
     * Only element starts and text are recorded, as {uri}localName and [text]; end events leave no
     * trace.
     */
    StringBuffer events = new StringBuffer();

    public void startElement(String uri, String localName, String qName, Attributes atts) {
      events.append("<{").append(uri).append('}').append(localName).append('>');
    }

    public void characters(char[] ch, int start, int length) {
      events.append('[').append(ch, start, length).append(']');
    }
  }

  @Test
  public void readsMarkupFromEverySource() throws Exception {
    Markup markup = MarkupFactory.fromString(XML);
    assertEquals(XML, markup.asXml());
    // These comparisons use Markup equality, so markup read from a reader, a byte stream or an
    // InputSource must have the same content as markup read from the string.
    assertEquals(markup, MarkupFactory.fromReader(new StringReader(XML)));
    assertEquals(markup, MarkupFactory.fromInputStream(new ByteArrayInputStream(XML.getBytes("UTF-8"))));
    assertEquals(markup, MarkupFactory.fromInputSource(new InputSource(new StringReader(XML)), MarkupFactory.newParser()));
    File file = folder.newFile("doc.xml");
    FileWriter writer = new FileWriter(file);
    writer.write(XML);
    writer.close();
    assertEquals(XML, MarkupFactory.fromUri(file.toURI().toString()).asXml());
    Document document = markup.asDocument();
    assertEquals(XML, MarkupFactory.fromSource(new DOMSource(document)).asXml());
    assertEquals(XML, MarkupFactory.fromNode(document, MarkupFactory.newTransformer()).asXml());
    assertEquals(XML, MarkupFactory.fromDOM(document).asXml());
  }

  @Test
  public void fromDomOfANestedElementDeclaresTheAncestorsPrefixes() {
    // The first child of r is p:x, whose prefix is declared only on r.
    Document document = MarkupFactory.fromString("<r xmlns:p='urn:p'><p:x/></r>").asDocument();
    Markup inner = MarkupFactory.fromDOM(document.getDocumentElement().getFirstChild());
    // The fragment carries the prefix declaration it inherited from its ancestor.
    assertEquals("<p:x xmlns:p=\"urn:p\"/>", inner.asXml());
  }

  @Test(expected = XmlException.class)
  public void malformedInputFails() {
    // The mismatched end tag makes parsing fail with the unchecked XmlException.
    MarkupFactory.fromString("<a><b></a>");
  }

  @Test
  public void writesMarkupToEveryTarget() throws Exception {
    Markup markup = MarkupFactory.fromString("<a t='&quot;&lt;&amp;&gt;&apos;'>x &lt; y &gt; &amp; \"q\" \u00e9<e></e></a>");
    // In the attribute, &apos; comes out as a plain apostrophe and &quot; stays escaped, since the
    // value is delimited by double quotes. In text, > becomes &gt; while the double quotes stay
    // plain. The empty element e is written as <e/> and é is written as itself.
    String xml = "<a t=\"&quot;&lt;&amp;&gt;'\">x &lt; y &gt; &amp; \"q\" \u00e9<e/></a>";
    assertEquals(xml, markup.asXml());
    assertEquals(xml, markup.toString());
    StringWriter writer = new StringWriter();
    markup.writeOn(writer);
    assertEquals(xml, writer.toString());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    markup.writeOn(bytes);
    assertEquals(xml, bytes.toString("UTF-8"));
    bytes = new ByteArrayOutputStream();
    markup.writeOn(bytes, "ISO-8859-1");
    assertEquals(xml, bytes.toString("ISO-8859-1"));
    // The byte count equals the char count, so é was written as one ISO-8859-1 byte and not as a
    // character reference.
    assertEquals(xml.length(), bytes.size());
    Recorder recorder = new Recorder();
    markup.writeOn(recorder);
    // A SAX handler receives the entities already decoded.
    assertEquals("<{}a>[x < y > & \"q\" \u00e9]<{}e>", recorder.events.toString());
  }

  @Test
  public void serializerDeclaresPrefixesAndRefusesUndeclaredNamespaces() throws Exception {
    String xml = "<a xmlns=\"urn:d\"><q:b q:c=\"1\" xmlns:q=\"urn:q\"/><q:b xmlns:q=\"urn:r\"/></a>";
    // The round trip keeps the default namespace and q bound to two different URIs on sibling
    // elements.
    assertEquals(xml, MarkupFactory.fromString(xml).asXml());
    StringWriter writer = new StringWriter();
    ContentHandler serializer = MarkupFactory.newSerializer(writer);
    serializer.startPrefixMapping("n", "urn:n");
    // An empty qName leaves the prefix to the serializer, which takes n from the mapping started
    // just before and declares it on this element.
    serializer.startElement("urn:n", "a", "", new AttributesImpl());
    serializer.startElement("", "b", "b", new AttributesImpl());
    // The start tag of b is still open, so its closing bracket has not been written yet.
    assertEquals("<n:a xmlns:n=\"urn:n\"><b", writer.toString());
    try {
      // No prefix is mapped to urn:other, so the serializer throws an XmlException whose message
      // names that URI.
      serializer.startElement("urn:other", "c", "", new AttributesImpl());
      fail();
    }
    catch (XmlException e) {
      assertTrue(e.getMessage().contains("urn:other"));
    }
  }

  @Test
  public void encodingKeepsLongTextMergedRunsAndReusedSymbols() throws Exception {
    char[] longText = new char[70000];
    Arrays.fill(longText, 'x');
    // A long text run must survive encoding and decoding unchanged; the next case does the same
    // for an attribute value and processing-instruction data.
    String xml = "<a>" + new String(longText) + "</a>";
    assertEquals(xml, MarkupFactory.fromString(xml).asXml());
    xml = "<a t=\"" + new String(longText) + "\"><?pi " + new String(longText) + "?><b/></a>";
    assertEquals(xml, MarkupFactory.fromString(xml).asXml());

    MarkupResult result = new MarkupResult();
    ContentHandler handler = result.getHandler();
    handler.startDocument();
    handler.startPrefixMapping("q", "urn:q");
    handler.startElement("urn:q", "a", "q:a", new AttributesImpl());
    handler.characters("ab".toCharArray(), 0, 2);
    // The two character events arrive as a single run: the recorder below sees [abcd].
    handler.characters("cd".toCharArray(), 0, 2);
    // Both iterations reuse the same element and attribute names, and their different values v0
    // and v1 must both come back.
    for (int i = 0; i < 2; i++) {
      AttributesImpl atts = new AttributesImpl();
      atts.addAttribute("urn:q", "t", "q:t", "CDATA", "v" + i);
      handler.startElement("urn:q", "a", "q:a", atts);
      handler.endElement("urn:q", "a", "q:a");
    }
    handler.endElement("urn:q", "a", "q:a");
    handler.endPrefixMapping("q");
    handler.endDocument();
    Markup markup = result.getMarkup();
    Recorder recorder = new Recorder();
    markup.writeOn(recorder);
    assertEquals("<{urn:q}a>[abcd]<{urn:q}a><{urn:q}a>", recorder.events.toString());
    // The prefix mapping started before the outer element is declared only there; the inner
    // elements reuse it.
    assertEquals("<q:a xmlns:q=\"urn:q\">abcd<q:a q:t=\"v0\"/><q:a q:t=\"v1\"/></q:a>", markup.asXml());
  }

  @Test
  public void convertsToDom() {
    Markup markup = MarkupFactory.fromString(XML);
    Document document = markup.asDocument();
    Element root = document.getDocumentElement();
    assertEquals("urn:p", root.getNamespaceURI());
    assertEquals("doc", root.getLocalName());
    // getTextContent returns the decoded text of x.
    assertEquals("a & b", root.getTextContent());

    DocumentFragment fragment = markup.asDom();
    // asDom keeps the prefixed qualified name p:doc on the fragment's first node.
    assertEquals("p:doc", fragment.getFirstChild().getNodeName());

    DocumentFragment target = MarkupFactory.newDocument("", "d", null).createDocumentFragment();
    target.appendChild(target.getOwnerDocument().createElement("before"));
    markup.appendToDom(target);
    // appendToDom adds the markup after the existing child, giving two children.
    assertEquals(2, target.getChildNodes().getLength());
    assertEquals("urn:p", target.getLastChild().getNamespaceURI());
  }

  @Test
  public void asDocumentNeedsExactlyOneTopLevelElement() throws Exception {
    MarkupResult two = new MarkupResult();
    two.getHandler().startDocument();
    for (int i = 0; i < 2; i++) {
      two.getHandler().startElement("", "a", "a", new AttributesImpl());
      two.getHandler().endElement("", "a", "a");
    }
    two.getHandler().endDocument();
    MarkupResult none = new MarkupResult();
    none.getHandler().processingInstruction("pi", "data");
    // Two top-level elements, or none at all (only a processing instruction), cannot form a
    // document, so asDocument throws IllegalArgumentException.
    for (MarkupResult result : new MarkupResult[]{two, none}) {
      try {
        result.getMarkup().asDocument();
        fail();
      }
      catch (IllegalArgumentException expected) {
      }
    }
    Document withPi = MarkupFactory.fromString("<?pi data?><a/>").asDocument();
    // A processing instruction before a single root element is allowed and becomes the document's
    // first child.
    assertEquals("pi", withPi.getFirstChild().getNodeName());
  }

  @Test
  public void actsAsSaxInputAndChainsFiltersInListOrder() throws Exception {
    Markup markup = MarkupFactory.fromString(XML);
    StringWriter writer = new StringWriter();
    Transformer identity = MarkupFactory.newTransformer();
    // Without the XML declaration, the identity output is the exact source string.
    identity.setOutputProperty("omit-xml-declaration", "yes");
    identity.transform(markup.asSaxSource(), new StreamResult(writer));
    assertEquals(XML, writer.toString());

    Recorder recorder = new Recorder();
    org.xml.sax.XMLReader reader = markup.asXMLReader();
    reader.setContentHandler(recorder);
    // The argument names no resource; the recorded events still come from the markup.
    reader.parse("ignored");
    assertEquals("<{urn:p}doc><{}x>[a & b]", recorder.events.toString());

    // Filters run in list order: p→q and then q→r gives urn:r.
    assertEquals("<p:doc xmlns:p=\"urn:r\"><x>a &amp; b</x></p:doc>",
        markup.transform(Arrays.asList(new NamespaceMapper("urn:p", "urn:q"), new NamespaceMapper("urn:q", "urn:r"))).asXml());
    writer = new StringWriter();
    // In the reversed order, q→r finds nothing yet and p→q then yields urn:q.
    markup.writeOn(Arrays.asList(new NamespaceMapper("urn:q", "urn:r"), new NamespaceMapper("urn:p", "urn:q")), writer);
    assertEquals("<p:doc xmlns:p=\"urn:q\"><x>a &amp; b</x></p:doc>", writer.toString());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    markup.writeOn(new NamespaceMapper("urn:p", "urn:q"), bytes, "UTF-16");
    assertEquals("<p:doc xmlns:p=\"urn:q\"><x>a &amp; b</x></p:doc>", bytes.toString("UTF-16"));
    // An empty filter list gives markup equal to the original.
    assertEquals(markup, markup.transform(Collections.emptyList()));
  }

  @Test
  public void transformsWithXslt() throws Exception {
    Markup markup = MarkupFactory.fromString(XML).withGrammar("g");
    String valueOfX = "<r n=\"0\">a &amp; b</r>";
    assertEquals(valueOfX, markup.transform(source(VALUE_OF_X)).asXml());
    // The grammar given with withGrammar survives an XSLT transformation.
    assertEquals("g", markup.transform(source(VALUE_OF_X)).getGrammar());
    Templates templates = MarkupFactory.newTemplates(source(VALUE_OF_X));
    assertEquals(valueOfX, markup.transform(templates).asXml());
    // Parameters can be passed as a name and value or as a map; either one replaces the default 0.
    assertEquals("<r n=\"7\">a &amp; b</r>", markup.transform(templates, "n", "7").asXml());
    assertEquals("<r n=\"8\">a &amp; b</r>", markup.transform(templates, Collections.singletonMap("n", "8")).asXml());
    assertEquals(valueOfX, markup.transform(MarkupFactory.newTransformer(source(VALUE_OF_X))).asXml());

    MarkupResult result = new MarkupResult();
    markup.transform(templates, result);
    assertEquals(valueOfX, result.getMarkup().asXml());
    StringWriter writer = new StringWriter();
    markup.transform(source(VALUE_OF_X), new StreamResult(writer));
    // Only the end is compared, because stream output may begin with an XML declaration.
    assertTrue(writer.toString().endsWith(valueOfX));
    try {
      // An unparsable stylesheet makes the transformation fail with XmlException.
      markup.transform(source("<not-a-stylesheet"));
      fail();
    }
    catch (XmlException expected) {
    }
  }

  @Test
  public void transformWithFactoryUsesThatFactory() {
    TransformerFactory tf = TransformerFactory.newInstance();
    // The resolver only knows lib.xsl, so the include below works only if the transformation uses
    // this factory.
    tf.setURIResolver(new URIResolver() {
      public Source resolve(String href, String base) throws TransformerException {
        return "lib.xsl".equals(href) ? source(stylesheet("<xsl:template match='/'><lib/></xsl:template>")) : null;
      }
    });
    Markup result = MarkupFactory.fromString(XML).transform(tf, source(stylesheet("<xsl:include href='lib.xsl'/>")));
    assertEquals("<lib/>", result.asXml());
  }

  @Test
  public void identityAndTypeFollowContentAndGrammar() throws Exception {
    Markup markup = MarkupFactory.fromString(XML);
    Markup same = MarkupFactory.fromString(XML);
    // Markups with equal content are equal and have equal hash codes.
    assertEquals(markup, same);
    assertEquals(markup.hashCode(), same.hashCode());
    assertNotEquals(markup, MarkupFactory.fromString("<a/>"));
    Markup withGrammar = markup.withGrammar("g");
    // A grammar makes markup unequal to the same content without one; equal grammar and content
    // are equal again.
    assertNotEquals(markup, withGrammar);
    assertEquals(withGrammar, same.withGrammar("g"));
    assertEquals(withGrammar.hashCode(), same.withGrammar("g").hashCode());
    assertEquals(XML, withGrammar.asXml());

    assertEquals(Markup.class.getName(), markup.getCustomType().getName());
    // Without a grammar, the type is named after the Markup class, and its hierarchy lists that
    // class, then HasCustomType, then Serializable.
    assertEquals(Arrays.asList(Markup.class.getName(), "com.coremedia.dispatch.HasCustomType", "java.io.Serializable"),
        markup.getCustomType().getHierarchy());
    // With grammar g, ".g" is appended to the type name. The hierarchy starts with that name and
    // continues with the three entries of the plain hierarchy.
    assertEquals(Markup.class.getName() + ".g", withGrammar.getCustomType().getName());
    assertEquals(withGrammar.getCustomType().getName(), withGrammar.getCustomType().getHierarchy().get(0));
    assertEquals(markup.getCustomType().getHierarchy(), withGrammar.getCustomType().getHierarchy().subList(1, 4));
    assertTrue(markup.weight() > 0);
    // Weight grows with content: wrapping XML in another element makes it heavier.
    assertTrue(MarkupFactory.fromString("<a>" + XML + "</a>").weight() > markup.weight());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(markup);
    Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(markup, read);
    // Java serialization returns an equal markup but a different object.
    assertFalse(markup == read);
  }

  @Test
  public void rawTextIsKeptWrittenVerbatimAndParsedForPlainHandlers() throws Exception {
    MarkupResult result = new MarkupResult();
    ExtendedContentHandler handler = (ExtendedContentHandler) result.getHandler();
    handler.startDocument();
    handler.startElement("", "a", "a", new AttributesImpl());
    // The escaping writer turns "<" into &lt;, while the raw writer passes its markup through
    // unescaped, so both appear as written in asXml.
    SaxWriter.escaping(handler).write("1<2 ");
    SaxWriter.raw(handler).write("<b>x &amp; y</b>");
    handler.endElement("", "a", "a");
    handler.endDocument();
    Markup markup = result.getMarkup();
    assertEquals("<a>1&lt;2 <b>x &amp; y</b></a>", markup.asXml());
    Recorder recorder = new Recorder();
    markup.writeOn(recorder);
    // A plain SAX handler does not get raw text as characters: it is parsed into an element b with
    // its own text.
    assertTrue(recorder.events.toString().startsWith("<{}a>[1<2 ]<{}b>[x "));
    // In the DOM, the raw &amp; is decoded to "&".
    assertEquals("x & y", markup.asDocument().getElementsByTagName("b").item(0).getTextContent());
    StringWriter writer = new StringWriter();
    markup.writeOn(new Filter(), writer);
    // A pass-through filter keeps the raw part intact when writing.
    assertEquals("<a>1&lt;2 <b>x &amp; y</b></a>", writer.toString());
  }

  @Test
  public void factoryCreatesJaxpObjects() throws Exception {
    Document document = MarkupFactory.newDocument("urn:d", "d:root", null);
    assertEquals("urn:d", document.getDocumentElement().getNamespaceURI());
    assertTrue(MarkupFactory.newParser().isNamespaceAware());
  }
}
