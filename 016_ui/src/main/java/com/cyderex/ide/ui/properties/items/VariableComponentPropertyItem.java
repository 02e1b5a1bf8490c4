/*
 * Edits a variable's "componentId" reference through a chooser dialog rather than through the base
 * list of elements. editLinkActivated finds the top-level panel holding the variable, asks
 * VariablesDialog for a component id, and submits a SetAttributePairCommand only when the id
 * changed. That command pairs the component attribute with the parameter attribute named by
 * attrName2, passing null as the second value. clearLinkActivated submits the same command with a
 * null id.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributePairCommand;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.VariableClipboardHandler;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.ui.dialogs.VariablesDialog;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class VariableComponentPropertyItem extends WebMLIdRefPropertyItem {
	
	/**
	 * Name of the parameter attribute taken from the clipboard handler; it is written together
	 * with the component id.
	 */
	protected String attrName2 = VariableClipboardHandler.PARAMETER_ATTRIBUTE_TO_COPY.getAttributeName();
	
	public VariableComponentPropertyItem(int externalEditorsCount) {
		super("componentId", "Component", "", true, externalEditorsCount);
	}
	
	/**
	 * Returning null makes the base fill() return without writing anything, so no component is
	 * preloaded.
	 */
	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		return null;
	}
	
		
	private Command getCommand(IMFElement elem, String newUnitId, EditPartViewer viewer) {
		return new SetAttributePairCommand(elem, getAttributeName(), attrName2, newUnitId,
				null, elem.getModelId(), viewer);
	}

	@Override
	protected void editLinkActivated(MFPropertySection propSection) {
		IVariable variable = (IVariable) propSection.getSingleModel();
		if (variable == null) {
			return;
		}
		IGenericPanelLike page = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(variable);
		// Panels that do not hold variables offer nothing to choose from, so the edit ends here.
		if (!(page instanceof IVariableHolder))
			return;
		
		// The current id is read as the "@componentId" attribute value and also preselects the
		// dialog.
		String currentUnitId = variable.valueOf("@" + getAttributeName());
		boolean variableBelongsToContentPage = VariablesDialog.VarInfo.belongsToContentPage(variable);
		String newUnitId = VariablesDialog.chooseComponentId(Workbenches.getActiveShell(), (IVariableHolder) page,
				currentUnitId, variableBelongsToContentPage);				
		// Choosing the same id as before submits no command.
		if (currentUnitId.equals(newUnitId)) {
			return;
		}
		
		Command cmd = getCommand(variable, newUnitId, propSection.getEditPartViewer());
		if (cmd != null) {
			propSection.valueChanged(getAttributeName(), cmd, "Change " + getLabelText());
		}
	}
	
	/**
	 * Clearing writes a null component id through the same paired command.
	 */
	protected void clearLinkActivated(ImageHyperlink editLink, MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null) {
			return;
		}
		Command cmd = getCommand(model, null, propSection.getEditPartViewer());
		if (cmd != null) {
			propSection.valueChanged(getAttributeName(), cmd, "Change " + getLabelText());
		}
	}
}
