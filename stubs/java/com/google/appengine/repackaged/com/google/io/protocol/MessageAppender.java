// Stand-in for the old protocol-message runtime, written from its callers (ErrorPb).
package com.google.appengine.repackaged.com.google.io.protocol;

/**
 * Receives fields as a tag and the raw bytes that follow it.
 */
public interface MessageAppender {

  /**
   * Appends one field: its tag and the bytes that followed the tag on the wire.
   */
  void putBytes(int tag, byte[] bytes);
}
