// Stand-in for the server program that loads the datastore API handlers: it serves them over the
// in-memory datastore_v4 service and answers requests typed one per line on standard input.
package com.google.apphosting.client.datastoreservice.host;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.DynamicMessage;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.MessageOrBuilder;
import com.google.appengine.repackaged.com.google.protobuf.TextFormat;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.client.datastoreservice.intern.DatastoreRpcException;
import com.google.apphosting.client.datastoreservice.intern.DatastoreRpcHandler;
import com.google.apphosting.client.datastoreservice.intern.InternDatastoreHandlers;
import com.google.apphosting.client.datastoreservice.intern.ServiceRegistry;
import com.google.apphosting.datastore.EntityV4;
import com.google.apphosting.datastore.InMemoryDatastoreV4Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the handlers and answers each line of standard input with one line: {@code Lookup},
 * {@code RunQuery} or {@code Rollback} followed by the request in protobuf text format, {@code Put}
 * followed by an entity in text format, or {@code Begin}.
 */
public final class DatastoreServiceHost implements ServiceRegistry {

  private static final int DEFAULT_MAX_RESPONSE_BYTES = 1048576;

  private final Map<String, DatastoreRpcHandler<?, ?>> handlers = new HashMap<>();
  private final Map<String, String> messageTypes = new HashMap<>();
  private final InMemoryDatastoreV4Service datastore;
  private final int maxResponseBytes;

  private DatastoreServiceHost(InMemoryDatastoreV4Service datastore, int maxResponseBytes) {
    this.datastore = datastore;
    this.maxResponseBytes = maxResponseBytes;
  }

  /** Arguments: the dataset id, then optionally the max response bytes. */
  public static void main(String[] args) throws IOException {
    int maxResponseBytes =
        args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_MAX_RESPONSE_BYTES;
    InMemoryDatastoreV4Service datastore = new InMemoryDatastoreV4Service(maxResponseBytes, 10);
    ApiProxy.setDelegate(datastore);
    DatastoreServiceHost host = new DatastoreServiceHost(datastore, maxResponseBytes);
    InternDatastoreHandlers.registerHandlers(host, args[0]);

    BufferedReader in =
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      out.println(host.answer(line.trim()));
    }
  }

  @Override
  public <R extends MessageLite, S extends MessageLite> void registerHandler(
      String packageName, String messageType, String serviceName,
      DatastoreRpcHandler<R, S> handler) {
    handlers.put(serviceName, handler);
    messageTypes.put(serviceName, messageType);
  }

  /** The one line that answers an input line. */
  private String answer(String line) {
    int space = line.indexOf(' ');
    String command = space < 0 ? line : line.substring(0, space);
    String text = space < 0 ? "" : line.substring(space + 1);
    if (command.equals("Put")) {
      EntityV4.Entity.Builder entity = EntityV4.Entity.newBuilder();
      try {
        TextFormat.merge(text, entity);
      } catch (TextFormat.ParseException e) {
        return "error: " + e.getMessage().replace("\n", "\\n");
      }
      datastore.put(entity.build());
      return "ok";
    }
    if (command.equals("Begin")) {
      return "transaction: \"" + TextFormat.escapeBytes(datastore.beginTransaction()) + "\"";
    }
    DatastoreRpcHandler<?, ?> handler = handlers.get(command);
    if (handler == null) {
      return "error: unknown command " + command;
    }
    MessageLite response = call(handler, messageTypes.get(command), text);
    return TextFormat.printer().shortDebugString((MessageOrBuilder) response);
  }

  /** Parses the request text as the registered message type and calls the handler with it. */
  private <R extends MessageLite, S extends MessageLite> S call(
      DatastoreRpcHandler<R, S> handler, String messageType, String text) {
    R request;
    try {
      DynamicMessage.Builder builder = DynamicMessage.newBuilder(
          DatastoreServiceRpcProto.getDescriptor().findMessageTypeByName(messageType));
      TextFormat.merge(text, builder);
      request = handler.getParser().parseFrom(builder.buildPartial().toByteArray());
    } catch (TextFormat.ParseException | InvalidProtocolBufferException e) {
      return handler.makeError(Codes.Code.INVALID_ARGUMENT, e.getMessage());
    }
    try {
      return handler.call(new DatastoreRpcHandler.CallOptions(maxResponseBytes), request);
    } catch (DatastoreRpcException e) {
      return handler.makeError(e.getErrorCode(), e.getMessage());
    }
  }
}
