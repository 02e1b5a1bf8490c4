/*
 * Lets a property item pick a workspace file through a single-selection tree dialog rooted at the
 * workspace, and converts between the stored attribute string and that file. A stored value is
 * project-relative when the file lies in the current project and starts with /project/ otherwise;
 * computePath turns either form back into a full workspace path, which openDialog uses for the
 * initial selection and computeFile uses for resolving values. The protected openDialog looks up
 * the model's project and referenced projects and passes them to the public overload, whose
 * content provider filters the tree by file validity, container contents and project membership.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.dialogs.SelectionStatusValidatorBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.TreeSelectionDialogBuilder;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.FilePropertyItem;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A file property item whose dialog browses the workspace files of the current project and of its referenced
 * projects.
 */
public class RealWorkspaceFilePropertyItem extends FilePropertyItem {
	
	/**
	 * Dialog title; the constructor reuses the item label for it, so the dialog heading matches
	 * the property label.
	 */
	private final String		title;
	private final String		message;
	
	public RealWorkspaceFilePropertyItem(String attrName, String label, int externalEditorsCount, String dialogMessage) {
		super(attrName, label, externalEditorsCount);
		this.title = label;
		this.message = dialogMessage;
	}
	
	/**
	 * Decides which files the tree lists: any non-null accessible file passes here, and the model
	 * argument lets overriding code narrow the choice per element; the content provider calls it
	 * for every file child.
	 */
	protected boolean isValidFile(IFile file, IMFElement model) {
		if (file != null && file.isAccessible()) {
			return true;
		}
		return false;
	}
	
	protected String getDialogTitle(IMFElement model) {
		return title;
	}
	
	protected String getDialogMessage(IMFElement model) {
		return message;
	}
	
	/**
	 * Turns a stored value into a full workspace path: null or empty gives null, a value starting
	 * with / is taken as already absolute, and anything else is prefixed with the current project,
	 * e.g. web/a.xml in project P becomes /P/web/a.xml.
	 */
	private final Path computePath(String path, IProject currentProject) {
		if (Strings.isNullOrEmpty(path)) {
			return null;
		}
		if (!path.startsWith("/")) { //$NON-NLS-1$
			path = '/' + currentProject.getName() + '/' + path;
		}
		return new Path(path);
	}
	
	protected final String openDialog(Shell shell, String oldValue, IMFElement model) {
		// The current project is the one holding the file of the model's root element; the
		// referenced projects go along so the tree can hide unrelated projects.
		final IProject currentProject = MFPlugin.getDefault().getFile(model.getRootElement()).getProject();
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(model.getRootElement());
		return openDialog(shell, oldValue, currentProject, referencedProjects, model);
	}
	
	public final String openDialog(Shell shell, String oldValue,
			final IProject currentProject, final IProject[] referencedProjects, final IMFElement model) {
		IWorkspaceRoot workspaceRoot = Workspaces.getRoot();
		// The validator denies an empty selection and applies the isFile predicate, which the
		// IFile cast of the dialog result below relies on.
		ISelectionStatusValidator validator = new SelectionStatusValidatorBuilder(IResource.class)
				.all().denyEmptySelection().predicate(WorkspacePredicates.isFile()).build();
		
		ElementTreeSelectionDialog dialog = new TreeSelectionDialogBuilder()
				.shell(shell)
				.title(getDialogTitle(model))
				.message(getDialogMessage(model))
				.contentProvider(new WorkbenchContentProvider() {
					@Override
					public Object[] getChildren(Object element) {
						// All filtering happens in this override, so it controls both which
						// children the tree shows and what hasChildren reports for a folder.
						Object[] array = super.getChildren(element);
						if (array != null && array.length > 0) {
							List<IResource> children = Lists.newArrayList();
							for (Object child : array) {
								if (child instanceof IResource) {
									IResource res = (IResource) child;
									if (res instanceof IFile) {
										IFile file = (IFile) res;
										// Files rejected by isValidFile are dropped before the
										// container and project tests.
										if (!isValidFile(file, model)) {
											continue;
										}
									}
									// A container is kept only when hasChildren reports children;
									// plain files that passed isValidFile always reach the add.
									if (!(res instanceof IContainer) || hasChildren(res)) {
										if (res instanceof IProject) {
											IProject project = (IProject) res;
											// A project is hidden when closed, or when a
											// referenced set is given and the project is neither
											// the current one nor in that set; with a null set
											// every open project stays.
											if (!project.isOpen() ||
													(!currentProject.equals(res) &&
															referencedProjects != null &&
															!ArrayUtils.contains(referencedProjects, res))) {
												continue;
											}
										}
										children.add(res);
									}
								}
							}
							return children.toArray();
						}
						// A null or empty array from the base provider is returned unchanged.
						return array;
					}
				}).labelProvider((new WorkbenchLabelProvider()))
				.root(workspaceRoot).singleSelection().validator(validator).comparator(new ViewerComparator()).build();

		// The old value is resolved by the same rule as computeFile, so the tree opens on the
		// stored file when it is accessible.
		Path oldPath = computePath(oldValue, currentProject);
		IFile file = oldPath != null ? workspaceRoot.getFile((IPath) oldPath) : null;
		if (file != null && file.isAccessible()) {
			dialog.setInitialSelection(file);
		}

		dialog.setHelpAvailable(false);
		dialog.setStatusLineAboveButtons(false);
		dialog.create();

		// On OK the selected file is written back in stored form: web/a.xml for a file in the
		// current project, or /Q/web/a.xml for one in project Q, which computePath reads back
		// unchanged.
		if (dialog.open() == Window.OK) {
			file = (IFile)dialog.getResult()[0];
			String res = file.getProjectRelativePath().toString();
			if (!file.getProject().equals(currentProject)) {
				res = '/' + file.getProject().getName() + '/' + res;
			}
			return res;
		}
		
		// Cancel or closing the dialog yields null.
		return null;
	}
	
	/**
	 * Resolves an attribute value to a workspace file handle by the dialog's path rule; a null or
	 * empty value gives null, and a returned handle need not exist on disk.
	 */
	protected final IFile computeFile(String attrValue, IMFElement model) {
		IProject currentProject = MFPlugin.getDefault().getFile(model.getRootElement()).getProject();
		Path oldPath = computePath(attrValue, currentProject);
		return oldPath != null ? Workspaces.getRoot().getFile((IPath) oldPath) : null;
	}
	
}
