/*
 * Wizard page that lists the open workspace projects with the mobile nature and lets the user pick
 * one target project. The choice lives in the shared wizard context. The page reads it to
 * preselect a row and writes each new selection back to it. The page is complete only while the
 * context holds a project.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * First page of the branding images wizard: the open mobile project the images are generated
 * into (preselected from the wizard's selection). Complete once a project is chosen.
 */
final class TargetMobileProjectPage extends WizardPage {

	/**
	 * Shared with the wizard: read here to preselect a row, and written on every selection change.
	 */
	private final MobileBuildImagesWizard.Context wizardContext;
	private final String label;

	TargetMobileProjectPage(MobileBuildImagesWizard.Context wizardContext, String title, String description, String label) {
		super(TargetMobileProjectPage.class.getName());
		this.wizardContext = wizardContext;
		this.label = label;
		setTitle(title);
		setDescription(description);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		new Label(composite, SWT.NONE).setText(label);
		TableViewer viewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The input holds only IProject instances from getMobileProjects, so the cast
				// holds.
				return ((IProject) element).getName();
			}
		});
		viewer.setInput(getMobileProjects());
		// An empty selection gives null, which clears the context's target and makes the page
		// incomplete.
		viewer.addSelectionChangedListener(event -> {
			Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
			wizardContext.setTargetProject((IProject) selected);
			setPageComplete(selected != null);
		});
		// The listener is added before this preselection, so the programmatic selection also
		// passes through it.
		IProject target = wizardContext.getTargetProject();
		if (target != null) {
			viewer.setSelection(new StructuredSelection(target), true);
		}
		// Read back from the context rather than from target, because the selection listener may
		// have changed the value in the meantime.
		setPageComplete(wizardContext.getTargetProject() != null);
		setControl(composite);
	}

	private static List<IProject> getMobileProjects() {
		List<IProject> projects = new ArrayList<IProject>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// Closed projects are skipped before the nature test; the nature is matched by its id
			// string.
			if (project.isOpen() && ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) { //$NON-NLS-1$
				projects.add(project);
			}
		}
		return projects;
	}
}
