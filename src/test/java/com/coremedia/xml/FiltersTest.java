/*
 * Tests SAX filters and helpers through round trips: a string is parsed into markup, run through a
 * filter and serialized back, and the output is compared with an exact expected string. The tests
 * cover namespace remapping, making a namespace the default, xlink rewriting, splitting text by a
 * regular expression, plaintext serialization with margins and translation maps, and mutable
 * attribute lists. No state is shared between the tests.
 */
package com.coremedia.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class FiltersTest {

  /**
   * Expected strings rely on the serializer writing double quotes and putting xmlns declarations
   * after the element's other attributes.
   */
  static String filter(String xml, Filter filter) {
    return MarkupFactory.fromString(xml).transform(filter).asXml();
  }

  @Test
  public void namespaceMapperMovesOrDropsANamespace() {
    // Only the URI bound to prefix p changes; the prefix and the attribute p:a stay as they were.
    assertEquals("<p:doc p:a=\"1\" xmlns:p=\"urn:q\"><x/></p:doc>",
        filter("<p:doc xmlns:p='urn:p' p:a='1'><x/></p:doc>", new NamespaceMapper("urn:p", "urn:q")));
    // Mapping to null removes a declaration that no element or attribute uses.
    assertEquals("<doc><x/></doc>", filter("<doc xmlns:p='urn:p'><x/></doc>", new NamespaceMapper("urn:p", null)));
    try {
      // Here p:x still uses the dropped namespace, so the filter throws IllegalStateException.
      filter("<doc xmlns:p='urn:p'><p:x/></doc>", new NamespaceMapper("urn:p", null));
      fail();
    }
    catch (IllegalStateException expected) {
    }
  }

  @Test
  public void defaultNamespaceFilterMakesTheNamespaceDefault() {
    // Elements in urn:p lose their prefix under a default declaration on the root. Attributes p:a
    // and p:b keep theirs, because unprefixed attributes are in no namespace, so xmlns:p is
    // declared again on x. The unrelated xmlns:o on y is kept.
    assertEquals("<doc xmlns=\"urn:p\"><x p:a=\"1\" p:b=\"2\" xmlns:p=\"urn:p\"/><y xmlns:o=\"urn:o\"/></doc>",
        filter("<p:doc xmlns:p='urn:p'><p:x p:a='1' p:b='2'/><p:y xmlns:o='urn:o'/></p:doc>", new DefaultNamespaceFilter("urn:p")));
    try {
      // The inner y rebinds the default namespace to urn:o, so p:x inside it cannot be written
      // unprefixed and the filter throws.
      filter("<p:doc xmlns:p='urn:p'><y xmlns='urn:o'><p:x/></y></p:doc>", new DefaultNamespaceFilter("urn:p"));
      fail();
    }
    catch (IllegalStateException expected) {
    }
  }

  /** Keeps href "keep", drops "drop", drops "gone" with its children and rewrites any other. */
  static class Rewriter extends XlinkRewriter {
    /**
     * The expected output shows that returning null leaves the element and its href unchanged.
     */
    protected Handler handlerFor(String uri, String localName, String qName, Attributes attributes, String href) {
      if ("keep".equals(href)) {
        return null;
      }
      if ("drop".equals(href)) {
        return DROP_ELEMENT();
      }
      if ("gone".equals(href)) {
        return DROP_ELEMENT_AND_CHILDREN();
      }
      // Any other href is rewritten to "new-" followed by the old value.
      return REWRITE_HREF(uri, localName, qName, attributes, "new-" + href);
    }
  }

  @Test
  public void xlinkRewriterRewritesKeepsAndDropsNestedLinks() {
    // Walking through the input: "old" becomes "new-old" and the href moves after l:title; the
    // "drop" link goes but its text 2 and <b>3</b> stay; "keep" stays as it is; "gone" goes
    // together with 4 and <i>5</i>; the trailing 6 stays.
    String xml = "<doc xmlns:l='http://www.w3.org/1999/xlink'>"
        + "<a l:href='old' l:title='t'>1<a l:href='drop'>2<b>3</b></a></a><a l:href='keep'/><a l:href='gone'>4<i>5</i></a>6</doc>";
    assertEquals("<doc xmlns:l=\"http://www.w3.org/1999/xlink\">"
        + "<a l:title=\"t\" l:href=\"new-old\">12<b>3</b></a><a l:href=\"keep\"/>6</doc>", filter(xml, new Rewriter()));
  }

  @Test
  public void xlinkReadsAndWritesAttributes() throws Exception {
    // Xlink.href adds the xlink href to the attributes it is given and returns them, so the next
    // line can add show to the same list.
    AttributesImpl attributes = Xlink.href(new AttributesImpl(), "target");
    attributes.addAttribute(Xlink.NAMESPACE_URI, Xlink.SHOW, "xl:show", "CDATA", Xlink.SHOW_NEW);
    assertEquals("target", Xlink.getHref(attributes));
    assertEquals(Xlink.SHOW_NEW, Xlink.getShow(attributes));
    // The xlink type attribute was never added, so reading it gives null.
    assertNull(Xlink.getType(attributes));
    MarkupResult result = new MarkupResult();
    // aHref only opens an unprefixed element a with a plain href attribute; the test closes it
    // itself.
    Xlink.aHref(result.getHandler(), "u");
    result.getHandler().endElement("", "a", "a");
    assertEquals("<a href=\"u\"/>", result.getMarkup().asXml());
  }

  @Test
  public void characterFilterSplitsMatchesFromNonMatches() {
    // Runs of digits are wrapped in n elements. The other text passes through unchanged, so
    // "ab12cd3" becomes ab, <n>12</n>, cd, <n>3</n>.
    CharacterFilter digits = new CharacterFilter(Pattern.compile("\\d+")) {
      protected void handleMatch(char[] chars, int off, int len) throws SAXException {
        getContentHandler().startElement("", "n", "n", new AttributesImpl());
        passOn(chars, off, len);
        getContentHandler().endElement("", "n", "n");
      }
    };
    assertEquals("<p>ab<n>12</n>cd<n>3</n></p>", filter("<p>ab12cd3</p>", digits));
  }

  static String plaintext(String xml, PlaintextSerializer serializer) {
    MarkupFactory.fromString(xml).writeOn(serializer);
    return serializer.getTarget().toString();
  }

  @Test
  public void plaintextSerializerTranslatesElementsAndCharacters() {
    // In the expected output, p is set off by a blank line, each li starts a new line and td is
    // preceded by a space.
    assertEquals("Hello\n\nworld\none\ntwo cell",
        plaintext("<div>Hello<p>world</p><li>one</li><li>two</li><td>cell</td></div>", new PlaintextSerializer(new StringWriter())));
    // The third map appends "!" after the text of each b element; the second map is empty here.
    PlaintextSerializer serializer = new PlaintextSerializer(new StringWriter(), new HashMap(), Collections.singletonMap("b", "!"));
    // Each '&' character becomes "and", giving "a and b!".
    serializer.setCharacterTranslationMap(Collections.singletonMap(new Character('&'), "and"));
    assertEquals("a and b!", plaintext("<p>a &amp; <b>b</b></p>", serializer));
    // This writer fails on every write, so any output attempt raises IOException.
    Writer failing = new Writer() {
      public void write(char[] chars, int off, int len) throws IOException {
        throw new IOException("full");
      }
      public void flush() {
      }
      public void close() {
      }
    };
    try {
      // The IOException from the writer surfaces as the unchecked XmlException.
      MarkupFactory.fromString("<p>a</p>").writeOn(new PlaintextSerializer(failing));
      fail();
    }
    catch (XmlException expected) {
    }
  }

  @Test
  public void plaintextSerializerBreaksLinesBetweenTheMargins() {
    PlaintextSerializer serializer = new PlaintextSerializer(new StringWriter());
    serializer.setLeftMargin(2);
    serializer.setRightMargin(10);
    // Each line starts with two spaces and stays within column 10. "abcdefghijk" does not fit, so
    // it is cut after "abcdefgh" (2 + 8 = 10) and "ijk" goes to the next line. Lines that end at a
    // word break keep their trailing space.
    assertEquals("  hello \n  world \n  abcdefgh\n  ijk", plaintext("<div>hello world abcdefghijk</div>", serializer));
  }

  @Test
  public void mutableAttributesAddReplaceRemove() {
    // The second add of "a" replaces the first, so the list holds a=3, b and n:c: three entries.
    MutableAttributes atts = MarkupFactory.newAttributes().add("a", "1").add("b", "2").add("a", "3")
        .add("urn:n", "c", "n:c", "CDATA", "4");
    assertEquals(3, atts.getLength());
    assertEquals("3", atts.getValue("a"));
    atts.remove("b");
    atts.remove("urn:n", "c");
    assertEquals(1, atts.getLength());
    // Removing with an empty URI and the local name finds the attribute that was added by name
    // alone.
    atts.remove("", "a");
    assertEquals(0, atts.getLength());
    // Copying a list that holds only the xlink href gives exactly one attribute.
    assertEquals(1, MarkupFactory.newAttributes(Xlink.href(new AttributesImpl(), "h")).getLength());
  }
}
