package com.coremedia.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class MarkupTest {

  static final String XML = "<p:doc xmlns:p=\"urn:p\"><x>a &amp; b</x></p:doc>";

  static Source source(String xml) {
    return new StreamSource(new StringReader(xml));
  }

  static String stylesheet(String body) {
    return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" + body + "</xsl:stylesheet>";
  }

  @Test
  public void transformWithFactoryUsesThatFactory() {
    TransformerFactory tf = TransformerFactory.newInstance();
    tf.setURIResolver(new URIResolver() {
      public Source resolve(String href, String base) throws TransformerException {
        return "lib.xsl".equals(href) ? source(stylesheet("<xsl:template match='/'><lib/></xsl:template>")) : null;
      }
    });
    Markup result = MarkupFactory.fromString(XML).transform(tf, source(stylesheet("<xsl:include href='lib.xsl'/>")));
    assertEquals("<lib/>", result.asXml());
  }
}
