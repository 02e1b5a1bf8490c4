/*
 * Adapts a top-level plugin type to a workbench editor input. The label and image come from the
 * type. The tooltip is a slash-joined path built from the type's project and definition names.
 * Equality, hashing and adaptation all go through the wrapped type.
 */
package com.cyderex.ide.units.editors;

import com.google.common.base.Preconditions;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public final class PluginTypeEditorInput implements IEditorInput {
  private final ITopPluginType<?, ?, ?> fType;

  public PluginTypeEditorInput(ITopPluginType<?, ?, ?> type) {
    fType = type;
  }

  @Override
  public boolean exists() {
    // Throws IllegalStateException unless the model still returns this exact instance for the
    // type's name, so this method never returns false.
    Preconditions.checkState(
        fType.getPluginModel().getTopPluginType(fType.getName(), null) == fType);
    return true;
  }

  @Override
  public ImageDescriptor getImageDescriptor() {
    return fType.getImageDescriptor();
  }

  @Override
  public String getName() {
    return fType.getLabel();
  }

  @Override
  public IPersistableElement getPersistable() {
    // Returning null means the input is not persisted across workbench sessions.
    return null;
  }

  @Override
  public String getToolTipText() {
    // For an external name "shop", definitions directory "defs", type "Cart" and file "cart.xml",
    // the tooltip is "shop/defs/Cart/cart.xml".
    return fType.getUnitProject().getExternalName()
        + "/" + fType.getDefinitionsDirName()
        + "/" + fType.getName()
        + "/" + fType.getDefinitionFileName();
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Object getAdapter(Class adapter) {
    // Only an exact ITopPluginType class request is answered; subtypes or other classes get null.
    if (adapter == ITopPluginType.class) {
      return fType;
    }
    return null;
  }

  @Override
  public boolean equals(Object obj) {
    // Two inputs are equal when their types are equal, which lets the workbench match an already
    // open editor for the same type; hashCode agrees with this.
    if (!(obj instanceof PluginTypeEditorInput)) return false;
    return fType.equals(((PluginTypeEditorInput) obj).fType);
  }

  @Override
  public int hashCode() {
    return fType.hashCode();
  }
}
