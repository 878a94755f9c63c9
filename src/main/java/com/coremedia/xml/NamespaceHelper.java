package com.coremedia.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Keeps track of the namespace prefix mappings in scope.
 **/
class NamespaceHelper
{
  /**
   * The namespace for the prefix <code>xml</code> is defined in
   * XNS to be <code>http://www.w3.org/XML/1998/namespace</code>.
   **/
  final static String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace" ;

  // Public ---------------------------------------------------------------------------------------------------------

  public void startPrefixMapping(String prefix, String uri)
          throws SAXException
  {
    // The list is created lazily. It holds flat pairs: a prefix followed by its uri.
    if (newPrefixes == null) {
      newPrefixes = new ArrayList() ;
    }
    newPrefixes.add(prefix);
    newPrefixes.add(uri);
  }

  /**
   * <code>endPrefixMapping</code> does not remove the prefix, it is still
   * valid for all children elements. The only thing done by endPrefixMapping
   * is to remove the prefix from newPrefixes.
   *
   * @param prefix the prefix to be removed
   * @throws SAXException in case of an error
   */
  public void endPrefixMapping(String prefix)
          throws SAXException
  {
    // Steps back over pairs from the end, so the most recent declaration of the prefix is matched.
    // For example, [a,u1,b,u2] with "a" ends at index 0. An unknown prefix throws.
    int index = newPrefixes.size() ;
    do {
      index -= 2 ;
    }
    while (index >= 0 && !prefix.equals(newPrefixes.get(index))) ;
    if (index < 0) {
      throw new IllegalArgumentException("endPrefixMapping: No such prefix " + prefix + " in " + newPrefixes) ;
    }
    else {
      // Removing the same index twice drops the prefix and then the uri that shifted into its
      // place.
      newPrefixes.remove(index);
      newPrefixes.remove(index);
    }
  }

  public ArrayList pushPrefixes()
  {
    // The current array is saved before any extension, so popPrefixes can restore it. Every push
    // must be paired with one pop.
    prefixesStack.add(prefixes);
    if (newPrefixes != null) {
      // A new array is built and the saved one stays untouched. For example, [a,u1] plus new
      // [b,u2] gives [a,u1,b,u2].
      String[] nextPrefixes = new String[prefixes.length + newPrefixes.size()] ;
      System.arraycopy(prefixes, 0, nextPrefixes, 0, prefixes.length);
      for (int i = 0 ; i < newPrefixes.size() ; i ++) {
        nextPrefixes[prefixes.length + i] = (String)newPrefixes.get(i) ;
      }
      prefixes = nextPrefixes ;
    }
    // Returns this element's own declarations, or null if there are none. The pending list is
    // reset, so the next element starts empty.
    ArrayList result = newPrefixes ;
    newPrefixesStack.add(newPrefixes);
    newPrefixes = null ;
    return result ;
  }

  public void popPrefixes()
  {
    prefixes = (String[])prefixesStack.remove(prefixesStack.size() - 1);
    newPrefixes = (ArrayList)newPrefixesStack.remove(newPrefixesStack.size() - 1);
  }

  /**
   * Writes the given qName (datastructure <code>uri, qname, localName)</code>
   * to out.
   * If qName is not empty, it is used immediately,
   * otherwise, the given uri is looked up in the current environment,
   * and the correct prefix is used with the given localName.
   *
   * @param namespaceURI the namespace URI
   * @param qName the qualified name
   * @param localName the local part of the entity's name
   * @param out the writer to write the generated string to
   * @throws IOException in case of a writing error
   */
  public void writeQName(String namespaceURI, String qName, String localName, Writer out)
          throws IOException
  {
    // A non-empty qName wins. An empty namespace uses the local name. Otherwise the prefix is
    // looked up, and an empty prefix means the default namespace.
    if (!empty(qName)) {
      out.write(qName);
    }
    else if (namespaceURI.length() == 0) {
      out.write(localName);
    }
    else {
      String prefix = findPrefix(namespaceURI) ;
      if (prefix.length() == 0) {
        out.write(localName);
      }
      else {
        out.write(prefix);
        out.write(':');
        out.write(localName);
      }
    }
  }

  public String getQName(String namespaceURI, String localName, String qName)
  {
    if (!empty(qName)) {
      return qName ;
    }
    else if (namespaceURI.length() == 0) {
      return localName ;
    }
    else {
      String prefix = findPrefix(namespaceURI) ;
      if (prefix.length() == 0) {
        return localName ;
      }
      else {
        return prefix + ":" + localName ;
      }
    }
  }

  public String getUri(String qname)
  {
    int colon = qname.indexOf(':') ;
    String prefix = colon >= 0 ? qname.substring(0, colon) : "" ;
    // Searches newest first, so the innermost binding wins. A name without a colon looks up the
    // default prefix "". Returns null when the prefix is unbound.
    for (int i = prefixes.length - 2 ; i >= 0 ; i -= 2) {
      if (prefixes[i].equals(prefix)) {
        return prefixes[i+1];
      }
    }
    return null ;
  }

  // Private --------------------------------------------------------------------------------------------------------

  private String findPrefix(String namespaceURI)
  {
    String prefix = null ;
    // Scans newest first. A candidate prefix is rejected when a later pair rebinds it. With
    // [p,u1,p,u2], looking up u1 finds p shadowed and yields no prefix.
    for (int i = prefixes.length - 2 ; prefix == null && i >= 0 ; i -= 2) {
      if (prefixes[i+1].equals(namespaceURI)) {
        String candidatePrefix = prefixes[i];
        for (int j = prefixes.length - 2 ; candidatePrefix != null && j > i ; j -= 2) {
          if (prefixes[j].equals(candidatePrefix)) {
            candidatePrefix = null ;
          }
        }
        if (candidatePrefix != null) {
          prefix = candidatePrefix ;
        }
      }
    }
    if (prefix == null) {
      // The xml prefix needs no declaration. Any other unbound uri throws.
      if (XML_NAMESPACE_URI.equals(namespaceURI)) {
        prefix = "xml" ;
      }
      else {
        throw new XmlException("Undeclared namespace: " + namespaceURI) ;
      }
    }
    return prefix ;
  }

  private boolean empty(String s)
  {
    return null == s || 0 == s.length() ;
  }


  // Member Variables -----------------------------------------------------------------------------------------------

  private String[] prefixes = new String[0] ;

  private ArrayList prefixesStack = new ArrayList() ;

  private ArrayList newPrefixes = null ;

  private ArrayList newPrefixesStack = new ArrayList() ;
}
