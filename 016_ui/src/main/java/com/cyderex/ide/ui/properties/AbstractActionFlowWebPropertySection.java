/*
 * Fills the subclass slot of the action-flow section with a single custom descriptor item, created
 * in createInnerControls and refreshed with the same models, flow and parent in
 * refreshInnerControls.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.ui.properties.items.CustomDescriptorPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractActionFlowWebPropertySection extends AbstractActionFlowPropertySection {

	private CustomDescriptorPropertyItem customDescriptorItem;

	protected AbstractActionFlowWebPropertySection(final boolean showCodeItem) {
		super(showCodeItem);
	}

	@Override
	protected void createInnerControls(final Composite parent, final int externalEditorsCount) {
		customDescriptorItem = new CustomDescriptorPropertyItem(externalEditorsCount);
		customDescriptorItem.createControls(parent, this);
	}

	@Override
	protected void refreshInnerControls(final List<IMFElement> models, final IActionFlow model,
			final IMFElement commonParent, final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {
		customDescriptorItem.refresh(models, model, commonParent, null);
		// For a non-editable project the descriptor is made non-editable after each refresh.
		if (!isEditableProject) {
			customDescriptorItem.setEditable(false);
		}
	}
}
