/*
 * Base for debug elements that can own child variables. On first use it obtains a
 * WebVariablesManager from the debug target and then routes every variable query to that manager.
 * Subclasses state whether they are structured and how changes to their children are reported.
 */
package com.cyderex.ide.debug.core.model;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.debug.core.WebDebugCore;

import java.util.Collections;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

abstract class WebVariablesContainer extends WebDebugElement {

  protected WebVariablesManager fWebVariablesManager;
  
  public WebVariablesContainer(WebDebugTarget target) {
    super(target);
  }
  
  abstract boolean isStructured();
  
  abstract void notifyChanged();

  final WebVariablesManager getWebVariablesManager() throws DebugException {
    // The manager is created on the first request and reused afterwards.
    if (fWebVariablesManager == null) {
      fWebVariablesManager = getWebDebugTarget().createWebVariablesManager(this);
    }
    return fWebVariablesManager;
  }

  @Override
  final void died() {
    super.died();
    if (fWebVariablesManager != null) {
      // The manager is handed back to the target and cleared, so a request made after death would
      // create a fresh one.
      getWebDebugTarget().discardWebVariablesManager(fWebVariablesManager);
      fWebVariablesManager = null;
    }
  }

  public final IVariable[] getVariables() throws DebugException {
    return getWebVariablesManager().getVariables();
  }

  public final boolean hasVariables() throws DebugException {
    return getWebVariablesManager().hasVariables();
  }

  final Iterable<WebVariable> getIterableVariables() {
    try {
      return getWebVariablesManager().getIterableVariables();
    } catch (DebugException e) {
      // Failures are logged and an empty set is returned, so callers iterating children never see
      // the exception.
      Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault().getBundle());
    }
    return Collections.emptySet();
  }
  
}
