/*
 * Shows a tree of style projects and lets the user pick one image or media file from them,
 * returning it as a project-relative path string. Workspace style projects are browsed as Eclipse
 * resources and the other style projects as plain directories on disk; both are narrowed to
 * folders and files whose extension is in EXTENSIONS. TreeContentProvider builds and caches each
 * element's children, while a ViewerFilter hides any branch with no visible file beneath it.
 * fillProjectsViewer loads the tree and preselects the entry named by dialogInput. OK or a double
 * click runs computeResult, which turns the selected element back into a path such as
 * "Styles/images/logo.png".
 */
package com.cyderex.ide.styles.ui.dialogs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleProject;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A dialog that allow to select layout resources from workspace or
 * project styles folder.
 */
public class LayoutResourceSelectionDialog extends SelectionDialog {

	/**
	 * Extensions are compared in lower case, so "PNG" matches; a name with no dot gives an empty
	 * extension, which is never accepted.
	 */
	private static String[] EXTENSIONS = {"png", "gif", "tiff", "jpg", "jpeg", "bmp", "swf", "avi", "mpg", "mov", "mpeg", "asf", "wmv"};
	
	/**
	 * Used to list subdirectories of style projects outside the workspace; it keeps every
	 * directory and every media file, and the CVS/SVN wrappers drop those version-control
	 * directories.
	 */
	private static final FileFilter DIR_FILTER = FileFilterUtils.makeCVSAware(FileFilterUtils.makeSVNAware(new IOFileFilter() {
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			}
			String ext = StringUtils.defaultString(StringUtils.substringAfterLast(file.getName(), "."));
			return ArrayUtils.contains(EXTENSIONS, ext.toLowerCase());
		}

		// The name-based form builds the File and reuses the check above, so both ways of calling
		// the filter agree.
		public boolean accept(File dir, String name) {
			return accept(new File(dir, name));			
		}
	}));	
	
	/**
	 * Same test as DIR_FILTER, but also drops META-INF and Components; it is applied only to the
	 * top level of a style project on disk, matching the project-level exclusion in getResources.
	 */
	private static final FileFilter PROJECT_FILTER = FileFilterUtils.makeCVSAware(FileFilterUtils.makeSVNAware(new IOFileFilter() {
		public boolean accept(File file) {
			if (file.isDirectory()) {
				String name = file.getName();
				if (name.equals("META-INF") || name.equals("Components")) {
					return false;
				}
				return true;
			}
			String ext = StringUtils.defaultString(StringUtils.substringAfterLast(file.getName(), "."));
			return ArrayUtils.contains(EXTENSIONS, ext.toLowerCase());
		}

		public boolean accept(File dir, String name) {
			return accept(new File(dir, name));			
		}		
	}));
	
	/**
	 * Expected as "projectName/relative/path"; fillProjectsViewer splits it at the first slash, so
	 * "Styles/images/a.png" gives project "Styles" and path "images/a.png".
	 */
	private String dialogInput;
	
	private TreeViewer treeViewer;

	private IWorkspaceRoot root;
	
	private Composite selComponent;

	/**
	 * Passed with natureIdFilter to every style-model lookup, so the tree, the preselection and
	 * computeResult all see the same set of style projects.
	 */
	private IProject[] referencedProjects;	
	
	private final String natureIdFilter;
	
	/**
	 * Creates the dialog.
	 * 
	 * @param parent The parent shell.
	 * 
	 * @param dialogInput The dialog input.
	 * 
	 * @param natureIdFilter The id of the nature filter
	 * 
	 * @param referencedProjects The list of project to be checked during search to style projects items.
	 */
	public LayoutResourceSelectionDialog(Shell parent, String dialogInput, String natureIdFilter, IProject[] referencedProjects) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle("Layout Resources");
		this.dialogInput = dialogInput;
		this.referencedProjects = referencedProjects;		
		this.root = ResourcesPlugin.getWorkspace().getRoot();
		// A null filter fails here with NullPointerException rather than later inside the
		// style-model lookups.
		this.natureIdFilter = Preconditions.checkNotNull(natureIdFilter);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);		
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Preferred size of about 30 text lines by 60 characters; FILL_BOTH still lets the tree
		// grow with the resizable shell.
		gd.heightHint = convertHeightInCharsToPixels(30);
		gd.widthHint = convertWidthInCharsToPixels(60);
		// SWT.SINGLE means at most one element can be selected; computeResult relies on this and
		// reads only the first element.
		Tree tree = new Tree(selComponent, SWT.SINGLE | SWT.BORDER);
		tree.setLayoutData(gd);
		tree.setFont(selComponent.getFont());
		treeViewer = new TreeViewer(tree);
		treeViewer.setLabelProvider(new TreeLabelProvider());
		// Must run after treeViewer is created, because it installs the content provider, filter
		// and input on it.
		fillProjectsViewer();
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// The viewer's selection is wrapped whole, so the single element iterated below is
				// the TreeSelection itself, which is why the cast on the next lines holds.
				IStructuredSelection selection = new StructuredSelection(treeViewer.getSelection());
				List<String> paths = new ArrayList<String>(1);
				if (selection != null && selection.size() > 0) {
					for (Object sel : selection.toArray()) {
						TreeSelection selec = (TreeSelection)sel;
						if (selec.getPaths().length > 0) {
							TreePath treePath = selec.getPaths()[0];
							// Keeps what follows the first slash of the element's string form and
							// looks that up as a workspace path; elements that do not resolve to
							// an accessible IFile or IFolder are skipped.
							String path = StringUtils.substringAfter(treePath.getLastSegment().toString(), "/");
							IResource res = root.findMember(path);
							if ((res instanceof IFile) || (res instanceof IFolder)) {
								if (res.isAccessible()) {
									paths.add(path);
								}
							}
						}
					}
				}	
				// okPressed then calls computeResult, which rebuilds the result from the current
				// tree selection before the dialog closes.
				setSelectionResult(paths.toArray());		
				okPressed();
			}
		});	
		// The help context id follows the class name, e.g.
		// com.cyderex.ide.ui.LayoutResourceSelectionDialog, so renaming the class changes it.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(selComponent, "com.cyderex.ide.ui." + getClass().getSimpleName());
		return selComponent;
	}

	public void fillProjectsViewer() {
		final ITreeContentProvider provider = new TreeContentProvider();
		treeViewer.setContentProvider(provider);
		// An accessible IFile or a non-directory File is shown directly; a directory, folder or
		// style project is shown only if at least one child passes this same test, checked
		// recursively through the provider's cached children.
		treeViewer.addFilter(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof IFile) {
					IFile file = (IFile)element; 
					return file.isAccessible();
				} else if (element instanceof File) {
					File file = (File)element;
					if (file.isDirectory()) {
						boolean select = false;
						for (Object child : provider.getChildren(element)) {
							if (select(viewer, element, child)) {
								select = true;
								break;
							}
						}						
						return select;
					} else {
						return true;
					}
				} else {
					boolean select = false;
					for (Object child : provider.getChildren(element)) {
						if (select(viewer, element, child)) {
							select = true;
							break;
						}
					}						
					return select;					
				}
			}
		});
		// The style model is the root input; its children are the style projects returned by
		// getStyleProjects.
		treeViewer.setInput(StylesPlugin.getStyleModel());
		String projectName = StringUtils.substringBefore(dialogInput, "/");
		String filePath = StringUtils.substringAfter(dialogInput, "/");		
		// Returns null when no style project matches the name, and then nothing is preselected.
		IStyleProject styleProject = StylesPlugin.getStyleModel().getStyleProject(projectName, natureIdFilter, referencedProjects);
		if (styleProject != null) {
			if (styleProject.isWorkspaceProject()) {
				IFile file = styleProject.getProject().getFile(filePath);
				// Revealing this element depends on TreeContentProvider.getParent leading back up
				// to a style project shown in the tree.
				treeViewer.setSelection(new StructuredSelection(file));
			} else {
				// The relative path is appended to the project's absolute directory, e.g.
				// "/opt/styles/Default" plus separator plus "img/a.png".
				File file = new File(styleProject.getAbsolutePath() + SystemUtils.FILE_SEPARATOR + filePath);
				treeViewer.setSelection(new StructuredSelection(file));
			}
		}
	}
	
	/**
	 * Builds the result from the first selected element only; when nothing usable is selected the
	 * result is an empty array.
	 */
	protected void computeResult() {
		List<String> paths = new ArrayList<String>(1);
		ISelection sel = treeViewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) sel;
			if (!ssel.isEmpty()) {
				Object obj = ssel.getFirstElement();
				if (obj instanceof IFolder || obj instanceof IFile) {
					// Workspace full paths start with the project, so "/Styles/images/a.png"
					// becomes "Styles/images/a.png" after the leading slash is dropped.
					String path = ((IResource)obj).getFullPath().toString();
					if (path.startsWith("/")) {
						path = path.substring(1);
					}
					paths.add(path);
				} else if (obj instanceof File) {
					try {
						// Canonical paths are used on both sides so symbolic links and ".."
						// segments do not stop the prefix test from matching.
						String fileAbsPath = ((File)obj).getCanonicalPath();
						List<IStyleProject> styleProjects = getStyleProjects();
						for (IStyleProject styleProject : styleProjects) {
							if (!styleProject.isWorkspaceProject()) {
								String styleDirAbsPath = new File(styleProject.getAbsolutePath()).getCanonicalPath();
								String styleParentDirAbsPath = new File(styleDirAbsPath).getParent();
								// Appending the separator stops a sibling such as
								// "/opt/styles/Default2" from matching "/opt/styles/Default".
								if (fileAbsPath.startsWith(styleDirAbsPath + File.separator)) {
									// Cutting at the parent directory keeps the style directory
									// name: "/opt/styles/Default/img/a.png" with parent
									// "/opt/styles" gives "Default/img/a.png", with system
									// separators turned into '/'.
									String path = fileAbsPath.substring(styleParentDirAbsPath.length()).replace(IOUtils.DIR_SEPARATOR, '/');
									if (path.startsWith("/")) {
										path = path.substring(1);
									}
									paths.add(path);
									break;
								}
							}
						}
					} catch (IOException e) {
					}
				}
			}
		}	
		setSelectionResult(paths.toArray());
	}

	/**
	 * Asks the style model again on every call; the content provider, toStyleProject and
	 * computeResult all use it.
	 */
	private List<IStyleProject> getStyleProjects() {
		return StylesPlugin.getStyleModel().getStyleProjects(natureIdFilter, referencedProjects);
	}

	protected void okPressed() {
		// The result has to be set before super.okPressed closes the dialog, because callers read
		// it after the dialog closes.
		computeResult();
		super.okPressed();
	}
	
	private final class TreeContentProvider implements ITreeContentProvider {
		/**
		 * Keyed by element equality (File by path, IResource by handle); entries are never
		 * removed, so a directory's contents are read once per dialog.
		 */
		private Map<Object, Object[]> cachedChildren = new HashMap<Object, Object[]>();
				
		/**
		 * Both hasChildren and the viewer filter go through here, so the recursive checks reuse
		 * lists that have already been built.
		 */
		public Object[] getChildren(Object parentElement) {
			Object[] children = cachedChildren.get(parentElement);
			if (children == null) {
				children = doGetChildren(parentElement);
				cachedChildren.put(parentElement, children);
			}
			return children;
		}

		/**
		 * Keeps every folder, except Components and META-INF directly under a project, and every
		 * accessible file with an extension from EXTENSIONS.
		 */
		private List<IResource> getResources(IContainer container) {
			List<IResource> resources = new ArrayList<IResource>();						
			if (container.isAccessible()) {
				try {
					for (IResource resource : container.members()) {
						if ((resource.getType() & IContainer.FOLDER) != 0) {
							String name = resource.getName();
							if ((container.getType() & IContainer.PROJECT) != 0) {
								if (!name.equals("Components") && !name.equals("META-INF")) {
									resources.add(resource);
								}
							} else {
								resources.add(resource);
							}
						} else if ((resource.getType() & IContainer.FILE) != 0) {
							if (resource.isAccessible()) {
								String ext = StringUtils.defaultString(resource.getFileExtension());
								if (ArrayUtils.contains(EXTENSIONS, ext.toLowerCase())) {
									resources.add(resource);
								}
							}
						}
					}
				} catch (CoreException e) {
					// A CoreException while listing members ends the scan, returning whatever was
					// collected up to that point.
					return resources;
				}
			}
			return resources;
		}

		private Object[] doGetChildren(Object parentElement) {
			if (parentElement instanceof IStyleModel) {
				List<IStyleProject> styleProjects = getStyleProjects();
				return styleProjects.toArray();	
			} else if (parentElement instanceof IStyleProject) {
				IStyleProject styleProject = (IStyleProject)parentElement;
				if (styleProject.isWorkspaceProject()) {
					return filterChildren(getResources(((IStyleProject) parentElement).getProject()).toArray());
				} else {
					File styleDir = new File(styleProject.getAbsolutePath());
					// File.listFiles returns null when the directory cannot be read;
					// filterChildren turns that into an empty array.
					return filterChildren(styleDir.listFiles(PROJECT_FILTER));
				}
			} else if (parentElement instanceof IFolder) {
				return filterChildren(getResources((IFolder) parentElement).toArray());
			} else if (parentElement instanceof File) {
				File file = (File) parentElement;
				if (file.isDirectory()) {
					return filterChildren(file.listFiles(DIR_FILTER));
				} else {
					return ArrayUtils.EMPTY_OBJECT_ARRAY;
				}
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		/**
		 * Keeps IFile entries and plain files as they are, keeps folders and directories only when
		 * they have children, and drops every other type.
		 */
		private Object[] filterChildren(Object[] children) {
			if (children == null) {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			List<Object> filteredChildren = new ArrayList<Object>(children.length);
			for (Object child : children) {
				if (child instanceof IFile) {
					filteredChildren.add(child);
				} else if (child instanceof File) {
					File file = (File) child;
					if (file.isDirectory()) {
						// hasChildren goes back through getChildren, so the whole subtree below is
						// listed and filtered the first time this directory is reached; a folder
						// holding only empty folders is hidden.
						if (hasChildren(file)){
							filteredChildren.add(child);
						}
					} else {
						filteredChildren.add(child);
					}
				} else if (child instanceof IFolder) {
					if (hasChildren(child)){
						filteredChildren.add(child);
					}
				}
			}
			return filteredChildren.toArray();
		}

		/**
		 * For a style project's top-level entries the parent is the IStyleProject itself, so the
		 * chain of parents reaches the top level of the tree.
		 */
		public Object getParent(Object element) {
			if (element instanceof IResource) {
				return toStyleProject(((IResource)element).getParent());
			} else if (element instanceof File) {
				return toStyleProject(((File)element).getParentFile());
			}
			// Style projects and the model itself get no parent, which marks them as top-level
			// elements.
			return null;
		}

		/**
		 * When the parent is a style project's project or directory, the matching IStyleProject is
		 * returned instead, since that is the element the tree shows; any other parent is returned
		 * unchanged.
		 */
		private Object toStyleProject(Object parent) {
			for (IStyleProject styleProject : getStyleProjects()) {
				Object dir = styleProject.isWorkspaceProject() ? styleProject.getProject() : new File(styleProject.getAbsolutePath());
				if (dir != null && dir.equals(parent)) {
					return styleProject;
				}
			}
			return parent;
		}

		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		public Object[] getElements(Object inputElement) {
			// Delegating to getChildren makes the style projects the top-level rows for the
			// style-model input.
			return getChildren(inputElement);
		}

		public void dispose() {}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}
	
	/**
	 * Workspace resources take their icon and text from the workbench label provider; style
	 * projects use their own image and name; files on disk get the generic folder or file icon and
	 * their bare name.
	 */
	public static final class TreeLabelProvider extends LabelProvider {
		
		private static final ILabelProvider WORKBENCH_LABEL_PROVIDER = new WorkbenchLabelProvider();
		
		public Image getImage(Object element) {
			if (element instanceof IResource) {
				return WORKBENCH_LABEL_PROVIDER.getImage(element);
			} else if (element instanceof IStyleProject) {
				return StylesImages.get((IStyleProject)element);				
			} else if (element instanceof File) {
				File file = (File)element;
				ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
				if (file.isDirectory()) {
					return sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
				} else {
					return sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);					
				}
			}
			return super.getImage(element);
		}

		public String getText(Object element) {
			if (element instanceof IResource) {
				return WORKBENCH_LABEL_PROVIDER.getText(element);
			} else if (element instanceof IStyleProject) {
				return ((IStyleProject)element).getName();
			} else if (element instanceof File) {
				return ((File)element).getName();
			}
			return super.getText(element);
		}
	}
}
