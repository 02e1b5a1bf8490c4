package com.cyderex.ide.model.validation.webclient;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.ide.model.validation.IfmlCheckContext;
import com.cyderex.ide.model.validation.IfmlValidator;
import com.cyderex.model.query.Context;

import java.util.Set;

import org.dom4j.Element;

/**
 * Validates a Web project.
 */
public class WebValidator<F extends IFix<?>, E> extends IfmlValidator<F, E> {

  /** The common checks package. */
  public static final String COMMON_CHECKS_PACKAGE = "com.cyderex.ide.model.validation.checks";
  /** The Web checks package. */
  public static final String SPECIFIC_CHECKS_PACKAGE = "com.cyderex.ide.model.validation.webclient.checks";

  /**
   * Creates a new Web model validator.
   * 
   * @param modelQueryContext the model query context to be used during checks.
   * @param fixFactory the fix factory to be used during checks.
   */
  public WebValidator(final Context modelQueryContext, final IWebFixFactory fixFactory) {
    // The common checks package comes before the Web-specific one, and ImmutableList preserves
    // that order.
    super(modelQueryContext, ImmutableList.of(COMMON_CHECKS_PACKAGE, SPECIFIC_CHECKS_PACKAGE), fixFactory);
  }

  @Override
  protected <T extends Element> IfmlCheckContext<T> createIfmlCheckContextWrapper(final ICheckContext<T> checkContext, final Context modelQueryContext) {
    // This override supplies the WebCheckContext that AbstractWebCheck.check requires; any other
    // context type would be rejected there.
    return new WebCheckContext<T>(checkContext, modelQueryContext);
  }

  /**
   * Retrieves all the Web problem types.
   * 
   * @return the Web problem types.
   */
  public static Set<IProblemInfo.IType> getProblemTypes() {
    // This is the immutable set built once when WebProblemTypes is loaded.
    return WebProblemTypes.get();
  }

}
