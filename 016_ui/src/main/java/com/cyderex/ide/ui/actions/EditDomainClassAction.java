/*
 * Edits the attributes of one selected domain class through a dialog and applies the edits as a
 * single command on the class's edit domain. Both calculateEnabled and run resolve the target
 * through getSelectedEntity, which accepts one edit part whose model is a domain class or an
 * attribute of one.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.commands.EditDomainClassCommand;
import com.cyderex.ide.ui.dialogs.EditDomainClassDialog;
import com.cyderex.ide.ui.dialogs.EditDomainClassHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class EditDomainClassAction extends PluginSelectionAction {

	public String getModelId() {
		return "webml";
	}

	@Override
	public void run() {
		IDomainClass entity = getSelectedEntity();
		if (entity == null) {
			return;
		}
		Shell shell = Workbenches.getActiveShell();
		EditDomainClassDialog dialog = new EditDomainClassDialog(shell, entity);
		MFEditorHelper.workaroundBug8205(dialog);
		if (dialog.open() == Window.OK) {
			Object[] res = dialog.getResult();
			// A null result creates no command, but an empty array still builds one with no
			// attribute entries.
			if (res == null) {
				return;
			}
			List<EditDomainClassHelper.EditAttributeInfo> attributeInfo = new ArrayList<EditDomainClassHelper.EditAttributeInfo>();
			for (Object obj : res) {
				EditDomainClassHelper.EditAttributeInfo info = (EditDomainClassHelper.EditAttributeInfo) obj;
				attributeInfo.add(info);
			}
			EditDomainClassCommand command = new EditDomainClassCommand(entity, attributeInfo);
			MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(entity);
			// When the class has no edit domain, the command is dropped and nothing changes.
			if (editDomain != null) {
				editDomain.getCommandStack().execute(command);
			}
		}
	}

	@Override
	protected boolean calculateEnabled() {
		IDomainClass dClass = getSelectedEntity();
		if (dClass == null) {
			return false;
		}
		// Classes from the system model keep the action disabled even when they are selected.
		if (DomainModelHelper.isSystemModelPart(dClass)) {
			return false;
		}
		return true;
	}

	private IDomainClass getSelectedEntity() {
		List<?> selection = getSelectedObjects();
		// A selection of none or several elements gives null.
		if (selection.isEmpty() || selection.size() > 1) {
			return null;
		}

		Object element = selection.get(0);
		if (!(element instanceof EditPart)) {
			return null;
		}

		element = ((EditPart) element).getModel();
		// An attribute resolves to its owning class, so selecting either one opens the same
		// dialog.
		if (element instanceof IAttribute) {
			element = ((IAttribute) element).getParentDomainClass();
		}

		if (element instanceof IDomainClass) {
			return (IDomainClass) element;
		} else {
			return null;
		}
	}
}
