/*
 * Action that creates a service view through NewServiceViewWizard. Enablement first requires the
 * parent web-view action's own checks to pass. It then asks the wizard whether the project of the
 * selected model supports service views.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.wizards.NewServiceViewWizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizard;

public final class AddServiceViewAction extends AbstractAddWebViewAction {

	public AddServiceViewAction(MFGraphEditor part) {
		super(part);
		setId(getClass().getName());
		setText("Add Service View");
		setDescription(getText());
		setImageDescriptor(WebMLImages.SERVICE_VIEW.getDescriptor(null, WebMLImages.NEW_OVR, null, null));
	}

	/**
	 * Returns a new NewServiceViewWizard bound to the given editor on each call.
	 */
	public IWizard createWebViewWizard(WebProjectEditor editor) {
		return new NewServiceViewWizard(editor);
	}

	protected boolean calculateEnabled() {
		if(!super.calculateEnabled())
			return false;

		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);

		// A root with no file gives a null project, which is passed to isAvailableForProject
		// unchanged.
		IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		return NewServiceViewWizard.isAvailableForProject(project);
	}

}
