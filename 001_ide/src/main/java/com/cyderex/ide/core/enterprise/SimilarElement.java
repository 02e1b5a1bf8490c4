/*
 * Immutable label and id pair with a similarity flag, whose string form is built once and cached.
 * For example, id "a1" with label "Page" and similar set gives
 * "SimilarElement.[a1].'Page'.similar".
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;

public final class SimilarElement {

  SimilarElement(String label, String id, boolean isSimilar) {
    this.label = label;
    this.id = id;
    this.isSimilar = isSimilar;
    // Fields are assigned first; a null or empty label or id then throws IllegalArgumentException.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
  }

  public final String label;
  public final String id;
  public final boolean isSimilar;

  private String asString;

  private String computeAsString() {
    StringBuilder sb = new StringBuilder();
    sb.append(
        this.getClass().getSimpleName())
        .append(".[").append(id).append("].'").append(label).append("'")
        .append(isSimilar ? ".similar" : "")
    ;
    return sb.toString();
  }

  @Override
  public final String toString() {
    // Computed lazily. If building fails, the error is logged and Object's default string is
    // cached in its place.
    if (asString == null)
      try {
        asString = computeAsString();
      } catch (Throwable th) {
        Logs.logError(th, null);
      }
    if (asString == null) asString = super.toString();
    return asString;
  }
}
