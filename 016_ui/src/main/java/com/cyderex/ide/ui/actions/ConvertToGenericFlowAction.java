/*
 * Base class for actions that convert the single selected parameter flow into another flow kind.
 * calculateEnabled resolves the selection to a model element, requires an IParameterFlow and
 * passes the decision to the subclass's canBeConverted. run resolves the same selection and
 * creates the subclass's command by reflection. The command receives the flow and a
 * ClipboardElementSet built from the flow's sub-elements, gets the MFGraphEditor and its graphical
 * viewer, and is executed on the part's CommandStack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.ConvertToGenerictFlowCommand;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

@SuppressWarnings("restriction")
abstract class ConvertToGenericFlowAction<CMD extends ConvertToGenerictFlowCommand<?>>
		extends LazySelectionAction {

	public ConvertToGenericFlowAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * The returned class must have a public constructor taking (IParameterFlow,
	 * ClipboardElementSet). Otherwise getConstructor throws, and the catch below turns that into
	 * null.
	 */
	protected abstract Class<? extends CMD> getCommandClass();

	private CMD createConvertToGenericFlowCommand(IParameterFlow flow) {
		try {
			Class<? extends CMD> cmdClass= getCommandClass();
			if (cmdClass == null)
				return null;
			Constructor<? extends CMD> constructor= cmdClass
					.getConstructor(new Class[] { IParameterFlow.class,
							ClipboardElementSet.class });
			ClipboardElementSet clipboardElementSet= null;
			// Copying the sub-elements into a HashSet drops duplicates before ClipboardManager
			// builds the copy info.
			Set<IMFElement> set= new HashSet<IMFElement>(flow.selectElements("*"));
			CopyInfo copyInfo= ClipboardManager.createCopyInfo(set);
			// If nothing is copyable, the command gets a null ClipboardElementSet, not an empty
			// one.
			if (!copyInfo.clipboardElems.isEmpty()) {
				clipboardElementSet= new ClipboardElementSet(
						copyInfo.clipboardElems, copyInfo.oldCommonParent,
						copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges,copyInfo.copyInfoContributor);
			}
			return constructor.newInstance(new Object[] { flow,
					clipboardElementSet });
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	@Override
	protected final boolean calculateEnabled() {
		IMFElement elem= SelectionHelper.getModelElement(getSelection(), true);
		if (!(elem instanceof IParameterFlow)) {
			return false;
		}
		IParameterFlow flow= (IParameterFlow) elem;
		return canBeConverted(flow);
	}

	protected abstract boolean canBeConverted(IParameterFlow flow);

	@Override
	public final void run() {
		// The unchecked cast relies on calculateEnabled having accepted this same selection as an
		// IParameterFlow.
		IParameterFlow flow= (IParameterFlow) SelectionHelper
				.getModelElement(getSelection(), true);
		CMD cmd= createConvertToGenericFlowCommand(flow);
		if (cmd == null) {
			Logs.logError(getClass().getSimpleName()
					+ " cannot convert flow " + flow, WRUIPlugin.getDefault()
					.getBundle());
			return;
		}
		// The workbench part must be an MFGraphEditor. Editor and viewer are set before the
		// command is executed on the part's CommandStack.
		MFGraphEditor graphEditor= (MFGraphEditor) getWorkbenchPart();
		cmd.setEditor(graphEditor);
		cmd.setEditPartViewer(graphEditor.getGraphicalViewer());
		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);
	}

}
