/*
 * Edits an output port definition parameter's id, name and value, one item each in a single grid.
 * refresh casts the selection to a parameter and refreshes all three items. It disables name and
 * value when the parameter has no root element or the clipboard handler reports its parent port
 * definition as not editable. The section is editable only if the inherited check passes and the
 * element belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractPortDefinitionClipboardHandler;
import com.cyderex.ide.model.IPortDefinitionParameter;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class GenericOutputPortDefinitionParameterPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private TextFieldPropertyItem valueItem;

	/**
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 * com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		valueItem = new TextFieldPropertyItem("value", "Value", false, externalEditorsCount);
		valueItem.createControls(gridComposite, this);
	}

	/**
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#refresh(java.util.List,
	 * com.cyderex.commons.mf.IMFElement,
	 * com.cyderex.commons.mf.IMFElement, boolean, com.cyderex.commons.mf.IMFRootElement,
	 * org.eclipse.core.resources.IProject[])
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The cast assumes the section is shown only for parameters; any other model type fails
		// here.
		final IPortDefinitionParameter portDefinitionParameter = (IPortDefinitionParameter) model;
		idItem.refresh(models, portDefinitionParameter, commonParent, null);
		nameItem.refresh(models, portDefinitionParameter, commonParent, null);
		// Receives the uncast model, which is the same object as the parameter above.
		valueItem.refresh(models, model, commonParent, null);
		// Short-circuit: with no root element the parent port definition is never consulted and
		// both fields are disabled.
		boolean isEnable = portDefinitionParameter.getRootElement() != null
				&& AbstractPortDefinitionClipboardHandler.isEditable(portDefinitionParameter
						.getParentPortDefinition());
		// The id stays enabled; only name and value follow the parent's editability.
		if (!isEnable) {
			nameItem.setEnabled(false);
			valueItem.setEnabled(false);
		}
		// Read-only is applied independently of the enable state above, so both can hold.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			valueItem.setReadOnly(true);
		}
	}

	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		// The inherited check runs first, so belongToViewerModel is consulted only when it has
		// already passed.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}

}
