/*
 * Problem types for database mapping checks: six constants, each with a default severity of ERROR
 * or WARNING and a display label, all in the DOMAIN group. WebProblemTypes indexes them by key
 * together with the other problem enums.
 */
package com.cyderex.ide.model.validation.web;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;
import com.cyderex.ide.model.validation.ProblemTypeGroup;

public enum DbMappingProblem implements IProblemInfo.IType {
  FRAGILITY(Severity.WARNING, "Database - Fragile mapping"),
  INCONSISTENCY(Severity.ERROR, "Database - Inconsistent mapping"),
  METADATA_INCOMPLETE(Severity.WARNING, "Database - Deep analysis not possible while disconnected"),
  MISMATCH(Severity.ERROR, "Database - Mapping not compatible with database"),
  MISSING(Severity.ERROR, "Database - Missing required mapping"),
  UNUSED(Severity.WARNING, "Database - Unused or ineffective mapping");

  private final Severity severity;
  private final String name;

  private DbMappingProblem(Severity severity, String name) {
    // A null severity or label fails enum initialization with a NullPointerException.
    this.severity = Preconditions.checkNotNull(severity);
    this.name = Preconditions.checkNotNull(name);
  }

  @Override
  public String getKey() {
    // The key is the prefix plus the constant name, e.g. DB_MAPPING.METADATA_INCOMPLETE; the label
    // field plays no part in it.
    return new StringBuilder("DB_MAPPING.").append(name()).toString();
  }

  public IProblemTypeGroup getGroup() {
    return ProblemTypeGroup.DOMAIN;
  }

  public Severity getDefaultSeverity() {
    return severity;
  }

  @Override
  public String toString() {
    return name;
  }
}
