/*
 * Navigates from a user-services element to the domain class it designates as the user domain
 * class. Every step reads that class from the services object fixed at construction, not from the
 * model argument.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public final class GoToUserDomainClassAction extends WebMLGoToWebModelElementAction {
	/**
	 * The services element whose user domain class is read on every call. The constructor requires
	 * it to be non-null.
	 */
	private final IUserServices fUserServices;
	private final String elementLabel;

	public GoToUserDomainClassAction(IWorkbenchPart part, IUserServices userServices) {
		super(part, userServices);
		fUserServices = Preconditions.checkNotNull(userServices);
		elementLabel = WebMLElementLabelProvider.getGenericText(IDomainClass.class);
	}

	/**
	 * Availability depends only on whether the services element has a user domain class. The model
	 * argument is ignored.
	 */
	@Override
	protected boolean isAvailable(IMFElement model) {
		if (fUserServices.getUserDomainClass() != null) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean checkGraphEditorElement(IMFElement targetElement, IMFElement targetView) {
		// The class is read again here, so a class removed after enablement is reported instead of
		// navigated to.
		if (fUserServices.getUserDomainClass() == null) {
			MessageDialog.openInformation(Workbenches.getActiveShell(), "Missing " + elementLabel, "The " + elementLabel
					+ " is undefined or not correctly set");
			return false;
		}
		return super.checkGraphEditorElement(targetElement, targetView);
	}

	/**
	 * A null model gives null even when a class is set. Otherwise the result is the class's own
	 * XPath, or null if there is no class.
	 */
	@Override
	protected String computeTargetXPath(IMFElement model) {
		if (model == null) {
			return null;
		}
		IDomainClass dClass = fUserServices.getUserDomainClass();
		if (dClass == null) {
			return null;
		}
		return dClass.getXPath();
	}
}
