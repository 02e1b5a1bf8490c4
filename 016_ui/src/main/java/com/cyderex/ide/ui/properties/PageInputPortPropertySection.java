/*
 * A port definition reference section for input ports. Its only own behavior is the factory
 * method, which supplies an InputPortDefinitionReferencePropertyItem. The overrides of
 * fillGridComposite and refresh only delegate to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.ui.properties.items.AbstractPortDefinitionReferencePropertyItem;
import com.cyderex.ide.ui.properties.items.InputPortDefinitionReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class PageInputPortPropertySection extends
		AbstractPortDefinitionReferencePropertySection<IInputPort> {

	/**
	 * Creates a new instance
	 */
	public PageInputPortPropertySection() {
		// The constant is passed to the superclass constructor, which decides its meaning.
		super(1);
	}

	@Override
	protected void fillGridComposite(Composite gridComposite,
			int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// Delegates unchanged, so the grid is laid out by the superclass.
		super.fillGridComposite(gridComposite, externalEditorsCount, aTabbedPropertySheetPage);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Delegates unchanged; refresh behavior is the superclass's.
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
	}

	/**
	 * Fixes the generic port type to IInputPort by returning the input-port reference item for the
	 * given editor count.
	 */
	@Override
	AbstractPortDefinitionReferencePropertyItem<?, IInputPort> createPortDefinitionReferencePropertyItem(
			int externalEditorsCount) {
		return new InputPortDefinitionReferencePropertyItem(externalEditorsCount);
	}
}
