/*
 * Problem types for security findings in web interaction and server setup, both WARNING by default
 * and grouped under INTERACTION rather than DOMAIN.
 */
package com.cyderex.ide.model.validation.web;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;
import com.cyderex.ide.model.validation.ProblemTypeGroup;

public enum WebSecurityProblem implements IProblemInfo.IType {
  INTERACTION_INSECURE(Severity.WARNING, "Security - Insecure web interaction"),
  SERVER_VULNERABILITY(Severity.WARNING, "Security - Potential server vulnerability");

  private final Severity severity;
  private final String name;

  private WebSecurityProblem(Severity severity, String name) {
    this.severity = Preconditions.checkNotNull(severity);
    this.name = Preconditions.checkNotNull(name);
  }

  @Override
  public String getKey() {
    // For example, SERVER_VULNERABILITY gives WEB_SECURITY.SERVER_VULNERABILITY, so renaming a
    // constant changes its key.
    return new StringBuilder("WEB_SECURITY.").append(name()).toString();
  }

  public IProblemTypeGroup getGroup() {
    return ProblemTypeGroup.INTERACTION;
  }

  public Severity getDefaultSeverity() {
    return severity;
  }

  @Override
  public String toString() {
    // This is the label shown to users, e.g. "Security - Insecure web interaction"; the constant
    // name is still available through name().
    return name;
  }
}
