// Stand-in for the old protocol-message runtime, written from its callers (ErrorPb).
package com.google.appengine.repackaged.com.google.io.protocol;

import java.util.Arrays;

/**
 * Writes a message into a byte array sized up front, growing it if the size was too small.
 */
public class ProtocolSink {

  private byte[] buffer;
  private int position;

  public ProtocolSink(int capacity) {
    buffer = new byte[capacity];
  }

  /**
   * Writes the value as an unsigned varint of at most five bytes.
   */
  public void putVarInt(int value) {
    while ((value & ~0x7f) != 0) {
      putByte((value & 0x7f) | 0x80);
      value >>>= 7;
    }
    putByte(value);
  }

  /**
   * Writes the bytes unchanged.
   */
  public void putRawBytes(byte[] bytes) {
    ensureCapacity(bytes.length);
    System.arraycopy(bytes, 0, buffer, position, bytes.length);
    position += bytes.length;
  }

  /**
   * Returns the bytes written so far.
   */
  public byte[] toByteArray() {
    return Arrays.copyOf(buffer, position);
  }

  private void putByte(int b) {
    ensureCapacity(1);
    buffer[position++] = (byte) b;
  }

  private void ensureCapacity(int more) {
    if (buffer.length - position < more) {
      buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + more));
    }
  }
}
