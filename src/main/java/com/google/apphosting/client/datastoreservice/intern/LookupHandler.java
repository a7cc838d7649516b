package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.base.Converter;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.util.List;

import javax.annotation.Nullable;

/**
 * This translates the API proto version of the Lookup operation to an intern proto version and
 * performs that operation on the datastore service. This process is not straight forward because
 * of the following issues:
 * <ul>
 *   <li>Having to normalize all preexisting key protos to get them to work correctly in the V4
 *       datastore service.
 *   <li>Conversion of parameters that are not identical between intern and API protos.
 *   <li>Splitting long request into smaller requests to work around the 1000 entity request limit.
 *   <li>Deferring entities if the response would become too long to be sent.
 *   <li>Combining multipart requests into a single response.
 *   <li>Extra error checking and reporting.
 * </ul>
 */
class LookupHandler
    extends DatastoreRpcHandler<DatastoreServiceRpcProto.LookupRequest,
        DatastoreServiceRpcProto.LookupResponse> {

  /**
   * Upper bound on keys per intern Get call. Longer key lists are split by createInternRequest,
   * e.g. 2500 keys go out as 1000, 1000 and 500.
   */
  @VisibleForTesting static final int INTERN_MAX_KEYS_PER_REQUEST = 1000;

  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.GetResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "Get", DatastoreV4.GetResponse.PARSER);

  public static final Converter<DatastoreServiceRpcProto.ReadOptions, DatastoreV4.ReadOptions>
      READ_OPTIONS_CONVERTER =
        EquivalentMessageConverter.create(
            DatastoreServiceRpcProto.ReadOptions.PARSER, DatastoreV4.ReadOptions.PARSER);

  private final EntityV4Normalizer entityNormalizer;
  private final EntityWrapperTranslator entityWrapperTranslator;

  /**
   * No field is checked yet, so any read options are accepted.
   */
  public static void validateReadOptions(DatastoreServiceRpcProto.ReadOptions readOptions) {
    // We currently don't support anything here.
  }

  public LookupHandler(EntityV4Normalizer entityNormalizer,
                       EntityWrapperTranslator entityWrapperTranslator,
                       InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
    this.entityNormalizer = entityNormalizer;
    this.entityWrapperTranslator = entityWrapperTranslator;
  }

  @Override
  public Parser<DatastoreServiceRpcProto.LookupRequest> getParser() {
    return DatastoreServiceRpcProto.LookupRequest.PARSER;
  }

  @Override
  public DatastoreServiceRpcProto.LookupResponse call(
      DatastoreRpcHandler.CallOptions callOptions, DatastoreServiceRpcProto.LookupRequest apiRequest)
      throws DatastoreRpcException {
    // Collect information from the original request.
    DatastoreV4.ReadOptions internReadOptions =
        apiRequest.hasReadOptions() ? READ_OPTIONS_CONVERTER.apply(apiRequest.getReadOptions())
                                    : null;
    // This list must be modifiable: createInternRequest removes the keys it sends, and deferred or
    // abandoned keys are appended to it below.
    List<EntityV4.Key> internRequestKeyList =
        entityNormalizer.normalizeKeyList(apiRequest.getKeyList());

    // Budget left for entity data once every requested key and its per-result overhead is
    // reserved. E.g. 3 keys of 20 bytes cost 3 * (20 + 10) = 90, so a 1000 byte limit leaves 910
    // bytes.
    int numRemainingApiResponseBytes =
        callOptions.getMaxResponseBytes()
            - determineNumKeyAndOverheadApiResponseBytes(internRequestKeyList);
    // Early exit if the keys alone are too big.
    if (numRemainingApiResponseBytes < 0) {
      throw new DatastoreRpcException(
          Codes.Code.INVALID_ARGUMENT, "Too many keys for the response size limit.");
    }

    InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.GetResponse>
        internResponseFutureWrapper;
    {
      // Create intern RPC and begin making the first intern call.
      DatastoreV4.GetRequest internRequest =
          createInternRequest(internReadOptions, internRequestKeyList);
      internResponseFutureWrapper = internDatastoreRpcService.call(INTERN_RPC_SPEC, internRequest);
    }

    DatastoreServiceRpcProto.LookupResponse.Builder apiResponseBuilder =
        DatastoreServiceRpcProto.LookupResponse.newBuilder();

    do {
      // Waits for the reply in flight. Keys the server deferred are queued again so a later
      // request can fetch them.
      DatastoreV4.GetResponse internResponse = internResponseFutureWrapper.getResponse();
      // Note: We add deferred to keep them in the same order as sent. Not needed since result order
      // is not guaranteed.
      internRequestKeyList.addAll(internResponse.getDeferredList());
      DatastoreV4.GetRequest internRequest = null;
      // With no keys left nothing more is sent, and this becomes the last iteration.
      if (internRequestKeyList.isEmpty()) {
        internResponseFutureWrapper = null;
      } else {
        // Start the next request as soon as possible to minimize latency.
        internRequest = createInternRequest(internReadOptions, internRequestKeyList);
        internResponseFutureWrapper = internDatastoreRpcService.call(INTERN_RPC_SPEC, internRequest);
      }

      // Translate missing entities back.
      for (DatastoreV4.EntityResult internMissingEntityResult : internResponse.getMissingList()) {
        DatastoreServiceRpcProto.EntityResult apiMissingEntityResult =
            entityWrapperTranslator.translate(internMissingEntityResult);
        apiResponseBuilder.addMissing(apiMissingEntityResult);
      }

      // Translate found entities back and add them to the response, too large entities are
      // interpreted as deferred.
      for (DatastoreV4.EntityResult internFoundEntityResult : internResponse.getFoundList()) {
        DatastoreServiceRpcProto.EntityResult apiFoundEntityResult =
            entityWrapperTranslator.translate(internFoundEntityResult);
        // Key bytes were already reserved up front, so only the remainder counts against the
        // budget.
        int numNonKeyBytes =
            apiFoundEntityResult.getSerializedSize()
                - apiFoundEntityResult.getEntity().getKey().getSerializedSize();
        // An entity that does not fit is reported as deferred, but later, smaller entities in the
        // same response can still be added.
        if (numNonKeyBytes > numRemainingApiResponseBytes) {
          // Only the first overflow abandons the request in flight; internRequest is always set
          // whenever the wrapper is non-null. Dropping the wrapper ends the loop after this
          // response.
          if (internResponseFutureWrapper != null) {
            // Stop waiting for the request in flight; its keys are reported as deferred.
            internRequestKeyList.addAll(internRequest.getKeyList());
            internResponseFutureWrapper = null;
          }
          apiResponseBuilder.addDeferred(apiFoundEntityResult.getEntity().getKey());
        } else {
          apiResponseBuilder.addFound(apiFoundEntityResult);
          numRemainingApiResponseBytes -= numNonKeyBytes;
        }
      }
      // Continue if there is an additional request in flight.
    } while (internResponseFutureWrapper != null);

    // Keys never sent or taken back from an abandoned request are returned as deferred, so the
    // client can ask for them again.
    apiResponseBuilder.addAllDeferred(internRequestKeyList);
    return apiResponseBuilder.build();
  }

  /**
   * Determines how much space the requested keys will take in the response and the per entity
   * overhead.
   */
  private int determineNumKeyAndOverheadApiResponseBytes(
      List<EntityV4.Key> adjustedRequestApiKeyList) {
    int numKeyAndOverheadApiResponseBytes = 0;
    for (EntityV4.Key adjustedRequestApiKey : adjustedRequestApiKeyList) {
      // For each entity this is the key size plus one field index byte plus at most nine bytes of
      // overhead for an entity result (but not the data).
      numKeyAndOverheadApiResponseBytes +=
          adjustedRequestApiKey.getSerializedSize() + 10;
    }
    return numKeyAndOverheadApiResponseBytes;
  }

  /**
   * Creates the next intern request for us to call from what remains in the normalized and
   * malformed key list.
   *
   * @param internReadOptions Intern read options taken from the original intern request.
   * @param internRequestKeyList Intern keys to retrieve.
   * @return The next intern request.
   */
  private DatastoreV4.GetRequest createInternRequest(
      @Nullable DatastoreV4.ReadOptions internReadOptions,
      List<EntityV4.Key> internRequestKeyList) {
    DatastoreV4.GetRequest.Builder internRequestBuilder = DatastoreV4.GetRequest.newBuilder();
    if (internReadOptions != null) {
      internRequestBuilder.setReadOptions(internReadOptions);
    }
    // subList is a view, so the clear below removes exactly the keys being sent from the caller's
    // list. With 1000 or fewer keys the whole list is sent and emptied.
    List<EntityV4.Key> internLimitedRequestKeyList =
        internRequestKeyList.size() <= INTERN_MAX_KEYS_PER_REQUEST ? internRequestKeyList
        : internRequestKeyList.subList(0, INTERN_MAX_KEYS_PER_REQUEST);
    // Keys must be copied into the builder before the clear; reversing these two steps would send
    // an empty request.
    internRequestBuilder.addAllKey(internLimitedRequestKeyList);
    internLimitedRequestKeyList.clear();
    return internRequestBuilder.build();
  }

  @Override
  public DatastoreServiceRpcProto.LookupResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.LookupResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
