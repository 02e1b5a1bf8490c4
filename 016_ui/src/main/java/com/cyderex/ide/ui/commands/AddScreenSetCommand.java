/*
 * Adds a screen set through the generic add-element command. Only screen set containers are
 * accepted as targets, and a hybrid module definition is refused while the module definition
 * container is the root model. A drop location, when present, is adjusted relative to the parent
 * and stored before placement.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;

import org.eclipse.draw2d.geometry.Point;

public final class AddScreenSetCommand extends AbstractAddGenericElementCommand<IScreenSet> {

  public AddScreenSetCommand(String modelId) {
    super(IScreenSet.class, true, true, true, true);
  }

  @Override
  protected boolean doCanAddTo(IMFElement targetModel) {
    if (!(targetModel instanceof IScreenSetContainer)) {
      return false;
    }
    if (targetModel instanceof IHybridModuleDefinition 
        && DefinitionsEditorSelectionHandler.isModuleDefinitionContainerAsRootModel()) {
      // Don't create screen sets when hybrid module definition container is used
      // as root model
      return false;
    }    
    return true;
  }

  @Override
  protected void updateLocation(MFElement element, IMFElement parent) {
    Point location = getLocation();
    // With no drop location the method returns without touching the stored location.
    if (location == null) {
      return;
    }
    WebMLElementCommandHelper.updateLocation(location, element, parent);
    setLocation(location);    
  }

}
