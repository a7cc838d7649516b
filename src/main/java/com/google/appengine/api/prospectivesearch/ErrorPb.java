/*
 * Defines a protocol message type that declares no fields of its own, so every tag it parses is
 * kept in a lazily created UninterpretedTags store, and equality, hashing, sizing and output all
 * depend only on that store. A null store stands for "no tags", and each method treats null and
 * empty alike where it matters. A nested ErrorCode enum maps wire numbers to named codes. A frozen
 * shared default instance backs both getDefaultInstance and the PARSER used to build new
 * instances.
 */
package com.google.appengine.api.prospectivesearch;

import com.google.appengine.repackaged.com.google.io.protocol.MessageAppender;
import com.google.appengine.repackaged.com.google.io.protocol.Proto2ParserAdapter;
import com.google.appengine.repackaged.com.google.io.protocol.ProtocolMessage;
import com.google.appengine.repackaged.com.google.io.protocol.ProtocolMessageEnum;
import com.google.appengine.repackaged.com.google.io.protocol.ProtocolSink;
import com.google.appengine.repackaged.com.google.io.protocol.ProtocolSource;
import com.google.appengine.repackaged.com.google.io.protocol.ProtocolSupport;
import com.google.appengine.repackaged.com.google.io.protocol.ProtocolType;
import com.google.appengine.repackaged.com.google.io.protocol.UninterpretedTags;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.Parser;

import java.util.Arrays;

public class ErrorPb {

  private ErrorPb() {}

  public static class Error extends ProtocolMessage<Error> {

    @Override
    public Error mergeFrom(Error that) {
      // Merging a message into itself is rejected when assertions are enabled; only the other
      // message's uninterpreted tags are copied.
      assert that != this;

      if (that.uninterpreted != null) {
        getUninterpretedForWrite().putAll(that.uninterpreted);
      }

      return this;
    }

    @Override
    public boolean equalsIgnoreUninterpreted(Error that) {
      return equals(that, true);
    }

    @Override
    public boolean equals(Error that) {
      return equals(that, false);
    }

    @Override
    public boolean equals(Error that, boolean ignoreUninterpreted) {
      if (that == null) {
        return false;
      }

      if (that == this) {
        return true;
      }

      // With ignoreUninterpreted true there is nothing left to compare, so any non-null Error
      // equals any other.
      return (ignoreUninterpreted || UninterpretedTags.equivalent(uninterpreted,
        that.uninterpreted));
    }

    @Override
    public boolean equals(Object that) {
      return that instanceof Error && equals((Error) that);
    }

    @Override
    public int hashCode() {
      int hash = 579437361;

      // An empty store hashes the same as no store, matching equals, which treats both as having
      // no tags.
      if (uninterpreted != null && !uninterpreted.isEmpty()) {
        hash = hash * 31 + uninterpreted.hashCode();
      }

      return hash;
    }

    @Override
    public boolean isInitialized() {
      return true;
    }

    @Override
    public int encodingSize() {
      int n = 0;

      // With no tags the encoded size is 0.
      if (uninterpreted != null) {
        n += uninterpreted.encodingSize();
      }

      return n;
    }

    @Override
    public int maxEncodingSize() {
      int n = 0;

      if (uninterpreted != null) {
        n += uninterpreted.maxEncodingSize();
      }

      return n;
    }

    @Override
    public MessageAppender getMessageAppender() {
      // Incoming fields are appended straight into the uninterpreted store, creating it if needed.
      return getUninterpretedForWrite();
    }

    @Override
    protected Error internalClear()  {
      // Dropping the store rather than emptying it returns the message to the same state as a new
      // instance.
      uninterpreted = null;

      return this;
    }

    @Override
    public Error newInstance() {
      return new Error();
    }

    @Override
    public ProtocolType getProtocolType() {
      return StaticHolder.protocolType;
    }

    /**
     * Holder class so the ProtocolType is built only when first requested.
     */
    private static class StaticHolder {
      private static final ProtocolType protocolType = ProtocolType.newProtocolType(Error.class,
        "");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ProtocolMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return FieldAccessorTableHolder.internal_field_accessor_table;
    }

