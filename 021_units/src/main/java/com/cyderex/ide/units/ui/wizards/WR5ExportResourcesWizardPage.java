/*
 * Offers the files and folders under the project's location in a checkbox tree, and writes the
 * user's picks and the export target into the shared wizard context map. The page is built in
 * createControl, but the tree only gets its input when the page is shown: setVisible reads the
 * project put under "project" and re-runs updateFiles. Checking a node checks its whole subtree,
 * and updateFiles then rebuilds "files" and "paths" from every checked regular file. validate
 * copies the folder and name fields into "location" and "name" on each edit and decides whether
 * the page is complete.
 */
package com.cyderex.ide.units.ui.wizards;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Second page of the 5.x unit export: extra project resources to put in the zip (outside the
 * Units folder), the export folder and the zip name. Fills the keys "files", "paths" (entry names
 * relative to the project, index by index), "location" and "name" of the wizard context; the
 * project comes from the key "project" set by the unit page.
 */
public class WR5ExportResourcesWizardPage extends WizardPage {

	/** Hidden files, CVS/SVN folders and the project's own metadata and units are not offered. */
	private static final FileFilter FILTER = new FileFilter() {
		// Matches on the bare name at any depth, so a nested folder called bin or Units is hidden
		// as well as the top-level one. The dot test also covers entries such as .svn and
		// .project.
		public boolean accept(File file) {
			String name = file.getName();
			return !name.startsWith(".") && !name.equals("CVS") && !name.equals("Units") && !name.equals("bin")
					&& !name.equals("META-INF");
		}
	};

	/**
	 * The page changes this map in place, so every holder of the same map sees the updates at
	 * once.
	 */
	private final Map<String, Object> wizardContext;

	private CheckboxTreeViewer viewer;

	private DirectoryFieldEditor dirEditor;

	private Text nameText;

	public WR5ExportResourcesWizardPage(String pageName, Map<String, Object> wizardContext) {
		super(pageName);
		this.wizardContext = wizardContext;
		// Stays incomplete until validate finds an existing directory and a non-blank name.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout(1, false));
		new Label(topLevel, SWT.LEFT).setText("Select the resources to export:");
		viewer = new CheckboxTreeViewer(topLevel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 250;
		viewer.getTree().setLayoutData(data);
		// Children are read from the file system on every call, filtered by FILTER and sorted in
		// File's natural order. hasChildren lists the folder again, so a folder whose entries are
		// all filtered out shows no expand arrow.
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public Object[] getChildren(Object parent) {
				// Non-File input, such as the null input used when the project has no location,
				// and folders that listFiles cannot read (it returns null) both give an empty
				// array.
				File[] files = parent instanceof File ? ((File) parent).listFiles(FILTER) : null;
				if (files == null) {
					return new Object[0];
				}
				Arrays.sort(files);
				return files;
			}

			public Object getParent(Object element) {
				return ((File) element).getParentFile();
			}

			public boolean hasChildren(Object element) {
				return ((File) element).isDirectory() && getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((File) element).getName();
			}
		});
		// updateFiles keeps only regular files, so without subtree checking a checked folder would
		// add nothing to the export.
		viewer.addCheckStateListener(event -> {
			viewer.setSubtreeChecked(event.getElement(), event.getChecked());
			updateFiles();
		});
		Composite dirComposite = new Composite(topLevel, SWT.NONE);
		dirComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dirEditor = new DirectoryFieldEditor("directorySelect", "Export Directory:", dirComposite);
		// Each keystroke in the path text re-runs validate, which also republishes "location".
		dirEditor.getTextControl(dirComposite).addModifyListener(e -> validate());
		Composite nameComposite = new Composite(topLevel, SWT.NONE);
		nameComposite.setLayout(new GridLayout(2, false));
		nameComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(nameComposite, SWT.LEFT).setText("Zip File Name:");
		nameText = new Text(nameComposite, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameText.addModifyListener(e -> validate());
		// Prefills the folder from the "SOURCE_DIR" dialog setting when the wizard has settings.
		if (getDialogSettings() != null && getDialogSettings().get("SOURCE_DIR") != null) {
			dirEditor.setStringValue(getDialogSettings().get("SOURCE_DIR"));
		}
		setControl(topLevel);
		// Clears any message a prefill-triggered validate may have set, so the page first opens
		// without an error while still incomplete.
		setErrorMessage(null);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			IProject project = (IProject) wizardContext.get("project");
			// The location is read each time the page shows, so going back and choosing another
			// project refreshes the tree. Re-running updateFiles makes "files" and "paths" match
			// the new tree.
			viewer.setInput(project != null && project.getLocation() != null ? project.getLocation().toFile() : null);
			updateFiles();
		}
		super.setVisible(visible);
	}

	private void updateFiles() {
		IProject project = (IProject) wizardContext.get("project");
		List<File> files = new ArrayList<File>();
		List<String> paths = new ArrayList<String>();
		for (Object checked : viewer.getCheckedElements()) {
			File file = (File) checked;
			if (file.isFile() && project != null) {
				files.add(file);
				// The entry name is the path with the project folder and one separator cut off;
				// for example, /ws/Shop/docs/a.txt under /ws/Shop becomes docs/a.txt.
				paths.add(StringUtils.removeStart(file.getPath(), project.getLocation().toFile().getPath() + File.separator));
			}
		}
		wizardContext.put("files", files);
		wizardContext.put("paths", paths);
	}

	private void validate() {
		// Both values are stored before any check, so the context holds what was typed even while
		// the page is incomplete.
		wizardContext.put("location", dirEditor.getStringValue());
		wizardContext.put("name", nameText.getText());
		String error = null;
		// The folder is checked before the name, so only one message shows at a time and the
		// folder error wins.
		if (!new File(dirEditor.getStringValue()).isDirectory()) {
			error = "Select an existing export directory.";
		} else if (nameText.getText().trim().length() == 0) {
			error = "Insert a name for the resulting zip file.";
		}
		setErrorMessage(error);
		setPageComplete(error == null);
	}
}
