/*
 * Scores how alike two plugin properties are, from 0 to 1: a null input gives 0, differing
 * property types 0.1, the unknown type 0.4, and the same attribute and element names 1.0;
 * otherwise the score is 0.3 for types listed as primitive and 0.7 for the rest.
 */
package com.cyderex.ide.units.core;

import java.util.Collection;

public final class PluginPropertyEvaluator {

  public static float evaluate(IPluginProperty<?> property,
      IPluginProperty<?> otherProperty, Collection<IComponentProperty.Type> primitiveTypes) {
    if (property == null || otherProperty == null) {
      return 0.0f;
    }
    IPluginProperty.IPropertyType type = property.getPropertyType();
    IPluginProperty.IPropertyType otherType = otherProperty.getPropertyType();
    // Types are compared by reference, so they must be the very same instance, as enum constants
    // are.
    if (type != otherType) {
      return 0.1f;
    }
    if (IComponentProperty.Type.UNKNOWN == type) {
      return 0.4f;
    }
    String attributeName = property.get("attributeName");
    String elementName = property.get("elementName");
    String otherAttributeName = otherProperty.get("attributeName");
    String otherElementName = otherProperty.get("elementName");
    if (attributeName.equals(otherAttributeName)
        && elementName.equals(otherElementName)) {
      return 1.0f;
    }
    if (primitiveTypes != null && primitiveTypes.contains(type)) {
      return 0.3f;
    }
    return 0.7f;
  }
}
