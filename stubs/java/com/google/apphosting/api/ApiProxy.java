// Stand-in for the host's API proxy: calls go to the delegate that was set, which here is the
// in-memory datastore_v4 service (InMemoryDatastoreV4Service) or a test's own.
package com.google.apphosting.api;

import java.util.concurrent.Future;

/** Sends API calls to a service by package and method name. */
public final class ApiProxy {

  /** The service that answers the calls. */
  public interface Delegate {
    /**
     * Unlike App Engine's ApiProxy.Delegate, this takes no environment or ApiConfig and has no
     * makeSyncCall.
     */
    Future<byte[]> makeAsyncCall(String packageName, String methodName, byte[] request);
  }

  private static volatile Delegate delegate;

  private ApiProxy() {}

  public static void setDelegate(Delegate newDelegate) {
    delegate = newDelegate;
  }

  /** Starts the call; a failure completes the future with one of the exceptions below. */
  public static Future<byte[]> makeAsyncCall(String packageName, String methodName,
      byte[] request) {
    return delegate.makeAsyncCall(packageName, methodName, request);
  }

  /** A failed API call. */
  public static class ApiProxyException extends RuntimeException {
    public ApiProxyException(String message) {
      super(message);
    }
  }

  /** The service refused the call with one of its own error numbers. */
  public static class ApplicationException extends ApiProxyException {
    private final int applicationError;
    private final String errorDetail;

    public ApplicationException(int applicationError, String errorDetail) {
      super("Application error " + applicationError + ": " + errorDetail);
      this.applicationError = applicationError;
      this.errorDetail = errorDetail;
    }

    public int getApplicationError() {
      return applicationError;
    }

    public String getErrorDetail() {
      return errorDetail;
    }
  }

  /** The call took longer than its deadline. */
  public static class ApiDeadlineExceededException extends ApiProxyException {
    public ApiDeadlineExceededException(String message) {
      super(message);
    }
  }

  /** The request was larger than the service takes. */
  public static class RequestTooLargeException extends ApiProxyException {
    public RequestTooLargeException(String message) {
      super(message);
    }
  }

  /** The service is switched off. */
  public static class CapabilityDisabledException extends ApiProxyException {
    public CapabilityDisabledException(String message) {
      super(message);
    }
  }

  /** The caller's quota is used up. */
  public static class OverQuotaException extends ApiProxyException {
    public OverQuotaException(String message) {
      super(message);
    }
  }
}
