/*
 * Converts the selected plugin component into another component type through an undoable command
 * on the graph editor. calculateEnabled stores the selected component in a field, and run relies
 * on it, so calculateEnabled must have run first. run either takes a type from the caller or asks
 * the user to choose among the types the converter offers. It then builds the converted unit and
 * executes a ConvertComponentCommand on the editor's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.Realm;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.commands.ComponentConverter;
import com.cyderex.ide.ui.commands.ComponentConverterContext;
import com.cyderex.ide.ui.commands.ConvertComponentCommand;
import com.cyderex.ide.ui.dialogs.ChooseTargetUnitToConvertDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToAnotherComponentAction extends
		AbstractConvertToAnotherUnitAction {

	/**
	 * Set by calculateEnabled when the selection is a plugin component; it is not cleared when the
	 * selection is something else.
	 */
	private IPluginComponent<?> component;

	public ConvertToAnotherComponentAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (!(model instanceof IPluginComponent<?>)) {
			return false;
		}
		component = (IPluginComponent<?>) model;
		// Operations in the IFML realm cannot be converted, so the action is disabled for them.
		if (component instanceof IOperation && Realm.IFML == Realm.get(component)) {
			return false;
		}

		return true;
	}

	@Override
	public void run(IPluginPropertyHolder<?, ?, ?> choosenType) {

		// With no component, a caller must not have supplied a target type; the assertion enforces
		// that before returning.
		if (component == null) {
			Assert.isTrue(choosenType == null);
			return;
		}

		Shell shell = Workbenches.getActiveShell();
		// The workbench part must be an MFGraphEditor; any other part fails this cast.
		MFGraphEditor graphEditor = (MFGraphEditor) getWorkbenchPart();
		List<IComponentType> availableComponentTypes = ComponentConverter
				.getAvailableComponentsFor(
						component,
						.5f,
						MFPlugin.getDefault().getReferencedProjects(
								component.getRootElement()), graphEditor);
		// With no candidates a caller-supplied type is treated as an error, and the user only gets
		// an information dialog.
		if (availableComponentTypes.isEmpty()) {
			Assert.isTrue(choosenType == null,
					"This element has no compatible elements available.");
			MessageDialog.openInformation(shell, "No Compatible Elements",
					"This element has no compatible elements available.");
			return;
		}

		if (choosenType == null) {
			// Sorts the converter's list in place so the dialog shows the candidates in their
			// natural order.
			Collections.sort(availableComponentTypes);
			ChooseTargetUnitToConvertDialog dialog = new ChooseTargetUnitToConvertDialog(
					shell,
					availableComponentTypes.toArray(),
					"Component Conversion",
					new StringBuilder("Choose the target component type for '")
							.append(
									WebMLElementLabelProvider.INSTANCE
											.getText(component)).append("':")
							.toString());
			if (dialog.open() != Window.OK) {
				return;
			}
			choosenType = dialog.getChoosenType();
			// A cancelled dialog or a choice that is not a top plugin type ends run without
			// converting.
			if (!(choosenType instanceof ITopPluginType<?, ?, ?>)) {
				return;
			}
		}
		// This also checks a type supplied by the caller, which skipped the dialog.
		Assert.isTrue(choosenType instanceof ITopPluginType<?, ?, ?>);

		ComponentConverterContext ctx = new ComponentConverterContext(
				component, choosenType);

		IPluginComponent<?> newUnit = (IPluginComponent<?>) ComponentConverter.convert(ctx);

		AbstractMFCommand cmd = new ConvertComponentCommand(ctx, newUnit,
				"Convert Component");
		cmd.setEditor(graphEditor);
		// Running the conversion through the command stack lets the editor undo it like any other
		// edit.
		graphEditor.getCommandStack().execute(cmd);
	}
}
