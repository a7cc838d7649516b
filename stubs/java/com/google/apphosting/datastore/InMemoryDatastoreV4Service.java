// Stand-in for the internal datastore_v4 service that the handlers reach through ApiProxy: entities
// and transactions live in memory, and Get, RunQuery, ContinueQuery and Rollback are answered.
package com.google.apphosting.datastore;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.apphosting.api.ApiProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * An in-memory datastore_v4 service to set as the ApiProxy delegate. Entities are stored and
 * transactions begun by plain Java methods. Calls are answered at once; a failure completes the
 * future with an ApplicationException carrying a DatastoreV4.ErrorCode number.
 */
public class InMemoryDatastoreV4Service implements ApiProxy.Delegate {

  private static final int MAX_KEYS_PER_GET = 1000;

  /** A query that has batches left: its matches, the next position and the end within the limit. */
  private static final class OpenQuery {
    final List<EntityV4.Entity> matches;
    final int end;
    int position;
    int skipped;

    OpenQuery(List<EntityV4.Entity> matches, int position, int end, int skipped) {
      this.matches = matches;
      this.position = position;
      this.end = end;
      this.skipped = skipped;
    }
  }

  private final int getResponseBytes;
  private final int batchSize;
  private final Map<EntityV4.Key, EntityV4.Entity> entities = new LinkedHashMap<>();
  private final Set<ByteString> transactions = new HashSet<>();
  private final Map<ByteString, OpenQuery> queries = new HashMap<>();
  private int transactionCount;
  private int queryCount;

  /**
   * @param getResponseBytes Once the found results of a Get reach this many bytes, the remaining
   *     keys are deferred.
   * @param batchSize The number of results in each query batch.
   */
  public InMemoryDatastoreV4Service(int getResponseBytes, int batchSize) {
    this.getResponseBytes = getResponseBytes;
    this.batchSize = batchSize;
  }

  /** Stores the entity under its key as given; an entity with the same key is replaced in place. */
  public synchronized void put(EntityV4.Entity entity) {
    entities.put(entity.getKey(), entity);
  }

  /** Opens a transaction and returns its new handle. */
  public synchronized ByteString beginTransaction() {
    ByteString handle = ByteString.copyFromUtf8("tx" + ++transactionCount);
    transactions.add(handle);
    return handle;
  }

