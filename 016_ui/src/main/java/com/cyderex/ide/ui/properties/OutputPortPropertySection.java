/*
 * Builds the properties tab for an output port by filling in the generic port-definition-reference
 * section. It passes 1 to that section's constructor and supplies an
 * OuputPortDefinitionReferencePropertyItem as the reference item. Its grid-filling and refresh
 * overrides add nothing and only delegate to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.ui.properties.items.AbstractPortDefinitionReferencePropertyItem;
import com.cyderex.ide.ui.properties.items.OuputPortDefinitionReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class OutputPortPropertySection extends
		AbstractPortDefinitionReferencePropertySection<IOutputPort>{

	public OutputPortPropertySection() {
		// The value 1 goes to the superclass constructor, which defines how it is used.
		super(1);
	}

	@Override
	AbstractPortDefinitionReferencePropertyItem<?, IOutputPort> createPortDefinitionReferencePropertyItem(
			int externalEditorsCount) {
		// The external editor count comes from the superclass, which decides how many editors to
		// reserve beside this item.
		return new OuputPortDefinitionReferencePropertyItem(externalEditorsCount) ;
	}

	@Override
	protected void fillGridComposite(Composite gridComposite,
			int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// Delegates unchanged, so the grid holds only what the superclass adds.
		super.fillGridComposite(gridComposite, externalEditorsCount, aTabbedPropertySheetPage);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Delegates unchanged; an override that adds no logic behaves exactly like the inherited
		// refresh.
		super.refresh(models, model, commonParent, isEditableProject,
				rootElement, referencedProjects);
	}

}
