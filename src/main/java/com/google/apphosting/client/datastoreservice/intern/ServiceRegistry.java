package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.protobuf.MessageLite;

/**
 * An interface that is implemented by handler registries.
 */
public interface ServiceRegistry {

  /**
   * Adds a handler to the registry under the given names.
   */
  <R extends MessageLite, S extends MessageLite> void registerHandler(
      String packageName,
      String messageType,
      String serviceName,
      DatastoreRpcHandler<R, S> handler);
}
