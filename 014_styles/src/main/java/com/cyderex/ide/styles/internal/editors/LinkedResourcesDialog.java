/*
 * Dialog that lets the user pick CSS and JavaScript files of a style project in a checkbox tree.
 * It edits the caller's set of project-relative paths in place. The tree is fed by a caching
 * content provider that lists only folders containing such files. Each check change updates the
 * path set, then redraws all check marks from it. Parents of checked files are shown gray-checked
 * to mark a partial selection.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class LinkedResourcesDialog extends SelectionDialog {

	private IStyleProject styleProject;
	/**
	 * Project-relative file paths shared with the caller. The dialog adds and removes entries
	 * directly and also prunes paths that match no tree element.
	 */
	private Set<String> paths;
	private CheckboxTreeViewer treeViewer;

	public LinkedResourcesDialog(Shell shell, IStyleProject styleProject, Set<String> paths) {
		super(shell);
		setTitle("Linked Resources");
		this.styleProject = styleProject;
		this.paths = paths;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		createSelectionComponent(composite);
		return composite;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		selComponent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);
		Tree tree = new Tree(selComponent, SWT.CHECK | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = convertHeightInCharsToPixels(30);
		gd.widthHint = convertWidthInCharsToPixels(60);
		tree.setLayoutData(gd);
		tree.setFont(selComponent.getFont());
		treeViewer = new CheckboxTreeViewer(tree);
		treeViewer.setLabelProvider(new WorkbenchLabelProvider());
		treeViewer.setContentProvider(new TreeContentProvider());
		// The style project is the tree root, and its children are the resources of its underlying
		// project.
		treeViewer.setInput(styleProject);
		selectResources();
		treeViewer.addCheckStateListener(new CheckStateListener());
		return selComponent;
	}

	private void selectResources() {
		// Clears every mark first, so the display is rebuilt only from paths.
		treeViewer.setCheckedElements(ArrayUtils.EMPTY_OBJECT_ARRAY);
		IProject project = styleProject.getProject();
		Iterator<String> i = paths.iterator();
		while (i.hasNext()) {
			String path = i.next();
			// setChecked returns false when the file cannot be located as a tree element, for
			// example a deleted file or one filtered out. Such paths are removed from the set
			// through the iterator.
			if (treeViewer.setChecked(project.getFile(path), true) == false) {
				i.remove();
			}
		}
		Object[] checkedElements = treeViewer.getCheckedElements();
		// Walks up from each checked file through getParent, gray-checking every ancestor until
		// getParent returns null.
		for (Object checkedElem : checkedElements) {
			Object parent = ((ITreeContentProvider) treeViewer.getContentProvider()).getParent(checkedElem);
			while (parent != null) {
				treeViewer.setGrayChecked(parent, true);
				parent = ((ITreeContentProvider) treeViewer.getContentProvider()).getParent(parent);
			}
		}
	}

	private final class CheckStateListener implements ICheckStateListener {
		@Override
		public void checkStateChanged(final CheckStateChangedEvent event) {
			// Shows a busy cursor while the set is updated and the whole tree is rechecked, which
			// can touch many resources.
			BusyIndicator.showWhile(null, new Runnable() {
				@Override
				public void run() {
					checkStateChanged(event.getElement(), event.getChecked());
				}
			});
		}

		public void checkStateChanged(Object element, boolean checked) {
			if (element instanceof IFile) {
				IFile file = (IFile) element;
				if (checked) {
					paths.add(file.getProjectRelativePath().toString());
				} else {
					paths.remove(file.getProjectRelativePath().toString());
				}
			} else if (element instanceof IFolder) {
				// Checking a folder adds or removes every listed file beneath it. The folder
				// itself is never stored in paths.
				selectSubTree((IFolder) element, checked);
			}
			// Rebuilding from paths also sets the folder's own mark to gray-checked or cleared,
			// depending on which files remain.
			selectResources();
		}

		private void selectSubTree(IFolder folder, boolean checked) {
			// Uses the provider's children, so only listed CSS/JS files and non-empty folders are
			// affected.
			Object[] children = ((ITreeContentProvider) treeViewer.getContentProvider()).getChildren(folder);
			for (Object child : children) {
				if (child instanceof IFolder) {
					selectSubTree((IFolder) child, checked);
				} else if (child instanceof IFile) {
					String path = ((IFile) child).getProjectRelativePath().toString();
					if (checked) {
						paths.add(path);
					} else {
						paths.remove(path);
					}
				}
			}
		}
	}

	private final class TreeContentProvider implements ITreeContentProvider {

		/**
		 * Children are computed once per parent and reused for the dialog's lifetime, so later
		 * workspace changes are not shown.
		 */
		private Map<Object, Object[]> cachedChildren = new HashMap<Object, Object[]>();

		public TreeContentProvider() {
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			Object[] children = cachedChildren.get(parentElement);
			if (children == null) {
				children = doGetChildren(parentElement);
				cachedChildren.put(parentElement, children);
			}
			return children;
		}

		private Object[] doGetChildren(Object parentElement) {
			if (parentElement instanceof IStyleProject) {
				return filterChildren(getResources(styleProject.getProject()).toArray());
			} else if (parentElement instanceof IFolder) {
				return filterChildren(getResources((IFolder) parentElement).toArray());
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		private List<IResource> getResources(IContainer container) {
			List<IResource> resources = new ArrayList<IResource>();
			if (container.isAccessible()) {
				try {
					IResource[] members = container.members();
					for (IResource resource : members) {
						// Bit tests on the resource type. Folders are always kept here and pruned
						// later by filterChildren. Files are kept only when accessible and their
						// extension is css or js, ignoring case.
						if ((resource.getType() & IResource.FOLDER) != 0) {
							resources.add(resource);
						} else if ((resource.getType() & IResource.FILE) != 0 && resource.isAccessible()) {
							// A file with no extension yields null, which is defaulted to empty so
							// it fails the check.
							String ext = StringUtils.defaultString(resource.getFileExtension());
							if (ext.equalsIgnoreCase("css") || ext.equalsIgnoreCase("js")) {
								resources.add(resource);
							}
						}
					}
					return resources;
				} catch (CoreException e) {
				}
			}
			// An inaccessible container, or one whose members cannot be read, yields an empty
			// list.
			return resources;
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof IResource) {
				IResource parent = ((IResource) element).getParent();
				// Top-level resources report the project's style model element as their parent,
				// which links them to the tree input.
				if (parent instanceof IProject) {
					return StylesPlugin.getStyleModel().getElementByResource(parent);
				}
				return parent;
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Goes through the cache, so hasChildren and filterChildren share one computation per
			// element.
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}

		private Object[] filterChildren(Object[] children) {
			List<Object> filteredChildren = new ArrayList<Object>(children.length);
			for (Object child : children) {
				if (child instanceof IFile) {
					filteredChildren.add(child);
				} else if (child instanceof IFolder && hasChildren(child)) {
					filteredChildren.add(child);
				}
			}
			return filteredChildren.toArray();
		}
	}
}
