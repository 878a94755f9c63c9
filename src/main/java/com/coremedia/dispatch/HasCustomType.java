package com.coremedia.dispatch;

/**
 * An object that names its own {@link Type} instead of being typed by its class.
 */
public interface HasCustomType {
  public Type getCustomType();
}
