/*
 * Sends datastore RPCs through ApiProxy asynchronously and turns the returned bytes or failures
 * into typed responses or DatastoreRpcException. An RpcSpec holds a package name, a method name
 * and a response parser. call serializes the request, starts ApiProxy.makeAsyncCall with the
 * spec's names and wraps the byte future together with the spec's parser. getResponse then blocks
 * on that future, parses the bytes, and maps interrupts, parse failures and ApiProxy errors to
 * DatastoreRpcException with a canonical error code.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.datastore.DatastoreV4;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * This class provides an interface between the APIProxy and the DatastoreServiceRpcHandlers. It
 * is responsible for the actual ApiProxy calls and handling the resulting futures.
 */
class InternDatastoreRpcService {

  /** Used for specifying the details of an RPC. */
  public static class RpcSpec<S extends MessageLite> {
    /**
     * packageName and methodName go unchanged to ApiProxy.makeAsyncCall, and responseParser
     * decodes the reply bytes into S.
     */
    public final String packageName;
    public final String methodName;
    public final Parser<S> responseParser;

    public RpcSpec(String packageName, String methodName, Parser<S> responseParser) {
      this.packageName = packageName;
      this.methodName = methodName;
      this.responseParser = responseParser;
    }
  }

  /**
   * Lets callers build a spec with S inferred from the parser argument.
   */
  public static <S extends MessageLite> RpcSpec<S> createRpcSpec(
      String packageName, String methodName, Parser<S> responseParser) {
    return new RpcSpec<>(packageName, methodName, responseParser);
  }

  /**
   * Provide a future response which will be completed when the server replies to our request.
   */
  public static class ResponseFutureWrapper<S extends MessageLite> {
    /**
     * Each getResponse call blocks on this future and parses its completed bytes anew.
     */
    private final Future<byte[]> responseByteArrayFuture;
    private final Parser<S> responseParser;

    public ResponseFutureWrapper(Parser<S> responseParser, Future<byte[]> responseByteArrayFuture) {
      this.responseByteArrayFuture = responseByteArrayFuture;
      this.responseParser = responseParser;
    }

    public S getResponse() throws DatastoreRpcException {
      try {
        return responseParser.parseFrom(responseByteArrayFuture.get());
      } catch (InterruptedException exception) {
        // Catching InterruptedException clears the thread's interrupt flag, so it is set again
        // here and code higher up still sees the interruption.
        Thread.currentThread().interrupt();
        throw new DatastoreRpcException("Unexpected interrupt.", exception);
      } catch (InvalidProtocolBufferException exception) {
        throw new DatastoreRpcException("Unexpected deserialization failure.", exception);
      } catch (ExecutionException exception) {
        throw translateExecutionException(exception);
      }
    }

    /**
     * Every path throws. The return type only lets the caller write throw in front of the call, so
     * the compiler treats that branch as ending.
     */
    private static DatastoreRpcException translateExecutionException(ExecutionException exception)
        throws DatastoreRpcException {
      Throwable cause = exception.getCause();
      if (cause instanceof ApiProxy.ApiProxyException) {
        throw translateApiProxyException((ApiProxy.ApiProxyException) cause);
      }
      // Unchecked causes and Errors are rethrown as they are, without being mapped to an error
      // code.
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      // Any other checked cause is wrapped with no code given.
      throw new DatastoreRpcException("Unexpected exception.", cause);
    }

    private static DatastoreRpcException translateApiProxyException(
        ApiProxy.ApiProxyException apiProxyException) throws DatastoreRpcException {
      // INTERNAL remains for every exception subtype and application error that the branches below
      // do not match.
      Codes.Code errorCode = Codes.Code.INTERNAL;
      String message = apiProxyException.getMessage();
      if (apiProxyException instanceof ApiProxy.ApplicationException) {
        ApiProxy.ApplicationException applicationException =
            (ApiProxy.ApplicationException) apiProxyException;
        // getApplicationError returns an int, which is looked up by number in the V4 error enum.
        DatastoreV4.ErrorCode applicationError =
            DatastoreV4.ErrorCode.valueOf(applicationException.getApplicationError());
        // An error number this enum does not know is null here and falls back to INTERNAL.
        switch (applicationError == null
            ? DatastoreV4.ErrorCode.INTERNAL_ERROR : applicationError) {
          // For example, an application error of NEED_INDEX leaves with FAILED_PRECONDITION, while
          // BIGTABLE_ERROR and TIMEOUT both become DEADLINE_EXCEEDED.
          case NEED_INDEX:
          case SAFE_TIME_TOO_OLD:
            errorCode = Codes.Code.FAILED_PRECONDITION;
            break;
          case BAD_REQUEST:
            errorCode = Codes.Code.INVALID_ARGUMENT;
            break;
          case CONCURRENT_TRANSACTION:
            errorCode = Codes.Code.ABORTED;
            break;
          case BIGTABLE_ERROR:
          case TIMEOUT:
            errorCode = Codes.Code.DEADLINE_EXCEEDED;
            break;
          case PERMISSION_DENIED:
            errorCode = Codes.Code.PERMISSION_DENIED;
            break;
          case CAPABILITY_DISABLED:
            errorCode = Codes.Code.UNAVAILABLE;
            break;
          default:
            break;
        }
        // For application errors, the error detail replaces the exception message as the text that
        // is reported.
        message = applicationException.getErrorDetail();
      } else if (apiProxyException instanceof ApiProxy.ApiDeadlineExceededException) {
        errorCode = Codes.Code.DEADLINE_EXCEEDED;
      } else if (apiProxyException instanceof ApiProxy.RequestTooLargeException) {
        errorCode = Codes.Code.INVALID_ARGUMENT;
      } else if (apiProxyException instanceof ApiProxy.CapabilityDisabledException) {
        errorCode = Codes.Code.PERMISSION_DENIED;
      } else if (apiProxyException instanceof ApiProxy.OverQuotaException) {
        errorCode = Codes.Code.RESOURCE_EXHAUSTED;
      }
      // The original ApiProxy exception is kept as the cause alongside the chosen code.
      throw new DatastoreRpcException(errorCode, message, apiProxyException);
    }
  }

  /**
   * Performs the call in a way that returns a future result. Makes the API proxy call and sets
   * up the future.
   *
   * @param rpcSpec Package, method and response parser of the intern RPC.
   * @param request The intern request to be sent out.
   */
  public <R extends MessageLite, S extends MessageLite>
  ResponseFutureWrapper<S> call(RpcSpec<S> rpcSpec, R request) {
    // The request is serialized here and the call returns without waiting. A caller can therefore
    // start another RPC before it blocks on this one's getResponse.
    return new ResponseFutureWrapper<S>(rpcSpec.responseParser,
        ApiProxy.makeAsyncCall(rpcSpec.packageName, rpcSpec.methodName, request.toByteArray()));
  }
}
