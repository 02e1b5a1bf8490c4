package com.cyderex.commons.mf.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * The new file page of the MF wizards, with hooks for the container choice: whether a container
 * that does not exist may be named, which containers are offered and the labels.
 */
public class MFWizardNewFileCreationPage extends WizardNewFileCreationPage {

	public MFWizardNewFileCreationPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection);
	}

	/** Whether a container that does not exist may be named. */
	protected boolean allowNewContainerName() {
		return true;
	}

	/** Whether the linked resource controls are shown. */
	protected boolean supportAdvancedControls() {
		return true;
	}

	protected String getContainerSelectionGroupMessage() {
		return "Enter or select the parent folder:";
	}

	/** The kind of linked resource (IResource.FILE, FOLDER or PROJECT) of the advanced controls. */
	protected int getLinkedResourceGroupType() {
		return IResource.FILE;
	}

	/** The containers offered. */
	protected MFContainerContentProvider createContainerContentProvider() {
		return new MFContainerContentProvider();
	}

	/** Whether the file goes to its default place in the workspace (no link target chosen). */
	public boolean useDefaults() {
		return getLocationURI() == null;
	}

	/**
	 * The link target chosen in the advanced controls (null: none, the file is created in the
	 * workspace).
	 */
	public java.net.URI getLocationURI() {
		if (!supportAdvancedControls()) {
			return null;
		}
		try {
			Object value = field(WizardNewFileCreationPage.class, "linkTargetPath").get(this);
			return value instanceof java.net.URI ? (java.net.URI) value : null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * The platform's page, its container group asking with getContainerSelectionGroupMessage and offering the containers
	 * of createContainerContentProvider (the platform's group, which has no hook for them, is given them).
	 */
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		try {
			Object resourceGroup = field(WizardNewFileCreationPage.class, "resourceGroup").get(this);
			Composite containerGroup = (Composite) field(resourceGroup.getClass(), "containerGroup").get(resourceGroup);
			((Label) containerGroup.getChildren()[0]).setText(getContainerSelectionGroupMessage());
			((TreeViewer) field(containerGroup.getClass(), "treeViewer").get(containerGroup)).setContentProvider(createContainerContentProvider());
		} catch (ReflectiveOperationException | RuntimeException e) {
			Logs.logError(e);
		}
	}

	private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Override
	protected void createAdvancedControls(Composite parent) {
		if (supportAdvancedControls()) {
			super.createAdvancedControls(parent);
		}
	}

	/** Without the advanced controls there is no link target to check. */
	@Override
	protected IStatus validateLinkedResource() {
		return supportAdvancedControls() ? super.validateLinkedResource() : Status.OK_STATUS;
	}

	@Override
	protected boolean validatePage() {
		boolean valid = super.validatePage();
		if (!allowNewContainerName() && getContainerFullPath() != null
				&& ResourcesPlugin.getWorkspace().getRoot().findMember(getContainerFullPath()) == null) {
			setErrorMessage("The container does not exist");
			return false;
		}
		return valid;
	}
}
