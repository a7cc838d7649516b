package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;

/**
 * Handles one API method: parses its request, answers it through the intern datastore service,
 * and builds the error response for a failed call.
 *
 * @param <R> The API request message.
 * @param <S> The API response message.
 */
public abstract class DatastoreRpcHandler<R extends MessageLite, S extends MessageLite> {

  /** Limits that the caller sets for one call. */
  public static class CallOptions {
    /**
     * Response size limit in bytes; the Lookup and RunQuery handlers keep their answers within it.
     */
    private final int maxResponseBytes;

    public CallOptions(int maxResponseBytes) {
      this.maxResponseBytes = maxResponseBytes;
    }

    public int getMaxResponseBytes() {
      return maxResponseBytes;
    }
  }

  /**
   * One instance, shared by every handler that registerHandlers creates.
   */
  protected final InternDatastoreRpcService internDatastoreRpcService;

  protected DatastoreRpcHandler(InternDatastoreRpcService internDatastoreRpcService) {
    this.internDatastoreRpcService = internDatastoreRpcService;
  }

  /**
   * Parses the raw request bytes of this method's request message.
   */
  public abstract Parser<R> getParser();

  /**
   * A failed call is reported as DatastoreRpcException, whose code makeError can put in the
   * response.
   */
  public abstract S call(CallOptions callOptions, R request) throws DatastoreRpcException;

  /** The response that reports a failed call. */
  public abstract S makeError(Codes.Code errorCode, String message);

  /**
   * The errors code holds the enum constant's name, e.g. ABORTED gives the string "ABORTED", not a
   * number.
   */
  protected DatastoreServiceRpcProto.ResponseHeader makeErrorHeader(
      Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.ResponseHeader.newBuilder()
        .setErrors(Core.Errors.newBuilder().setCode(errorCode.name()).setMessage(message))
        .build();
  }
}
