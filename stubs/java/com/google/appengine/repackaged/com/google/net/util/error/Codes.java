// Stand-in for the outside canonical error codes library: only the codes that the handlers use.
package com.google.appengine.repackaged.com.google.net.util.error;

/** Canonical error codes. */
public final class Codes {

  private Codes() {}

  /** The codes that a datastore RPC can fail with. */
  public enum Code {
    /**
     * Unlike the full canonical set, there is no OK or NOT_FOUND, and ordinal() does not give the
     * canonical number.
     */
    INVALID_ARGUMENT,
    DEADLINE_EXCEEDED,
    PERMISSION_DENIED,
    RESOURCE_EXHAUSTED,
    FAILED_PRECONDITION,
    ABORTED,
    INTERNAL,
    UNAVAILABLE
  }
}
