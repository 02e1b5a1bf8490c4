/*
 * Adds a child element of one ISubPluginType under a generic plugin component whose resolved top
 * plugin type is exactly the expected parent type. calculateEnabled chains type, cardinality,
 * palette and UnitHelper checks. run builds an AddSubElementCommand for the selection and executes
 * it on the editor's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IGenericPluginComponent;
import com.cyderex.ide.ui.commands.units.AddSubElementCommand;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.gef.commands.CommandStack;

public final class AddSubElementAction extends LazySelectionAction {

	/**
	 * The child type to create and the parent type it must sit under; both are fixed for each
	 * action instance.
	 */
	private final ISubPluginType<?, ?, ?, ?> fSubType;
	private final ITopPluginType<?, ?, ?> fParentType;

	public AddSubElementAction(MFGraphEditor part, ISubPluginType<?, ?, ?, ?> subType,
			ITopPluginType<?, ?, ?> parentType) {
		super(part);
		this.fSubType = subType;
		this.fParentType = parentType;
		setText("Add " + subType.getLabel());
		setDescription(getText());
		setImageDescriptor(subType.getIconDescriptor());
	}

	public MFGraphEditor getGraphEditor() {
		return (MFGraphEditor) getWorkbenchPart();
	}
	
	protected boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (!(model instanceof IGenericPluginComponent))
			return false;
		
		IGenericPluginComponent plugin = (IGenericPluginComponent) model;
		// Resolves the component's top plugin type within the plugin model the sub type belongs
		// to. It then compares the result by reference with fParentType, so only that same type
		// instance matches.
		ITopPluginType<?, ?, ?> componentType = UnitHelper.getTopPluginType(plugin, fSubType.getPluginModel().getType());

		if (componentType != fParentType)
			return false;
		
		// A single-cardinality sub type is blocked once the component already has a child with
		// that element name.
		if (!fSubType.isMultipleCardinality() && plugin.selectSingleElement(fSubType.getElementName()) != null)
			return false;
		
		// Even when the types match, the palette handler check and UnitHelper.canBeAdded can still
		// turn the action off.
		if(!AddPluginComponentAction.preWebViewEditorPaletteHandlerCheck(componentType, getGraphEditor()))
			return false;
		if(!UnitHelper.canBeAdded(fSubType, model))
			return false;
		
		return true;
	}

	public void run() {
		AddSubElementCommand cmd = new AddSubElementCommand(SelectionHelper.getModelElement(getSelection(), true),
				fSubType);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}

}
