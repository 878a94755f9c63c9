/*
 * Splits each block of character data into the stretches a regex matches and the stretches between
 * them, and hands each stretch in order to handleMatch or handleNonMatch. By default both forward
 * the text unchanged downstream through passOn, and subclasses override those two hooks to alter
 * or drop text. The regex runs over a view of the caller's array without copying it.
 */
package com.coremedia.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Character data is matched against a regex
 * {@link java.util.regex.Pattern}.
 */
public class CharacterFilter extends Filter {

  private Pattern pattern;

  protected CharacterFilter(Pattern pattern) {
    super();
    this.pattern = pattern;
  }

  public Pattern getPattern() {
    return pattern;
  }

  public void setPattern(Pattern pattern) {
    this.pattern = pattern;
  }

  /**
   * Characters are checked against a regex.
   */
  public void characters(char[] chars, int off, int len) throws SAXException {

    // Matching is done per call, so text that a parser delivers in several characters calls is
    // searched piece by piece.
    Matcher matcher = pattern.matcher(new CharArrayCharSequence(chars, off, len));

    int lastEnd = 0;

    while (matcher.find()) {
      int start = matcher.start();
      int end = matcher.end();

      int nonMatchLength = start - lastEnd;
      if (nonMatchLength > 0) {
        // Matcher offsets are relative to the slice, hence off is added; e.g. "a1b" with \d at off
        // 0 gives non-match "a" (0,1), match "1" (1,1), then the tail "b" (2,1) below.
        handleNonMatch(chars, off + lastEnd, nonMatchLength);
      }
      handleMatch(chars, off + start, end - start);
      lastEnd = end;
    }

    int nonMatchLength = len - lastEnd;
    if (nonMatchLength > 0) {
      handleNonMatch(chars, off + lastEnd, nonMatchLength);
    }
    
  }

  protected final void passOn(char[] chars, int off, int len) throws SAXException {
    super.characters(chars, off, len);
  }
  
  protected void handleNonMatch(char[] chars, int off, int len) throws SAXException {
    passOn(chars, off, len);
  }
  
  protected void handleMatch(char[] chars, int off, int len) throws SAXException {
    passOn(chars, off, len);
  }
  
  private static class CharArrayCharSequence implements CharSequence {

    private final char[] chars;
    private final int off;
    private final int len;

    public CharArrayCharSequence(char[] chars, int off, int len) {
      this.chars = chars;
      this.off = off;
      this.len = len;
    }
    
    public int length() {
      return len;
    }

    public char charAt(int index) {
      return chars[off + index];
    }

    public CharSequence subSequence(int start, int end) {
      return new CharArrayCharSequence(chars, off + start, end - start);
    }
    
  }
  
}
