/*
 * Navigates from a model element to the database named by one of its id-reference attributes,
 * whose name is fixed per instance. The action is available when that attribute has a non-blank
 * value, and the target is located with the XPath `id('value')`. Before the inherited graph-editor
 * check, targets without a view or not of database type are rejected with an information dialog.
 * The constructor fails fast on an empty attribute name or an empty generic label for the database
 * type.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * this action is responsible for navigating towards the referenced database
 **/
public class GoToDatabaseAction extends WebMLGoToWebModelElementAction {

	private final String attributeName;
	private final String elementLabel;
	private final Class<? extends IMFElement> publicType;

	public GoToDatabaseAction(IWorkbenchPart workbenchPart,
			IMFElement context,
			String attributeName) {
		super(workbenchPart, context);
		this.publicType = IDatabase.class;

		Preconditions.checkNotNull(this.publicType);
		this.attributeName = attributeName;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeName));

		// The label names the type in both the dialog title and its message, for example "Missing
		// <label>".
		this.elementLabel = WebMLElementLabelProvider.getGenericText(this.publicType);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.elementLabel));
	}

	protected String getCurrentDBIdRef(IMFElement model) {
		if (model == null) {
			return null;
		}
		// With `attributeName` "database", this reads the element's `@database` value; a null
		// model yields null, so the action is unavailable.
		return model.valueOf("@" + attributeName);
	}

	@Override
	protected final boolean isAvailable(IMFElement model) {
		return ! StringUtils.isBlank(getCurrentDBIdRef(model));
	}

	@Override
	protected final boolean checkGraphEditorElement(IMFElement targetElement, IMFElement targetView) {
		// Both the view check and the type check must pass before the inherited check runs;
		// otherwise the user sees a message and the method returns false.
		if ((targetView == null) || ! publicType.isAssignableFrom(targetElement.getClass())) {
			Shell shell = Workbenches.getActiveShell();
			MessageDialog.openInformation(shell,
					"Missing " + elementLabel,
					"The "	+ elementLabel + " is undefined or not correctly set");
			return false;			
		}
		return super.checkGraphEditorElement(targetElement, targetView);
	}

	@Override
	protected final String computeTargetXPath(IMFElement model) {
		String id = getCurrentDBIdRef(model);
		if (StringUtils.isBlank(id)) {
			return null;
		}
		// A reference value db1 becomes `id('db1')`; a blank value gives null, so there is no
		// target.
		return "id('" + id + "')";
	}

}
