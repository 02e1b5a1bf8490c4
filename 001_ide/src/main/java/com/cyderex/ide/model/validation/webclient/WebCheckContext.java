package com.cyderex.ide.model.validation.webclient;

import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.ide.model.validation.IfmlCheckContext;
import com.cyderex.model.query.Context;

import org.dom4j.Element;

/**
 * Context to be used during the checking process of a Web project.
 * 
 * @param <E> the type of element to be checked.
 * 
 */
final class WebCheckContext<E extends Element> extends IfmlCheckContext<E> {

  public WebCheckContext(final ICheckContext<E> checkContext, final Context modelQueryContext) {
    super(checkContext, modelQueryContext);
  }

  @Override
  public IWebFixFactory getFixFactory() {
    // This throws ClassCastException if the wrapped context's fix factory is not an
    // IWebFixFactory.
    return (IWebFixFactory) checkContext.getFixFactory();
  }

  @Override
  public WebCheckHelper getCheckHelper() {
    return (WebCheckHelper) super.getCheckHelper();
  }

  @Override
  protected WebCheckHelper createCheckHelper() {
    // The helper is built on the Web view of the same explorer that the checks receive.
    return new WebCheckHelper(modelQueryContext.getExplorer().asNewWeb());
  }

}
