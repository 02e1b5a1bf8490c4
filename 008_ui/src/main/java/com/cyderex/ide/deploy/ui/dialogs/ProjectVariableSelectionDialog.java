package com.cyderex.ide.deploy.ui.dialogs;

import com.cyderex.project.build.tool.ProjectVariables;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Lets the user pick one of the project variables a mobile build setting may refer to.
 */
public class ProjectVariableSelectionDialog extends ListDialog {

	public ProjectVariableSelectionDialog(Shell parent) {
		super(parent);
		setTitle("Select Variable");
		setMessage("Choose a project variable:");
		setContentProvider(ArrayContentProvider.getInstance());
		setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				ProjectVariables.IVariable var = (ProjectVariables.IVariable) element;
				return var.getName() + " - " + var.getDescription();
			}
		});
		setInput(ProjectVariables.getVariables());
	}

	/** The chosen variable, null when none was chosen. */
	public ProjectVariables.IVariable getVariable() {
		Object[] result = getResult();
		return result != null && result.length > 0 ? (ProjectVariables.IVariable) result[0] : null;
	}
}
