/*
 * Condition property section for a web project that reads and writes the condition on the
 * project's web model rather than on the project element itself.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.ConditionPropertyItem;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import org.eclipse.gef.commands.Command;

public final class WebProjectConditionPropertySection extends
		AbstractConditionPropertySection {
	public WebProjectConditionPropertySection() {
		super();
	}
	
	@Override
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		if (model != null && isSingleModel) {
			IMFElement element = ((IWebProject) model).getWebModel();
			// Requires a single IWebProject model and a non-null value, which is stored as its
			// string form under the property id on the web model.
			return new SetAttributeCommand(element, propertyId, value.toString(), element.getModelId(), getEditPartViewer());												
		}
		return null;
	}

	@Override
	protected void refreshConditionPropertyItem(IMFElement model,
			ConditionPropertyItem item,
			AbstractLayoutModelExplorer<?> layoutUtils,
			boolean isEditableProject) {
		item.setModel(((IWebProject) model).getWebModel(), layoutUtils);
		if (!isEditableProject) {
			item.setEditable(false);
		}
	}
}
