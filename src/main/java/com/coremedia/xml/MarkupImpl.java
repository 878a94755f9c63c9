package com.coremedia.xml;

import com.coremedia.dispatch.Type;
import com.coremedia.dispatch.Types;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * {@link Markup} implementation object.
 **/
class MarkupImpl implements Markup
{
  /**
   * Instances are written to a stream as SerializedMarkup through writeReplace, so this class's
   * own fields never reach the serialized form.
   */
  private static final long serialVersionUID = 4227268104264887416L ;


  // Static -----------------------------------------------------------------------------------------------------------

  /**
   * The {@link com.coremedia.dispatch.Type} object for {@link Markup}.
   **/
  final static Type MARKUP_TYPE = Types.fromClass(Markup.class) ;

  /**
   * The {@link com.coremedia.dispatch.Type} object name for {@link Markup}.
   **/
  final static String MARKUP_TYPE_NAME = MARKUP_TYPE.getName() ;

  /**
   * The generalization hierarchy for the Markup type.
   **/
  final static List MARKUP_HIERARCHY = MARKUP_TYPE.getHierarchy() ;

  // Constructor ------------------------------------------------------------------------------------------------------

  /**
   * Creates a new instance of this class.
   * @param encoded this markup content
   * @param grammar this markup's grammar
   */
  MarkupImpl(char[] encoded, String grammar)
  {
    this.encoded = encoded ;
    this.grammar = grammar ;
    // The hash is computed once and cached. encoded must be assigned first, because
    // computeEncodedHashCode reads the field, not the parameter. Later changes to the
    // package-visible fields do not change hashCode.
    computedHashCode = computeHashCode(encoded, grammar) ;
  }

  // Markup ---------------------------------------------------------------------------------------------------------

  /**
   * @see com.coremedia.xml.Markup#getGrammar()
   */
  public String getGrammar()
  {
    return grammar;
  }

  /**
   * @see com.coremedia.xml.Markup#withGrammar(java.lang.String)
   */
  public Markup withGrammar(String grammar)
  {
    // The new instance shares this instance's encoded array; only the grammar differs.
    return new MarkupImpl(encoded, grammar);
  }

  /**
   * @see com.coremedia.xml.Markup#getCustomType()
   */
  public Type getCustomType()
  {
    // A null grammar yields the shared Markup type. Otherwise a new type is built on each call,
    // named after the Markup type plus the grammar. For example, with grammar "g" the name is
    // "<Markup type name>.g".
    return grammar ==  null ?
      MARKUP_TYPE :
      new Type() {
        String name = MARKUP_TYPE_NAME + "." + MarkupImpl.this.grammar ;

        public String getName()
        {
          return name;
        }

        public List getHierarchy()
        {
          // The grammar-specific name goes first, so it precedes the general Markup hierarchy. The
          // list is sized so the two adds never grow it.
          List result = new ArrayList(1 + MARKUP_HIERARCHY.size());
          result.add(name);
          result.addAll(MARKUP_HIERARCHY);
          return result;
        }
      }
    ;
  }

  /**
   * @see Markup#asXml()
   */
  public String asXml()
  {
    StringWriter sw = new StringWriter() ;
    writeOn(sw);
    return sw.toString();
  }

  /**
   * @see Object#toString()
   */
  public String toString()
  {
    return asXml() ;
  }

