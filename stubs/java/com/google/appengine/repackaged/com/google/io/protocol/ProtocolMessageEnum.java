// Stand-in for the old protocol-message runtime, written from its callers (ErrorPb).
package com.google.appengine.repackaged.com.google.io.protocol;

/**
 * An enum of a protocol message, each constant with its number on the wire.
 */
public interface ProtocolMessageEnum {

  /**
   * Returns the number of this constant.
   */
  int getValue();
}
