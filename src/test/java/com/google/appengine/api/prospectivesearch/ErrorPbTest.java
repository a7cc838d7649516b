/*
 * Checks ErrorPb.Error against raw wire bytes. Fields the message does not interpret must survive
 * a parse and a rewrite byte for byte, and must count in encodingSize, equals and hashCode. The
 * tests also cover the frozen default instance, rejection of malformed input, and the mapping from
 * numbers to ErrorCode constants.
 */
package com.google.appengine.api.prospectivesearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.appengine.api.prospectivesearch.ErrorPb.Error;
import com.google.appengine.api.prospectivesearch.ErrorPb.Error.ErrorCode;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

/**
 * Tests {@link ErrorPb.Error} on the stand-in protocol-message runtime.
 */
@RunWith(JUnit4.class)
public class ErrorPbTest {

  /** Unknown fields 1 to 5: varint, fixed64, length-delimited, group holding a varint, fixed32. */
  private static final byte[] UNKNOWN = {
    0x08, (byte) 0x96, 0x01,
    0x11, 1, 2, 3, 4, 5, 6, 7, 8,
    0x1a, 2, 'h', 'i',
    0x23, 0x08, 7, 0x24,
    0x2d, 1, 2, 3, 4
  };

  @Test
  public void unknownFieldsAreWrittenBackUnchanged() throws Exception {
    Error error = Error.PARSER.parseFrom(UNKNOWN);
    assertArrayEquals(UNKNOWN, error.toByteArray());
    assertEquals(UNKNOWN.length, error.encodingSize());
  }

  @Test
  public void equalsAndHashCodeFollowUnknownFields() throws Exception {
    Error error = Error.PARSER.parseFrom(UNKNOWN);
    Error same = Error.PARSER.parseFrom(UNKNOWN);
    // other is parsed from different bytes, so it must differ from error both in equals and, in
    // this test, in hashCode.
    Error other = Error.PARSER.parseFrom(new byte[] {0x08, 1});
    assertTrue(error.equals(same));
    assertEquals(error.hashCode(), same.hashCode());
    assertFalse(error.equals(other));
    assertNotEquals(error.hashCode(), other.hashCode());
    assertTrue(error.equalsIgnoreUninterpreted(other));
    // Empty input gives a message equal to the default instance, with the same hash code.
    Error empty = Error.PARSER.parseFrom(new byte[0]);
    assertEquals(Error.getDefaultInstance(), empty);
    assertEquals(Error.getDefaultInstance().hashCode(), empty.hashCode());
  }

  @Test
  public void defaultInstanceIsFrozen() {
    // The shared default instance must refuse both merging and parsing into it, so nobody can
    // change the value that every getDefaultInstance caller sees.
    Error defaultInstance = Error.getDefaultInstance();
    assertThrows(UnsupportedOperationException.class, () -> defaultInstance.mergeFrom(new Error()));
    assertThrows(UnsupportedOperationException.class, () -> defaultInstance.parseFrom(UNKNOWN));
  }

  @Test
  public void badBytesAreParseErrors() {
    // Each array is malformed in a different way, and each must raise
    // InvalidProtocolBufferException rather than return a message.
    byte[][] bad = {
      {0x00}, {0x08, 1, 0x00}, {0x08, (byte) 0x80}, {0x1a, 5, 'h'}, {0x11, 1, 2}, {0x23, 0x08, 7}
    };
    for (byte[] bytes : bad) {
      assertThrows(InvalidProtocolBufferException.class, () -> Error.PARSER.parseFrom(bytes));
    }
  }

  @Test
  public void descriptorAndErrorCodes() {
    assertEquals("Error", Error.getDescriptor().getName());
    assertEquals(ErrorCode.BAD_REQUEST, ErrorCode.valueOf(1));
    assertEquals(ErrorCode.INTERNAL_ERROR, ErrorCode.valueOf(2));
    // Numbers with no ErrorCode constant, here 0 and 3, give null from valueOf rather than an
    // exception.
    assertNull(ErrorCode.valueOf(0));
    assertNull(ErrorCode.valueOf(3));
  }
}
