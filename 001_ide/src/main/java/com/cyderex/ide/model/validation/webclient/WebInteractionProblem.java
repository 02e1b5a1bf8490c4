package com.cyderex.ide.model.validation.webclient;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;
import com.cyderex.ide.model.validation.ProblemTypeGroup;

/**
 * This enumeration defines all the types of Web interaction problem.
 */
public enum WebInteractionProblem implements IProblemInfo.IType {

  /** Invalid configuration or values for a Web application. */
  IMPLEMENTATION(Severity.ERROR, "Invalid configuration or values for a Web application");

  /** The default severity for problems of this type. */
  private final Severity severity;
  /** The user-friendly name of this type of problem. */
  private final String name;

  /**
   * Creates a new problem type.
   * 
   * @param severity the default severity for problems of this type.
   * @param name the user-friendly name of this type of problem.
   */
  private WebInteractionProblem(final Severity severity, final String name) {
    this.severity = Preconditions.checkNotNull(severity);
    this.name = Preconditions.checkNotNull(name);
  }

  @Override
  public String getKey() {
    // The key is the fixed prefix plus the constant name, e.g. "WEB_INTERACTION.IMPLEMENTATION".
    // Renaming a constant changes its key.
    return new StringBuilder("WEB_INTERACTION").append('.').append(name()).toString();
  }

  @Override
  public IProblemTypeGroup getGroup() {
    return ProblemTypeGroup.INTERACTION;
  }

  @Override
  public Severity getDefaultSeverity() {
    return severity;
  }

  @Override
  public String toString() {
    // This returns the user-friendly name, not the constant name; use name() or getKey() as an
    // identifier.
    return name;
  }

}
