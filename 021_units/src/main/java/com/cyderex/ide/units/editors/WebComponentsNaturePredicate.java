/*
 * Path predicate for the web components nature with a "Components" definitions directory.
 */
package com.cyderex.ide.units.editors;

public class WebComponentsNaturePredicate extends PluginsNaturePredicate {

  public WebComponentsNaturePredicate() {
    super("com.cyderex.ide.units.webcomponentsnature", "Components");
  }

}
