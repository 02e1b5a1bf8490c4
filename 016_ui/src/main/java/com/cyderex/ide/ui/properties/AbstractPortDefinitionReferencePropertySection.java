/*
 * Section base that adds one port definition reference item to the event-and-port section layout.
 * Subclasses decide the concrete item through createPortDefinitionReferencePropertyItem. The grid
 * fill creates the item before any refresh can use it, and refresh updates the inherited controls
 * before this item.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IPortDefinitionReference;
import com.cyderex.ide.ui.properties.items.AbstractPortDefinitionReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractPortDefinitionReferencePropertySection<E extends IPortDefinitionReference<?,?>> extends AbstractEventNPortPropertySection {
	private AbstractPortDefinitionReferencePropertyItem<?, E> portDefinitionReferencePropertyItem;
	
	public AbstractPortDefinitionReferencePropertySection(int externalEditorsCount) {
		super(externalEditorsCount);
	}
	
	@Override
	protected void fillGridComposite(Composite gridComposite, int externalEditorsCount, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The factory is called once per control creation, and its result must be non-null, since
		// refresh uses it without a check.
		portDefinitionReferencePropertyItem = createPortDefinitionReferencePropertyItem(externalEditorsCount);
		portDefinitionReferencePropertyItem.createControls(gridComposite, this);		
	}

	abstract AbstractPortDefinitionReferencePropertyItem<?, E> createPortDefinitionReferencePropertyItem(int externalEditorsCount);
	
	@Override
	protected void refresh(List<IMFElement> models, IMFElement interactionUnit, IMFElement interactionUnitModifiable, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects){
		// The superclass controls are refreshed first, then this section's reference item.
		super.refresh(models, interactionUnit, interactionUnitModifiable, isEditableProject, rootElement, referencedProjects);
		portDefinitionReferencePropertyItem.refresh(models, interactionUnit, interactionUnitModifiable, null);
		if(!isEditableProject){
			portDefinitionReferencePropertyItem.setEditable(false);
		}
	}
	
	
}
