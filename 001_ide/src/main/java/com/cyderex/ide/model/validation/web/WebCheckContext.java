/*
 * Web version of the IFML check context that narrows the fix factory and check helper to their web
 * types; the helper is built over the model's old-web explorer.
 */
package com.cyderex.ide.model.validation.web;

import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.ide.model.validation.IfmlCheckContext;
import com.cyderex.ide.model.validation.web.checks.WebCheckHelper;
import com.cyderex.model.query.Context;

import org.dom4j.Element;

final class WebCheckContext<E extends Element> extends IfmlCheckContext<E> {
  public WebCheckContext(ICheckContext<E> checkContext, Context modelQueryContext) {
    super(checkContext, modelQueryContext);
  }

  @Override
  public IWebFixFactory getFixFactory() {
    // Throws ClassCastException if the wrapped context's fix factory is not an IWebFixFactory.
    return (IWebFixFactory) checkContext.getFixFactory();
  }

  @Override
  public WebCheckHelper getCheckHelper() {
    return (WebCheckHelper) super.getCheckHelper();
  }

  @Override
  protected WebCheckHelper createCheckHelper() {
    return new WebCheckHelper(modelQueryContext.getExplorer().asOldWeb());
  }
}