  /**
   * @see Markup#asDocument()
   */
  public Document asDocument()
  {
    // The fragment's owner document is created fresh for each asDom call, and its existing
    // document element serves as a placeholder root.
    DocumentFragment documentFragment = asDom() ;
    NodeList childNodes = documentFragment.getChildNodes() ;
    Document result = documentFragment.getOwnerDocument() ;
    Element oldRoot = result.getDocumentElement() ;
    boolean replacedRoot = false ;
    // childNodes is a live list. Each DOM insert moves the node out of the fragment, so always
    // taking item 0 walks through every child.
    while (childNodes.getLength() > 0) {
      Node childNode = childNodes.item(0) ;
      // The first element replaces the placeholder root and a second element throws. Other nodes
      // go before the root until it is replaced, and after it from then on.
      if (childNode.getNodeType() == Node.ELEMENT_NODE) {
        if (replacedRoot) {
          throw new IllegalArgumentException("Only a single top-level element can be converted to a document: " +
                                             this) ;
        }
        else {
          result.replaceChild(childNode, oldRoot) ;
          replacedRoot = true ;
        }
      }
      else {
        if (replacedRoot) {
          // append to document
          result.appendChild(childNode) ;
        }
        else {
          // insert before old root
          result.insertBefore(childNode, oldRoot) ;
        }
      }
    }
    // Markup without any element, for example text or comments only, cannot form a document.
    if (!replacedRoot) {
      throw new IllegalArgumentException("One top-level element is required for a document: " +
                                         toString()) ;
    }
    else {
      return result ;
    }
  }

  /**
   * @see Markup#asDom()
   */
  public DocumentFragment asDom()
  {
    // A new owner document is created on every call, so fragments from separate calls do not share
    // a document.
    DocumentFragment result = MarkupFactory.newDocument("", "fragment", null).createDocumentFragment() ;
    appendToDom(result);
    return result;
  }

  /**
   * @see Markup#appendToDom(org.w3c.dom.DocumentFragment)
   */
  public void appendToDom(DocumentFragment fragment)
  {
    Document owner = fragment.getOwnerDocument();
    // Decoded events pass through Prefixer to a DomBuilder, which creates nodes in the fragment's
    // owner document and adds them to the fragment.
    ContentHandler target = new Prefixer(new DomBuilder(owner, fragment));
    writeOn(target);
  }

  /**
   * @see Markup#asSaxSource()
   */
  public SAXSource asSaxSource()
  {
    // The InputSource is empty. The content comes from the reader built on this markup.
    return new SAXSource(asXMLReader(), new InputSource()) ;
  }

  public XMLReader asXMLReader()
  {
    // A new reader is created on each call. The filter chain in writeOn(List, ContentHandler)
    // relies on this for its head.
    return new CompressedXMLReader(this);
  }

  /**
   * @see Markup#writeOn(org.xml.sax.ContentHandler)
   */
  public void writeOn(ContentHandler handler)
  {
    // Checked IOException and SAXException are rethrown as unchecked XmlException. For
    // SAXException the message is kept.
    try {
      new Decoder(encoded).decode(handler);
    }
    catch (IOException e) {
      throw new XmlException(e);
    }
    catch (SAXException e) {
      throw new XmlException(e.getMessage(), e);
    }
  }

  /**
   * @see Markup#writeOn(java.io.Writer)
   */
  public void writeOn(Writer out)
  {
    writeOn(MarkupFactory.newSerializer(out)) ;
  }

  /**
   * @see Markup#writeOn(java.io.OutputStream)
   */
  public void writeOn(OutputStream out)
  {
    writeOn(MarkupFactory.newSerializer(out)) ;
  }

  /**
   * @see Markup#writeOn(java.io.OutputStream, java.lang.String)
   */
  public void writeOn(OutputStream out, String encoding)
  {
    writeOn(new XmlSerializer(out, encoding)) ;
  }

  /**
   * @see Markup#writeOn(org.xml.sax.XMLFilter, org.xml.sax.ContentHandler)
   */
  public void writeOn(XMLFilter filter, ContentHandler handler)
  {
    writeOn(Collections.singletonList(filter), handler);
  }

  /**
   * @see Markup#writeOn(org.xml.sax.XMLFilter, java.io.Writer)
   */
  public void writeOn(XMLFilter filter, Writer out)
  {
    writeOn(Collections.singletonList(filter), out);
  }

