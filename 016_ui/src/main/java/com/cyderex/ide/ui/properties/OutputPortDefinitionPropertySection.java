/*
 * Builds the properties tab for an output port definition, with an id item and a "name" text field
 * in one grid. refresh binds both items to the selected definition and makes the name read-only in
 * a project that is not editable. The section counts as editable only if the inherited check
 * passes and the definition belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IOutputPortDefinition;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Output Port Definition properties tab
 */
public final class OutputPortDefinitionPropertySection extends
		AbstractPortDefinitionPropertySection<IOutputPortDefinition> {

	/**
	 * Id
	 */
	private IdPropertyItem idItem;
	/**
	 * Name
	 */
	private TextFieldPropertyItem nameItem;
	
	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		// No external controls are added beside either item, so each row holds only its own
		// editor.
		final int externalContolsCount = 0;
		idItem = new IdPropertyItem(externalContolsCount);
        idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalContolsCount) ;
		nameItem.createControls(gridComposite, this);
	}

	@Override
	void doRefresh(List<IMFElement> models,  
			IOutputPortDefinition portDefinition ,
			IMFElement commonParent, 
			boolean isEditableProject,
			IMFRootElement rootElement,
			IProject[] referencedProjects) {
		idItem.refresh(models, portDefinition, commonParent, null);
		nameItem.refresh(models, portDefinition, commonParent, null);

        // Only the name is made read-only here; the id item gets no read-only call.
        if (!isEditableProject) {
        	nameItem.setReadOnly(true);
        }
	}

	/**
	 * Short-circuits: when the inherited check fails, belongToViewerModel is never consulted.
	 */
	protected boolean doEvaluateEditablePropertySection(IMFElement model,
			IProject project) {
		if(!super.doEvaluateEditablePropertySection(model, project)){
			return false ;
		}
		return belongToViewerModel(); 
	}
	
}
