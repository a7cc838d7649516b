package com.google.protos.apphosting.prospective_search.proto2api;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;

/**
 * Holds the runtime descriptor for the prospective search error proto file, which ErrorPb looks up
 * by this class's name.
 */
public class ErrorOuterClassInternalDescriptors {
  /**
   * Set when the class loads, so the first read builds ErrorOuterClass's descriptor.
   */
  public static Descriptors.FileDescriptor descriptor = ErrorOuterClass.getDescriptor();
}
