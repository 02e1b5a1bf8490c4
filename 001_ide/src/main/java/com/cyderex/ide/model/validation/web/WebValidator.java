/*
 * Validator for web models. It gives the base IFML validator the shared and the web-specific check
 * package names along with a web fix factory. It also wraps each check context in a
 * WebCheckContext, so AbstractWebCheck subclasses find the web explorer, fix factory and helper
 * they need.
 */
package com.cyderex.ide.model.validation.web;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.ide.model.validation.IfmlCheckContext;
import com.cyderex.ide.model.validation.IfmlValidator;
import com.cyderex.model.query.Context;

import java.util.Set;

import org.dom4j.Element;

public class WebValidator<F extends IFix<?>, E> extends IfmlValidator<F, E> {
  public static final String COMMON_CHECKS_PACKAGE = "com.cyderex.ide.model.validation.checks";
  public static final String SPECIFIC_CHECKS_PACKAGE = "com.cyderex.ide.model.validation.web.checks";

  public WebValidator(Context modelQueryContext, IWebFixFactory fixFactory) {
    super(
        modelQueryContext,
        ImmutableList.of(COMMON_CHECKS_PACKAGE, SPECIFIC_CHECKS_PACKAGE),
        fixFactory
    );
  }

  @Override
  protected <T extends Element> IfmlCheckContext<T> createIfmlCheckContextWrapper(
      ICheckContext<T> checkContext, Context modelQueryContext
  ) {
    // Returning anything other than a WebCheckContext would make AbstractWebCheck.check reject the
    // context with IllegalArgumentException.
    return new WebCheckContext<>(checkContext, modelQueryContext);
  }

  public static Set<IProblemInfo.IType> getProblemTypes() {
    return WebProblemTypes.get();
  }
}
