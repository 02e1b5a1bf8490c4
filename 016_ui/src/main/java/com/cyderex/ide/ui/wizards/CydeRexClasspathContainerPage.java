/*
 * Provides a JDT classpath container page on which the user picks CydeRex library groups with
 * check boxes. The choice is stored as a bit mask in the last segment of a fixed container path.
 * setSelection keeps the path of an entry being edited before createControl runs, and
 * createControl decodes that mask to restore the boxes. getSelection reads the boxes back into a
 * new container entry, so it relies on createControl having built them. When the project of the
 * current workbench selection has a certain nature, the commons and runtime boxes are forced on
 * and disabled.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;

import org.apache.commons.beanutils.PropertyUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;

public class CydeRexClasspathContainerPage extends WizardPage implements
		IClasspathContainerPage {

	private Button commonsButton;

	private Button runtimeButton;

	private Button unitsButton;

	private Button mvcButton;

	private Button bpmButton;

	/**
	 * Base path of the container; getNewContainerPath appends the decimal mask to it as one more
	 * segment.
	 */
	private final IPath containerPath = new Path("com.cyderex.ide.ui.CYDEREX_CONTAINER");

	/**
	 * Path of the entry being edited, set by setSelection; it stays null when a new container is
	 * being added.
	 */
	private IPath currentContainerPath;

	/**
	 * The Constructor
	 */
	public CydeRexClasspathContainerPage() {
		super("CydeRex Classpath Container Page"); //$NON-NLS-1$
		setTitle("CydeRex Library");
		setDescription("Select the CydeRex libraries to add.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jdt.ui.wizards.IClasspathContainerPage#finish()
	 */
	@Override
	public boolean finish() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jdt.ui.wizards.IClasspathContainerPage#getSelection()
	 */
	@Override
	public IClasspathEntry getSelection() {
		return JavaCore.newContainerEntry(getNewContainerPath());
	}

	/**
	 * Sets one bit per checked box: commons 2, runtime 4, components 8, MVC 16, BPM 32. Bit 1 is
	 * never used. Example: commons and MVC checked give 2 | 16 = 18, so the path ends in segment
	 * "18". With nothing checked the segment is "0".
	 */
	private IPath getNewContainerPath() {
		int containerMask = 0;
		if (commonsButton.getSelection()) {
			 containerMask |= 2;
		}
		if (runtimeButton.getSelection()) {
			containerMask |= 4;
		}
		if (unitsButton.getSelection()) {
    	containerMask |= 8;
		}
		if (mvcButton.getSelection()) {
			containerMask |= 16;
		}
		// The BPM box is created only when its bundle is installed, so it may be null here.
		if (bpmButton != null && bpmButton.getSelection()) {
			containerMask |= 32;
		}
		return containerPath.append(Integer.toString(containerMask));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jdt.ui.wizards.IClasspathContainerPage#setSelection(org.eclipse.jdt.core.IClasspathEntry)
	 */
	@Override
	public void setSelection(IClasspathEntry containerEntry) {
		// A null entry leaves the field as it was, so createControl falls back to its defaults.
		if (containerEntry != null) {
			this.currentContainerPath = containerEntry.getPath();
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent,SWT.NULL);
		container.setLayout(new GridLayout());

		// library selection check boxes
		Group layoutGroup = new Group(container, SWT.NONE);
		layoutGroup.setText("Libraries");
		layoutGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false));
		layoutGroup.setLayout(new GridLayout(1, false));

		this.commonsButton = new Button(layoutGroup, SWT.CHECK);
		this.commonsButton.setText("Commons Libraries");

		this.runtimeButton = new Button(layoutGroup, SWT.CHECK);
		this.runtimeButton.setText("CydeRex Runtime Framework");

		this.unitsButton = new Button(layoutGroup, SWT.CHECK);
		this.unitsButton.setText("CydeRex Components");

		this.mvcButton = new Button(layoutGroup, SWT.CHECK);
		this.mvcButton.setText("CydeRex MVC Extensions");
		
		// Without this bundle there is no BPM box, and this page never sets bit 32.
		if (Platform.getBundle("com.cyderex.components.web.bpm") != null) {
			this.bpmButton = new Button(layoutGroup, SWT.CHECK);
			this.bpmButton.setText("BPM Components");
		}

		setControl(container);

		Dialog.applyDialogFont(container);
		// Decoding mirrors the bits in getNewContainerPath. Example: segment "12" checks runtime
		// (4) and components (8) only. Integer.parseInt throws if the last segment is not a
		// decimal number.
		if (this.currentContainerPath != null) {
			String s = this.currentContainerPath.lastSegment();
			int containerMask = Integer.parseInt(s);
			this.commonsButton.setSelection((containerMask & 2) != 0);
			this.runtimeButton.setSelection((containerMask & 4) != 0);
			this.unitsButton.setSelection((containerMask & 8) != 0);
			this.mvcButton.setSelection((containerMask & 16) != 0);
			if (this.bpmButton != null) {
				this.bpmButton.setSelection((containerMask & 32) != 0);
			}
		}
		else {
			// A new container starts with only the commons box checked.
			this.commonsButton.setSelection(true);
		}
		
		// This runs after the restore, so for such projects the forced values override the saved
		// mask. Disabled boxes keep their selection, so getSelection still includes bits 2 and 4.
		if(isUnitsProject()){
			commonsButton.setSelection(true);
			runtimeButton.setSelection(true);
			commonsButton.setEnabled(false);
			runtimeButton.setEnabled(false);
		}

		PlatformUI.getWorkbench().getHelpSystem().setHelp(container, "com.cyderex.ide.ui." + CydeRexClasspathContainerPage.class.getSimpleName());
	}

	/**
	 * Takes the project from the workbench selection: the first element of a tree selection, then
	 * a Java project, a resource, or an adapter to IResource. If none of these applies, it reads a
	 * "javaProject" property by reflection. Any failure, such as no active window or a missing
	 * property, is caught and gives false.
	 */
	private boolean isUnitsProject() {
		try {
			IProject project = null;
			Object selection = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getSelectionService()
					.getSelection();
			if (selection instanceof TreeSelection) {
				selection = ((TreeSelection) selection).getFirstElement();
			}
			if (selection instanceof IJavaProject) {
				project = ((IJavaProject) selection).getProject();
			} else if (selection instanceof IResource) {
				project = ((IResource) selection).getProject();
			} else if (selection instanceof IAdaptable) {
				IResource res = ((IAdaptable) selection)
						.getAdapter(IResource.class);
				if (res != null) {
					project = res.getProject();
				}
			}
			if (project == null) {
				project = ((IJavaProject) PropertyUtils.getProperty(selection,
						"javaProject")).getProject();
			}
			return ProjectNatures.hasNature(project, "com.cyderex.ide.units.wrunitsnature");
		} catch (Throwable e) {
			return false;
		}
	}
}
