package com.coremedia.xml;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XMLFilter that filters or changes elements organized in a certain namespace.
 * The filter will maintain an invariant regarding prefix bindings in your namespace.
 **/
public class NamespaceMapper extends Filter
{

  /**
   * The namespace to be filtered or mapped.
   **/
  String sourceNamespaceUri ;

  /**
   * The new namespace to use or <code>null</code> if prefix mappings
   * to the old namespace are to be dropped.
   **/
  String targetNamespaceUri ;

  /**
   * NamespaceMapper constructor.
   * 
   * @param sourceNamespaceUri the source namespace to filter out
   * @param targetNamespaceUri the target namespace the source namespace should be replaced with. If null, prefix mappings to the source namespace are dropped.
   */
  public NamespaceMapper(String sourceNamespaceUri, String targetNamespaceUri)
  {
    this.sourceNamespaceUri = sourceNamespaceUri ;
    this.targetNamespaceUri = targetNamespaceUri ;
  }

  /**
   * Returns the source namespace.
   **/
  public String getSourceNamespaceUri()
  {
    return this.sourceNamespaceUri;
  }


  /**
   * Returns the target namespace, or <code>null</code> if none is set.
   **/
  public String getTargetNamespaceUri()
  {
    return this.targetNamespaceUri;
  }

  public void setSourceNamespaceUri(String sourceNamespaceUri)
  {
    this.sourceNamespaceUri = sourceNamespaceUri;
  }

  public void setTargetNamespaceUri(String targetNamespaceUri)
  {
    this.targetNamespaceUri = targetNamespaceUri;
  }

  // Tracks each prefix mapping together with whether it was filtered
  LinkedList filtered = new LinkedList() ;

  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    // Each prefix is recorded with a flag in declaration order. A mapping to the source namespace
    // is redirected to the target, or dropped when there is no target.
    boolean filter = uri.equals(sourceNamespaceUri) ;
    filtered.add(prefix);
    filtered.add(Boolean.valueOf(filter)) ;
    if (!filter) {
      super.startPrefixMapping(prefix, uri) ;
    }
    else {
      if (targetNamespaceUri != null) {
        super.startPrefixMapping(prefix, targetNamespaceUri);
      }
    }
  }

  public void endPrefixMapping(String prefix) throws SAXException
  {
    // lastIndexOf finds the most recent mapping of this prefix, which matches SAX nesting. The
    // flag sits right after the prefix.
    int index = this.filtered.lastIndexOf(prefix) ;
    boolean filtered = (Boolean)this.filtered.get(index + 1) ;
    this.filtered.remove(index);
    this.filtered.remove(index);
    // The end event is forwarded only when the start event was, so targetNamespaceUri must not
    // change during a parse.
    if (!filtered || targetNamespaceUri != null) {
      super.endPrefixMapping(prefix);
    }
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
          throws SAXException
  {
    String newUri = replaceUri(uri);
    // Attributes are copied only when at least one of them is in the source namespace; otherwise
    // the original object is passed on.
    boolean hasAttributesInFromNamespace = false ;
    int length = atts.getLength() ;
    for (int i = 0 ; !hasAttributesInFromNamespace && i < length ; i++) {
      hasAttributesInFromNamespace = atts.getURI(i).equals(sourceNamespaceUri) ;
    }
    if (hasAttributesInFromNamespace) {
      AttributesImpl newAttributes = new AttributesImpl() ;
      for (int i = 0 ; i < length ; i++) {
        String attUri  = replaceUri(atts.getURI(i));
        newAttributes.addAttribute(attUri,
                                   atts.getLocalName(i),
                                   atts.getQName(i),
                                   atts.getType(i),
                                   atts.getValue(i) );
      }
      atts = newAttributes ;
    }
    // The qName is left unchanged, because its prefix was rebound to the target namespace in
    // startPrefixMapping.
    super.startElement(newUri, localName, qName, atts);
  }

  public void endElement(String uri, String localName, String qName)
          throws SAXException
  {
    String newUri = replaceUri(uri);
    super.endElement(newUri, localName, qName);
  }

  private String replaceUri(String uri)
  {
    // With no target, any element or attribute still in the source namespace throws, so it must
    // have been removed before reaching this filter.
    if (sourceNamespaceUri.equals(uri)) {
      if (targetNamespaceUri == null) {
        throw new IllegalStateException("An element or attribute in '" +
                                         sourceNamespaceUri +
                                         "' still occurred in the output " +
                                         "although it was supposed to be filtered out." );
      }
      else {
        return targetNamespaceUri ;
      }
    }
    else {
      return uri ;
    }
  }
}
