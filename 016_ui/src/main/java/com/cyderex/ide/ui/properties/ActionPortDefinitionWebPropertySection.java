package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IActionPortDefinition;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Port definition section that creates no controls of its own: fillGridComposite is empty, so only
 * what the abstract section builds appears.
 */
public final class ActionPortDefinitionWebPropertySection extends AbstractActionPortDefinitionPropertySection {

	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.AbstractActionPortDefinitionPropertySection#fillGridComposite(org.eclipse.swt.widgets.Composite, int, com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	protected void fillGridComposite(Composite gridComposite,
			int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
	}

	/**
	 * Refresh section of content.
	 * 
	 * @param models
	 *            - selected elements.
	 * @param portDefinition
	 *            - selected port definition.
	 * @param commonParent
	 *            - common parent of selected element
	 * @param isEditableProject
	 * @param rootElement
	 *            - root element
	 * @param referencedProjects
	 */
	@Override
	void doRefresh(List<IMFElement> models,
			IActionPortDefinition portDefinition, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		// Refresh is handed unchanged to the abstract section; this override adds no behaviour.
		super.doRefresh(models, portDefinition, commonParent, isEditableProject,
				rootElement, referencedProjects);
	}
}
