/*
 * Converts the selected sub unit into another sub component type through a command on the editor's
 * command stack. calculateEnabled stores the selected sub unit, or null, in a field that run
 * reads. run asks the converter for the candidate types and for the types already placed under the
 * same parent. If the caller supplied no type, it lets the user choose one in a dialog. A type
 * already placed under the parent is refused, and the new sub unit is installed with a
 * ConvertSubUnitCommand.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.commands.ComponentConverter;
import com.cyderex.ide.ui.commands.ComponentConverterContext;
import com.cyderex.ide.ui.commands.ConvertSubUnitCommand;
import com.cyderex.ide.ui.dialogs.ChooseTargetUnitToConvertDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public final class ConvertToAnotherSubUnitAction extends
		AbstractConvertToAnotherUnitAction {

	/**
	 * Written only by calculateEnabled; run converts nothing when it is null.
	 */
	private ISubUnit subUnit;

	public ConvertToAnotherSubUnitAction(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	@Override
	protected final boolean calculateEnabled() {
		// Cleared first so that a later run sees null, not a stale sub unit, when the selection is
		// not a convertible sub unit.
		subUnit = null;

		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (!(model instanceof ISubUnit)) {
			return false;
		}
		subUnit = (ISubUnit) model;
		IMFElement parent = subUnit.getParentElement();
		// A sub unit without a parent element cannot be converted, so the action is disabled.
		if (parent == null) {
			return false;
		}
		return true;
	}

	@Override
	public void run(IPluginPropertyHolder<?, ?, ?> choosenType) {

		if (subUnit == null) {
			Assert.isTrue(choosenType == null);
			return;
		}

		Shell shell = Workbenches.getActiveShell();
		// The components project type comes from the project of the editor's model file and is
		// passed to the converter to pick the candidates.
		IProject project = ((MFGraphEditor) getWorkbenchPart())
				.getMultiEditor().getModelFile().getProject();
		ComponentsProjectType componentsProjectType = ComponentsProjectType
		.getSupportedType(project);
		ComponentConverter.AvailableSubUnits availableSubUnits = ComponentConverter
				.getAvailableSubUnitsFor(subUnit, .5f, MFPlugin.getDefault()
						.getReferencedProjects(subUnit.getRootElement()), componentsProjectType);

		// An empty candidate list together with a caller-supplied type is treated as an error;
		// otherwise the user is told there is nothing to convert to.
		if (availableSubUnits.subUnits.isEmpty()) {
			Assert.isTrue(choosenType == null,
					"This element has no compatible elements available.");
			MessageDialog.openInformation(shell, "No Compatible Elements",
					"This element has no compatible elements available.");
			return;
		}

		if (choosenType == null) {
			// The subUnits list is sorted in place before the dialog shows it.
			Collections.sort(availableSubUnits.subUnits);
			ChooseTargetUnitToConvertDialog dialog = new ChooseTargetUnitToConvertDialog(
					shell,
					availableSubUnits.subUnits.toArray(),
					"Sub Component Conversion",
					new StringBuilder(
							"Choose the target sub component type for '")
							.append(
									WebMLElementLabelProvider.INSTANCE
											.getText(subUnit)).append("':")
							.toString());
			if (dialog.open() != Window.OK) {
				return;
			}
			choosenType = dialog.getChoosenType();
			// A cancelled dialog or a choice that is not a sub plugin type ends run silently.
			if (!(choosenType instanceof ISubPluginType)) {
				return;
			}

			// The parent accepts only one sub component of each type, so a type listed as already
			// placed is refused with a message naming its label.
			if (availableSubUnits.subUnitsAlreadyPlaced
					.contains(choosenType)) {
				MessageDialog
						.openInformation(
								shell,
								"No Compatible Elements",
								new StringBuilder(
										"The parent element does not support more than one sub component of type: ")
										.append(
												((ISubPluginType) choosenType)
														.getLabel()).toString());
				return;
			}
		}
		// These assertions also cover a caller-supplied type; a caller that passes an already
		// placed type fails here instead of seeing the message above.
		Assert.isTrue(choosenType instanceof ISubPluginType);
		Assert.isTrue(!availableSubUnits.subUnitsAlreadyPlaced
				.contains(choosenType));

		ComponentConverterContext ctx = new ComponentConverterContext(subUnit,
				choosenType);

		ISubUnit newUnit = (ISubUnit) ComponentConverter.convert(ctx);

		AbstractMFCommand cmd = new ConvertSubUnitCommand(ctx, newUnit,
				"Convert Sub Component");
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		// The command stack is obtained from the workbench part as an adapter, so the conversion
		// can be undone like other edits in that editor.
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}

}