  /**
   * @see Markup#writeOn(org.xml.sax.XMLFilter, java.io.OutputStream)
   */
  public void writeOn(XMLFilter filter, OutputStream out)
  {
    writeOn(Collections.singletonList(filter), out);
  }

  /**
   * @see Markup#writeOn(org.xml.sax.XMLFilter, java.io.OutputStream, java.lang.String)
   */
  public void writeOn(XMLFilter filter, OutputStream out, String encoding)
  {
    writeOn(Collections.singletonList(filter), out, encoding);
  }

  /**
   * @see Markup#transform(org.xml.sax.XMLFilter)
   */
  public Markup transform(XMLFilter filter)
  {
    return transform(Collections.singletonList(filter));
  }

  /**
   * @see Markup#writeOn(java.util.List, org.xml.sax.ContentHandler)
   */
  public void writeOn(List filters, ContentHandler handler)
  {
    // Filters are chained in list order: reader, filters[0], and so on up to filters[n-1], then
    // handler. With two filters, filters[1] gets filters[0] as parent and filters[0] gets a new
    // reader. The filters are mutated, so one instance must not sit in two chains at once. An
    // empty list writes straight to the handler.
    int n = filters.size();
    if (n > 0) {
      for (int i = n - 1; i >= 0; i--) {
        ((XMLFilter)filters.get(i)).setParent(i == 0 ? asXMLReader() : (XMLFilter)filters.get(i - 1));
      }
      ((XMLFilter)filters.get(n - 1)).setContentHandler(handler);
      // Parsing the last filter pulls events through the whole chain. The empty InputSource
      // carries no content.
      try {
        ((XMLFilter)filters.get(n - 1)).parse(new InputSource());
      }
      catch (IOException e) {
        throw new XmlException(e) ;
      }
      catch (SAXException e) {
        throw new XmlException(e) ;
      }
    }
    else {
      writeOn(handler) ;
    }
  }

  /**
   * @see Markup#writeOn(java.util.List, java.io.Writer)
   */
  public void writeOn(List filters, Writer out)
  {
    writeOn(filters, MarkupFactory.newSerializer(out)) ;
  }

  /**
   * @see Markup#writeOn(java.util.List, java.io.OutputStream)
   */
  public void writeOn(List filters, OutputStream out)
  {
    writeOn(filters, MarkupFactory.newSerializer(out)) ;
  }

  /**
   * @see Markup#writeOn(java.util.List, java.io.OutputStream, java.lang.String)
   */
  public void writeOn(List filters, OutputStream out, String encoding)
  {
    writeOn(filters, new XmlSerializer(out, encoding)) ;
  }

  /**
   * @see Markup#transform(java.util.List)
   */
  public Markup transform(List filters)
  {
    // The filter output is encoded into a new markup that keeps this grammar.
    Encoder encoder = new Encoder() ;
    writeOn(filters, encoder);
    return new MarkupImpl(encoder.encoded(), grammar) ;
  }

  /**
   * Applies the stylesheet identified by source to the XML document in this markup's source.
   * The result of the transformation is returned as new markup with the same grammar as this
   * markup. See {@link #transform(javax.xml.transform.Transformer)} for details.
   * @see #transform(javax.xml.transform.Transformer)
   */
  public Markup transform(Source stylesheet)
  {
    // The MarkupResult collects the transformer's output into new markup with this grammar.
    MarkupResult result = new MarkupResult(grammar) ;
    transform(stylesheet, result);
    return result.getMarkup();
  }

