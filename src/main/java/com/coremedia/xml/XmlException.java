package com.coremedia.xml;

/**
 * Unchecked exception for failures while parsing, transforming or writing markup.
 */
public class XmlException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public XmlException(String message) {
    super(message);
  }

  public XmlException(Throwable cause) {
    super(cause);
  }

  public XmlException(String message, Throwable cause) {
    super(message, cause);
  }
}
