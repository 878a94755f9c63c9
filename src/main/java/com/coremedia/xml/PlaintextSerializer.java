/*
 * Collects the text from SAX events into a line buffer and writes it to a PrintWriter wrapped
 * around the target Writer. Start and end tags become text only when their names are in the
 * translation maps, and characters can each be replaced through an optional map. Each newline
 * character, and endDocument, calls flush, which writes the buffer wrapped between the left and
 * right margins, indenting each output line by leftMargin spaces. A target must be set before text
 * is flushed.
 */
package com.coremedia.xml;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class converts XML content on a character-by-character basis into plain text,
 * breaking lines so that they fit between the left and the right margin.
 **/
public class PlaintextSerializer extends DefaultHandler implements ExtendedContentHandler
{
  // --> Constructors

  public PlaintextSerializer()
  {
    // Uses the default start-tag map, no end-tag map and no target.
    this(null) ;
  }

  private static Map defaultStartElementTranslationMap()
  {
    HashMap setm = new HashMap() ;
    setm.put("p",  "\n\n") ;
    setm.put("br", "\n")   ;
    setm.put("li", "\n")   ;
    setm.put("ul", "\n")   ;
    setm.put("td", " ")    ;
    return setm ;
  }

  public PlaintextSerializer(Writer target)
  {
    this(target, defaultStartElementTranslationMap(), null) ;
  }

  public PlaintextSerializer(Writer target,
                             Map startElementTranslationMap,
                             Map endElementTranslationMap)
  {
    setTarget(target) ;
    this.startElementTranslationMap = startElementTranslationMap ;
    this.endElementTranslationMap   = endElementTranslationMap ;
  }

  // --> 

  public Writer getTarget()
  {
    return this.target ;
  }

  public void setTarget(Writer target)
  {
    this.target = target ;
    if (null == target) {
      this.out = null ;
    } else {
      this.out = new PrintWriter(target) ;
    }
  }

  public void setRightMargin(int margin)
  {
    // A margin of zero or less turns wrapping off.
    rightMargin = margin <= 0 ?
    Integer.MAX_VALUE :
    margin ;
  }

  public void setLeftMargin(int margin)
  {
    leftMargin  = margin ;
  }

  /**
   * If characterTranslationMap is not null,
   * all characters are looked up in that map.
   * If a translation is found, that is used,
   * rather than the original character(s).
   **/
  public void setCharacterTranslationMap(Map characterTranslationMap)
  {
    this.characterTranslationMap = characterTranslationMap ;
  }

  public Map getStartElementTranslationMap()
  {
    return this.startElementTranslationMap ;
  }

  public Map getEndElementTranslationMap()
  {
    return this.endElementTranslationMap ;
  }

  // --> ContentHandler

  public void endDocument() throws SAXException
  {
    try {
      flush();
    }
    catch (IOException e) {
      throw new SAXException(e.getMessage(), e) ;
    }
  }


  // --> ContentHandler

  public void startElement(String namespaceURI,
                           String localName,
                           String qName,
                           Attributes atts)
               throws SAXException
  {
    // Elements without a namespace are matched by their qualified name, and elements in a
    // namespace by their local name.
    String name = "".equals(namespaceURI) ? qName : localName ;
    String translation = (String)startElementTranslationMap.get(name) ;
    if (null != translation) {
      write(translation) ;
    }
  }
  
  /**
   * Appends the string as it is, even if it holds newlines, and does not flush. flush later splits
   * the buffer at those newlines, so a translation such as "\n\n" for p ends up in the output as
   * line breaks.
   */
  protected void write(String s)
  {
    getLine().append(s) ;
  }

  protected StringBuffer getLine()
  {
    if (line == null) {
      line = new StringBuffer(128) ;
    }
    return line ;
  }

  protected void newline() throws SAXException
  {
    write('\n') ;
  }

  protected void write(char c) throws SAXException
  {
    try {
      if (c == '\n') {
        // A newline writes out the buffered line first and only then prints itself, so the newline
        // always follows the text that came before it.
        flush() ;
        out.print(c) ;
      }
      else {
        getLine().append(c) ;
      }
    }
    catch (IOException e) {
      throw new SAXException(e.getMessage(), e) ;
    }
  }

