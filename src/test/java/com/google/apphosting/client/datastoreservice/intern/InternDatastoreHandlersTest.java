/*
 * Drives the Lookup, RunQuery and Rollback handlers as registerHandlers wires them, with ApiProxy
 * routed either to an in-memory datastore_v4 service or to lambdas that return fixed bytes or
 * fail. Requests are built with keys and values that lack a dataset id, so the passing tests also
 * depend on the normalizer filling in ds. The tests cover splitting and deferring lookups, joining
 * and trimming query batches, summing skipped results, rollback, mapping ApiProxy failures to
 * canonical codes, and error headers.
 */
package com.google.apphosting.client.datastoreservice.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;
import com.google.apphosting.datastore.InMemoryDatastoreV4Service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;
import org.junit.Before;
import org.junit.Test;

/** Runs the handlers as the start registers them, against the in-memory datastore_v4 service. */
public class InternDatastoreHandlersTest {

  /**
   * Handlers by method name, filled before each test; the casts in the helpers rely on Lookup,
   * RunQuery and Rollback mapping to those handler classes.
   */
  private final Map<String, DatastoreRpcHandler<?, ?>> handlers = new HashMap<>();
  private InMemoryDatastoreV4Service datastore;

  @Before
  public void registerHandlers() {
    // The registry checks that each handler is registered under the API proto package, with a
    // message name equal to the method name plus Request, and then keeps it.
    InternDatastoreHandlers.registerHandlers(new ServiceRegistry() {
      @Override
      public <R extends MessageLite, S extends MessageLite> void registerHandler(
          String packageName, String messageType, String serviceName,
          DatastoreRpcHandler<R, S> handler) {
        assertEquals("apphosting.client.datastoreservice.api", packageName);
        assertEquals(serviceName + "Request", messageType);
        handlers.put(serviceName, handler);
      }
    }, "ds");
    // Each test starts from a fresh store with getResponseBytes 1 << 20 (1,048,576) and batchSize
    // 2; tests that need tighter limits call useDatastore again.
    useDatastore(1 << 20, 2);
  }

  private void useDatastore(int getResponseBytes, int batchSize) {
    datastore = new InMemoryDatastoreV4Service(getResponseBytes, batchSize);
    // ApiProxy's delegate is static, so the handlers reach whatever was set last; tests that
    // install lambdas rely on this @Before to put a datastore back for the next test.
    ApiProxy.setDelegate(datastore);
  }

  private static EntityV4.Key key(String dataset, String name) {
    EntityV4.Key.Builder key = EntityV4.Key.newBuilder();
    key.addPathElementBuilder().setKind("Book").setName(name);
    // A null dataset leaves the partition without a dataset id, which is how requests are built;
    // stored entities name ds explicitly.
    if (dataset != null) {
      key.getPartitionIdBuilder().setDatasetId(dataset);
    }
    return key.build();
  }

  /** An entity value holding a key value, both keys in the dataset given. */
  private static EntityV4.Value shelf(String dataset) {
    EntityV4.Entity.Builder shelf = EntityV4.Entity.newBuilder().setKey(key(dataset, "shelf"));
    shelf.addPropertyBuilder().setName("room").getValueBuilder().setKeyValue(key(dataset, "r"));
    return EntityV4.Value.newBuilder().setEntityValue(shelf).build();
  }

  /** Stores Book entities b0 ... b(count - 1), each with an author key value and a shelf. */
  private void putBooks(int count) {
    for (int i = 0; i < count; i++) {
      EntityV4.Entity.Builder book = EntityV4.Entity.newBuilder().setKey(key("ds", "b" + i));
      // Even i gets author even and odd i gets odd, which the query filter below selects on.
      book.addPropertyBuilder().setName("author").getValueBuilder()
          .setKeyValue(key("ds", i % 2 == 0 ? "even" : "odd"));
      book.addPropertyBuilder().setName("shelf").setValue(shelf("ds"));
      // Entities go straight into the store, not through a handler, so they already hold ds.
      datastore.put(book.build());
    }
  }

  private DatastoreServiceRpcProto.LookupResponse lookup(int maxResponseBytes, int count)
      throws DatastoreRpcException {
    DatastoreServiceRpcProto.LookupRequest.Builder request =
        DatastoreServiceRpcProto.LookupRequest.newBuilder();
    for (int i = 0; i < count; i++) {
      // Keys b0 to b(count - 1), without a dataset id; keys past the stored range come back as
      // missing.
      request.addKey(key(null, "b" + i));
    }
    return ((LookupHandler) handlers.get("Lookup"))
        .call(new DatastoreRpcHandler.CallOptions(maxResponseBytes), request.build());
  }

