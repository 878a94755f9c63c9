package com.coremedia.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FiltersTest {

  @Test
  public void mutableAttributesAddReplaceRemove() {
    MutableAttributes atts = MarkupFactory.newAttributes().add("a", "1").add("b", "2").add("a", "3")
        .add("urn:n", "c", "n:c", "CDATA", "4");
    assertEquals(3, atts.getLength());
    assertEquals("3", atts.getValue("a"));
    atts.remove("b");
    atts.remove("urn:n", "c");
    assertEquals(1, atts.getLength());
    atts.remove("", "a");
    assertEquals(0, atts.getLength());
  }
}
