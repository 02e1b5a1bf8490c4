package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Goes to the element whose id the given attribute of the element holds.
 */
public class GoToElementByIdRefAction extends WebMLGoToWebModelElementAction {

	private final String attributeName;

	public GoToElementByIdRefAction(IWorkbenchPart part, String attributeName) {
		super(part);
		this.attributeName = attributeName;
	}

	public GoToElementByIdRefAction(IWorkbenchPart part, IMFElement element, String attributeName) {
		super(part, element);
		this.attributeName = attributeName;
	}

	/**
	 * The path of the referenced element, or null when the attribute is empty or names no element.
	 */
	@Override
	protected String computeTargetXPath(IMFElement model) {
		String idRef = model.valueOf("@" + attributeName);
		IMFElement target = idRef.length() == 0 ? null : model.getElementById(idRef);
		if (target == null) {
			return null;
		}
		return updateTargetXPath(target, target.getXPath());
	}
}
