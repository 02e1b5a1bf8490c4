/*
 * Mutable value holder pairing a name with a selected workspace resource, with fluent setters, a
 * package-level copy and value-based equality.
 */
package com.cyderex.ide.styles.ui.dialogs;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import org.eclipse.core.resources.IResource;

public final class ResourcesTreeDialogData {
  private String  name;
  private IResource selection;

  public ResourcesTreeDialogData() {
    setName(null);
    setSelection(null);
  }

  public String getName() {
    return name;
  }

  public ResourcesTreeDialogData setName(String name) {
    // Null is stored as an empty string, so name is never null and equals can call name.equals
    // directly.
    this.name = Strings.nullToEmpty(name);
    return this;
  }

  public IResource getSelection() {
    return selection;
  }

  public ResourcesTreeDialogData setSelection(IResource selection) {
    this.selection = selection;
    return this;
  }

  /**
   * Shallow copy: the new object shares the same IResource reference.
   */
  ResourcesTreeDialogData getCopy() {
    return new ResourcesTreeDialogData()
        .setName(name)
        .setSelection(selection);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ResourcesTreeDialogData)) {
      return false;
    }
    ResourcesTreeDialogData data2 = (ResourcesTreeDialogData)obj;
    if (!name.equals(data2.name)) {
      return false;
    }
    // selection may be null, hence Objects.equal. hashCode uses the same two fields, so equal
    // objects hash alike.
    if (!Objects.equal(selection, data2.selection)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, selection);
  }

  @Override
  public String toString() {
    return new StringBuilder("Name: ").append(name).append("  Selection: ").append(selection).toString();
  }
}
