package com.google.appengine.repackaged.com.google.common.flags;

/** Thrown when a flag is written after its value has been read. */
public class IllegalFlagStateException extends IllegalStateException {
  /**
   * Declared so the serialized form does not depend on a computed id.
   */
  private static final long serialVersionUID = 1L;
}
