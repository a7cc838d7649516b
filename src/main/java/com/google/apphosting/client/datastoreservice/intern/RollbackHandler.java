package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;

/**
 * This performs the transaction rollback by forwarding it to the datastore service. The arguments
 * are identical between APIs rendering this fairly straight forward.
 */
class RollbackHandler
    extends DatastoreRpcHandler<DatastoreServiceRpcProto.RollbackRequest,
        DatastoreServiceRpcProto.RollbackResponse> {

  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.RollbackResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "Rollback", DatastoreV4.RollbackResponse.PARSER);

  public RollbackHandler(InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
  }

  @Override
  public Parser<DatastoreServiceRpcProto.RollbackRequest> getParser() {
    return DatastoreServiceRpcProto.RollbackRequest.PARSER;
  }

  /**
   * getResponse blocks until the rollback finishes and throws DatastoreRpcException on failure, so
   * the blank response is returned only on success.
   */
  @Override
  public DatastoreServiceRpcProto.RollbackResponse call(
      DatastoreRpcHandler.CallOptions callOptions,
      DatastoreServiceRpcProto.RollbackRequest apiRequest) throws DatastoreRpcException {
    // Create the intern request.
    DatastoreV4.RollbackRequest.Builder internRequestBuilder =
        DatastoreV4.RollbackRequest.newBuilder();
    // Pass through all the arguments. Identical between API versions.
    internRequestBuilder.setTransaction(apiRequest.getTransaction());
    // The transaction is the only field copied; the API request carries nothing else used here.
    DatastoreV4.RollbackRequest internRequest = internRequestBuilder.build();

    // Make the request. Nothing to do on the response, except to hope there was no error.
    @SuppressWarnings("unused")
    DatastoreV4.RollbackResponse internResponse =
        internDatastoreRpcService.call(INTERN_RPC_SPEC, internRequest).getResponse();

    // Creates a blank response object.
    return DatastoreServiceRpcProto.RollbackResponse.getDefaultInstance();
  }

  /**
   * Error responses carry only the header built from the code and message.
   */
  @Override
  public DatastoreServiceRpcProto.RollbackResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.RollbackResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
