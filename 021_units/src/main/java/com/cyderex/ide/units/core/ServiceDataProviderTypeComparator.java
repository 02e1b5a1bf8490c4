/*
 * Decides whether two service data provider types are equal by identity, then by type,
 * description, multiple-instance flag and label, and last by their property lists; null equals
 * only null.
 */
package com.cyderex.ide.units.core;

import java.util.List;

public final class ServiceDataProviderTypeComparator {

  private ServiceDataProviderTypeComparator() {
    // Non instantiable constructor.
  }

  @SuppressWarnings("unchecked")
  public static boolean equals(IServiceDataProviderType serviceDataProviderType,
      IServiceDataProviderType serviceDataProviderType2) {
    if (serviceDataProviderType == serviceDataProviderType2) {
      return true;
    } else if (serviceDataProviderType == null && serviceDataProviderType2 == null) {
      return true;
    } else if (serviceDataProviderType == null || serviceDataProviderType2 == null) {
      return false;
    }
    if (!serviceDataProviderType.getType().equals(serviceDataProviderType2.getType())) {
      return false;
    }
    if (!serviceDataProviderType.getDescription().equals(serviceDataProviderType2.getDescription())) {
      return false;
    }
    if (serviceDataProviderType.canHaveMultipleInstances() != serviceDataProviderType2
        .canHaveMultipleInstances()) {
      return false;
    }
    if (!serviceDataProviderType.getLabel().equals(serviceDataProviderType2.getLabel())) {
      return false;
    }

    if (!compareProperties(serviceDataProviderType.getProperties(),
        serviceDataProviderType2.getProperties())) {
      return false;
    }
    return true;
  }

  /**
   * The lists must have the same size and match pair by pair at the same index, so the same
   * properties in another order count as unequal.
   */
  private static boolean compareProperties(
      List<? extends IPluginProperty> properties,
      List<? extends IPluginProperty> properties2) {
    if (properties.size() != properties2.size()) {
      return false;
    }
    for (int i = 0; i < properties.size(); i++) {
      IPluginProperty p1 = properties.get(i);
      IPluginProperty p2 = properties2.get(i);
      // With no primitive types passed, a pair scores 1.0 only when both have the same,
      // non-unknown type and equal attribute and element names; any lower score ends the
      // comparison with false.
      float v = PluginPropertyEvaluator.evaluate(p1, p2, null);
      if (v < 1.0f) {
        return false;
      }
    }
    return true;
  }

}
