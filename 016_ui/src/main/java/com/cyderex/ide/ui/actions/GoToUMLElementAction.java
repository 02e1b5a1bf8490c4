/*
 * Navigates to the element whose id is held in a named attribute of the given element, requiring
 * the target to match publicType. Availability, target checks and XPath building follow that
 * attribute and type.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public final class GoToUMLElementAction extends WebMLGoToWebModelElementAction {
	/**
	 * The attribute read as "@" + attributeName to obtain the referenced id.
	 */
	private final String attributeName;
	/**
	 * Readable name of publicType, used in the message shown when the target is missing.
	 */
	private final String elementLabel;
	/**
	 * The class the resolved target must be an instance of.
	 */
	private final Class<? extends IMFElement> publicType;

	/**
	 * publicType is required, and attributeName and the derived label must be non-empty. Otherwise
	 * Guava throws.
	 */
	public GoToUMLElementAction(IWorkbenchPart part, IMFElement element, String attributeName,
			Class<? extends IMFElement> publicType) {
		super(part, element);
		this.publicType = publicType;
		Preconditions.checkNotNull(publicType);
		this.attributeName = attributeName;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeName));
		elementLabel = WebMLElementLabelProvider.getGenericText(publicType);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(elementLabel));
	}

	@Override
	protected boolean isAvailable(IMFElement model) {
		// A null model, or an attribute that is blank including whitespace-only, leaves the action
		// unavailable.
		if (model == null || StringUtils.isBlank(model.valueOf("@" + attributeName))) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean checkGraphEditorElement(IMFElement targetElement, IMFElement targetView) {
		// A missing view, or a target outside publicType, shows a dialog and stops before the
		// superclass check runs.
		if (targetView == null || !publicType.isAssignableFrom(targetElement.getClass())) {
			MessageDialog.openInformation(Workbenches.getActiveShell(), "Missing " + elementLabel, "The " + elementLabel
					+ " is undefined or not correctly set");
			return false;
			
		}
		return super.checkGraphEditorElement(targetElement, targetView);
	}

	@Override
	protected String computeTargetXPath(IMFElement model) {
		if (model == null) {
			return null;
		}
		String id = model.valueOf("@" + attributeName);
		if (StringUtils.isBlank(id)) {
			return null;
		}
		// For example, the value "u7" becomes "id('u7')".
		return "id('" + id + "')";
	}
}
