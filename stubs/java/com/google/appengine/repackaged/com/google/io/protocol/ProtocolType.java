// Stand-in for the old protocol-message runtime, written from its callers (ErrorPb).
package com.google.appengine.repackaged.com.google.io.protocol;

/**
 * Describes a message type: its class and the type information the generated code gives.
 */
public final class ProtocolType {

  private final Class<?> messageClass;
  private final String typeInfo;

  private ProtocolType(Class<?> messageClass, String typeInfo) {
    this.messageClass = messageClass;
    this.typeInfo = typeInfo;
  }

  /**
   * Returns the type of the given message class.
   */
  public static ProtocolType newProtocolType(Class<?> messageClass, String typeInfo) {
    return new ProtocolType(messageClass, typeInfo);
  }
}
