/*
 * Property section for web action definitions with five rows: transaction and protected flags,
 * default success and error port references, and a running-profiles item. createInnerControls
 * builds all five items and stores them. refreshInnerControls assumes they exist and reloads each
 * from the selection, models and common parent. When the project is not editable, it makes the two
 * flags and the running-profiles item non-editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.ActionDefinitionClipboardHandler;
import com.cyderex.ide.ui.properties.items.DefaultActionPortReferencePropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ActionDefinitionWebPropertySection
		extends AbstractGenericModuleDefinitionPropertySection {
	
	public ActionDefinitionWebPropertySection() {
		super(1);
	}

	private NewBooleanPropertyItem transactionItem;
	private DefaultActionPortReferencePropertyItem defaultSuccessPortDefinitionPropertyItem;
	private DefaultActionPortReferencePropertyItem defaultErrorPortDefinitionPropertyItem;
	private NewBooleanPropertyItem protectedItem;
	private RunningProfilesPropertyItem runningProfilesItem;

	@Override
	protected void createInnerControls(Composite grid,
			int externalEditorsCount) {
		// Creation order is the grid row order: transaction, protected, success port, error port,
		// running profiles.
		transactionItem = new NewBooleanPropertyItem(
				ActionDefinitionClipboardHandler.TRANSACTION.getAttributeName(),
				"Transaction", externalEditorsCount);
		transactionItem.createControls(grid, this);

		protectedItem = new NewBooleanPropertyItem(
				AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY,
				externalEditorsCount);
		protectedItem.createControls(grid, this);

		defaultSuccessPortDefinitionPropertyItem = new DefaultActionPortReferencePropertyItem(
				ActionDefinitionClipboardHandler.DEFAULT_SUCCESS_PORT_DEFINITION,
				externalEditorsCount);
		defaultSuccessPortDefinitionPropertyItem.createControls(grid, this);

		defaultErrorPortDefinitionPropertyItem = new DefaultActionPortReferencePropertyItem(
				ActionDefinitionClipboardHandler.DEFAULT_ERROR_PORT_DEFINITION,
				externalEditorsCount);
		defaultErrorPortDefinitionPropertyItem.createControls(grid, this);

		// Built from the editors count alone and added last, so its row follows the port
		// references.
		runningProfilesItem = new RunningProfilesPropertyItem(
				externalEditorsCount);
		runningProfilesItem.createControls(grid, this);
	}

	@Override
	protected void refreshInnerControls(List<IMFElement> models,
			IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		this.transactionItem.refresh(models, model, commonParent, null);
		this.protectedItem.refresh(models, model, commonParent, null);
		this.defaultSuccessPortDefinitionPropertyItem.refresh(models, model,
				commonParent, null);
		this.defaultErrorPortDefinitionPropertyItem.refresh(models, model,
				commonParent, null);
		// Null is passed as the data argument to every item refresh, as in the other
		// action-definition sections.
		this.runningProfilesItem.refresh(models, model, commonParent, null);

		if (!isEditableProject) {
			this.transactionItem.setEditable(false);
			this.protectedItem.setEditable(false);
			this.defaultSuccessPortDefinitionPropertyItem.setEditable(true);
			this.defaultErrorPortDefinitionPropertyItem.setEditable(true);
			this.runningProfilesItem.setEditable(false);
		}
	}
}
