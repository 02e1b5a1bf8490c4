/*
 * Links one WebVariable to validation and to value construction. verify looks up an
 * IWebVariableValidation adapter on the variable and returns null for an acceptable expression or
 * an error message otherwise; build wraps an expression in a new WebVariableValue.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;

import org.eclipse.debug.core.DebugException;

final class WebVariableValueProvider {

  private final WebVariable fVariable;

  private WebVariableValueProvider(WebVariable variable) {
    this.fVariable = variable;
    Preconditions.checkNotNull(this.fVariable);
  }

  public static WebVariableValueProvider getProvider(WebVariable variable) {
    return new WebVariableValueProvider(variable);
  }

  public String verify(String expression) {
    final IWebVariableValidation webVariableValidation = (IWebVariableValidation) this.fVariable
        .getAdapter(IWebVariableValidation.class);
    // A missing adapter is logged as an error and its message is returned, so every expression
    // then fails verification.
    if (webVariableValidation == null) {
      final String msg = IWebVariableValidation.class.getSimpleName() + " not found for " + //$NON-NLS-1$
          this.fVariable;
      Logs.logError(new Exception(msg), null, null);
      return msg;
    }
    return webVariableValidation.verify(fVariable, expression);
  }

  public WebVariableValue build(String expression) throws DebugException {
    final WebVariableValue value = new WebVariableValue(this.fVariable,
        expression);
    // The value is marked INITIALIZED at once, so its status-checked getters can be used as soon
    // as it is returned.
    value.setLiveStatus(WebDebugElement.LiveStatus.INITIALIZED);
    return value;
  }

}
