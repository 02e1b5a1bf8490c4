/*
 * Lists the process files of the launch configuration's project as a check list and stores the
 * checked names in the BPM_SELECTED_PROCESSES attribute as one '|'-joined string. select rebuilds
 * the list from the project's Processes folder and then checks the names found in the attribute;
 * performApply joins the checked names back in list order. Check changes and the Select All and
 * Deselect All buttons ask the owning tab to refresh, except while isUpdating marks a load or
 * apply in progress. doCreateControl must run first, since select, performApply and setDefaults
 * use the viewer.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

final class BPMProcessesPart extends AbstractTabPartWithStatus {

	private AbstractDeployTab tab;
	/**
	 * Guards select and performApply against re-entry and stops check events raised during a load
	 * from reaching the tab.
	 */
	private boolean isUpdating;
	private CheckboxTableViewer listViewer;

	BPMProcessesPart() {
	}

	@Override
	void doCreateControl(Composite parent, AbstractDeployTab tab) {
		this.tab = tab;

		Group group = new Group(parent, SWT.NONE);
		group.setText("Processes");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,
				false).applyTo(group);
		group.setFont(group.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(group);
		// Three columns: the table spans all three, and the row below holds a growing filler label
		// followed by the two buttons aligned right.
		GridLayoutFactory.swtDefaults().numColumns(3).applyTo(group);

		// create the list of processes
		listViewer = CheckboxTableViewer.newCheckList(group, SWT.BORDER);

		GridDataFactory.fillDefaults().grab(true, true).span(3, 1).applyTo(
				listViewer.getTable());

		listViewer.setLabelProvider(new LabelProvider());
		listViewer.setContentProvider(new ArrayContentProvider());

		listViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateLaunchConfigurationDialog();
			}
		});

		Label filler = new Label(group, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(filler);
		Button selectButton = new Button(group, SWT.PUSH);
		GridDataFactory.fillDefaults().grab(false, false).applyTo(selectButton);
		selectButton.setText(" Select All ");
		selectButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				listViewer.setAllChecked(true);
				updateLaunchConfigurationDialog();
			}
		});
		Button deselectButton = new Button(group, SWT.PUSH);
		GridDataFactory.fillDefaults().grab(false, false).applyTo(
				deselectButton);
		deselectButton.setText(" Deselect All ");
		deselectButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				listViewer.setAllChecked(false);
				updateLaunchConfigurationDialog();
			}
		});
	}

	private void updateLaunchConfigurationDialog() {
		if (isUpdating) {
			return;
		}
		tab.updateLaunchConfigurationDialog();
	}

	@Override
	void select(ILaunchConfiguration configuration) throws CoreException {
		if (isUpdating) {
			return;
		}
		isUpdating = true;
		try {
			{
				List<String> names = Lists.newArrayList();
				// A configuration that is not stored in a workspace file has no project, so the
				// list stays empty.
				IFile f = configuration.getFile();
				if (f != null) {
					IProject project = f.getProject();
					IFolder processesFolder = project.getFolder("Processes");
					// Only direct members of the folder are scanned; files ending in .bpm are
					// listed by base name, e.g. Order.bpm becomes Order, and subfolders are
					// ignored.
					if (processesFolder.isAccessible()) {
						for (IResource r : processesFolder.members()) {
							if (r instanceof IFile) {
								if ("bpm".equals(Files.getFileExtension(r
										.getName())))
									names.add(Files.getNameWithoutExtension(r
											.getName()));
							}
						}
					}
					// Names are sorted so that the list order, and therefore the saved order, does
					// not depend on the order members() returns.
					Collections.sort(names);
				}
				listViewer.setInput(names);
			}
			String processesNamesAsString = LaunchConfigurations.getString(
					DeployLaunchAttribute.BPM_SELECTED_PROCESSES, configuration);
			// Each '|'-separated name is checked; a name with no matching item in the list, such
			// as a process whose file is gone, is skipped by setChecked rather than added.
			for (String name : Splitter.on('|').split(processesNamesAsString))
				listViewer.setChecked(name, true);
		} finally {
			isUpdating = false;
		}
	}

	@Override
	void performApply(ILaunchConfigurationWorkingCopy configuration) {
		if (isUpdating) {
			return;
		}
		isUpdating = true;
		try {
			List<String> processesNames = Lists.newArrayList();
			// Checked elements come back in table order, so the saved string follows the sorted
			// list; e.g. checked A and C are stored as A|C.
			for (Object obj : listViewer.getCheckedElements())
				processesNames.add((String) obj);
			LaunchConfigurations.set(DeployLaunchAttribute.BPM_SELECTED_PROCESSES, Joiner.on('|')
					.join(processesNames), configuration);
		} finally {
			isUpdating = false;
		}
	}

	@Override
	void performDefault(ILaunchConfigurationWorkingCopy configuration,
			Iterable<ILaunchAttributeProviderContext> contexts) {
	}

	@Override
	boolean isValid() {
		return true;
	}

	@Override
	void setDefaults() {
		// Checks every process currently in the list; it changes only the viewer, not the
		// configuration.
		listViewer.setAllChecked(true);
	}

	@Override
	IStatus getStatus() {
		return null;
	}
}