    /**
     * This table depends on StaticHolder.protocolType, so loading it also initializes that holder.
     */
    private static class FieldAccessorTableHolder {
      @SuppressWarnings("unchecked")
      private static final ProtocolMessage.FieldAccessorTable internal_field_accessor_table = new ProtocolMessage.FieldAccessorTable(Error.class, StaticHolder.protocolType, "com.google.protos.apphosting.prospective_search.proto2api.ErrorOuterClassInternalDescriptors", 0);
    }

    public static Descriptors.Descriptor getDescriptor() {
      return FieldAccessorTableHolder.internal_field_accessor_table.getDescriptor();
    }

    @Override
    public void outputTo(ProtocolSink o) {
      if (uninterpreted != null) {
        uninterpreted.put(o);
      }
    }

    @Override
    public boolean merge(ProtocolSource d) {
      int tt;

      done:
      {
        // Reads tags until the source is exhausted; a tag of 0 ends parsing and makes merge return
        // false, while every other tag is kept raw under its tag number.
        while (d.hasRemaining()) {
          tt = d.getVarInt();

          switch (tt) {
          case 0:
            break done;
          default:
            break;
          }

          getUninterpretedForWrite().putBytes(tt, d.getUninterpreted(tt));
        }

        return true;
      }

      return false;
    }

    @Override
    public Error getDefaultInstanceForType() {
      return IMMUTABLE_DEFAULT_INSTANCE;
    }

    public static final Error getDefaultInstance() {
      return IMMUTABLE_DEFAULT_INSTANCE;
    }

    /**
     * The initializer freezes and makes the instance immutable; the overrides below route every
     * mutating call to ProtocolSupport.unsupportedOperation and report the instance as frozen.
     */
    public static final Error IMMUTABLE_DEFAULT_INSTANCE = new Error() {
      private static final long serialVersionUID = 1L;

      {
        super.freeze();
        super.makeImmutable();
      }

      @Override
      public Error mergeFrom(Error that) {
        ProtocolSupport.unsupportedOperation();

        return this;
      }

      @Override
      public boolean merge(ProtocolSource d) {
        ProtocolSupport.unsupportedOperation();

        return false;
      }

      // Freezing an already frozen instance just returns it.
      @Override
      public Error freeze() {
        return this;
      }

      @Override
      public Error unfreeze() {
        ProtocolSupport.unsupportedOperation();

        return this;
      }

      @Override
      public boolean isFrozen() {
        return true;
      }
    };

    @Override
    public Parser<Error> getParserForType() {
      return PARSER;
    }

    /**
     * Must stay below IMMUTABLE_DEFAULT_INSTANCE: static fields initialize in textual order, so
     * placed earlier it would receive a null default instance.
     */
    public static final Parser<Error> PARSER = new Proto2ParserAdapter<Error>(getDefaultInstance());

    public static enum ErrorCode implements ProtocolMessageEnum {
      BAD_REQUEST(1),
      INTERNAL_ERROR(2);

      /**
       * Lowest and highest declared codes, useful for range checks on wire values.
       */
      public static final ErrorCode ErrorCode_MIN = BAD_REQUEST;
      public static final ErrorCode ErrorCode_MAX = INTERNAL_ERROR;

      @Override
      public int getValue() {
        return value;
      }

      /**
       * Unknown numbers such as 0 or 3 give null rather than an exception, so callers must check
       * the result.
       */
      public static ErrorCode valueOf(int value) {
        switch (value) {
        case 1:
          return BAD_REQUEST;

        case 2:
          return INTERNAL_ERROR;

        default:
          return null;
        }
      }

      private final int value;

      ErrorCode(int value)  {
        this.value = value;
      }

    }

    /**
     * Null until a tag is stored or getUninterpretedForWrite is called.
     */
    private UninterpretedTags uninterpreted;

    /**
     * Creates the store on first use so messages without tags carry no allocation.
     */
    public UninterpretedTags getUninterpretedForWrite() {
      if (uninterpreted == null) {
        uninterpreted = new UninterpretedTags();
      }

      return uninterpreted;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Indexed by tag number; entry 0 names the ErrorCode group.
     */
    public static final String[] text = new String[1];

    static {
      text[0] = "ErrorCode";
    }

    public static final int[] types;

    static {
      types = new int[1];
      Arrays.fill(types, 6);
      // Index 0 pairs with text[0], the ErrorCode entry.
      types[0] = 0; // ErrorCode
    }

    public static final String style = "";
    public static final String style_content_type = "";
  }

}
