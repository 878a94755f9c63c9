package com.coremedia.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import javax.xml.transform.sax.TransformerHandler;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

public class XmlUtil5Test {

  XmlUtil5 util = new XmlUtil5();

  @Test
  public void newTransformerHandlerAppliesOutputProperties() throws Exception {
    StringWriter out = new StringWriter();
    TransformerHandler handler = util.newTransformerHandler(out, true, true);
    handler.startDocument();
    handler.startElement("", "a", "a", new AttributesImpl());
    handler.startElement("", "b", "b", new AttributesImpl());
    handler.endElement("", "b", "b");
    handler.endElement("", "a", "a");
    handler.endDocument();
    assertEquals("<a>\n    <b/>\n</a>", out.toString().trim());
  }
}
