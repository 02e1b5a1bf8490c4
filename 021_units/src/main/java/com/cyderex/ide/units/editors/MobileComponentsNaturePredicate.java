/*
 * Path predicate for the mobile components nature, with a "Components" definitions directory.
 */
package com.cyderex.ide.units.editors;

public class MobileComponentsNaturePredicate extends PluginsNaturePredicate {
  public MobileComponentsNaturePredicate() {
    super("com.cyderex.ide.units.mobilecomponentsnature", "Components");
  }
}
