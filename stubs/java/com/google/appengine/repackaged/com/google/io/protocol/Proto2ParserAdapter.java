// Stand-in for the old protocol-message runtime, written from its callers (ErrorPb).
package com.google.appengine.repackaged.com.google.io.protocol;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedInputStream;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistryLite;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A protobuf {@link Parser} for protocol messages: every input is read into bytes and given to
 * {@link ProtocolMessage#parseFrom(byte[])} of a new instance. Extension registries are ignored,
 * and partial parses are the same as full ones.
 */
public class Proto2ParserAdapter<T extends ProtocolMessage<T>> implements Parser<T> {

  private final T defaultInstance;

  public Proto2ParserAdapter(T defaultInstance) {
    this.defaultInstance = defaultInstance;
  }

  private T parse(byte[] bytes) throws InvalidProtocolBufferException {
    T message = defaultInstance.newInstance();
    if (!message.parseFrom(bytes)) {
      throw new InvalidProtocolBufferException(
          "Invalid " + message.getClass().getName() + " message");
    }
    return message;
  }

  @Override
  public T parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      while (!input.isAtEnd()) {
        bytes.write(input.readRawByte());
      }
    } catch (IOException e) {
      throw asInvalid(e);
    }
    return parse(bytes.toByteArray());
  }

  @Override
  public T parsePartialDelimitedFrom(InputStream input, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    byte[] bytes;
    try {
      int first = input.read();
      if (first == -1) {
        return null;
      }
      int size = CodedInputStream.readRawVarint32(first, input);
      if (size < 0) {
        throw new InvalidProtocolBufferException("Negative message size " + size);
      }
      bytes = new byte[size];
      new DataInputStream(input).readFully(bytes);
    } catch (IOException e) {
      throw asInvalid(e);
    }
    return parse(bytes);
  }

  @Override
  public T parsePartialFrom(byte[] data, int off, int len, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parse(Arrays.copyOfRange(data, off, off + len));
  }

  @Override
  public T parsePartialFrom(ByteString data, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parse(data.toByteArray());
  }

  @Override
  public T parsePartialFrom(InputStream input, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parsePartialFrom(CodedInputStream.newInstance(input), registry);
  }

  @Override
  public T parseFrom(ByteBuffer data, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parsePartialFrom(CodedInputStream.newInstance(data), registry);
  }

  @Override
  public T parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
    return parseFrom(data, null);
  }

  @Override
  public T parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
    return parsePartialFrom(input, null);
  }

  @Override
  public T parseFrom(CodedInputStream input, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parsePartialFrom(input, registry);
  }

  @Override
  public T parsePartialFrom(CodedInputStream input) throws InvalidProtocolBufferException {
    return parsePartialFrom(input, null);
  }

  @Override
  public T parseFrom(ByteString data) throws InvalidProtocolBufferException {
    return parsePartialFrom(data, null);
  }

  @Override
  public T parseFrom(ByteString data, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parsePartialFrom(data, registry);
  }

  @Override
  public T parsePartialFrom(ByteString data) throws InvalidProtocolBufferException {
    return parsePartialFrom(data, null);
  }

  @Override
  public T parseFrom(byte[] data, int off, int len) throws InvalidProtocolBufferException {
    return parsePartialFrom(data, off, len, null);
  }

  @Override
  public T parseFrom(byte[] data, int off, int len, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parsePartialFrom(data, off, len, registry);
  }

  @Override
  public T parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return parse(data);
  }

  @Override
  public T parseFrom(byte[] data, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parse(data);
  }

  @Override
  public T parsePartialFrom(byte[] data, int off, int len) throws InvalidProtocolBufferException {
    return parsePartialFrom(data, off, len, null);
  }

  @Override
  public T parsePartialFrom(byte[] data) throws InvalidProtocolBufferException {
    return parse(data);
  }

  @Override
  public T parsePartialFrom(byte[] data, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parse(data);
  }

  @Override
  public T parseFrom(InputStream input) throws InvalidProtocolBufferException {
    return parsePartialFrom(input, null);
  }

  @Override
  public T parseFrom(InputStream input, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parsePartialFrom(input, registry);
  }

  @Override
  public T parsePartialFrom(InputStream input) throws InvalidProtocolBufferException {
    return parsePartialFrom(input, null);
  }

  @Override
  public T parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
    return parsePartialDelimitedFrom(input, null);
  }

  @Override
  public T parseDelimitedFrom(InputStream input, ExtensionRegistryLite registry)
      throws InvalidProtocolBufferException {
    return parsePartialDelimitedFrom(input, registry);
  }

  @Override
  public T parsePartialDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
    return parsePartialDelimitedFrom(input, null);
  }

  private static InvalidProtocolBufferException asInvalid(IOException e) {
    return e instanceof InvalidProtocolBufferException
        ? (InvalidProtocolBufferException) e
        : new InvalidProtocolBufferException(e);
  }
}
