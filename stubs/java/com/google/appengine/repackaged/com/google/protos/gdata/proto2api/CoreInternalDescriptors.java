// Stand-in: the descriptor holder of the outside gdata core schema (stubs/proto), which
// DatastoreServiceRpcProtoInternalDescriptors looks up by this class's name.
package com.google.appengine.repackaged.com.google.protos.gdata.proto2api;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;

/** Holds the runtime descriptor for gdata/rosy/proto/core.proto. */
public class CoreInternalDescriptors {
  public static Descriptors.FileDescriptor descriptor = Core.getDescriptor();
}
