/*
 * Offers a command that transforms the selected model element into a grid. Both calculateEnabled
 * and doRun derive a TransformIntoGridInput from the current selection, and the action is enabled
 * when one can be built. Running it shows a warning when the input has nothing to place; otherwise
 * it executes TransformIntoGridCommand on the configuration's command stack.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.TransformIntoGridCommand;
import com.cyderex.ide.ui.grid.grsys.commands.TransformIntoGridInput;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Transform into {@link IGrid}
 */
public final class TransformIntoGridAction extends
		AbstractTransformIntoAction {

	/**
	 * Also used as the title of the warning dialog.
	 */
	public static final String LABEL = "Transform into Grid";

	public TransformIntoGridAction(IWorkbenchPart part,
			GrSysViewPageConfiguration conf) {
		super(part, conf);
	}

	@Override
	protected final boolean calculateEnabled() {
		return computeInput() != null;
	}

	/**
	 * Any exception while reading the selection or building the input is logged and yields null,
	 * which disables the action.
	 */
	private TransformIntoGridInput computeInput() {
		try {
			IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
			return TransformIntoGridInput.get(this.conf, element);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	@Override
	protected void doRun() {
		try {
			Preconditions.checkNotNull(this.conf);
			// The input is recomputed rather than cached, so it reflects the selection at run
			// time.
			TransformIntoGridInput input = computeInput();
			Preconditions.checkNotNull(input);
			if (input.getElementsToPlace().isEmpty()) {
				MessageDialog.openWarning(Workbenches.getActiveShell(),
						LABEL, "No elements to transform");
				return;
			}
			TransformIntoGridCommand cmd = new TransformIntoGridCommand(input,
					this.conf);
			// An unexecutable command throws here and is logged by the catch rather than executed.
			Preconditions.checkState(cmd.canExecute());
			this.conf.getCommandStack().execute(cmd);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

}
