package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.util.List;

/**
 * Handles query requests by converting them and forwarding them to the datastore. This class can be
 * complicated due to queries with results that span multiple RPCs. The following complications are
 * part of the difficulty:
 * <ul>
 *   <li>Combining result batches of the same query, even when some batches are too large returning
 *       a final result that is as large as possible but requiring continuing the query from
 *       arbitrary mid result points.
 *   <li>Converting query information between the two different internal versions of the proto.
 *   <li>Loading all the results so that we can distinguish how incomplete results are.
 * </ul>
 */
class RunQueryHandler
    extends DatastoreRpcHandler<DatastoreServiceRpcProto.RunQueryRequest,
        DatastoreServiceRpcProto.RunQueryResponse> {
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.RunQueryResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "RunQuery", DatastoreV4.RunQueryResponse.PARSER);

  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.ContinueQueryResponse>
      INTERN_CONTINUE_RPC_SPEC =
          InternDatastoreRpcService.createRpcSpec(
              "datastore_v4", "ContinueQuery", DatastoreV4.ContinueQueryResponse.PARSER);
  private final EntityV4Normalizer entityNormalizer;
  private final EntityWrapperTranslator entityWrapperTranslator;

  /** Applies our normalization to filters applied from the query. */
  private void normalizeQueryFilter(DatastoreV4.Filter.Builder filter) {
    // Recursion reaches filters nested at any depth, so every key and entity value in the query
    // gets the same normalization.
    if (filter.hasCompositeFilter()) {
      for (DatastoreV4.Filter.Builder subFilter :
          filter.getCompositeFilterBuilder().getFilterBuilderList()) {
        normalizeQueryFilter(subFilter);
      }
    }
    if (filter.hasPropertyFilter()) {
      EntityV4.ValueOrBuilder valueOrBuilder =
          filter.getPropertyFilterOrBuilder().getValueOrBuilder();
      if (valueOrBuilder.hasKeyValue()) {
        // Needs to be normalized the same as any other key
        EntityV4.Value.Builder value = filter.getPropertyFilterBuilder().getValueBuilder();
        value.setKeyValue(entityNormalizer.normalizeKey(value.getKeyValue()));
      }

      if (valueOrBuilder.hasEntityValue()) {
        // Just like all entity values stored in the database, query entity values are normalized.
        EntityV4.Value.Builder value = filter.getPropertyFilterBuilder().getValueBuilder();
        value.setEntityValue(entityNormalizer.normalizeEntity(value.getEntityValue()));
      }
    }
  }

  /**
   * Converts an API query proto into an intern query proto. The serialized API query is merged
   * into an intern query and its filters are then normalized.
   *
   * @param apiQuery The API query proto to convert.
   * @return The equivalent intern query proto.
   */
  private DatastoreV4.Query toV4Query(DatastoreServiceRpcProto.Query apiQuery) {
    // Conversion goes through the serialized bytes, which relies on both Query messages using the
    // same field numbers and types. Bytes the intern parser rejects become an
    // IllegalStateException rather than a client error.
    DatastoreV4.Query.Builder intQuery = DatastoreV4.Query.newBuilder();
    try {
      intQuery.mergeFrom(apiQuery.toByteString());
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalStateException(
          String.format(
              "The %s message could not be parsed with the %s parser.",
              apiQuery.getClass(), DatastoreV4.Query.PARSER.getClass()),
          e);
    }

    if (intQuery.hasFilter()) {
      normalizeQueryFilter(intQuery.getFilterBuilder());
    }

    return intQuery.build();
  }

  DatastoreV4.RunQueryRequest toV4RunQueryRequest(
      DatastoreServiceRpcProto.RunQueryRequest apiRequest) {
    DatastoreV4.RunQueryRequest.Builder intRequest = DatastoreV4.RunQueryRequest.newBuilder();
    intRequest.setQuery(toV4Query(apiRequest.getQuery()));

    // Max batch size is used so that we can control batch size ourselves to ensure we answer
    // before we hit a timeout or too much data.
    intRequest.setSuggestedBatchSize(Integer.MAX_VALUE);

    // The partition is normalized the same way keys are, so the query and stored keys agree.
    intRequest.setPartitionId(entityNormalizer.normalizePartitionId(apiRequest.getPartitionId()));

    if (apiRequest.hasReadOptions()) {
      intRequest.setReadOptions(
          LookupHandler.READ_OPTIONS_CONVERTER.apply(apiRequest.getReadOptions()));
    }

    return intRequest.build();
  }

  public RunQueryHandler(
      EntityV4Normalizer entityNormalizer,
      EntityWrapperTranslator entityWrapperTranslator,
      InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
    this.entityNormalizer = entityNormalizer;
    this.entityWrapperTranslator = entityWrapperTranslator;
  }

  @Override
  public Parser<DatastoreServiceRpcProto.RunQueryRequest> getParser() {
    return DatastoreServiceRpcProto.RunQueryRequest.PARSER;
  }

  @Override
  public DatastoreServiceRpcProto.RunQueryResponse call(
      DatastoreRpcHandler.CallOptions options,
      DatastoreServiceRpcProto.RunQueryRequest req) throws DatastoreRpcException {
    DatastoreServiceRpcProto.RunQueryResponse.Builder resp =
        DatastoreServiceRpcProto.RunQueryResponse.newBuilder();
    DatastoreServiceRpcProto.QueryResultBatch.Builder apiBatch = resp.getBatchBuilder();
    DatastoreV4.RunQueryResponse initialInternResp =
        internDatastoreRpcService
            .call(INTERN_RPC_SPEC, toV4RunQueryRequest(req))
            .getResponse();

    DatastoreV4.QueryResultBatch currentInternBatch = initialInternResp.getBatch();
    // Mapped by enum number, so both result type enums must keep the same numbering.
    apiBatch.setEntityResultType(
        DatastoreServiceRpcProto.EntityResult.ResultType.valueOf(
            currentInternBatch.getEntityResultType().getNumber()));

    // The same continuation request is reused for every later batch; only the query handle
    // identifies the query.
    DatastoreV4.ContinueQueryRequest continueReq =
        DatastoreV4.ContinueQueryRequest.newBuilder()
            .setQueryHandle(initialInternResp.getQueryHandle())
            .build();

    // Running total across all batches, counting 10 bytes of overhead per result.
    int currentSerializeResultBytes = 0;
    while (true) {
      InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.ContinueQueryResponse>
          nextFutureWrapper = null;

      // Start the next request only if last one has more results. This should mitigate latency.
      if (currentInternBatch.getMoreResults()
          == DatastoreV4.QueryResultBatch.MoreResultsType.NOT_FINISHED) {
        // Issued before the current batch is translated, so the fetch overlaps with the work
        // below.
        nextFutureWrapper = internDatastoreRpcService.call(INTERN_CONTINUE_RPC_SPEC, continueReq);
      }

      List<DatastoreServiceRpcProto.EntityResult> convertedResults =
          Lists.newArrayListWithCapacity(currentInternBatch.getEntityResultCount());
      for (DatastoreV4.EntityResult internResult : currentInternBatch.getEntityResultList()) {
        DatastoreServiceRpcProto.EntityResult apiResult =
            entityWrapperTranslator.translate(internResult);

        // Adds the maximum extraneous overhead for this result to the actual serialized size so
        // that we can be sure we respond within max response bytes limit.
        int serializedSize = apiResult.getSerializedSize() + 10;
        // E.g. with a 1000 byte limit and 950 used, a result of 45 + 10 = 55 bytes stops here. The
        // whole current batch is dropped, even results that fit, so the returned end cursor
        // matches the returned results. If the very first batch overflows, the response holds no
        // results and no end cursor. A prefetch in flight is left unread.
        if (currentSerializeResultBytes + serializedSize > options.getMaxResponseBytes()) {
          apiBatch.setMoreResults(
              DatastoreServiceRpcProto.QueryResultBatch.MoreResultsType.NOT_FINISHED);
          // Results of the current batch are not returned; the end cursor is that of the last
          // batch returned, if any.
          return resp.build();
        }
        currentSerializeResultBytes += serializedSize;
        convertedResults.add(apiResult);
      }
      // Results are only added once the whole batch has fit, keeping them in line with the end
      // cursor set next.
      apiBatch.addAllEntityResult(convertedResults);
      apiBatch.setEndCursor(currentInternBatch.getEndCursor());
      if (currentInternBatch.hasSkippedResults()) {
        // Skipped counts add up across batches, since each intern batch reports only its own.
        apiBatch.setSkippedResults(
            apiBatch.getSkippedResults() + currentInternBatch.getSkippedResults());
      }
      // Must be checked after each request to find out if there is a need for a continue query or
      // or we are done.
      if (nextFutureWrapper == null) {
        // Copied by enum number, like the result type above.
        apiBatch.setMoreResults(
            DatastoreServiceRpcProto.QueryResultBatch.MoreResultsType.valueOf(
                currentInternBatch.getMoreResults().getNumber()));
        return resp.build();
      }
      // Blocks on the continuation started earlier in this iteration.
      currentInternBatch = nextFutureWrapper.getResponse().getBatch();
    }
  }

  @Override
  public DatastoreServiceRpcProto.RunQueryResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.RunQueryResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
