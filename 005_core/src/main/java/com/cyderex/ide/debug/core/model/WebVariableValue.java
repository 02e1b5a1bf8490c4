/*
 * Holds a variable's value as the debug UI sees it: it copies the owning variable's thread, frame,
 * path and type at construction and keeps the expression text. Its child variables come from the
 * lazily created manager inherited from WebVariablesContainer. The value string prefers the
 * variable's details over the expression, and child changes are forwarded to the variable's
 * changed flag.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Preconditions;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;

final class WebVariableValue extends WebVariablesContainer implements IValue {

  private final WebVariable fVariable;

  private final String fThreadId;

  private final String fFrameId;

  private final String fPathdId;

  private final String fTypeName;

  private final String fExpression;

  public WebVariableValue(WebVariable variable, String expression) throws DebugException {
    super(variable.getWebDebugTarget());
    // The type is read once here, so later setType calls on the variable do not show up in this
    // value.
    this.fTypeName = variable.getReferenceTypeName();
    this.fExpression = expression;
    this.fVariable = variable;
    this.fThreadId = variable.getThreadId();
    this.fFrameId = variable.getFrameId();
    this.fPathdId = variable.getPathId();
    // A null expression is rejected with NullPointerException once the fields are assigned.
    Preconditions.checkNotNull(this.fExpression);
    this.setLiveStatus(LiveStatus.INITIALIZING);
  }

  String getThreadId() {
    return this.fThreadId;
  }

  String getFrameId() {
    return this.fFrameId;
  }

  String getPathId() {
    return this.fPathdId;
  }

  boolean isInitVariables() throws DebugException {
    // With no variables manager, no children have been loaded, so this reports false instead of
    // creating a manager.
    if (fWebVariablesManager == null) {
      return false;
    }
    return fWebVariablesManager.isInitVariables();
  }

  boolean isWaitingForVariables() {
    if (fWebVariablesManager == null) {
      return false;
    }
    return fWebVariablesManager.isWaitingForVariables();
  }

  @Override
  boolean isStructured() {
    // Anything other than an explicit false counts as structured.
    return !Boolean.FALSE.equals(this.fVariable.isStructured());
  }

  @Override
  void notifyChanged() {
    this.fVariable.setChanged();
  }

  @Override
  Iterable<? extends WebDebugElement> getWebDebugChildren() {
    return this.getIterableVariables();
  }

  @Override
  public String getReferenceTypeName() throws DebugException {
    checkStatus(LiveStatus.INITIALIZED);
    return this.fTypeName;
  }

  @Override
  public boolean isAllocated() throws DebugException {
    checkStatus(LiveStatus.INITIALIZED);
    return true;
  }

  @Override
  public String getValueString() throws DebugException {
    String s = null;
    try {
      s = this.doGetValueString();
    } finally {
      // The result is logged in finally, so a failed lookup is still traced, with null as the
      // result.
      WebDebugCoreDebug.BASE.debug("%s.getValueString (%s) : %s", this, getLiveStatus(), s);
    }
    return s;
  }

  private String doGetValueString() throws DebugException {
    checkStatus(LiveStatus.INITIALIZED);
    final String details = fVariable.getDetails();
    // With details "42" and expression "a+b" the string is "42"; without details it is "a+b".
    if (details != null) {
      return details;
    }
    return fExpression;
  }

  String getExpression() {
    WebDebugCoreDebug.BASE.debug("%s.getExpression (%s) : %s", this, getLiveStatus(),
        this.fExpression);
    return this.fExpression;
  }

  @Override
  public String toString() {
    // For type "int" and expression "x" this gives "WebVariableValue:int=x".
    return WebVariableValue.class.getSimpleName() + ":" + fTypeName + "=" + fExpression; //$NON-NLS-1$ //$NON-NLS-2$
  }

}
