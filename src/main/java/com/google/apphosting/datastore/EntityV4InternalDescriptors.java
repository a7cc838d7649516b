package com.google.apphosting.datastore;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;

/**
 * Holds the runtime descriptor for the v4 entity proto file, which the descriptor classes that
 * import it look up by this class's name.
 */
public class EntityV4InternalDescriptors {
  /**
   * Set when the class loads, so the first read builds EntityV4's descriptor.
   */
  public static Descriptors.FileDescriptor descriptor = EntityV4.getDescriptor();
}
