/*
 * Checks that the v4 datastore and API RPC file descriptors are built against their imports. Each
 * must list the expected proto files as dependencies. A message type reached through a field must
 * equal the descriptor the generated EntityV4 classes hold. Fields of imported messages must
 * resolve by name.
 */
package com.google.apphosting.datastore;

import static org.junit.Assert.assertEquals;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProtoInternalDescriptors;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class InternalDescriptorsTest {

  private static List<String> dependencyNames(Descriptors.FileDescriptor file) {
    List<String> names = new ArrayList<>();
    for (Descriptors.FileDescriptor dependency : file.getDependencies()) {
      names.add(dependency.getName());
    }
    return names;
  }

  @Test
  public void descriptorsResolveTheirImportedMessages() {
    Descriptors.FileDescriptor v4 = DatastoreV4InternalDescriptors.descriptor;
    Descriptors.FileDescriptor rpc = DatastoreServiceRpcProtoInternalDescriptors.descriptor;

    assertEquals(List.of("apphosting/datastore/entity_v4.proto", "storage/onestore/v3/entity.proto"),
        dependencyNames(v4));
    assertEquals(List.of("apphosting/datastore/entity_v4.proto", "gdata/rosy/proto/core.proto"),
        dependencyNames(rpc));
    Descriptors.Descriptor key =
        v4.findMessageTypeByName("GetRequest").findFieldByName("key").getMessageType();
    assertEquals(EntityV4.Key.getDescriptor(), key);
    // The first field of partition_id's message must be dataset_id, the field the normalizer fills
    // in.
    assertEquals("dataset_id",
        key.findFieldByName("partition_id").getMessageType().getFields().get(0).getName());
    // The errors field of ResponseHeader must resolve to a message whose fields are code and
    // message, in that order, the two that makeErrorHeader sets.
    assertEquals(List.of("code", "message"),
        rpc.findMessageTypeByName("ResponseHeader").findFieldByName("errors").getMessageType()
            .getFields().stream().map(Descriptors.FieldDescriptor::getName).toList());
  }
}
