/*
 * Adds an area element through the generic add-element base class and marks it as a landmark. Only
 * area containers are accepted as targets, and a drop location is turned into coordinates relative
 * to the parent.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAreaContainer;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;

import org.eclipse.draw2d.geometry.Point;

public final class AddAreaCommand extends AbstractAddGenericElementCommand<IArea> {

	public AddAreaCommand(String modelId) {
		super(IArea.class, true, true, true, true);
	}

	@Override
	protected void fillNewElement(IArea element, IMFElement parent,
			IMFElement selectedElement) {
		// The base fills the element first; the landmark flag is set on top of that.
		super.fillNewElement(element, parent, selectedElement);

		((MFElement) element).setAttribute("landmark", "true");
	}

	@Override
	protected boolean doCanAddTo(IMFElement targetModel) {
		if (!(targetModel instanceof IAreaContainer)) {
			return false;
		}

		// A hybrid module definition is refused while the definitions editor has a
		// module-definition container as its root model.
		if (targetModel instanceof IHybridModuleDefinition
				&& DefinitionsEditorSelectionHandler
						.isModuleDefinitionContainerAsRootModel()) {
			return false;
		}

		return true;
	}

	@Override
	protected void updateLocation(MFElement element, IMFElement parent) {
		Point location = getLocation();
		// Without a drop location the element keeps whatever position the base gave it.
		if (location == null) {
			return;
		}

		WebMLElementCommandHelper.updateLocation(location, element, parent);

		setLocation(location);
	}

}
