/*
 * Dialog that lets the user pick either checked resources from a workspace tree or a single file
 * from the file system, chosen with two radio buttons. The starting mode comes from the
 * constructor: a non-empty file path selects the file system, and otherwise the workspace tree is
 * active with the given resources preselected. Each radio button enables only its own controls.
 * When OK is pressed, the active mode's result is stored and the other is set to null, so callers
 * read exactly one of getResources and getFilePath. After Cancel both keep the constructor's
 * values, with an empty path turned into null.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTitleAreaDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.viewers.Viewers;
import com.cyderex.ide.store.ui.StoreUI;

import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

@SuppressWarnings({
	"rawtypes", "unused"
})
public class BinaryResourceSelectorDialog extends CommonTitleAreaDialog {

	// The last directory chosen in the file dialog is remembered under this key, in a settings
	// section named after this class.
	private static final String BROWSE_PATH_SETTING_KEY = "browsePath";
	private static final String SETTINGS_KEY = BinaryResourceSelectorDialog.class.getCanonicalName();

	private String filePath;
	private Button workspaceRadioButton;
	private Button fileRadioButton;
	private Text browseText;
	private CheckboxTreeViewer viewer;
	private ITreeContentProvider contentProvider;
	// Set by the constructor to preselect tree items. On OK it is replaced by the checked
	// resources in workspace mode, or by null in file mode.
	private Set<IResource> resources;
	private String extension;

	public BinaryResourceSelectorDialog(final Shell shell,
			final @Nullable Set<IResource> resources,
			final @Nullable String filePath, String extension) {
		super(shell, new DialogConfiguration.Builder().dialogTitle(
				"Select Resources").areaTitle("File selection").areaMessage(
				"Select resources to include").okCancelButtons().build());
		this.resources = resources;
		// An empty path counts as no path, so both null and empty start the dialog in workspace
		// mode.
		this.filePath = Strings.emptyToNull(filePath);
		this.extension = extension;
	}

	@Override
	@SuppressWarnings({
		"unused", "synthetic-access"
	})
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(content);
		createWorkspaceArea(content);
		createFileSystemArea(content);
		return mainArea;
	}

	private void createWorkspaceArea(Composite parent) {
		workspaceRadioButton = new Button(parent, SWT.RADIO);
		workspaceRadioButton.setText("Workspace:");
		workspaceRadioButton.setSelection(this.filePath == null);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(
				workspaceRadioButton);
		Tree tree = new Tree(parent, SWT.CHECK | SWT.BORDER);
		viewer = new CheckboxTreeViewer(tree);
		viewer.setLabelProvider(new WorkbenchLabelProvider());
		contentProvider = new WorkbenchContentProvider();
		viewer.setContentProvider(contentProvider);
		viewer
				.setComparator(new ViewerComparator(
						String.CASE_INSENSITIVE_ORDER));
		// The tree shows the whole workspace from its root, sorted case-insensitively.
		viewer.setInput(Workspaces.getRoot());
		GridDataFactory.fillDefaults().grab(true, false).hint(
				Dialogs.defaultSize(viewer)).span(2, 1).applyTo(tree);
		if (resources != null) {
			Viewers.setDefaultCheckedElements(viewer,
					resources.toArray());
		}
		Viewers.addDefaultCheckStateListener(viewer);
		workspaceRadioButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT also sends a selection event to the radio button being deselected, so this
				// listener disables the tree when the file-system button is chosen.
				tree.setEnabled(workspaceRadioButton.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		tree.setEnabled(this.filePath == null);
	}

	@SuppressWarnings("null")
	private void createFileSystemArea(Composite parent) {
		fileRadioButton = new Button(parent, SWT.RADIO);
		fileRadioButton.setText("File system:");
		fileRadioButton.setSelection(this.filePath != null);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(
				fileRadioButton);
		browseText = new Text(parent, SWT.BORDER);
		if (this.filePath != null) {
			browseText.setText(this.filePath);
		}
		GridDataFactory
				.swtDefaults()
				.align(SWT.FILL, SWT.CENTER)
				.grab(true, true)
				.indent(
						FieldDecorationRegistry.getDefault()
								.getMaximumDecorationWidth(), 0).applyTo(
						browseText);
		Button browseButton = new Button(parent, SWT.PUSH);
		browseButton.setText("Browse...");
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(false,
				false).applyTo(browseButton);
		browseButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IDialogSettings settings = Dialogs.getDialogSettings(StoreUI
						.getDefault(), SETTINGS_KEY);
				FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
				dialog.setFilterExtensions(new String[] {
					extension
				});
				// Opens in the remembered directory, filtered to the single extension pattern
				// passed to the constructor.
				dialog.setFilterPath(settings.get(BROWSE_PATH_SETTING_KEY));
				String result = dialog.open();
				// Null means the user cancelled, so neither the setting nor the text field
				// changes.
				if (result == null) {
					return;
				}
				settings.put(BROWSE_PATH_SETTING_KEY, dialog.getFilterPath());
				IPath filterPath = new Path(dialog.getFilterPath());
				String fileName = dialog.getFileName();
				// The full path is rebuilt from the chosen directory and file name; for example,
				// filter path /tmp/out and file app.bin give /tmp/out/app.bin on a Unix-like
				// system.
				IPath binaryPath = filterPath.append(fileName).makeAbsolute();
				String path = binaryPath.toOSString();
				browseText.setText(path);
			}
		});
		fileRadioButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				browseText.setEnabled(fileRadioButton.getSelection());
				browseButton.setEnabled(fileRadioButton.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		browseText.setEnabled(this.filePath != null);
		browseButton.setEnabled(this.filePath != null);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			if (workspaceRadioButton.getSelection()) {
				this.filePath = null;
				this.resources = getSelectedResources();
			} else {
				// In file mode the typed text is taken as is, so an empty field yields an empty
				// string rather than null.
				this.filePath = Strings.nullToEmpty(browseText.getText());
				this.resources = null;
			}
		}
		super.buttonPressed(buttonId);
	}

	// Walks the tree from the top-level children of the workspace root and returns an immutable
	// copy of the checked resources.
	private Set<IResource> getSelectedResources() {
		Set<IResource> resources = Sets.newHashSet();
		for (Object child : contentProvider.getChildren(viewer.getInput())) {
			addSelectedResources(child, resources);
		}
		return ImmutableSet.copyOf(resources);
	}

	// A checked container that is not grayed is added as one entry, and its children are not
	// visited. An unchecked or grayed container is searched through its children. A non-container
	// resource is added only when checked, and elements that are not resources are ignored.
	private void addSelectedResources(Object element, Set<IResource> resources) {
		if (element instanceof IContainer) {
			if (!viewer.getChecked(element) || viewer.getGrayed(element)) {
				// Check children
				for (Object child : contentProvider.getChildren(element)) {
					addSelectedResources(child, resources);
				}
				return;
			}
			resources.add((IResource) element);
		} else if (element instanceof IResource) {
			if (!viewer.getChecked(element))
				return;
			resources.add((IResource) element);
		}
	}

	public Set<IResource> getResources() {
		return this.resources;
	}

	public String getFilePath() {
		return this.filePath;
	}
}
