// Stand-in for the old protocol-message runtime, written from its callers (ErrorPb).
package com.google.appengine.repackaged.com.google.io.protocol;

/**
 * Helpers shared by the generated messages.
 */
public final class ProtocolSupport {

  private ProtocolSupport() {}

  /**
   * Refuses an operation the message does not allow, such as changing a frozen message.
   */
  public static void unsupportedOperation() {
    throw new UnsupportedOperationException();
  }
}
