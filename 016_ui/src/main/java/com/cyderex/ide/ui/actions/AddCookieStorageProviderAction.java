/*
 * Adds a cookie storage provider under the selected service data providers element.
 * calculateEnabled requires that kind of selection, excludes mobile, data service and business
 * modeling projects and then defers to EnterpriseUI. run executes an AddGenericElementCommand that
 * names new providers "Cookie<index>" and copies that name into the cookieName attribute.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class AddCookieStorageProviderAction extends LazySelectionAction {

	public AddCookieStorageProviderAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		this.setText("Add Cookie Storage Provider");
		this.setToolTipText(getText());
		setImageDescriptor(WebMLImages.COOKIE_STORAGE_PROVIDER
				.getDescriptor(null, WebMLImages.NEW_OVR, null, null));
	}

	protected final boolean calculateEnabled() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(),
				true);
		// A null selection fails this test too.
		if (!(element instanceof IServiceDataProviders))
			return false;
		IFile modelFile = MFPlugin.getDefault().getFile(
				element.getRootElement());
		// project stays null when the root element has no backing file.
		IProject project = modelFile != null ? modelFile.getProject() : null;
		// Unlike the context parameter action, web projects are not excluded here.
		if(ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")
				||ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")|| ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature"))
			return false;
		return EnterpriseUI.getDefault().calculateEnabledAction(getClass(),
				element);
	}

	public void run() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (model != null) {
			AddGenericElementCommand cmd = new AddGenericElementCommand(model,
					ICookieStorageProvider.class) {
				protected String generateName(IMFElement newElement, int index) {
					// For example index 3 gives "Cookie3".
					return new StringBuilder().append("Cookie").append(index)
							.toString();
				}

				protected void fillNewElement(IMFElement newElement) {
					// Runs after the default filling so that cookieName starts equal to the
					// element's name attribute.
					super.fillNewElement(newElement);
					setAttribute(newElement, "cookieName",
							newElement.valueOf("@name"));
				}
			};
			// The cast assumes the part is an MFGraphEditor.
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
			getWorkbenchPart().getAdapter(CommandStack.class)
					.execute(cmd);
		}
	}

}
