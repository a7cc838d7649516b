// Stand-in for the old protocol-message runtime, written from its callers (ErrorPb).
package com.google.appengine.repackaged.com.google.io.protocol;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import java.io.Serializable;

/**
 * Base of the generated messages: the members they implement, freezing, and writing and reading
 * their bytes.
 */
public abstract class ProtocolMessage<T extends ProtocolMessage<T>> implements Serializable {

  private static final long serialVersionUID = 1L;

  private transient boolean frozen;

  public abstract T mergeFrom(T that);

  public abstract boolean equalsIgnoreUninterpreted(T that);

  public abstract boolean equals(T that);

  public abstract boolean equals(T that, boolean ignoreUninterpreted);

  public abstract boolean isInitialized();

  public abstract int encodingSize();

  public abstract int maxEncodingSize();

  public abstract MessageAppender getMessageAppender();

  protected abstract T internalClear();

  public abstract T newInstance();

  public abstract ProtocolType getProtocolType();

  protected abstract FieldAccessorTable internalGetFieldAccessorTable();

  public abstract void outputTo(ProtocolSink sink);

  /**
   * Reads fields from the source; returns false on data the message refuses.
   */
  public abstract boolean merge(ProtocolSource source);

  public abstract T getDefaultInstanceForType();

  public abstract Parser<T> getParserForType();

  public T freeze() {
    frozen = true;
    return self();
  }

  public T unfreeze() {
    frozen = false;
    return self();
  }

  public boolean isFrozen() {
    return frozen;
  }

  protected void makeImmutable() {
    frozen = true;
  }

  /**
   * Returns the encoded message.
   */
  public byte[] toByteArray() {
    ProtocolSink sink = new ProtocolSink(encodingSize());
    outputTo(sink);
    return sink.toByteArray();
  }

  /**
   * Replaces the contents with the message encoded in {@code bytes}; returns false if they are
   * not a valid encoding. A frozen message refuses.
   */
  public boolean parseFrom(byte[] bytes) {
    if (isFrozen()) {
      ProtocolSupport.unsupportedOperation();
    }
    internalClear();
    try {
      return merge(new ProtocolSource(bytes));
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  private T self() {
    return (T) this;
  }

  /**
   * Finds the protobuf descriptor of a message class in the descriptor class named by the
   * generated code. The protocol type is accepted for the callers and not needed.
   */
  public static class FieldAccessorTable {

    private final Class<?> messageClass;
    private final String descriptorClassName;
    private final int index;
    private volatile Descriptors.Descriptor descriptor;

    public FieldAccessorTable(
        Class<?> messageClass, ProtocolType type, String descriptorClassName, int index) {
      this.messageClass = messageClass;
      this.descriptorClassName = descriptorClassName;
      this.index = index;
    }

    /**
     * Returns message type {@code index} of the file descriptor held in the public static field
     * {@code descriptor} of the named class.
     */
    public Descriptors.Descriptor getDescriptor() {
      Descriptors.Descriptor result = descriptor;
      if (result == null) {
        try {
          Class<?> holder =
              Class.forName(descriptorClassName, true, messageClass.getClassLoader());
          Descriptors.FileDescriptor file =
              (Descriptors.FileDescriptor) holder.getField("descriptor").get(null);
          result = file.getMessageTypes().get(index);
        } catch (ReflectiveOperationException | RuntimeException e) {
          throw new IllegalStateException(
              "No message type " + index + " in " + descriptorClassName + ".descriptor", e);
        }
        descriptor = result;
      }
      return result;
    }
  }
}
