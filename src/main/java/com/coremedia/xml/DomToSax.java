/*
 * Walks a DOM node and its descendants depth first and reports them to a ContentHandler as one SAX
 * document. Namespace declarations found as xmlns attributes become prefix-mapping events and are
 * also fed to a NamespaceHelper, which supplies URIs for nodes the DOM built without one.
 * Declarations on the ancestors of the starting node are replayed outermost first before
 * startDocument and ended innermost first after endDocument, so prefixes used inside a subtree
 * stay bound.
 */
package com.coremedia.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

class DomToSax {

  public static void convert(Node node, ContentHandler ch) throws SAXException {
    NamespaceHelper namespaceHelper = new NamespaceHelper();

    // Starting from the parent leaves the node's own declarations to traverse, which reports them
    // around its element.
    handleNamespaces(node.getParentNode(), ch, namespaceHelper, true, true);
    ch.startDocument();
    traverse(node, ch, namespaceHelper);
    ch.endDocument();
    handleNamespaces(node.getParentNode(), ch, namespaceHelper, true, false);
  }

  private static void traverse(Node node, ContentHandler ch, NamespaceHelper namespaceHelper) throws SAXException {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE: {
        // The element's declarations open before startElement and close after endElement, the
        // order SAX uses.
        handleNamespaces(node, ch, namespaceHelper, false, true);

        String[] names = completeNames(node, namespaceHelper);
        // SAX reports no namespace as the empty string, not null.
        String saxUri = nullToEmpty(names[0]);
        String localName = names[1];
        String qName = names[2];

        ch.startElement(saxUri, localName, qName, atts(node.getAttributes(), namespaceHelper));

        traverseChildren(node, ch, namespaceHelper);

        ch.endElement(saxUri, localName, qName);
        handleNamespaces(node, ch, namespaceHelper, false, false);
        break;
      }
      // Only elements, text, CDATA and document or fragment containers produce events; comments,
      // processing instructions and other node types are dropped.
      case Node.TEXT_NODE: // fall through
      case Node.CDATA_SECTION_NODE: {
        char[] data = ((CharacterData) node).getData().toCharArray();
        ch.characters(data, 0, data.length);
        break;
      }
      case Node.DOCUMENT_FRAGMENT_NODE: // fall through
      case Node.DOCUMENT_NODE: {
        traverseChildren(node, ch, namespaceHelper);
        break;
      }
    }
  }

  private static String[] completeNames(Node node, NamespaceHelper namespaceHelper) {
    String uri = node.getNamespaceURI();
    String qName = node.getNodeName();
    String localName = node.getLocalName();

    if (qName == null)
      qName = localName;
    // Nodes created without namespace support have a null local name and URI; both are then
    // derived from the qualified name, e.g. "x:item" gives local name "item" and the URI
    // namespaceHelper returns for it.
    if (qName != null && (localName == null || uri == null)) {
      int colon = qName.indexOf(':');
      if (localName == null)
        localName = colon < 0 ? qName : qName.substring(colon + 1);
      if (uri == null)
        uri = namespaceHelper.getUri(qName);
    }
    return new String[]{uri, localName, qName};
  }

  private static void traverseChildren(Node node, ContentHandler ch, NamespaceHelper namespaceHelper) throws SAXException {
    NodeList childNodes = node.getChildNodes();
    for (int i = 0, length = childNodes.getLength(); i < length; i++) {
      traverse(childNodes.item(i), ch, namespaceHelper);
    }
  }

  private static Attributes atts(final NamedNodeMap attributes, final NamespaceHelper namespaceHelper) {

    // A live view on the DOM attribute map: names are resolved through namespaceHelper on every
    // call, xmlns attributes are included, every type is CDATA, and lookups by name throw, so
    // consumers must read by index.
    return new Attributes() {
      public int getLength() {
        return attributes.getLength();
      }

      public String getURI(int index) {
        return nullToEmpty(completeNames(attr(index), namespaceHelper)[0]);
      }

      public String getLocalName(int index) {
        return completeNames(attr(index), namespaceHelper)[1];
      }

      public String getQName(int index) {
        return completeNames(attr(index), namespaceHelper)[2];
      }

      public String getType(int index) {
        return "CDATA";
      }

      public String getValue(int index) {
        return attr(index).getValue();
      }

      public int getIndex(String uri, String localName) {
        throw new UnsupportedOperationException("getIndex");
      }

      public int getIndex(String qName) {
        throw new UnsupportedOperationException("getIndex");
      }

      public String getType(String uri, String localName) {
        throw new UnsupportedOperationException("getType");
      }

      public String getType(String qName) {
        throw new UnsupportedOperationException("getType");
      }

      public String getValue(String uri, String localName) {
        throw new UnsupportedOperationException("getValue");
      }

      public String getValue(String qName) {
        throw new UnsupportedOperationException("getValue");
      }

      private Attr attr(int index) {
        return ((Attr) attributes.item(index));
      }
    };
  }

  private static String nullToEmpty(String str) {
    return str == null ? "" : str;
  }

  private static void handleNamespaces(Node node, ContentHandler ch, NamespaceHelper namespaceHelper, boolean recurse, boolean start) throws SAXException {
    if (node instanceof Element) {
      if (recurse && start) {
        handleNamespaces(node.getParentNode(), ch, namespaceHelper, true, start);
      }
      // Popping before the element's mappings are ended and pushing after they are started keeps
      // the helper's levels paired with each element.
      if (!start) {
        namespaceHelper.popPrefixes();
      }
      NamedNodeMap attributes = node.getAttributes();
      if (attributes != null) {
        for (int i = 0, length = attributes.getLength(); i < length; i++) {
          Attr attr = (Attr) attributes.item(i);
          String name = attr.getName();
          // xmlns gives the default prefix "", xmlns:p gives p, and any other attribute gives null
          // and is no declaration.
          String prefix = name.equals("xmlns") ? "" : (name.startsWith("xmlns:") ? name.substring(6) : null);
          if (prefix != null) {
            String value = attr.getValue();
            if (start) {
              ch.startPrefixMapping(prefix, value);
              namespaceHelper.startPrefixMapping(prefix, value);
            } else {
              namespaceHelper.endPrefixMapping(prefix);
              ch.endPrefixMapping(prefix);
            }
          }
        }
      }
      if (start) {
        namespaceHelper.pushPrefixes();
      }
      if (recurse && !start) {
        handleNamespaces(node.getParentNode(), ch, namespaceHelper, true, start);
      }
    }
  }

}
