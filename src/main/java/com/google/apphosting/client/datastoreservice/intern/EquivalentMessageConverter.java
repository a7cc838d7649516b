/*
 * Turns a protobuf message into another message type by serializing it and parsing those bytes
 * with the other type's parser, in either direction. create pairs the two parsers. doForward
 * parses with the second parser and doBackward with the first, and both go through reparse.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.base.Converter;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;

/**
 * Converts between two messages with the same field numbers and types by parsing the bytes of one
 * with the parser of the other.
 */
final class EquivalentMessageConverter<A extends MessageLite, B extends MessageLite>
    extends Converter<A, B> {

  private final Parser<A> parserA;
  private final Parser<B> parserB;

  private EquivalentMessageConverter(Parser<A> parserA, Parser<B> parserB) {
    this.parserA = parserA;
    this.parserB = parserB;
  }

  public static <A extends MessageLite, B extends MessageLite> Converter<A, B> create(
      Parser<A> parserA, Parser<B> parserB) {
    return new EquivalentMessageConverter<>(parserA, parserB);
  }

  @Override
  protected B doForward(A message) {
    return reparse(message, parserB);
  }

  @Override
  protected A doBackward(B message) {
    return reparse(message, parserA);
  }

  private static <T> T reparse(MessageLite message, Parser<T> parser) {
    try {
      // Converter's doForward and doBackward declare no checked exceptions, so a parse failure is
      // rethrown as IllegalArgumentException, with the source class named in the message.
      return parser.parseFrom(message.toByteString());
    } catch (InvalidProtocolBufferException exception) {
      throw new IllegalArgumentException(
          "The " + message.getClass() + " message could not be parsed as its equivalent.",
          exception);
    }
  }
}
