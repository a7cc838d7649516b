// Stand-in for the old protocol-message runtime, written from its callers (ErrorPb).
package com.google.appengine.repackaged.com.google.io.protocol;

import java.util.Arrays;

/**
 * Reads a message from a byte array: varints, and the raw bytes of a field by its tag.
 * Truncated or malformed data throws {@link IllegalArgumentException}.
 */
public class ProtocolSource {

  private final byte[] bytes;
  private int position;

  public ProtocolSource(byte[] bytes) {
    this.bytes = bytes;
  }

  public boolean hasRemaining() {
    return position < bytes.length;
  }

  /**
   * Reads a varint of up to ten bytes and returns its low 32 bits.
   */
  public int getVarInt() {
    int result = 0;
    for (int shift = 0; shift < 70; shift += 7) {
      int b = getByte();
      if (shift < 32) {
        result |= (b & 0x7f) << shift;
      }
      if ((b & 0x80) == 0) {
        return result;
      }
    }
    throw new IllegalArgumentException("Malformed varint");
  }

  /**
   * Reads the raw bytes that follow the given tag, as its wire type says: a varint, eight bytes,
   * a length and that many bytes, four bytes, or a group up to and including its end tag.
   */
  public byte[] getUninterpreted(int tag) {
    int start = position;
    skipField(tag);
    return Arrays.copyOfRange(bytes, start, position);
  }

  private void skipField(int tag) {
    switch (tag & 7) {
      case 0:
        getVarInt();
        break;
      case 1:
        skip(8);
        break;
      case 2:
        skip(getVarInt());
        break;
      case 3:
        int endTag = (tag & ~7) | 4;
        for (int t = getVarInt(); t != endTag; t = getVarInt()) {
          skipField(t);
        }
        break;
      case 5:
        skip(4);
        break;
      default:
        throw new IllegalArgumentException("Unexpected wire type in tag " + tag);
    }
  }

  private int getByte() {
    skip(1);
    return bytes[position - 1];
  }

  private void skip(int count) {
    if (count < 0 || count > bytes.length - position) {
      throw new IllegalArgumentException("Truncated data");
    }
    position += count;
  }
}
