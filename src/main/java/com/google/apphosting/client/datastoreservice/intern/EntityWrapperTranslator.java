package com.google.apphosting.client.datastoreservice.intern;

import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;

/** Wraps the entity of an intern result in the API result message. */
class EntityWrapperTranslator {

  public DatastoreServiceRpcProto.EntityResult translate(
      DatastoreV4.EntityResult internEntityResult) {
    // Only the entity is carried over; any other field of the intern result is left out.
    return DatastoreServiceRpcProto.EntityResult.newBuilder()
        .setEntity(internEntityResult.getEntity())
        .build();
  }
}
