/*
 * A checked exception for failed datastore calls that keeps a canonical error code next to the
 * message and optional cause, and returns it from getErrorCode.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;

/** A failed datastore RPC, with the canonical code that the error response reports. */
public class DatastoreRpcException extends Exception {
  private static final long serialVersionUID = 1L;

  private final Codes.Code errorCode;

  /**
   * Without an explicit code, the failure is reported as INTERNAL.
   */
  public DatastoreRpcException(String message, Throwable cause) {
    this(Codes.Code.INTERNAL, message, cause);
  }

  public DatastoreRpcException(Codes.Code errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public DatastoreRpcException(Codes.Code errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public Codes.Code getErrorCode() {
    return errorCode;
  }
}
