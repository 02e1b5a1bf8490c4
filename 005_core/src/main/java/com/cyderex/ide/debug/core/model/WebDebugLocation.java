/*
 * Immutable value for one breakpoint step in a model file. Its identity is based on the fields
 * that the string id is built from. WebBreakpoint creates one per step of the resolved group and
 * collects them into a hash set.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;

import org.eclipse.core.resources.IFile;

/**
 * Web breakpoint location.
 */
final public class WebDebugLocation {
  public final IFile modelFile;

  public final ILocationType type;

  public final ILocationStepGroup group;

  public final IDistinctStep step;

  public final String location;

  public final String id;

  /**
   * The null checks run after assignment. The model file, type and step are required, while the
   * group and the location may be null. The id has the form "[F,T,G,S,L]"; with no group it
   * becomes "[F,T,,S,L]".
   */
  WebDebugLocation(IFile p_modelFile, ILocationType p_type,
      ILocationStepGroup p_group, IDistinctStep p_step, String p_location) {
    super();
    this.modelFile = p_modelFile;
    this.type = p_type;
    this.group = p_group;
    this.step = p_step;
    this.location = p_location;
    Preconditions.checkNotNull(this.modelFile);
    Preconditions.checkNotNull(this.type);
    Preconditions.checkNotNull(this.step);
    this.id = "[" + this.modelFile + ',' + this.type.name() + ','
        + (this.group != null ? this.group.name() : "") + ','
        + this.step.name() + ',' + this.location + ']';
  }

  @Override
  public String toString() {
    return WebDebugLocation.class.getSimpleName() + id;
  }

  @Override
  public int hashCode() {
    // Equal field values produce the same id string, so locations that are equal by equals also
    // share a hash code.
    return id.hashCode();
  }

  @Override
  public boolean equals(Object p_obj) {
    if (this == p_obj)
      return true;
    if (!(p_obj instanceof WebDebugLocation))
      return false;
    WebDebugLocation other = (WebDebugLocation) p_obj;
    if (!Objects.equal(other.modelFile, this.modelFile))
      return false;
    if (!Objects.equal(other.type, this.type))
      return false;
    if (!Objects.equal(other.group, this.group))
      return false;
    if (!Objects.equal(other.step, this.step))
      return false;
    if (!Objects.equal(other.location, this.location))
      return false;
    return true;
  }
}
