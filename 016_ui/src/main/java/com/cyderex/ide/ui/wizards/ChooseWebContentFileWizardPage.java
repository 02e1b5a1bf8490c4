/*
 * Lets the user name a new workspace file that does not yet exist, either by typing it or by
 * filling it in from a tree of the deploy folder's project, which is limited to its WebContent
 * folder. Selecting in the tree writes the resource path into the text field. Each selection,
 * keystroke or text change runs updateState, which calls computeResult to turn the text into an
 * IFile and then sets the message and the page's completeness. A double click moves to the next
 * page once the page is complete.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Wizard page for WebApp file selection.
 * 
 * 
 */
public class ChooseWebContentFileWizardPage extends WizardPage {

	private final IWizard wizard;
	private final IFolder deployFolder;
	private TreeViewer treeViewer;
	private Text textField;
	private TextChangeHelper textListener;
	private IFile fileTemplate;
	/**
	 * Appended to a typed name whose last segment has no dot.
	 */
	private String extension = "xml.template";
	private final boolean canExists = false;
	private final String helpId;

	public ChooseWebContentFileWizardPage(IFolder deployFolder, IWizard wizard,
			String description, String helpId) {
		super(ChooseWebContentFileWizardPage.class.getSimpleName());
		this.deployFolder = deployFolder;
		this.wizard = wizard;
		this.helpId = helpId;
		setTitle("File Selection");
		setDescription(description);
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));

		ILabelProvider fLabelProvider = new WorkbenchLabelProvider();

		WorkspaceFileSelectionDialog.WebContentTreeProvider fContentProvider = new WorkspaceFileSelectionDialog.WebContentTreeProvider(
				true);
		fContentProvider
				.setFilter(new IFilter() {
					@Override
					public boolean select(Object toTest) {
						if (toTest instanceof IResource) {
							IResource resource = (IResource) toTest;
							IContainer parent = resource.getParent();
							if (parent instanceof IProject) {
								return "WebContent".equals(resource.getName());
							}
						}
						if (toTest instanceof IFolder) {
							String folderName = ((IFolder) toTest).getName();
							if (folderName.startsWith(".") || "Model".equalsIgnoreCase(folderName)) {
								return false;
							}
						}
						return true;
					}
				});

		Tree treeWidget = new Tree(topLevel, SWT.BORDER | SWT.MULTI);
		treeViewer = new TreeViewer(treeWidget);
		treeViewer.setAutoExpandLevel(5);
		treeViewer.setContentProvider(fContentProvider);
		treeViewer.setLabelProvider(fLabelProvider);
		GridData treeViewerDataLayout = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		treeViewerDataLayout.widthHint = convertWidthInCharsToPixels(60);
		treeViewerDataLayout.heightHint = convertHeightInCharsToPixels(18);
		treeWidget.setLayoutData(treeViewerDataLayout);
		treeWidget.setFont(topLevel.getFont());

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Fills the text field first so that updateState works on the path of the new
				// selection.
				updateTextField();
				updateState();
			}
		});

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Recomputes before fireDoubleClick checks completeness, so the page change uses
				// the current text.
				updateState();
				fireDoubleClick();
			}
		});

		// The tree is rooted at the deploy folder's project, not at the folder itself.
		treeViewer.setInput(new WorkspaceFileSelectionDialog.RootWrapper(deployFolder.getProject()));

		/* new file */
		Composite newFileArea = DialogUtils.createComposite(topLevel, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 10;
		newFileArea.setLayout(gl);
		textField = DialogUtils.createStringField(newFileArea, "File:");
		textField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				updateState();
			}
		});
		textListener = new TextChangeHelper() {
			@Override
			public void textChanged(Control control) {
				updateState();
			}
		};
		textListener.startListeningForEnter(textField);
		textListener.startListeningTo(textField);
		GridData newFileAreaDataLayout = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL);
		newFileArea.setLayoutData(newFileAreaDataLayout);
		newFileArea.setEnabled(treeWidget.isEnabled());

		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
	}

	protected void fireDoubleClick() {
		if (wizard != null && isPageComplete()) {
			wizard.getContainer().showPage(wizard.getNextPage(this));
			return;
		}
	}

	/**
	 * Update current result of the dialog (getFileTemplate()) consistently from current TreeViewer state and other dialog controls.
	 */
	protected void computeResult() {
		// Cleared first so that every early return leaves no result and the page incomplete.
		fileTemplate = null;
		String newFileName = textField.getText().trim();
		// A trailing slash is what updateTextField writes for a selected folder, so picking a
		// folder yields no file until a name is typed after it.
		if (Strings.isNullOrEmpty(newFileName) || newFileName.endsWith("/")) {
			return;
		}
		// For example, "Proj/WebContent/page" has the last segment "page" with no dot and becomes
		// "Proj/WebContent/page.xml.template", while "Proj/WebContent/page.xml" is kept as is. A
		// name with no slash gives an empty last segment and gets no suffix, and the segment check
		// below then rejects it.
		if (!Strings.isNullOrEmpty(extension)) {
			String lastSegment = StringUtils.substringAfterLast(newFileName, "/");
			if (lastSegment.length() > 0 && lastSegment.indexOf('.') < 0) {
				newFileName += '.' + extension;
			}
		}
		Path newPath = new Path(newFileName);
		// The workspace root holds only projects, so a file path needs at least two segments.
		if (newPath.segmentCount() < 2) {
			return;
		}
		IResource newRes = Workspaces.getRoot().getFile(newPath);
		// Files that already exist are refused, so any result is a file still to be created.
		if (newRes instanceof IFile && !newRes.exists()) {
			fileTemplate = (IFile) newRes;
		}
	}

	public IFile getFileTemplate() {
		return fileTemplate;
	}

	/**
	 * Writes the path of the selected resource in the text field.
	 */
	protected final void updateTextField() {
		if (textListener != null) {
			textListener.startNonUserChange();
		}
		try {
			// Only the first selected element is used, even though the tree allows multiple
			// selection.
			Object treeSel = ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
			String newValue = "";
			if (treeSel instanceof IResource) {
				IResource res = (IResource) treeSel;
				newValue = res.getFullPath().toString();
				if (res instanceof IContainer) {
					newValue += "/";
				}
				// Drops the leading slash of the full path, making it relative to the workspace
				// root as computeResult expects. For example, the folder /Proj/WebContent becomes
				// "Proj/WebContent/".
				newValue = StringUtils.removeStart(newValue, "/");
			}
			textField.setText(newValue);
		} finally {
			// The finish call sits in finally so that it always pairs with the start call, even if
			// setText throws.
			if (textListener != null) {
				textListener.finishNonUserChange();
			}
		}
	}

	/**
	 * Update current result of the dialog (getFileTemplate() method) consistently from current TreeViewer state and other dialog controls.
	 */
	protected final void updateState() {
		computeResult();
		// A file without the .template ending only gets a warning and still completes the page.
		// Having no file at all is an error and blocks the page.
		if (fileTemplate != null) {
			if (!fileTemplate.toString().endsWith(".template")) {
				setMessage("The file name should end with '.template'", IMessageProvider.WARNING);
			} else {
				setMessage(null);
			}
		} else {
			setMessage("A new file is required", IMessageProvider.ERROR);
		}

		setPageComplete(fileTemplate != null);
	}

}
