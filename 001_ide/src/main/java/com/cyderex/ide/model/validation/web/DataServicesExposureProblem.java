/*
 * Problem types for data and user service configuration, each pairing a default severity with a
 * display label; every constant falls in the DOMAIN group.
 */
package com.cyderex.ide.model.validation.web;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;
import com.cyderex.ide.model.validation.ProblemTypeGroup;

public enum DataServicesExposureProblem implements IProblemInfo.IType {
  INCONSISTENT(Severity.ERROR, "Data/User Service - Inconsistent configuration"),
  UNUSED(Severity.WARNING, "Data/User Service - Unused configuration");

  private final Severity severity;
  private final String name;

  private DataServicesExposureProblem(Severity severity, String name) {
    this.severity = Preconditions.checkNotNull(severity);
    this.name = Preconditions.checkNotNull(name);
  }

  @Override
  public String getKey() {
    // Uses the enum constant name, not the label field, so UNUSED yields the key
    // DATA_SERVICE_EXPOSURE.UNUSED.
    return new StringBuilder("DATA_SERVICE_EXPOSURE.").append(name()).toString();
  }

  public IProblemTypeGroup getGroup() {
    return ProblemTypeGroup.DOMAIN;
  }

  public Severity getDefaultSeverity() {
    return severity;
  }

  @Override
  public String toString() {
    // Returns the display label for users rather than the constant name that keys are built from.
    return name;
  }
}
