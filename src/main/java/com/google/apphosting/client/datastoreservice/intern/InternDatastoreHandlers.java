package com.google.apphosting.client.datastoreservice.intern;

import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;

/**
 * The start of the API front end: creates the handlers, which share one intern service,
 * normalizer and translator, and registers them under the API proto package, their request
 * message name and their method name.
 */
public final class InternDatastoreHandlers {

  private InternDatastoreHandlers() {}

  /**
   * Registers the Lookup, RunQuery and Rollback handlers.
   *
   * @param datasetId The dataset served, filled into keys and partitions that leave it out.
   */
  public static void registerHandlers(ServiceRegistry registry, String datasetId) {
    InternDatastoreRpcService internDatastoreRpcService = new InternDatastoreRpcService();
    EntityV4Normalizer entityNormalizer = new EntityV4Normalizer(datasetId);
    EntityWrapperTranslator entityWrapperTranslator = new EntityWrapperTranslator();
    // The registry key uses the API proto's package, e.g. apphosting.client.datastoreservice.api
    // in the test.
    String packageName = DatastoreServiceRpcProto.getDescriptor().getPackage();
    // Each request message name is the method name plus "Request", which the test checks.
    registry.registerHandler(packageName, "LookupRequest", "Lookup",
        new LookupHandler(entityNormalizer, entityWrapperTranslator, internDatastoreRpcService));
    registry.registerHandler(packageName, "RunQueryRequest", "RunQuery",
        new RunQueryHandler(entityNormalizer, entityWrapperTranslator, internDatastoreRpcService));
    // Rollback gets only the service: its request carries no keys or entities to normalize or
    // translate.
    registry.registerHandler(packageName, "RollbackRequest", "Rollback",
        new RollbackHandler(internDatastoreRpcService));
  }
}