  @Test
  public void lookupSplitsLongRequestsAndAsksDeferredKeysAgain() throws Exception {
    // A 5000-byte get-response limit makes the intern service defer part of each lookup, and 1502
    // keys make a long request. With 1500 books stored, b1500 and b1501 are missing, and nothing
    // may stay deferred, so the handler must keep asking for deferred keys.
    useDatastore(5000, 2);
    putBooks(1500);
    DatastoreServiceRpcProto.LookupResponse response = lookup(1 << 20, 1502);
    assertEquals(1500, response.getFoundCount());
    assertEquals(2, response.getMissingCount());
    assertEquals(0, response.getDeferredCount());
    // The missing result carries the normalized key, with ds filled in.
    assertEquals(key("ds", "b1500"), response.getMissing(0).getEntity().getKey());
  }

  @Test
  public void lookupDefersWhatPassesTheResponseBudget() throws Exception {
    putBooks(1200);
    // The serialized size of each key plus 10 bytes, summed over all keys. A budget of keyBytes +
    // 600 leaves room for only some entities, so the rest must come back deferred rather than fail
    // the call.
    int keyBytes =
        IntStream.range(0, 1200).map(i -> key("ds", "b" + i).getSerializedSize() + 10).sum();
    DatastoreServiceRpcProto.LookupResponse response = lookup(keyBytes + 600, 1200);
    assertEquals(1200, response.getFoundCount() + response.getDeferredCount());
    // A found count between 1 and 999 shows both that some entities fit and that the budget cut
    // the response short.
    assertTrue(response.getFoundCount() > 0 && response.getFoundCount() < 1000);

    DatastoreRpcException tooManyKeys =
        assertThrows(DatastoreRpcException.class, () -> lookup(keyBytes - 1, 1200));
    assertEquals(Codes.Code.INVALID_ARGUMENT, tooManyKeys.getErrorCode());
  }

  private DatastoreServiceRpcProto.RunQueryResponse runQuery(int maxResponseBytes, int offset)
      throws DatastoreRpcException {
    DatastoreServiceRpcProto.RunQueryRequest.Builder request =
        DatastoreServiceRpcProto.RunQueryRequest.newBuilder();
    request.getQueryBuilder().setOffset(offset).addKindBuilder().setName("Book");
    // Both equality filters use values without a dataset id. author is a key value, and shelf is
    // an entity value holding a key and a nested key value. Each must be normalized for the filter
    // to match the stored ds values.
    DatastoreServiceRpcProto.CompositeFilter.Builder and = request.getQueryBuilder()
        .getFilterBuilder().getCompositeFilterBuilder()
        .setOperator(DatastoreServiceRpcProto.CompositeFilter.Operator.AND);
    and.addFilterBuilder().getPropertyFilterBuilder()
        .setOperator(DatastoreServiceRpcProto.PropertyFilter.Operator.EQUAL)
        .setValue(EntityV4.Value.newBuilder().setKeyValue(key(null, "even")))
        .getPropertyBuilder().setName("author");
    and.addFilterBuilder().getPropertyFilterBuilder()
        .setOperator(DatastoreServiceRpcProto.PropertyFilter.Operator.EQUAL)
        .setValue(shelf(null))
        .getPropertyBuilder().setName("shelf");
    return ((RunQueryHandler) handlers.get("RunQuery"))
        .call(new DatastoreRpcHandler.CallOptions(maxResponseBytes), request.build());
  }

  @Test
  public void runQueryJoinsBatchesWithNormalizedFilters() throws Exception {
    putBooks(12);
    // Books b0, b2, ..., b10 match, and offset 1 skips b0, leaving five results. With batchSize 2
    // from @Before these come back over more than one intern batch, which the handler joins into
    // one.
    DatastoreServiceRpcProto.QueryResultBatch batch = runQuery(1 << 20, 1).getBatch();
    List<String> names = new ArrayList<>();
    for (DatastoreServiceRpcProto.EntityResult result : batch.getEntityResultList()) {
      names.add(result.getEntity().getKey().getPathElement(0).getName());
    }
    assertEquals(List.of("b2", "b4", "b6", "b8", "b10"), names);
    assertEquals(1, batch.getSkippedResults());
    assertEquals(DatastoreServiceRpcProto.QueryResultBatch.MoreResultsType.NO_MORE_RESULTS,
        batch.getMoreResults());
    assertEquals(DatastoreServiceRpcProto.EntityResult.ResultType.FULL,
        batch.getEntityResultType());
  }

