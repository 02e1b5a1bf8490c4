/*
 * Property section for error events in the mobile flavour. It keeps the layout and refresh of the
 * inherited action event section unchanged and only supplies an error-specific port definition
 * reference item through the factory override.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.ui.properties.items.AbstractPortDefinitionReferencePropertyItem;
import com.cyderex.ide.ui.properties.items.ErrorPortDefinitionReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ErrorEventMobilePropertySection extends AbstractActionEventMobilePropertySection<IErrorEvent> {

	public ErrorEventMobilePropertySection() {
		// The value 1 is handed to the superclass constructor as its external editors setting.
		super(1);
	}

	@Override
	protected void fillGridComposite(Composite gridComposite, int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// Pure delegation: the layout is exactly the inherited one.
		super.fillGridComposite(gridComposite, externalEditorsCount, aTabbedPropertySheetPage);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// Pure delegation: refreshing adds nothing beyond the superclass behaviour.
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
	}

	/**
	 * Overrides the superclass factory hook, fixing the item's event type to IErrorEvent.
	 */
	@Override
	AbstractPortDefinitionReferencePropertyItem<?, IErrorEvent> createPortDefinitionReferencePropertyItem(
			int externalEditorsCount) {
		// Each call builds a new error port item with the editors count it receives.
		return new ErrorPortDefinitionReferencePropertyItem(externalEditorsCount);
	}

}
