package com.coremedia.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Creates {@link Type} objects.
 */
public class Types {

  private Types() {
  }

  /**
   * The type named after the class. Its hierarchy names the class, then, level by level, the
   * classes it extends and the interfaces it implements, each once.
   */
  public static Type fromClass(Class clazz) {
    final String name = clazz.getName();
    LinkedHashSet names = new LinkedHashSet();
    List level = new ArrayList();
    level.add(clazz);
    while (!level.isEmpty()) {
      List next = new ArrayList();
      for (int i = 0; i < level.size(); i++) {
        Class c = (Class) level.get(i);
        names.add(c.getName());
        if (c.getSuperclass() != null) {
          next.add(c.getSuperclass());
        }
        for (int j = 0; j < c.getInterfaces().length; j++) {
          next.add(c.getInterfaces()[j]);
        }
      }
      level = next;
    }
    final List hierarchy = Collections.unmodifiableList(new ArrayList(names));
    return new Type() {
      public String getName() {
        return name;
      }

      public List getHierarchy() {
        return hierarchy;
      }
    };
  }
}