  @Test
  public void runQueryDropsTheFirstBatchThatOverflows() throws Exception {
    putBooks(12);
    DatastoreServiceRpcProto.QueryResultBatch full = runQuery(1 << 20, 0).getBatch();
    // Twice the size of one result, plus 25 bytes of room, fits the first two results but not the
    // next batch. So the handler stops there, reports NOT_FINISHED, and returns an end cursor
    // other than the full query's.
    int twoResults = full.getEntityResult(0).getSerializedSize() * 2;
    DatastoreServiceRpcProto.QueryResultBatch batch = runQuery(twoResults + 25, 0).getBatch();
    assertEquals(full.getEntityResultList().subList(0, 2), batch.getEntityResultList());
    assertEquals(DatastoreServiceRpcProto.QueryResultBatch.MoreResultsType.NOT_FINISHED,
        batch.getMoreResults());
    assertFalse(batch.getEndCursor().equals(full.getEndCursor()));
    // With 10 bytes even the first batch overflows, so the batch comes back empty.
    assertEquals(0, runQuery(10, 0).getBatch().getEntityResultCount());
  }

  @Test
  public void runQueryAddsSkippedResultsOfEveryBatch() throws Exception {
    // The fake answers the first call, RunQuery, with 2 skipped results, NOT_FINISHED and a query
    // handle, and any later call with 3 skipped results and MORE_RESULTS_AFTER_LIMIT. The handler
    // must therefore continue exactly once and add 2 + 3 = 5.
    ApiProxy.setDelegate((packageName, methodName, request) -> {
      boolean first = methodName.equals("RunQuery");
      DatastoreV4.QueryResultBatch batch = DatastoreV4.QueryResultBatch.newBuilder()
          .setEntityResultType(DatastoreV4.EntityResult.ResultType.KEY_ONLY)
          .setSkippedResults(first ? 2 : 3)
          .setMoreResults(first ? DatastoreV4.QueryResultBatch.MoreResultsType.NOT_FINISHED
              : DatastoreV4.QueryResultBatch.MoreResultsType.MORE_RESULTS_AFTER_LIMIT)
          .build();
      return CompletableFuture.completedFuture(first
          ? DatastoreV4.RunQueryResponse.newBuilder().setBatch(batch).setQueryHandle(
              ByteString.copyFromUtf8("q")).build().toByteArray()
          : DatastoreV4.ContinueQueryResponse.newBuilder().setBatch(batch).build().toByteArray());
    });
    DatastoreServiceRpcProto.QueryResultBatch batch = runQuery(1 << 20, 5).getBatch();
    assertEquals(5, batch.getSkippedResults());
    // The result type and the more-results state come from the intern batches; the fake's KEY_ONLY
    // is passed through.
    assertEquals(DatastoreServiceRpcProto.EntityResult.ResultType.KEY_ONLY,
        batch.getEntityResultType());
    assertEquals(DatastoreServiceRpcProto.QueryResultBatch.MoreResultsType
        .MORE_RESULTS_AFTER_LIMIT, batch.getMoreResults());
  }

  private DatastoreServiceRpcProto.RollbackResponse rollback(ByteString transaction)
      throws DatastoreRpcException {
    return ((RollbackHandler) handlers.get("Rollback")).call(new DatastoreRpcHandler.CallOptions(0),
        DatastoreServiceRpcProto.RollbackRequest.newBuilder().setTransaction(transaction).build());
  }

  @Test
  public void rollbackClosesTheTransaction() throws Exception {
    // A zero response budget does not stop this first rollback from succeeding.
    ByteString transaction = datastore.beginTransaction();
    assertEquals(DatastoreServiceRpcProto.RollbackResponse.getDefaultInstance(),
        rollback(transaction));
    // Rolling back the same transaction a second time fails, and the handler reports it as
    // INVALID_ARGUMENT.
    DatastoreRpcException again =
        assertThrows(DatastoreRpcException.class, () -> rollback(transaction));
    assertEquals(Codes.Code.INVALID_ARGUMENT, again.getErrorCode());
  }

  private void assertTranslated(RuntimeException failure, Codes.Code code, String message) {
    // Every call fails with the given exception. The handler must wrap it with the expected code,
    // copy its message, and keep that same object as the cause. The fake never reads the empty
    // transaction.
    ApiProxy.setDelegate((packageName, methodName, request) ->
        CompletableFuture.failedFuture(failure));
    DatastoreRpcException exception =
        assertThrows(DatastoreRpcException.class, () -> rollback(ByteString.EMPTY));
    assertEquals(code, exception.getErrorCode());
    assertEquals(message, exception.getMessage());
    assertSame(failure, exception.getCause());
  }

