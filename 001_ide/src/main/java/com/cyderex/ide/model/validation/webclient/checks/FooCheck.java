package com.cyderex.ide.model.validation.webclient.checks;

import com.cyderex.ide.model.validation.webclient.AbstractWebCheck;

import org.dom4j.Element;

/**
 * Web check example.
 */
public class FooCheck extends AbstractWebCheck {

  /**
   * Creates a new Web check example.
   */
  public FooCheck() {
    super("WebProject");
  }

  /**
   * explorer, fixFactory and helper are non-null only during AbstractWebCheck.check, so use them
   * here and never in the constructor.
   */
  @Override
  protected void doCheck(final Element webProject) {
    //produce your checks here, use helpers for common tasks
  }

}
