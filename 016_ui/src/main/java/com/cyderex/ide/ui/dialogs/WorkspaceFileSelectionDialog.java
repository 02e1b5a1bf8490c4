/*
 * Shows a dialog with a tree of workspace projects and folders above a text field, where the user
 * picks or types the path of a file that may not exist yet. Choosing a tree node copies its
 * workspace path into the field. Each tree selection, key release or text change rebuilds the
 * result from the field's text, and OK is enabled only when that result is a file. The static
 * entry points filter the tree, can offer to create WebContent, and preselect an initial value. On
 * OK they create the file if needed and return a DialogResult.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.properties.TextChangeHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class WorkspaceFileSelectionDialog extends ElementTreeSelectionDialog {

	/**
	 * Both statuses have empty messages; updateOKButton passes one or the other to updateStatus,
	 * which enables or disables the OK button by severity rather than showing text.
	 */
	private static final IStatus OK_STATUS = new Status(IStatus.OK, "com.cyderex.ide.ui", IStatus.OK, "", null);
	private static final IStatus ERROR_STATUS = Statuses.getErrorStatus(null, "", WRUIPlugin.getDefault().getBundle());

	/**
	 * Default extension, appended by computeResult to a typed last segment that has no dot; null
	 * or empty disables this.
	 */
	private String extension;
	/**
	 * Width and height in characters (100 by 24 unless setSize changes them), converted to pixel
	 * size hints for the dialog area in createDialogArea.
	 */
	private int fWidth = 100;
	private int fHeight = 24;
	/**
	 * Created in createNewFileArea during createDialogArea; computeResult reads it, so it must not
	 * run before the dialog area exists.
	 */
	private Text textField;

	/**
	 * Null until createNewFileArea runs, which is why updateTextField checks it before use.
	 */
	private TextChangeHelper textListener;
	/**
	 * Never null because of defaultString; a blank value turns off the overwrite confirmation in
	 * buttonPressed.
	 */
	private final String askConfirmTitleIfExists;
	private String textFieldLabel = "File";

	/**
	 * @param extension
	 *            e.g. "logic".
	 * @param askConfirmTitleIfExists
	 *            the title used by to ask confirm when the selected filename
	 *            already exists.
	 */
	private WorkspaceFileSelectionDialog(final Shell parent, final ILabelProvider labelProvider, IFilter filter, final String extension,
			final String askConfirmTitleIfExists, boolean showEmtpyFolder) {
		this(parent, labelProvider, new WebContentTreeProvider(showEmtpyFolder), filter, extension, askConfirmTitleIfExists);
	}

	/**
	 * @param extension
	 *            e.g. "logic".
	 * @param askConfirmTitleIfExists
	 *            the title used by to ask confirm when the selected filename
	 *            already exists.
	 */
	private WorkspaceFileSelectionDialog(final Shell parent, final ILabelProvider labelProvider, WebContentTreeProvider contentProvider,
			IFilter filter, final String extension, final String askConfirmTitleIfExists) {

		super(parent, labelProvider, contentProvider);
		this.extension = extension;
		this.askConfirmTitleIfExists = StringUtils.defaultString(askConfirmTitleIfExists);
		// The filter is kept by the content provider, which applies it to every container's
		// members when the tree asks for children.
		contentProvider.setFilter(filter);
	}

	private void setTextFieldLabel(String textFieldLabel) {
		this.textFieldLabel = textFieldLabel;
	}

	@Override
	protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
		TreeViewer createTreeViewer = super.doCreateTreeViewer(parent, style);
		// Expands the first five levels so a project's folders are open without clicking.
		createTreeViewer.setAutoExpandLevel(5);
		return createTreeViewer;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {

		// folder tree
		final Composite composite = (Composite) super.createDialogArea(parent);

		// folder tree gets all remaining space
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = convertWidthInCharsToPixels(fWidth);
		data.heightHint = convertHeightInCharsToPixels(fHeight);
		composite.setLayoutData(data);

		// create file name label and entry field
		final Composite newFileArea = createNewFileArea(composite);
		data = new GridData(GridData.FILL_HORIZONTAL);
		newFileArea.setLayoutData(data);

		// reset enable state of creation composite
		TreeViewer treeViewer = getTreeViewer();
		final Tree treeWidget = treeViewer.getTree();
		// The file area takes on the tree's enabled state, so a disabled tree also disables typing
		// a name.
		newFileArea.setEnabled(treeWidget.isEnabled());

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// The field is updated before the OK state because computeResult reads the field's
				// text, not the tree selection.
				updateTextField();
				updateOKButton();
			}
		});

		return composite;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control ctrl = super.createContents(parent);
		// Called after the button bar exists, so the OK button starts in the state that matches
		// the field.
		updateOKButton();
		return ctrl;
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		// The arguments are kept as character counts and become size hints in createDialogArea; a
		// call after the dialog area exists no longer changes those hints.
		fWidth = width;
		fHeight = height;
	}

	private final void updateTextField() {
		if (textListener != null) {
			// The programmatic setText is bracketed as a non-user change on the helper; the
			// finally block ensures the bracket is closed even if the selection cast or setText
			// throws.
			textListener.startNonUserChange();
		}
		try {
			Object treeSel = ((IStructuredSelection) getTreeViewer().getSelection()).getFirstElement();
			String newValue = "";
			if (treeSel instanceof IResource) {
				IResource res = (IResource) treeSel;
				// For example, the folder /p/WebContent/css becomes "p/WebContent/css/" and the
				// file /p/WebContent/a.logic becomes "p/WebContent/a.logic". The trailing slash
				// makes computeResult reject folders, and the leading slash is removed so the text
				// reads as a workspace path.
				newValue = res.getFullPath().toString();
				if (res instanceof IContainer) {
					newValue += '/';
				}
				newValue = StringUtils.removeStart(newValue, "/");
			}
			textField.setText(newValue);
		} finally {
			if (textListener != null) {
				textListener.finishNonUserChange();
			}
		}
	}

	private final void updateOKButton() {
		// The result is rebuilt from the current text first, so the status always reflects what is
		// typed now.
		computeResult();
		if (getFirstResult() instanceof IFile) {
			updateStatus(OK_STATUS);

		} else {
			updateStatus(ERROR_STATUS);
		}
	}

	/**
	 * call for updateing the ok status
	 */
	protected void updateOKStatus() {
		// empty, subclasses may override
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == Window.OK) {
			// This uses the result from the last update; when it is not a file, OK does nothing
			// and the dialog stays open.
			Object res = getFirstResult();
			if (!(res instanceof IFile)) {
				return;
			}

			// Ask confirmation for overwriting an existing file
			if (!StringUtils.isBlank(askConfirmTitleIfExists)) {
				// The result is recomputed and must still be a file; the existence check then uses
				// the file obtained before the recompute.
				computeResult();
				if (getFirstResult() instanceof IFile) {
					IFile file = (IFile) res;
					if (file.exists()) {
						IPath fullPath = file.getFullPath();
						String pathText = fullPath.toString();
						String message = "Are you sure you want to replace the file " + pathText + " ?";
						// Cancelling the confirmation returns without closing, so the user can
						// choose another name.
						if (!MessageDialog.openConfirm(getShell(), askConfirmTitleIfExists, message)) {
							return;
						}
					}
				}
			}

			// okPressed is called directly instead of super.buttonPressed, so the file result
			// computed here is what the dialog keeps.
			okPressed();
			return;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Delegates to buttonPressed, so the OK checks and overwrite confirmation above still apply.
	 */
	protected void _access$superButtonPressed(int id) {
		buttonPressed(id);
	}

	@Override
	protected void computeResult() {

		// The tree-based result set by the superclass is always replaced below, because each path
		// ends in setResult.
		super.computeResult();

		String newFileName = textField.getText().trim();
		// An empty name or one ending in "/" (a folder copied from the tree) gives no result,
		// which disables OK.
		if (Strings.isNullOrEmpty(newFileName) || newFileName.endsWith("/")) {
			setResult(null);
			return;
		}

		if (!Strings.isNullOrEmpty(extension)) {
			// For example, with extension "logic", "p/WebContent/page" has last segment "page"
			// without a dot and becomes "p/WebContent/page.logic"; "p/WebContent/a.txt" stays as
			// is.
			String lastSegment = StringUtils.substringAfterLast(newFileName, "/");
			if (lastSegment.length() > 0 && lastSegment.indexOf('.') < 0) {
				newFileName += "." + extension;
			}
		}

		IPath path = new Path(newFileName);
		// An existing resource is used as found. A missing path with at least two segments becomes
		// a file handle for a file not yet created (a workspace file needs a project segment and a
		// name). A missing one-segment path, or an existing folder, gives no result.
		IResource newRes = Workspaces.getRoot().findMember(path);
		if (newRes == null && path.segmentCount() > 1) {
			newRes = Workspaces.getRoot().getFile(path);
		}

		if (newRes instanceof IFile) {
			setResult(Collections.singletonList((IFile) newRes));
		} else {
			setResult(null);
		}
	}

	private Composite createNewFileArea(Composite parent) {

		// create composite
		Composite newFileArea = DialogUtils.createComposite(parent, SWT.NULL);
		// Two columns hold the label and the field that createStringField adds; there are no
		// margins so the area lines up with the tree.
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 10;
		newFileArea.setLayout(gl);

		// create label and field
		textField = DialogUtils.createStringField(newFileArea, textFieldLabel + ':');
		// Both the key listener and the text helper recompute the OK state, so typing, pasting and
		// Enter all update it.
		textField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				updateOKButton();
			}
		});
		textListener = new TextChangeHelper() {
			public void textChanged(Control control) {
				updateOKButton();
			}
		};
		textListener.startListeningForEnter(textField);
		textListener.startListeningTo(textField);

		// return result
		return newFileArea;
	}

	@Override
	public void setInput(Object input) {
		// Only a project is accepted; it is wrapped so that the tree's top level can hold more
		// than one project.
		Preconditions.checkArgument(input instanceof IProject);
		super.setInput(new RootWrapper((IProject) input));
	}

	public static boolean checkDeployFolder(IProject project, Shell shell) {
		// When WebContent is missing, the user is asked first. A yes creates WebContent, then
		// WEB-INF, then descr, parents before children. The method returns false if the user
		// declines or creation fails, and true otherwise.
		IFolder deployFolder = project.getFolder("WebContent");
		if (!deployFolder.exists()) {
			String contentDir = "WebContent";
			boolean createFolder = MessageDialog.openConfirm(shell, "Missing " + contentDir + " Folder", "In order to select a file,"
					+ " a special folder named " + contentDir + " must be created under the project, where"
					+ " all the extra resources to be published to the server must be stored."
					+ "\n\nWhen possible, it is recommended to store such extra resources under " + contentDir
					+ "/WEB-INF, to prevent unauthorized access at run-time." + "\n\nWould you like to create the " + contentDir
					+ " folder ?");
			if (!createFolder) {
				return false;
			}
			try {
				deployFolder.create(true, true, null);
				IFolder webInfFolder = deployFolder.getFolder("WEB-INF");
				webInfFolder.create(true, true, null);
				IFolder descrFolder = webInfFolder.getFolder("descr");
				descrFolder.create(true, true, null);
			} catch (CoreException ex) {
				ExceptionDialog.openException(shell, "Deploy Folder Error", "Unable to create the deploy folder.", ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * @param elem
	 * @param attrName
	 *            If null, no initial selection
	 * @param extension
	 *            e.g. "logic".
	 * @param shell
	 * @param descriptionDialog
	 * @param askConfirmTitleIfExists
	 *            the title used by to ask confirm when the selected filename
	 *            already exists.
	 */
	public static final DialogResult chooseFile(IMFElement elem, String attrName, String extension, Shell shell, String descriptionDialog,
			String askConfirmTitleIfExists) {
		// With a null attrName the dialog opens with no initial value; otherwise the attribute's
		// current value, read as '@' plus the name, is preselected. Tree filtering to WebContent
		// and file creation on OK are both turned on.
		return chooseFileWithInitialValue(elem.getRootElement(), attrName != null ? elem.valueOf('@' + attrName) : "", extension, shell,
				descriptionDialog, true, true, askConfirmTitleIfExists);
	}

	public static final DialogResult chooseFileWithInitialValue(final IMFRootElement rootElement, String initialValue, String extension,
			final Shell shell, String descriptionDialog, final boolean showOnlyWebContent, final boolean ensureCreatedFile,
			final String askConfirmTitleIfExists) {
		// Defaults are no extra filter, the "File" label (null keeps it), the "File Selection"
		// title, empty folders shown and the deploy-folder check on.
		return chooseFileWithInitialValue(rootElement, initialValue, extension, shell, descriptionDialog, showOnlyWebContent,
				ensureCreatedFile, askConfirmTitleIfExists, null, null, "File Selection", true, true);
	}

	public static final DialogResult chooseFileWithInitialValue(final IMFRootElement rootElement, String initialValue, String extension,
			final Shell shell, String descriptionDialog, final boolean showOnlyWebContent, final boolean ensureCreatedFile,
			final String askConfirmTitleIfExists, final IFilter filter, String textFieldLabel, String title, boolean showEmtpyFolder,
			boolean needCheckDeployFolder) {

		IFile file = MFPlugin.getDefault().getFile(rootElement);
		return chooseFileWithInitialValue(file, initialValue, extension, shell, descriptionDialog, showOnlyWebContent, ensureCreatedFile,
				askConfirmTitleIfExists, filter, textFieldLabel, title, showEmtpyFolder, needCheckDeployFolder);
	}

	public static final DialogResult chooseFileWithInitialValue(final IFile file, String initialValue, String extension, final Shell shell,
			String descriptionDialog, final boolean showOnlyWebContent, final boolean ensureCreatedFile, final String askConfirmTitleIfExists,
			final IFilter filter, String textFieldLabel, String title, boolean showEmtpyFolder, boolean needCheckDeployFolder) {

		// When showOnlyWebContent is on, a direct child of a project passes only if it is the
		// WebContent folder, and the caller's filter is not consulted for it. Elsewhere, folders
		// starting with "." and folders named "Model" in any case are hidden, and anything else
		// goes to the caller's filter if one is given.
		final WorkspaceFileSelectionDialog dialog = new WorkspaceFileSelectionDialog(shell, new WorkbenchLabelProvider(), new IFilter() {
			public boolean select(Object toTest) {
				// Only show the "WebContent" folder (child of a project)
				if (showOnlyWebContent && toTest instanceof IResource) {
					IResource resource = (IResource) toTest;
					IContainer parent = resource.getParent();
					if (parent instanceof IProject) {
						return "WebContent".equals(resource.getName());
					}
				}
				// Hide dot-folders.
				// Hide folders 'Model' since the user shouldn't in any way
				// access file there.
				if (toTest instanceof IFolder) {
					String folderName = ((IFolder) toTest).getName();
					if (folderName.startsWith(".") || "Model".equalsIgnoreCase(folderName)) {
						return false;
					}
				}
				// Apply given filtering
				if (filter != null) {
					return filter.select(toTest);
				} else {
					return true;
				}
			}
		}, extension, askConfirmTitleIfExists, showEmtpyFolder);
		if (textFieldLabel != null) {
			dialog.setTextFieldLabel(textFieldLabel);
		}

		// The project of the given file is both the one checked for WebContent and the dialog
		// input; isLocal below is measured against it.
		IProject project = file.getProject();
		if (needCheckDeployFolder) {
			if (!checkDeployFolder(project, shell)) {
				return null;
			}
		}
		dialog.setInput(project);

		// The selection is set before open so the tree shows the initial value.
		setInitialSelection(dialog, showOnlyWebContent, project, initialValue);

		dialog.setTitle(title);
		dialog.setMessage(descriptionDialog);
		dialog.setAllowMultiple(false);

		if (dialog.open() == Window.OK) {
			if (dialog.getFirstResult() instanceof IFile) {
				boolean fileCreatedFlag = false;
				IFile wsFile = (IFile) dialog.getFirstResult();
				try {
					// A failure here or in create is only logged: the result is still returned,
					// and fileCreatedFlag stays false if the empty file was not created.
					MFPlugin.mkdirs(wsFile);
					if (ensureCreatedFile && !wsFile.exists()) {
						// The new file is created with empty content so that it exists when the
						// caller uses it.
						wsFile.create(IOUtils.toInputStream(""), true, null);
						fileCreatedFlag = true;
					}
				} catch (Throwable e) {
					Logs.logError(e, WRUIPlugin.getDefault().getBundle());
				}
				// False when the chosen file lies in another root of the tree, such as the
				// enterprise project added by RootWrapper.
				boolean isLocal = wsFile.getProject().equals(project);
				IPath path = wsFile.getProjectRelativePath();
				if (showOnlyWebContent) {
					// WebContent is the first segment of the project-relative path in this mode,
					// so "WebContent/js/a.js" becomes "js/a.js".
					path = path.removeFirstSegments(1);
				}
				return new DialogResult(path, wsFile, fileCreatedFlag, isLocal);
			}
		}
		return null;
	}

	/**
	 * Looks up initialValue under WebContent or the project. When nothing is found and the project
	 * is a data-model, web-model or module sub-project that is not shared, it looks again in the
	 * related enterprise project. Any failure in that lookup is logged and the original project is
	 * searched again. A null result leaves no initial selection.
	 */
	private static void setInitialSelection(WorkspaceFileSelectionDialog dialog, final boolean showOnlyWebContent, IProject project,
			String initialValue) {

		IResource res = null;
		if (!Strings.isNullOrEmpty(initialValue)) {
			if (showOnlyWebContent) {
				res = project.getFolder("WebContent").findMember(initialValue);
			} else {
				res = project.findMember(initialValue);
			}
			if (res == null
					&& (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
							|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") || ProjectNatures.hasNature(project,
							"com.cyderex.ide.ModuleNature"))) {
				try {
					IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(project);
					Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", project);
					if (!epSubProject.isShared()) {
						project = epSubProject.getRelativeEnterpriseProject().getProject();
					}
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}

				if (showOnlyWebContent) {
					res = project.getFolder("WebContent").findMember(initialValue);
				} else {
					res = project.findMember(initialValue);
				}
			}
		}
		dialog.setInitialSelection(res);
	}

	/**
	 * Holds the chosen file, its path relative to the project (or to WebContent), whether the
	 * dialog created it, and whether it belongs to the dialog's project.
	 */
	public static final class DialogResult {
		public final IPath path;
		public final IFile file;
		public final boolean fileCreatedFlag;
		public final boolean isLocal;

		private DialogResult(IPath path, IFile file, boolean fileCreatedFlag, boolean isLocal) {
			this.file = file;
			this.path = path;
			this.fileCreatedFlag = fileCreatedFlag;
			this.isLocal = isLocal;
		}

		@Override
		public String toString() {
			return DialogResult.class.getSimpleName() + ": " + file + (fileCreatedFlag ? "     (new!)" : "");
		}
	}

	/**
	 * Becomes the tree input. For an enterprise, data-model, web-model or module project that is
	 * not shared, the roots are the related enterprise project followed by the given project if it
	 * differs. Otherwise, or when the lookup fails and is logged, the root is just the given
	 * project.
	 */
	public static class RootWrapper {
		public final IProject[] roots;

		public RootWrapper(IProject project) {
			IProject mainEP = null;
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
					|| ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
					|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
					|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
				try {
					IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(project);
					Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", project);
					if (!epSubProject.isShared()) {
						mainEP = epSubProject.getRelativeEnterpriseProject().getProject();
					}
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
			if (mainEP != null) {
				List<IProject> prjs = Lists.newArrayList();
				prjs.add(mainEP);
				if (!project.equals(mainEP)) {
					prjs.add(project);
				}
				roots = prjs.toArray(new IProject[] {});
			} else {
				roots = new IProject[] { project };
			}
		}
	}

	public static class WebContentTreeProvider implements ITreeContentProvider {
		private final boolean showEmtpyFolder;
		private IFilter filter;

		public WebContentTreeProvider(boolean showEmtpyFolder) {
			this.showEmtpyFolder = showEmtpyFolder;
		}

		public void setFilter(IFilter filter) {
			this.filter = filter;
		}

		public Object[] getChildren(Object element) {
			return getChildrenAsList(element).toArray();
		}

		private List<? extends Object> getChildrenAsList(Object element) {
			if (element instanceof RootWrapper) {
				// The wrapper's projects make up the top level and are not passed through the
				// filter.
				return Lists.newArrayList(((RootWrapper) element).roots);
			}
			List<IResource> children = new ArrayList<IResource>();
			if (element instanceof IContainer) {
				IContainer container = (IContainer) element;
				try {
					IResource[] resources = container.members();
					for (int i = 0; i < resources.length; i++) {
						IResource res = resources[i];
						if (filter == null || filter.select(res)) {
							// With empty folders hidden, a folder is kept only if its own
							// filtered, pruned children are not empty, which means searching the
							// whole subtree. For example, a folder holding only a ".settings"
							// subfolder is dropped.
							if (!showEmtpyFolder && res instanceof IFolder) {
								List<? extends Object> subChildren = getChildrenAsList(res);
								if (subChildren.isEmpty()) {
									continue;
								}
							}

							children.add(res);
						}
					}
					return children;
				} catch (CoreException e) {
					// ignored, the container then shows no children
				}
			}
			return children;
		}

		public boolean hasChildren(Object element) {
			// This builds the full child list, which with empty-folder pruning can scan a whole
			// subtree.
			if (this.getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		public Object[] getElements(Object element) {
			// The input is the RootWrapper, so the top-level elements are its projects.
			return this.getChildren(element);
		}

		public Object getParent(Object element) {
			return ((IResource) element).getParent();
		}

		public void dispose() {
			// do nothing
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// do nothing
		}
	}

}
