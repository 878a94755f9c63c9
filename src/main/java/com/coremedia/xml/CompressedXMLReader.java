/*
 * Replays a markup's encoded chars as SAX events, so code that expects an XMLReader can read the
 * markup without parsing text. Each parse call ignores its argument, builds a Decoder over the
 * markup's encoded chars and sends the events to the content handler set on this reader. The
 * content handler must therefore be set before parse is called. The entity resolver, DTD handler
 * and error handler are only stored and returned; parse never passes them on. Only two features
 * are known, each with one fixed value, and no properties are known.
 */
package com.coremedia.xml;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * XMLReader over a markup's encoded chars. Parsing ignores the input it is given and replays the
 * markup to the content handler set on this reader.
 */
class CompressedXMLReader implements XMLReader {

  /**
   * The markup whose encoded chars each parse call replays; it is read again on every call.
   */
  MarkupImpl markup;
  ContentHandler contentHandler;
  DTDHandler dtdHandler;
  EntityResolver entityResolver;
  ErrorHandler errorHandler;

  public CompressedXMLReader(MarkupImpl markup) {
    this.markup = markup;
  }

  /**
   * Only namespace processing without xmlns attributes is offered.
   */
  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    // Namespace processing is always reported as on, so events carry namespace URIs and local
    // names.
    if (MarkupFactory.NAMESPACES.equals(name)) {
      return true;
    }
    // Prefix reporting is always off, so xmlns attributes never appear among the attributes.
    if (MarkupFactory.NAMESPACE_PREFIXES.equals(name)) {
      return false;
    }
    throw new SAXNotRecognizedException(name);
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
    // Setting a feature to the value getFeature already reports does nothing. For example,
    // setFeature(NAMESPACES, false) compares true with false and throws SAXNotSupportedException.
    // Unknown names fail with SAXNotRecognizedException before any comparison, because getFeature
    // throws it.
    if (getFeature(name) != value) {
      throw new SAXNotSupportedException(name + " cannot be set to " + value);
    }
  }

  /**
   * No property name is recognized, so every lookup or assignment throws.
   */
  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    throw new SAXNotRecognizedException(name);
  }

  public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
    throw new SAXNotRecognizedException(name);
  }

  public void setEntityResolver(EntityResolver resolver) {
    entityResolver = resolver;
  }

  public EntityResolver getEntityResolver() {
    return entityResolver;
  }

  public void setDTDHandler(DTDHandler handler) {
    dtdHandler = handler;
  }

  public DTDHandler getDTDHandler() {
    return dtdHandler;
  }

  public void setContentHandler(ContentHandler handler) {
    contentHandler = handler;
  }

  public ContentHandler getContentHandler() {
    return contentHandler;
  }

  public void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  public void parse(InputSource input) throws IOException, SAXException {
    // A new Decoder is built on each call, so the same reader can be parsed repeatedly and gives
    // the same events each time.
    new Decoder(markup.encoded).decode(contentHandler);
  }

  public void parse(String systemId) throws IOException, SAXException {
    // The system id is not used: this delegates to the InputSource overload, which ignores its
    // input as well.
    parse((InputSource) null);
  }
}