  public void flush() throws IOException
  {
    // Takes a copy of the buffer and clears it, so that the next line starts empty.
    String s = getLine().toString() ;
    getLine().setLength(0);

    final int n = s.length() ;
    int lineStart = 0 ;

    assert(0 <= leftMargin && leftMargin < rightMargin): "0 <= leftMargin && leftMargin < rightMargin" ;
    while (lineStart < n) {
      for (int col = 0 ; col < leftMargin ; col++) {
        out.print(' ') ;
      }

      // lineEnd includes the newline, which is written with the line but takes no width.
      int lineEnd = s.indexOf('\n', lineStart) ;
      int newline = 0 ;
      if (lineEnd < 0) { 
        lineEnd = n ;
      } else {
        lineEnd++ ;
        newline = 1 ;
      }
      // The width counts the left margin and the text but not the trailing newline. For example,
      // with leftMargin 2 and rightMargin 10, "hello world\n" gives 2+12-1 = 13, which is more
      // than 10, so the line is broken.
      if (leftMargin + lineEnd - newline - lineStart <= rightMargin) {
        // a whole line can be written
        out.write(s, lineStart, lineEnd - lineStart) ;
        lineStart = lineEnd ;
      } else {
        // In the example, breakPos starts at 8 and moves back to 6, just after the space. "hello "
        // is written, and on the next pass "world\n" has width 2+6 = 8, so it fits whole.
        int breakPos = lineStart + rightMargin - leftMargin ;
        while (breakPos > lineStart && ! permitsLineBreak(s.charAt(breakPos - 1))) {
          breakPos -- ;
        }
        // If the segment has no whitespace, it is cut at the full width, so every pass still moves
        // forward.
        if (breakPos == lineStart) {
          breakPos = lineStart + rightMargin - leftMargin ;
        }
        out.write(s, lineStart, breakPos - lineStart) ;
        out.write('\n') ;
        lineStart = breakPos ;
      }
    }
    out.flush() ;
    // PrintWriter keeps the target's errors to itself, so they are asked for here.
    if (out.checkError()) {
      // PrintWriter does not throw on write errors, so checkError is the only way a failure on the
      // target shows up here.
      throw new IOException("Writing to the target failed") ;
    }
  }

  protected boolean permitsLineBreak(char ch)
  {
    // Subclasses can override this to allow breaks after other characters, such as hyphens.
    return Character.isWhitespace(ch) ;
  }

  public void endElement(String namespaceURI, String localName, String qName)
               throws SAXException
  {
    String name = "".equals(namespaceURI) ? qName : localName ;
    String translation = null ;
    if (null != endElementTranslationMap) {
      // The end-tag map is optional. The default constructors leave it null, so end tags produce
      // no text.
      translation = (String)endElementTranslationMap.get(name) ;
    }
    if (null != translation) {
      write(translation) ;
    }
  }

  // --> ExtendedContentHandler

  public void raw(char[] chars, int start, int len) throws SAXException
  {
    characters(chars, start, len) ;
  }

  // --> ContentHandler

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    if (null == characterTranslationMap) {
      for (int pos = start ; pos < start + length ; pos++) {
        write(ch[pos]) ;
      }
    }
    else {
      for (int pos = start ; pos < start + length ; pos++) {
        char c = ch[pos] ;
        // Keys are Character objects. A translated string goes through write(String), so its
        // newlines are handled at the next flush and do not trigger one immediately.
        String translated = (String)characterTranslationMap.get(new Character(c)) ;
        if (translated == null) {
          write(c) ;
        }
        else {
          write(translated) ;
        }
      }
    }
  }

  // --> Data

  protected Map startElementTranslationMap = new HashMap(1) ;
  protected Map endElementTranslationMap   = new HashMap(1) ;
  protected StringBuffer line ;
  protected Map characterTranslationMap ;

  protected Writer target ;
  protected PrintWriter out ;
  /** The left border. Normally set to 0. */
  protected int leftMargin  = 0 ;
  /** The right border, default {@link Integer#MAX_VALUE}. */
  protected int rightMargin = Integer.MAX_VALUE ;
}
