/*
 * Deprecated navigation action that jumps to the element whose id is stored in an attribute named
 * by the subclass. The target is addressed by an id('...') XPath and opened in the web project
 * editor. It opens in the owner project's Model.wr when the enterprise core reports an owner, and
 * otherwise in the file the base class picks.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPart;

@Deprecated
abstract class AbstractGoToElementByAttrNameAction
		extends GoToMFElementAction {
	/**
	 * Constructor
	 * 
	 * @param part
	 *          The current workbench part
	 */
	public AbstractGoToElementByAttrNameAction(IWorkbenchPart part, IMFElement model) {
		super(part, model);
	}

	public abstract String getRefAttributeName();

	/**
	 * @see com.cyderex.commons.mf.ui.actions.GoToMFElementAction#computeTargetXPath(com.cyderex.commons.mf.IMFElement)
	 */
	protected String computeTargetXPath(IMFElement model) {
		String attributeName = getRefAttributeName();
		// If the attribute holds "u5" and an element with that id exists, the result is id('u5');
		// an id that matches no element gives null.
		String refId = model.valueOf("@" + attributeName);
		IMFElement element = model.getElementById(refId);
		if (element == null) {
			return null;
		}

		return "id('" + refId + "')";
	}
	
	/**
	 * @see com.cyderex.commons.mf.ui.actions.GoToMFElementAction#getTargetProjectFile(com.cyderex.commons.mf.IMFElement)
	 */
	protected IFile getTargetProjectFile(IMFElement targetElement) {
		IProject prj = EnterpriseCore.retrieveOwnerProject(targetElement);
		// A target with an owner project always opens from that project's model file.
		if(prj != null) return prj.getFile("Model.wr");
		return super.getTargetProjectFile(targetElement);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.actions.GoToMFElementAction#getEditorId()
	 */
	protected final String getEditorId() {
		return WebProjectEditor.class.getName();
	}
}