  @Override
  public synchronized Future<byte[]> makeAsyncCall(
      String packageName, String methodName, byte[] request) {
    try {
      if (!"datastore_v4".equals(packageName)) {
        throw badRequest("unknown package " + packageName);
      }
      // Only Get, RunQuery, ContinueQuery and Rollback are answered in this stub; any other
      // method, such as BeginTransaction, Commit or AllocateIds, fails with BAD_REQUEST, whereas
      // the real datastore_v4 service serves them.
      MessageLite response = switch (methodName) {
        case "Get" -> get(DatastoreV4.GetRequest.parseFrom(request));
        case "RunQuery" -> runQuery(DatastoreV4.RunQueryRequest.parseFrom(request));
        case "ContinueQuery" -> continueQuery(DatastoreV4.ContinueQueryRequest.parseFrom(request));
        case "Rollback" -> rollback(DatastoreV4.RollbackRequest.parseFrom(request));
        default -> throw badRequest("unknown method " + methodName);
      };
      return CompletableFuture.completedFuture(response.toByteArray());
    } catch (InvalidProtocolBufferException e) {
      return CompletableFuture.failedFuture(badRequest("unreadable request: " + e.getMessage()));
    } catch (ApiProxy.ApplicationException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  private DatastoreV4.GetResponse get(DatastoreV4.GetRequest request) {
    if (request.getKeyCount() > MAX_KEYS_PER_GET) {
      throw badRequest("more than " + MAX_KEYS_PER_GET + " keys");
    }
    DatastoreV4.GetResponse.Builder response = DatastoreV4.GetResponse.newBuilder();
    int foundBytes = 0;
    for (EntityV4.Key key : request.getKeyList()) {
      EntityV4.Entity entity = entities.get(key);
      if (foundBytes >= getResponseBytes) {
        response.addDeferred(key);
      } else if (entity != null) {
        DatastoreV4.EntityResult found = entityResult(entity);
        foundBytes += found.getSerializedSize();
        response.addFound(found);
      } else {
        response.addMissing(entityResult(EntityV4.Entity.newBuilder().setKey(key).build()));
      }
    }
    return response.build();
  }

  private DatastoreV4.RunQueryResponse runQuery(DatastoreV4.RunQueryRequest request) {
    // A GQL query is refused with BAD_REQUEST in this stub, unlike the real service, which runs
    // GQL queries.
    if (request.hasGqlQuery() || !request.hasQuery()) {
      throw badRequest("only a query is supported");
    }
    DatastoreV4.Query query = request.getQuery();
    if (query.hasFilter()) {
      checkFilter(query.getFilter());
    }
    // Matches keep the order in which the entities were first put, and the query's order list is
    // ignored here, whereas the real service sorts results by the requested property orders.
    List<EntityV4.Entity> matches = new ArrayList<>();
    for (EntityV4.Entity entity : entities.values()) {
      if (matches(entity, request.getPartitionId(), query)) {
        matches.add(entity);
      }
    }
    int start = query.hasStartCursor() ? readCursor(query.getStartCursor(), matches.size()) : 0;
    int first = (int) Math.min((long) start + query.getOffset(), matches.size());
    int end = query.hasLimit()
        ? (int) Math.min((long) first + query.getLimit(), matches.size()) : matches.size();
    ByteString handle = ByteString.copyFromUtf8("q" + ++queryCount);
    OpenQuery openQuery = new OpenQuery(matches, first, end, first - start);
    queries.put(handle, openQuery);
    return DatastoreV4.RunQueryResponse.newBuilder()
        .setBatch(nextBatch(handle, openQuery))
        .setQueryHandle(handle)
        .build();
  }

  private DatastoreV4.ContinueQueryResponse continueQuery(
      DatastoreV4.ContinueQueryRequest request) {
    OpenQuery openQuery = queries.get(request.getQueryHandle());
    if (openQuery == null) {
      throw badRequest("unknown query handle");
    }
    return DatastoreV4.ContinueQueryResponse.newBuilder()
        .setBatch(nextBatch(request.getQueryHandle(), openQuery))
        .build();
  }

  private DatastoreV4.RollbackResponse rollback(DatastoreV4.RollbackRequest request) {
    if (!transactions.remove(request.getTransaction())) {
      throw badRequest("unknown transaction");
    }
    return DatastoreV4.RollbackResponse.getDefaultInstance();
  }

  /** Takes the next batch of the query; the handle is forgotten when no batch is left. */
  private DatastoreV4.QueryResultBatch nextBatch(ByteString handle, OpenQuery query) {
    DatastoreV4.QueryResultBatch.Builder batch = DatastoreV4.QueryResultBatch.newBuilder()
        .setEntityResultType(DatastoreV4.EntityResult.ResultType.FULL);
    if (query.skipped > 0) {
      batch.setSkippedResults(query.skipped);
      query.skipped = 0;
    }
    int batchEnd = Math.min(query.end, query.position + batchSize);
    for (; query.position < batchEnd; query.position++) {
      batch.addEntityResult(entityResult(query.matches.get(query.position)));
    }
    // The end cursor here is the plain decimal position in the list of matches, whereas the real
    // service returns an opaque encoded cursor.
    batch.setEndCursor(ByteString.copyFromUtf8(Integer.toString(query.position)));
    if (query.position < query.end) {
      batch.setMoreResults(DatastoreV4.QueryResultBatch.MoreResultsType.NOT_FINISHED);
    } else {
      queries.remove(handle);
      batch.setMoreResults(query.end < query.matches.size()
          ? DatastoreV4.QueryResultBatch.MoreResultsType.MORE_RESULTS_AFTER_LIMIT
          : DatastoreV4.QueryResultBatch.MoreResultsType.NO_MORE_RESULTS);
    }
    return batch.build();
  }

  /** A cursor is the decimal position in the list of matches. */
  private static int readCursor(ByteString cursor, int matchCount) {
    try {
      int position = Integer.parseInt(cursor.toStringUtf8());
      if (position >= 0) {
        return Math.min(position, matchCount);
      }
    } catch (NumberFormatException e) {
      // Reported below.
    }
    throw badRequest("unreadable cursor");
  }

  private static void checkFilter(DatastoreV4.Filter filter) {
    for (DatastoreV4.Filter subFilter : filter.getCompositeFilter().getFilterList()) {
      checkFilter(subFilter);
    }
    // Only EQUAL property filters are accepted in this stub; the real service also supports
    // inequality operators such as LESS_THAN and GREATER_THAN.
    if (filter.hasPropertyFilter()
        && filter.getPropertyFilter().getOperator()
            != DatastoreV4.PropertyFilter.Operator.EQUAL) {
      throw badRequest("unsupported filter");
    }
  }

  private static boolean matches(
      EntityV4.Entity entity, EntityV4.PartitionId partitionId, DatastoreV4.Query query) {
    EntityV4.Key key = entity.getKey();
    if (!key.getPartitionId().equals(partitionId)) {
      return false;
    }
    if (query.getKindCount() > 0) {
      int pathLength = key.getPathElementCount();
      if (pathLength == 0
          || !key.getPathElement(pathLength - 1).getKind().equals(query.getKind(0).getName())) {
        return false;
      }
    }
    return passes(entity, query.getFilter());
  }

  /** Whether the entity passes an AND of EQUAL filters; an empty filter passes everything. */
  private static boolean passes(EntityV4.Entity entity, DatastoreV4.Filter filter) {
    for (DatastoreV4.Filter subFilter : filter.getCompositeFilter().getFilterList()) {
      if (!passes(entity, subFilter)) {
        return false;
      }
    }
    if (!filter.hasPropertyFilter()) {
      return true;
    }
    DatastoreV4.PropertyFilter propertyFilter = filter.getPropertyFilter();
    for (EntityV4.Property property : entity.getPropertyList()) {
      if (property.getName().equals(propertyFilter.getProperty().getName())
          && property.getValue().equals(propertyFilter.getValue())) {
        return true;
      }
    }
    return false;
  }

  private static DatastoreV4.EntityResult entityResult(EntityV4.Entity entity) {
    return DatastoreV4.EntityResult.newBuilder().setEntity(entity).build();
  }

  private static ApiProxy.ApplicationException badRequest(String detail) {
    return new ApiProxy.ApplicationException(DatastoreV4.ErrorCode.BAD_REQUEST.getNumber(), detail);
  }
}
