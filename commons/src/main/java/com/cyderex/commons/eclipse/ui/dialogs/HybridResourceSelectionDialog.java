/*
 * Offers two radio choices in one dialog: a checkbox tree of the workspace, filtered to the given
 * extensions, and a text field with a Browse button for a file-system path. The radios enable one
 * side and disable the other. The selected side is read only when OK is pressed; that sets either
 * file or resources and nulls the other. The Builder carries the shell, configuration, extensions,
 * settings key, selection mode and starting choice. The dialog keeps the builder and reads these
 * while building its area.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.viewers.Viewers;

/**
 * Lets the user choose either workspace resources (checked in a tree; one with single selection)
 * or one file of the file system. After OK exactly one of getResources() and getFile() is set.
 * The file dialog filters on the file extensions (patterns such as "*.zip") and remembers its
 * folder under the settings key.
 */
public class HybridResourceSelectionDialog extends CommonTitleAreaDialog {

	/**
	 * Key under which the folder of the last chosen file is kept, inside the section named by the
	 * settings key.
	 */
	private static final String BROWSE_PATH_KEY = "browsePath";

	public static class Builder {
		private final Shell shell;
		private final DialogConfiguration configuration;
		private List<String> fileExtensions = Collections.emptyList();
		private String settingsKey = HybridResourceSelectionDialog.class.getName();
		private boolean singleSelection;
		/**
		 * When set, the dialog starts with the file-system radio selected and this path in the
		 * text field.
		 */
		private File file;
		private List<IPath> resources = Collections.emptyList();

		public Builder(Shell shell, DialogConfiguration configuration) {
			this.shell = shell;
			this.configuration = configuration;
		}

		public Builder fileExtensions(List<String> fileExtensions) {
			this.fileExtensions = fileExtensions != null ? fileExtensions : Collections.<String> emptyList();
			return this;
		}

		public Builder settingsKey(String settingsKey) {
			this.settingsKey = settingsKey;
			return this;
		}

		public Builder singleSelection() {
			this.singleSelection = true;
			return this;
		}

		/** Starts with this file chosen. */
		public Builder file(File file) {
			// Does not clear resources. With both set, the file radio starts selected while the
			// tree still shows the resources checked.
			this.file = file;
			return this;
		}

		/** Starts with the workspace resources at these full paths checked. */
		public Builder resources(List<IPath> resources) {
			this.resources = resources != null ? resources : Collections.<IPath> emptyList();
			// Clears a file set earlier, so resources() called after file() starts on the
			// workspace side; the reverse order keeps both.
			this.file = null;
			return this;
		}

		public HybridResourceSelectionDialog build() {
			return new HybridResourceSelectionDialog(this);
		}
	}

	private final Builder builder;
	private Button workspaceButton;
	private Button fileButton;
	private CheckboxTreeViewer viewer;
	private Text fileText;
	private Button browseButton;
	private File file;
	private Set<IResource> resources;

	protected HybridResourceSelectionDialog(Builder builder) {
		super(builder.shell, builder.configuration);
		this.builder = builder;
		// Only the starting file is copied; the starting resources are read from the builder while
		// the area is built. The resources field stays null until OK.
		this.file = builder.file;
	}

	/** The chosen file, or null when resources were chosen. */
	public File getFile() {
		return file;
	}

	/** The chosen resources, or null when a file was chosen. */
	public Set<IResource> getResources() {
		return resources;
	}

