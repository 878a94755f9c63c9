package com.coremedia.dispatch;

import java.util.List;

/**
 * A named type and its generalization hierarchy.
 */
public interface Type {
  public String getName();

  /**
   * The names of this type and its more general types, this type's own name first.
   */
  public List/*<String>*/ getHierarchy();
}
