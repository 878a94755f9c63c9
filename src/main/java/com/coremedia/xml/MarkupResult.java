package com.coremedia.xml;

import javax.xml.transform.sax.SAXResult;

/**
 * SAX result that collects the received events into a {@link Markup}.
 **/
public class MarkupResult extends SAXResult
{
  // Constructor ------------------------------------------------------------------------------------------------------

  /**
   * Creates a new instance of this class and initializes it with the default grammar
   * (or: no grammar, meaning the default).
   */
  public MarkupResult()
  {
    this(null);
  }

  /**
   * Creates a new instance of this class.
   * @param grammar the grammar of the created markup
   */
  public MarkupResult(String grammar)
  {
    this.grammar = grammar ;
    // The encoder field initializer has already run by this point, so the handler is never null.
    setHandler(encoder);
  }

  // Public ---------------------------------------------------------------------------------------------------------

  public Markup getMarkup()
  {
    // Each call creates a new MarkupImpl from the encoder's current output, with the grammar given
    // at construction.
    return new MarkupImpl(encoder.encoded(), grammar) ;
  }

  // Member Variables -------------------------------------------------------------------------------------------------

  Encoder encoder = new Encoder() ;
  String grammar ;
}
