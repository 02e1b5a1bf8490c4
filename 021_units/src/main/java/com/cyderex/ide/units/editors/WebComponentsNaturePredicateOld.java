/*
 * Path predicate for the wrunits nature, also with a "Components" definitions directory.
 */
package com.cyderex.ide.units.editors;

public class WebComponentsNaturePredicateOld extends PluginsNaturePredicate {

  public WebComponentsNaturePredicateOld() {
    super("com.cyderex.ide.units.wrunitsnature", "Components");
  }

}
