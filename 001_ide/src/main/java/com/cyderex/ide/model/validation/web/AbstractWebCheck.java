/*
 * Base for web-model checks. check confirms that the context is a WebCheckContext and copies its
 * old-web explorer, fix factory and helper into fields. It then runs the inherited check and
 * clears the fields, so subclasses may read them only while a check call is in progress.
 */
package com.cyderex.ide.model.validation.web;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.ICheckContext;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.web.checks.WebCheckHelper;
import com.cyderex.model.query.webold.OldWebExplorer;

import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

public abstract class AbstractWebCheck extends AbstractIfmlCheck {
  @Nullable
  protected OldWebExplorer explorer;

  @Nullable
  protected IWebFixFactory fixFactory;

  @Nullable
  protected WebCheckHelper helper;

  protected AbstractWebCheck() {
  }

  protected AbstractWebCheck(String localName) {
    super(toQNames(localName));
  }

  protected AbstractWebCheck(QName qname) {
    super(toQNames(qname));
  }

  protected AbstractWebCheck(Set<QName> qnames) {
    super(qnames);
  }

  @Override
  public void check(ICheckContext<Element> checkContext) {
    // Any other context fails here with IllegalArgumentException, so the cast below cannot throw.
    Preconditions.checkArgument(checkContext instanceof WebCheckContext, "Web checks require a Web check context");
    WebCheckContext<?> webCheckContext = (WebCheckContext<?>) checkContext;
    explorer = webCheckContext.getModelQueryContext().getExplorer().asOldWeb();
    fixFactory = webCheckContext.getFixFactory();
    helper = webCheckContext.getCheckHelper();
    try {
      super.check(checkContext);
    } finally {
      explorer = null;
      fixFactory = null;
      helper = null;
    }
  }
}
