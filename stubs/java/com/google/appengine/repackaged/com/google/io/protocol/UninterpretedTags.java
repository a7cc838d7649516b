// Stand-in for the old protocol-message runtime, written from its callers (ErrorPb).
package com.google.appengine.repackaged.com.google.io.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fields a message does not know: each tag with its raw bytes, kept in the order they came
 * (a repeated tag is kept each time) and written back unchanged.
 */
public class UninterpretedTags implements MessageAppender, Serializable {

  private static final long serialVersionUID = 1L;

  private final List<Integer> tags = new ArrayList<>();
  private final List<byte[]> values = new ArrayList<>();

  @Override
  public void putBytes(int tag, byte[] bytes) {
    tags.add(tag);
    values.add(bytes);
  }

  /**
   * Appends all the fields of {@code other}.
   */
  public void putAll(UninterpretedTags other) {
    tags.addAll(other.tags);
    values.addAll(other.values);
  }

  public boolean isEmpty() {
    return tags.isEmpty();
  }

  /**
   * Writes each tag as a varint followed by its bytes.
   */
  public void put(ProtocolSink sink) {
    for (int i = 0; i < tags.size(); i++) {
      sink.putVarInt(tags.get(i));
      sink.putRawBytes(values.get(i));
    }
  }

  /**
   * Returns the exact number of bytes {@link #put} writes.
   */
  public int encodingSize() {
    int size = 0;
    for (int i = 0; i < tags.size(); i++) {
      int tag = tags.get(i);
      size += values.get(i).length + 1;
      while ((tag >>>= 7) != 0) {
        size++;
      }
    }
    return size;
  }

  /**
   * Returns an upper bound of the bytes {@link #put} writes, counting five bytes a tag.
   */
  public int maxEncodingSize() {
    int size = 5 * tags.size();
    for (byte[] value : values) {
      size += value.length;
    }
    return size;
  }

  @Override
  public int hashCode() {
    int hash = tags.hashCode();
    for (byte[] value : values) {
      hash = hash * 31 + Arrays.hashCode(value);
    }
    return hash;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UninterpretedTags)) {
      return false;
    }
    UninterpretedTags that = (UninterpretedTags) o;
    if (!tags.equals(that.tags)) {
      return false;
    }
    for (int i = 0; i < values.size(); i++) {
      if (!Arrays.equals(values.get(i), that.values.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns whether both hold the same fields, null counting as empty.
   */
  public static boolean equivalent(UninterpretedTags a, UninterpretedTags b) {
    if (a == null || a.isEmpty()) {
      return b == null || b.isEmpty();
    }
    return a.equals(b);
  }
}
