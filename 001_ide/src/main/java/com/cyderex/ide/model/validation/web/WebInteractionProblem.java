/*
 * Single problem type for invalid web application configuration or values, an ERROR by default in
 * the INTERACTION group.
 */
package com.cyderex.ide.model.validation.web;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;
import com.cyderex.ide.model.validation.ProblemTypeGroup;

public enum WebInteractionProblem implements IProblemInfo.IType {
  IMPLEMENTATION(Severity.ERROR, "Invalid configuration or values for a Web application");

  private final Severity severity;
  private final String name;

  private WebInteractionProblem(Severity severity, String name) {
    this.severity = Preconditions.checkNotNull(severity);
    this.name = Preconditions.checkNotNull(name);
  }

  @Override
  public String getKey() {
    // The key comes from the constant name, giving WEB_INTERACTION.IMPLEMENTATION;
    // WebProblemTypes.getByKey looks types up by this string.
    return new StringBuilder("WEB_INTERACTION.").append(name()).toString();
  }

  public IProblemTypeGroup getGroup() {
    return ProblemTypeGroup.INTERACTION;
  }

  public Severity getDefaultSeverity() {
    return severity;
  }

  @Override
  public String toString() {
    // Returns the display label, not the constant name, so UI text and keys stay independent.
    return name;
  }
}
