/*
 * Declares the operations of a serializable markup value. It can render itself as an XML string, a
 * DOM Document or fragment, a SAX source or an XMLReader. It can write itself to a ContentHandler,
 * Writer or OutputStream, either directly or through one XMLFilter or a list of them. XSLT
 * transforms either return a new Markup or write into a caller-supplied Result.
 */
package com.coremedia.xml;

import com.coremedia.dispatch.HasCustomType;

import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

public interface Markup extends HasCustomType, Serializable {

  public String getGrammar();

  public Markup withGrammar(String grammar);

  public String asXml();

  /**
   * Object already supplies toString, so redeclaring it here adds no requirement that implementing
   * classes must meet.
   */
  public String toString();

  public Document asDocument();

  public DocumentFragment asDom();

  public void appendToDom(DocumentFragment fragment);

  public SAXSource asSaxSource();

  public XMLReader asXMLReader();

  public void writeOn(ContentHandler out);

  public void writeOn(Writer out);

  public void writeOn(OutputStream out);

  public void writeOn(OutputStream stream, String encoding);

  /**
   * The List is raw, so its XMLFilter element type, noted inline, is not checked at compile time.
   */
  public void writeOn(List/*<XMLFilter>*/ filters, ContentHandler out);

  public void writeOn(List/*<XMLFilter>*/ filters, Writer out);

  public void writeOn(List/*<XMLFilter>*/ filters, OutputStream out);

  public void writeOn(List/*<XMLFilter>*/ filters, OutputStream out, String encoding);

  public Markup transform(List/*<XMLFilter>*/filters);

  public void writeOn(XMLFilter filter, ContentHandler out);

  public void writeOn(XMLFilter filter, Writer out);

  public void writeOn(XMLFilter filter, OutputStream out);

  public void writeOn(XMLFilter filter, OutputStream out, String encoding);

  public Markup transform(XMLFilter filter);

  public Markup transform(Source stylesheet);

  public Markup transform(Templates templates);

  public Markup transform(Templates templates, String paramName, Object paramValue);

  /**
   * The Map is raw as well; the inline comment gives its keys as String parameter names and its
   * values as Object.
   */
  public Markup transform(Templates templates, Map/*<String,Object>*/ params);

  public Markup transform(TransformerFactory factory, Source stylesheet);

  public Markup transform(Transformer transformer);

  /**
   * This void overload and the three below it write their output into the given Result instead of
   * returning a new Markup.
   */
  public void transform(Source stylesheet, Result output);

  public void transform(TransformerFactory factory, Source stylesheet, Result output);

  public void transform(Templates templates, Result output);

  public void transform(Transformer transformer, Result output);

  public int weight();

}
