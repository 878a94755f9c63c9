package com.coremedia.xml;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Makes defaultNamespace the default namespace of the output. Element names in it lose their
 * prefix, and declarations binding a prefix to it are dropped. Attributes in it keep their prefix,
 * declared again on their element.
 */
public class DefaultNamespaceFilter extends Filter {

  private final String defaultNamespace;
  /**
   * Number of in-scope declarations of the empty prefix for another URI. While this is above zero,
   * unprefixed names would bind to that other URI.
   */
  private int defaultNamespaceOverridden;

  /**
   * Holds alternating prefix and Boolean entries, one pair per open mapping. The Boolean tells
   * endPrefixMapping whether the start was suppressed.
   */
  private final LinkedList/* <String> */filtered;

  /**
   * Per open element, the prefixes declared again for its attributes in defaultNamespace.
   */
  private final LinkedList/* <LinkedList> */attributePrefixes = new LinkedList();

  /**
   * @param defaultNamespace
   * @throw IllegalArgumentException is defaultNamespace is null or empty string
   */
  public DefaultNamespaceFilter(String defaultNamespace) {
    filtered = new LinkedList();

    if (defaultNamespace == null || "".equals(defaultNamespace)) {
      throw new IllegalArgumentException(
                                         "defaultNamespace URI is null or empty string");
    }

    this.defaultNamespace = defaultNamespace;
  }

  public void startDocument() throws SAXException {
    // Declared before startDocument and ended after endDocument so that it encloses the whole
    // document.
    super.startPrefixMapping("", defaultNamespace);
    super.startDocument();
  }

  public void endDocument() throws SAXException {
    super.endDocument();
    super.endPrefixMapping("");
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    boolean filter = defaultNamespace.equals(uri);

    filtered.add(prefix);
    filtered.add(filter ? Boolean.TRUE : Boolean.FALSE);

    if (filter) {
      return;
    }

    if ("".equals(prefix)) {
      defaultNamespaceOverridden++;
    }

    super.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    // lastIndexOf picks the innermost open mapping when a prefix is declared again in nested
    // scopes.
    int i = filtered.lastIndexOf(prefix);
    boolean filter = ((Boolean) filtered.get(i + 1)).booleanValue();

    // Both entries are removed at i because the list shifts left after the first removal.
    filtered.remove(i);
    filtered.remove(i);

    if (filter) {
      return;
    }

    super.endPrefixMapping(prefix);

    if ("".equals(prefix)) {
      defaultNamespaceOverridden--;
    }
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes atts) throws SAXException {
    if (defaultNamespace.equals(uri)) {
      // Throws before an unprefixed name is emitted where another default namespace is in scope.
      detectCollision();
      qName = localName;
    }

    atts = rewriteAttributes(atts);

    super.startElement(uri, localName, qName, atts);
  }

  public void endElement(String uri, String localName, String qName)
          throws SAXException {
    if (defaultNamespace.equals(uri)) {
      qName = localName;
    }

    super.endElement(uri, localName, qName);

    LinkedList prefixes = (LinkedList) attributePrefixes.removeLast();
    for (int i = 0; i < prefixes.size(); i++) {
      super.endPrefixMapping((String) prefixes.get(i));
    }
  }

  /**
   * Attributes keep their prefix, since an unprefixed attribute has no namespace. The dropped
   * declaration of a prefix in defaultNamespace is made again around the element, and endElement
   * ends it. atts is returned as is.
   */
  private Attributes rewriteAttributes(Attributes atts) throws SAXException {
    LinkedList prefixes = new LinkedList();

    for (int i = 0; i < atts.getLength(); i++) {
      String uri = atts.getURI(i);
      String qName = atts.getQName(i);
      String prefix = qName.substring(0, Math.max(qName.indexOf(':'), 0));

      if (defaultNamespace.equals(uri) && prefix.length() > 0 && !prefixes.contains(prefix)) {
        prefixes.add(prefix);
        super.startPrefixMapping(prefix, uri);
      }
    }

    attributePrefixes.addLast(prefixes);
    return atts;
  }

  private void detectCollision() {
    if (defaultNamespaceOverridden > 0) {
      throw new IllegalStateException(
                                      "Unable to set "
                                              + defaultNamespace
                                              + " as default namespace because there's another default namespace declaration and a node of the new default namespace is below that declaration.");
    }
  }

}