  /**
   * Applies the stylesheet to the XML document in this markup's source. The result of the
   * transformation is returned as new markup with the same grammar as this markup. See
   * {@link #transform(javax.xml.transform.Transformer)} for details.
   * @see #transform(javax.xml.transform.Transformer)
   */
  public Markup transform(Templates stylesheet)
  {
    try {
      return transform(stylesheet.newTransformer());
    }
    catch (TransformerException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Applies the stylesheet to this markup's source. A parameter value of type
   * {@link Object}, using the specified name, is added to the transformer's
   * resolution environment. The result of the transformation is returned as a new markup
   * with the same grammar as this markup. See {@link #transform(javax.xml.transform.Transformer)} for details.
   * @see #transform(javax.xml.transform.Transformer)
   */
  public Markup transform(Templates stylesheet, String parameterName, Object parameterValue)
  {
    try {
      Transformer transformer = stylesheet.newTransformer() ;
      transformer.setParameter(parameterName, parameterValue);
      return transform(transformer);
    }
    catch (TransformerException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Applies the stylesheet to this markup's source. Each entry of the given map is added
   * as a parameter, using the entry's key as name, to the transformer's
   * resolution environment. The result of the transformation is returned as a new markup
   * with the same grammar as this markup. See {@link #transform(javax.xml.transform.Transformer)} for details.
   * @see #transform(javax.xml.transform.Transformer)
   */
  public Markup transform(Templates stylesheet, Map parameters)
  {
    try {
      Transformer transformer = stylesheet.newTransformer() ;
      for (Iterator i = parameters.entrySet().iterator() ; i.hasNext() ;) {
        Map.Entry e = (Map.Entry)i.next() ;
        transformer.setParameter((String)e.getKey(), e.getValue());
      }
      return transform(transformer);
    }
    catch (TransformerException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Applies the stylesheet identified by stylesheet to the XML document in this markup's source. The result of the
   * transformation is returned as new markup with the same grammar as this markup. See
   * {@link #transform(javax.xml.transform.Transformer)} for details.
   * @see #transform(javax.xml.transform.Transformer)
   */
  public Markup transform(TransformerFactory tf, Source stylesheet)
  {
    MarkupResult result = new MarkupResult(grammar) ;
    transform(tf, stylesheet, result);
    return result.getMarkup();
  }

  /**
   * Applies the provided XSLT transformer to this markup. The markup must be a well-formed
   * XML document and the {@link org.xml.sax.XMLReader} instance obtained through
   * {@link #asXMLReader()} receives all source markup events.
   * The result of this transformation is returned as new markup with the same grammar as this
   * markup.
   * @exception XmlException if the transformation fails
   * @see Transformer#transform(javax.xml.transform.Source, javax.xml.transform.Result)
   */
  public Markup transform(Transformer transformer)
  {
    MarkupResult result = new MarkupResult(grammar) ;
    transform(transformer, result);
    return result.getMarkup();
  }

  /**
   * Applies the XSLT stylesheet identified by stylesheet to this markup. The markup must be a well-formed
   * XML document and the {@link org.xml.sax.XMLReader} instance obtained through
   * {@link #asXMLReader()} receives all source markup events.
   * The result of this transformation is sent as SAX events to result.
   * @see #transform(javax.xml.transform.Transformer, javax.xml.transform.Result)
   * @exception XmlException if the transformation fails
   */
  public void transform(Source stylesheet, Result result)
  {
    transform(MarkupFactory.newTransformer(stylesheet), result);
  }

  /**
   * Applies the stylesheet identified by stylesheet to this markup. The markup must be a well-formed
   * XML document and the {@link org.xml.sax.XMLReader} instance obtained through
   * {@link #asXMLReader()} receives all source markup events.
   * The result of this transformation is sent as SAX events to result.
   * @see #transform(javax.xml.transform.Transformer, javax.xml.transform.Result)
   * @exception XmlException if the transformation fails
   */
  public void transform(TransformerFactory tf, Source stylesheet, Result result)
  {
    try {
      transform(tf.newTransformer(stylesheet), result);
    }
    catch (TransformerConfigurationException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Applies the stylesheet created from the Templates object, to this markup.
   * The markup must be a well-formed
   * XML document and the {@link org.xml.sax.XMLReader} instance obtained through
   * {@link #asXMLReader()} receives all source markup events.
   * The result of this transformation is sent as SAX events to result.
   * @see #transform(javax.xml.transform.Transformer, javax.xml.transform.Result)
   * @exception XmlException if the transformation fails
   */
  public void transform(Templates templates, Result result)
  {
    try {
      transform(templates.newTransformer(), result);
    }
    catch (TransformerConfigurationException e) {
      throw new XmlException(e);
    }
  }

  /**
   * Applies the XSLT stylesheet contained in transformer to this markup. The result is
   * sent as SAX events to result. The markup must be a well-formed
   * XML document and the {@link org.xml.sax.XMLReader} instance obtained through
   * {@link #asXMLReader()} receives all source markup events.
   * @see Transformer#transform(javax.xml.transform.Source, javax.xml.transform.Result) 
   */
  public void transform(Transformer transformer, Result result)
  {
    try {
      // The transformer reads its source events from this markup's reader, not from parsed text.
      transformer.transform(asSaxSource(), result);
    }
    catch (TransformerException e) {
      throw new XmlException(e);
    }
  }

  public int weight()
  {
    // Estimates size at two bytes per char. For example, 500 encoded chars weigh 1000.
    return encoded.length * 2 ;
  }

  // Object -------------------------------------------------------------------------------------------------------

  /**
   * Serializes this markup in its XML form.
   **/
  Object writeReplace() throws ObjectStreamException
  {
    // Only the XML text from asXml is handed to SerializedMarkup.
    return new SerializedMarkup(asXml()) ;
  }

  /**
   * @see Object#equals(Object)
   */
  public boolean equals(Object other)
  {
    // Equality uses the array contents, not identity. Together with the null-aware grammar check,
    // this matches computeHashCode.
    return other instanceof MarkupImpl &&
           Arrays.equals(encoded, ((MarkupImpl)other).encoded) &&
           nullAwareEquals(grammar, ((MarkupImpl)other).grammar)
    ;
  }

  /**
   * Two nulls are equal; null and a non-null value are not.
   */
  public static boolean nullAwareEquals(String l, String r)
  {
    if (l == null) {
      return r == null ;
    } else {
      return r != null && l.equals(r) ;
    }
  }

  /**
   * Computes hashCode for this markup.
   * Components {@link #encoded} and {@link #grammar} are taken into account hashCode generation.
   *
   * @see Object#hashCode()
   * @see #computeHashCode(char[], String)
   */
  public int hashCode()
  {
    return computedHashCode;
  }

  /**
   * Computes hashCode for this markup.
   * Components encoded {@link #encoded} and {@link #grammar} are taken into account hashCode generation.
   *
   * @see #computeEncodedHashCode()
   */
  protected int computeHashCode(char[] encoded, String grammar)
  {
    // Every null combination gets a defined hash. Both null gives 1. Otherwise the hash is 13 *
    // encodedHash + grammar.hashCode(), and int overflow simply wraps.
    if (encoded == null && grammar == null)
    {
      return 1;
    }
    if (encoded == null)
    {
      return grammar.hashCode();
    }
    if (grammar == null)
    {
      return computeEncodedHashCode();
    }
    return computeEncodedHashCode() * 13 + grammar.hashCode();
  }

  /**
   * Computes hashCode for {@link #encoded}.
   *
   * @return computed hash code for {@link #encoded}
   */
  protected int computeEncodedHashCode()
  {
    // Arrays with equal content give equal strings and so equal hashes, which keeps the hash
    // consistent with Arrays.equals in equals.
    return  String.valueOf(encoded).hashCode();
  }

  // Member Variables -------------------------------------------------------------------------------------------------

  /**
   * Encoded markup content.
   */
  char[] encoded ;
  /**
   * Grammar for this markup object.
   */
  String grammar ;

  /**
   * Set only in the constructor.
   */
  private int computedHashCode;
}