	private boolean matchesExtension(IResource resource) {
		// Folders, projects and other non-files always pass, so the tree can still be expanded
		// down to matching files. An empty extension list lets every file through.
		if (resource.getType() != IResource.FILE || builder.fileExtensions.isEmpty()) {
			return true;
		}
		for (String pattern : builder.fileExtensions) {
			// "*.zip" and ".zip" both reduce to "zip", compared ignoring case, so "a.ZIP" matches.
			// "*.*" reduces to "*" and matches every file. A file without an extension matches
			// only "*".
			String ext = pattern.startsWith("*.") ? pattern.substring(2) : pattern.startsWith(".") ? pattern.substring(1) : pattern;
			if ("*".equals(ext) || ext.equalsIgnoreCase(resource.getFileExtension())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(area, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(content);

		workspaceButton = new Button(content, SWT.RADIO);
		workspaceButton.setText("Workspace:");
		GridDataFactory.fillDefaults().span(2, 1).applyTo(workspaceButton);
		viewer = new CheckboxTreeViewer(content, SWT.BORDER | (builder.singleSelection ? SWT.SINGLE : SWT.MULTI));
		viewer.setContentProvider(new WorkbenchContentProvider());
		viewer.setLabelProvider(new WorkbenchLabelProvider());
		viewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(org.eclipse.jface.viewers.Viewer v, Object parentElement, Object element) {
				// Elements that are not resources are hidden from the tree.
				return element instanceof IResource && matchesExtension((IResource) element);
			}
		});
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).hint(Dialogs.defaultSize(viewer)).applyTo(viewer.getControl());
		// Paths with no member in the workspace are dropped without notice.
		List<Object> initial = new java.util.ArrayList<Object>();
		for (IPath path : builder.resources) {
			IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
			if (resource != null) {
				initial.add(resource);
			}
		}
		if (builder.singleSelection) {
			viewer.addCheckStateListener(event -> {
				if (event.getChecked()) {
					// Checking one element replaces the whole checked set with just that element,
					// so at most one stays checked. Unchecking needs no handling.
					viewer.setCheckedElements(new Object[] { event.getElement() });
				}
			});
			if (!initial.isEmpty()) {
				// Only the first resource found is checked initially, even when more paths were
				// given.
				viewer.setCheckedElements(new Object[] { initial.get(0) });
			}
		} else {
			Viewers.setDefaultCheckedElements(viewer, initial.toArray());
			Viewers.addDefaultCheckStateListener(viewer);
		}

		fileButton = new Button(content, SWT.RADIO);
		fileButton.setText("File system:");
		GridDataFactory.fillDefaults().span(2, 1).applyTo(fileButton);
		fileText = new Text(content, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fileText);
		if (file != null) {
			fileText.setText(file.getAbsolutePath());
		}
		browseButton = new Button(content, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addListener(SWT.Selection, e -> browse());

		// The radio that starts selected follows whether a file was given; updateEnablement() then
		// disables the other side.
		workspaceButton.setSelection(file == null);
		fileButton.setSelection(file != null);
		workspaceButton.addListener(SWT.Selection, e -> updateEnablement());
		fileButton.addListener(SWT.Selection, e -> updateEnablement());
		updateEnablement();
		return area;
	}

	private void updateEnablement() {
		boolean workspace = workspaceButton.getSelection();
		viewer.getControl().setEnabled(workspace);
		fileText.setEnabled(!workspace);
		browseButton.setEnabled(!workspace);
	}

	private void browse() {
		IDialogSettings settings = Dialogs.getDialogSettings(CommonUIPlugin.getDefault(), builder.settingsKey);
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);
		if (!builder.fileExtensions.isEmpty()) {
			dialog.setFilterExtensions(builder.fileExtensions.toArray(new String[0]));
		}
		// Opens in the folder remembered from the last successful browse under this settings key.
		dialog.setFilterPath(settings.get(BROWSE_PATH_KEY));
		String result = dialog.open();
		if (result != null) {
			// The folder is stored only when a file is chosen; canceling changes neither the
			// setting nor the text.
			settings.put(BROWSE_PATH_KEY, dialog.getFilterPath());
			fileText.setText(result);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Other buttons leave file and resources as they were, so after Cancel getFile() still
		// answers the starting file and getResources() null.
		if (buttonId == IDialogConstants.OK_ID) {
			// Read here, before the button is passed on, while the widgets still hold the user's
			// choice.
			if (workspaceButton.getSelection()) {
				file = null;
				resources = getCheckedResources();
			} else {
				String path = fileText.getText().trim();
				// Surrounding whitespace is trimmed before the path becomes a File.
				file = new File(path);
				resources = null;
			}
		}
		super.buttonPressed(buttonId);
	}

	/** The checked resources; a fully checked container stands for everything under it. */
	private Set<IResource> getCheckedResources() {
		// Held as a set so the parent lookups below are constant time.
		Set<Object> checked = new HashSet<Object>(java.util.Arrays.asList(viewer.getCheckedElements()));
		Set<IResource> result = new LinkedHashSet<IResource>();
		for (Object element : viewer.getCheckedElements()) {
			// A grayed element is only partly checked, so it is skipped; its checked children are
			// examined on their own.
			if (!(element instanceof IResource) || viewer.getGrayed(element)) {
				continue;
			}
			IContainer parent = ((IResource) element).getParent();
			// A child of a fully checked, ungrayed parent is covered by that parent and left out.
			// For example, a folder src checked with its files a.txt and b.txt yields only src. In
			// single selection every checked element is kept.
			boolean parentFullyChecked = parent != null && checked.contains(parent) && !viewer.getGrayed(parent);
			if (!parentFullyChecked || builder.singleSelection) {
				result.add((IResource) element);
			}
		}
		// Unmodifiable, so callers can't change the result getResources() hands out.
		return Collections.unmodifiableSet(result);
	}
}
