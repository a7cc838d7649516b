package com.google.apphosting.client.datastoreservice.intern;

import com.google.apphosting.datastore.EntityV4;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills in what API clients may leave out of keys and entities before they go to the intern
 * service: a partition without a dataset id gets the dataset id served.
 */
class EntityV4Normalizer {
  private final String datasetId;

  public EntityV4Normalizer(String datasetId) {
    this.datasetId = datasetId;
  }

  public EntityV4.PartitionId normalizePartitionId(EntityV4.PartitionId partitionId) {
    // A dataset id that is already present is kept, even if it differs from the one served.
    if (partitionId.hasDatasetId()) {
      return partitionId;
    }
    // All other partition fields are kept; only the dataset id is added.
    return partitionId.toBuilder().setDatasetId(datasetId).build();
  }

  /**
   * The path is left as it is; a key with no partition gets one holding only the dataset id.
   */
  public EntityV4.Key normalizeKey(EntityV4.Key key) {
    return key.toBuilder().setPartitionId(normalizePartitionId(key.getPartitionId())).build();
  }

  /** Normalizes the entity's key and every key or entity value among its properties, nested. */
  public EntityV4.Entity normalizeEntity(EntityV4.Entity entity) {
    EntityV4.Entity.Builder builder = entity.toBuilder();
    // An entity without a key stays without one rather than getting an empty key.
    if (builder.hasKey()) {
      builder.setKey(normalizeKey(builder.getKey()));
    }
    // These property builders belong to the entity builder, so edits to them show up in build().
    for (EntityV4.Property.Builder property : builder.getPropertyBuilderList()) {
      // Properties with no value are skipped rather than given an empty one.
      if (!property.hasValue()) {
        continue;
      }
      EntityV4.Value.Builder value = property.getValueBuilder();
      if (value.hasKeyValue()) {
        value.setKeyValue(normalizeKey(value.getKeyValue()));
      }
      // Recursion follows nested entities to any depth, so keys at every level get the dataset id.
      if (value.hasEntityValue()) {
        value.setEntityValue(normalizeEntity(value.getEntityValue()));
      }
    }
    return builder.build();
  }

  /** Returns a new, modifiable list of the normalized keys. */
  public List<EntityV4.Key> normalizeKeyList(List<EntityV4.Key> keys) {
    List<EntityV4.Key> normalizedKeys = new ArrayList<>(keys.size());
    for (EntityV4.Key key : keys) {
      normalizedKeys.add(normalizeKey(key));
    }
    return normalizedKeys;
  }
}
