package com.cyderex.ide.model.validation.webclient;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.model.query.webnew.NewWebExplorer;

import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Abstract implementation of a validation check for the Web domain.
 */
public abstract class AbstractWebCheck extends AbstractIfmlCheck {

  /** The new Web explorer. */
  protected @Nullable NewWebExplorer explorer;
  /** The Web fix factory. */
  protected @Nullable IWebFixFactory fixFactory;
  /** The Web check helper. */
  protected @Nullable WebCheckHelper helper;

  /**
   * Creates a new empty Web check.
   */
  protected AbstractWebCheck() {}

  /**
   * Creates a new Web check.
   *
   * @param localName the local name of the element to be checked.
   */
  protected AbstractWebCheck(final String localName) {
    super(toQNames(localName));
  }

  /**
   * Creates a new Web check.
   *
   * @param qname the qualified name of the element to be checked.
   */
  protected AbstractWebCheck(final QName qname) {
    super(toQNames(qname));
  }

  /**
   * Creates a new Web check.
   *
   * @param qnames the qualified names of the elements to be checked.
   */
  protected AbstractWebCheck(final Set<QName> qnames) {
    super(qnames);
  }

  @Override
  public void check(final ICheckContext<Element> checkContext) {
    // Only a WebCheckContext supplies the explorer, fix factory and helper; any other context
    // fails with IllegalArgumentException before any field is set.
    Preconditions.checkArgument(checkContext instanceof WebCheckContext, "Web checks require a Web check context");
    final WebCheckContext<?> webCheckContext = (WebCheckContext<?>) checkContext;
    explorer = webCheckContext.getModelQueryContext().getExplorer().asNewWeb();
    fixFactory = webCheckContext.getFixFactory();
    helper = webCheckContext.getCheckHelper();
    try {
      super.check(checkContext);
    } finally {
      // These are cleared even when the check throws, so the fields are non-null only while
      // super.check runs and nothing from one model outlives its check. An instance holds state
      // for one check at a time.
      explorer = null;
      fixFactory = null;
      helper = null;
    }
  }

}
