// Stand-in: the descriptor holder of the outside onestore entity schema (stubs/proto), which
// DatastoreV4InternalDescriptors looks up by this class's name.
package com.google.appengine.repackaged.com.google.storage.onestore.v3.proto2api;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;

/** Holds the runtime descriptor for storage/onestore/v3/entity.proto. */
public class OnestoreEntityInternalDescriptors {
  public static Descriptors.FileDescriptor descriptor = OnestoreEntity.getDescriptor();
}