  private static ApiProxy.ApplicationException applicationError(DatastoreV4.ErrorCode code) {
    // The v4 error code's number becomes the application error, and the message names the code,
    // such as detail NEED_INDEX.
    return new ApiProxy.ApplicationException(code.getNumber(), "detail " + code);
  }

  @Test
  public void apiProxyFailuresBecomeErrorCodes() {
    Object[][] cases = {
      {DatastoreV4.ErrorCode.NEED_INDEX, Codes.Code.FAILED_PRECONDITION},
      {DatastoreV4.ErrorCode.SAFE_TIME_TOO_OLD, Codes.Code.FAILED_PRECONDITION},
      {DatastoreV4.ErrorCode.BAD_REQUEST, Codes.Code.INVALID_ARGUMENT},
      {DatastoreV4.ErrorCode.CONCURRENT_TRANSACTION, Codes.Code.ABORTED},
      {DatastoreV4.ErrorCode.BIGTABLE_ERROR, Codes.Code.DEADLINE_EXCEEDED},
      {DatastoreV4.ErrorCode.TIMEOUT, Codes.Code.DEADLINE_EXCEEDED},
      {DatastoreV4.ErrorCode.PERMISSION_DENIED, Codes.Code.PERMISSION_DENIED},
      {DatastoreV4.ErrorCode.CAPABILITY_DISABLED, Codes.Code.UNAVAILABLE},
      {DatastoreV4.ErrorCode.INTERNAL_ERROR, Codes.Code.INTERNAL},
    };
    for (Object[] c : cases) {
      DatastoreV4.ErrorCode code = (DatastoreV4.ErrorCode) c[0];
      assertTranslated(applicationError(code), (Codes.Code) c[1], "detail " + code);
    }
    // An application error number that none of the cases above covers falls back to INTERNAL and
    // keeps its message.
    assertTranslated(new ApiProxy.ApplicationException(99, "new"), Codes.Code.INTERNAL, "new");
    // ApiProxy exception types map by type: deadline to DEADLINE_EXCEEDED, too large to
    // INVALID_ARGUMENT, and over quota to RESOURCE_EXHAUSTED. Capability disabled maps to
    // PERMISSION_DENIED, unlike the application error CAPABILITY_DISABLED, which gives
    // UNAVAILABLE.
    assertTranslated(new ApiProxy.ApiDeadlineExceededException("late"),
        Codes.Code.DEADLINE_EXCEEDED, "late");
    assertTranslated(new ApiProxy.RequestTooLargeException("big"),
        Codes.Code.INVALID_ARGUMENT, "big");
    assertTranslated(new ApiProxy.CapabilityDisabledException("off"),
        Codes.Code.PERMISSION_DENIED, "off");
    assertTranslated(new ApiProxy.OverQuotaException("quota"),
        Codes.Code.RESOURCE_EXHAUSTED, "quota");
    // The base ApiProxyException matches none of those types and becomes INTERNAL.
    assertTranslated(new ApiProxy.ApiProxyException("other"), Codes.Code.INTERNAL, "other");

    // A failure that is not an ApiProxy exception is rethrown as it is, not wrapped in
    // DatastoreRpcException.
    IllegalStateException unchanged = new IllegalStateException("bug");
    ApiProxy.setDelegate((packageName, methodName, request) ->
        CompletableFuture.failedFuture(unchanged));
    assertSame(unchanged, assertThrows(IllegalStateException.class,
        () -> rollback(ByteString.EMPTY)));
    // A response whose bytes do not parse as a rollback response is reported as INTERNAL.
    ApiProxy.setDelegate((packageName, methodName, request) ->
        CompletableFuture.completedFuture(new byte[] {(byte) 0xff}));
    assertEquals(Codes.Code.INTERNAL, assertThrows(DatastoreRpcException.class,
        () -> rollback(ByteString.EMPTY)).getErrorCode());
  }

  private static void assertErrorHeader(DatastoreServiceRpcProto.ResponseHeader header) {
    assertEquals("ABORTED", header.getErrors().getCode());
    assertEquals("try again", header.getErrors().getMessage());
  }

  @Test
  public void makeErrorPutsCodeAndMessageInTheHeader() {
    Codes.Code code = Codes.Code.ABORTED;
    // The makeError of every handler must put the code's name and the message into the errors of
    // the response header.
    assertErrorHeader(
        ((LookupHandler) handlers.get("Lookup")).makeError(code, "try again").getHeader());
    assertErrorHeader(
        ((RunQueryHandler) handlers.get("RunQuery")).makeError(code, "try again").getHeader());
    assertErrorHeader(
        ((RollbackHandler) handlers.get("Rollback")).makeError(code, "try again").getHeader());
  }
}
