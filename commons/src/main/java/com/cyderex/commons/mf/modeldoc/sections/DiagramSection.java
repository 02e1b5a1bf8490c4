/*
 * Renders a sheet's diagram: an image for the owning sheet's model, followed by a list of linked
 * items for the elements the context reports as drawn in it.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.Div;

import java.util.Collection;

/**
 * The diagram of the documented element: its image and the elements drawn in it.
 */
public abstract class DiagramSection extends AbstractSection {

	protected DiagramSection(ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super("DiagramSection", ownerModelDocSheet.getModel(), ownerModelDocSheet, modelDocContext);
	}

	@Override
	public void fillSection() {
		addDiv("DiagramImage").addIcon(modelDocContext.getDiagramImagePath(mainModel, getSheetId(), getSheetKind()));
		Collection<? extends IMFElement> children = modelDocContext.getDiagramChildren(mainModel, mainModel);
		// Null or empty children leave just the image, with no empty element list.
		if (children != null && !children.isEmpty()) {
			Div list = addDiv("DiagramElements");
			for (IMFElement child : children) {
				list.addItem(modelDocContext.getText(child), child, null, true, modelDocContext.getImagePath(child), null);
			}
		}
	}
}
