package com.google.appengine.repackaged.com.google.common.flags;

/** Thrown when a flag's string value cannot be parsed into the flag's type. */
public class InvalidFlagValueException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Checked, so callers that set flags from strings must handle it.
   */
  public InvalidFlagValueException(String message) {
    super(message);
  }
}
