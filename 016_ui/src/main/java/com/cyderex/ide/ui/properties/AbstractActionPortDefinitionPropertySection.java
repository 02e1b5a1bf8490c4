/*
 * Property form for a success or error port definition of an action: id, name and a default-status
 * toggle, followed by subclass controls from fillGridComposite. doRefresh disables editing when
 * the clipboard handler reports the port as not editable or when it has no parent action
 * definition, and keeps the toggle disabled while its state is checked. getCommand turns a toggle
 * edit into a command on the parent action definition's default success or error port reference;
 * other attributes go to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.operations.AbstractPortDefinitionClipboardHandler;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionPortDefinition;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.ui.commands.ChangeDefaultPortDefinitionStatusCommand;
import com.cyderex.ide.ui.properties.items.DefaultPortDefinitionStatusPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractActionPortDefinitionPropertySection extends AbstractPortDefinitionPropertySection<IActionPortDefinition> {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private DefaultPortDefinitionStatusPropertyItem defaultStatusItem;

	@Override
	public final void createControls(final org.eclipse.swt.widgets.Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		final Composite formComposite = getWidgetHelper().createMainGridComposite(parent);
		// All items here are built with zero external editor slots.
		final int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(formComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(formComposite, this);
		defaultStatusItem = new DefaultPortDefinitionStatusPropertyItem(
				DefaultPortDefinitionStatusPropertyItem.class.getSimpleName(), externalEditorsCount);
		defaultStatusItem.createControls(formComposite, this);
		// Subclass items are appended last on the same grid.
		fillGridComposite(formComposite, externalEditorsCount, aTabbedPropertySheetPage);
	}

	protected abstract void fillGridComposite(final Composite gridComposite, final int externalEditorsCount,
			final TabbedPropertySheetPage aTabbedPropertySheetPage);

	@Override
	void doRefresh(final List<IMFElement> models, final IActionPortDefinition model,
			final IMFElement commonParent, final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {
		// A null model gives false, so the name and toggle are disabled.
		final boolean isEnable = model != null && AbstractPortDefinitionClipboardHandler.isEditable((IPortDefinition) model);
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		defaultStatusItem.refresh(models, model, commonParent, null);
		if (!isEnable) {
			nameItem.setEnabled(false);
			defaultStatusItem.setEnabled(false);
		}
		final IActionDefinition actionDefinition = model == null ? null : model.getParentActionDefinition();
		// Without a parent action definition there is no default to change, so the item is
		// disabled and the state is logged; several port definitions (no single model) are not logged.
		if (actionDefinition == null) {
			defaultStatusItem.setEnabled(false);
			if (model != null) {
				Logs.logError("Unexpected state: portType=" + model + " "
						+ (actionDefinition == null ? " and missing " + IActionDefinition.class.getSimpleName() : ""));
			}
		} else {
			// the current default port cannot be unset directly
			if (defaultStatusItem.getState() == TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED) {
				defaultStatusItem.setEnabled(false);
			} else {
				// Otherwise the toggle's enabled state simply follows isEnable.
				defaultStatusItem.setEnabled(isEnable);
			}
		}
		// Read-only state for non-editable projects is applied last, after all enable decisions.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			defaultStatusItem.setEditable(false);
		}
	}

	/**
	 * Adds a second condition to the superclass check: the section is editable only when
	 * belongToViewerModel also holds.
	 */
	protected boolean doEvaluateEditablePropertySection(final IMFElement eObject, final IProject aProject) {
		if (!super.doEvaluateEditablePropertySection(eObject, aProject)) {
			return false;
		}
		return belongToViewerModel();
	}

	@Override
	public Command getCommand(final String attributeName, final IMFElement model, final Object value,
			final boolean isSingleModel) {
		// Unlike the flow section, isSingleModel is not checked, so commands are built for
		// multiple selections too.
		if (model == null) {
			return null;
		}
		final IActionPortDefinition portType = (IActionPortDefinition) model;
		if (defaultStatusItem.getAttributeName().equals(attributeName)) {
			// Returns null when the port has no parent action definition.
			final IActionDefinition actionDefinition = portType.getParentActionDefinition();
			if (actionDefinition == null) {
				return null;
			}
			String attributeNameRef;
			// The port kind picks which default reference on the action definition is changed; any
			// other kind is logged and yields no command.
			if (portType instanceof ISuccessPortDefinition) {
				attributeNameRef = "defaultSuccessPortDefinition";
			} else if (portType instanceof IErrorPortDefinition) {
				attributeNameRef = "defaultErrorPortDefinition";
			} else {
				Logs.logError("Unexpected port type " + portType);
				return null;
			}
			// The edited value is not used: the command is built only from the reference name, the
			// action definition, this port and the viewer.
			return new ChangeDefaultPortDefinitionStatusCommand(attributeNameRef, actionDefinition,
					(IPortDefinition) portType, getEditPartViewer());
		} else {
			return super.getCommand(attributeName, model, value);
		}
	}

}
