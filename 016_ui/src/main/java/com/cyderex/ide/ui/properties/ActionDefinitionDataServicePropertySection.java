/*
 * Property section for data-service action definitions: the BPM layout plus a protected flag
 * placed between the transaction flag and the port references. The four items are built once in
 * createInnerControls and must exist before refreshInnerControls runs. That method reloads all of
 * them from the selection and restricts the two boolean flags when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.ActionDefinitionClipboardHandler;
import com.cyderex.ide.ui.properties.items.DefaultActionPortReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ActionDefinitionDataServicePropertySection
    extends AbstractGenericModuleDefinitionPropertySection {
	
	
	public ActionDefinitionDataServicePropertySection() {
		super(1);
	}

	private NewBooleanPropertyItem transactionItem;
	private DefaultActionPortReferencePropertyItem defaultSuccessPortDefinitionPropertyItem;
	private DefaultActionPortReferencePropertyItem defaultErrorPortDefinitionPropertyItem;
	private NewBooleanPropertyItem protectedItem;

	@Override
	protected void createInnerControls(Composite grid,
			int externalEditorsCount) {
		// Creation order sets row order: transaction, protected, then the success and error ports.
		transactionItem = new NewBooleanPropertyItem(
				ActionDefinitionClipboardHandler.TRANSACTION.getAttributeName(),
				"Transaction", externalEditorsCount);
		transactionItem.createControls(grid, this);

		// Unlike the transaction item, this one is built from the PROTECTED_PROPERTY constant
		// alone, without a separate label argument.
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

		// Only transactionItem and protectedItem become non-editable here; the two port references
		// are set editable.
		if (!isEditableProject) {
			this.transactionItem.setEditable(false);
			this.protectedItem.setEditable(false);
			this.defaultSuccessPortDefinitionPropertyItem.setEditable(true);
			this.defaultErrorPortDefinitionPropertyItem.setEditable(true);
		}
	}

}
