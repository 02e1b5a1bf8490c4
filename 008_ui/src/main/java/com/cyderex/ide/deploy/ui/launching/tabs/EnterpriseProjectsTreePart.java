/*
 * Shows an enterprise project hierarchy in a single-selection tree: a main project with, as
 * children, the sub-projects of its enterprise project that have one of four known natures. select
 * builds an immutable ContentTree snapshot and sets it as the viewer input, and
 * TreeContentProvider answers every structure query from that input. Input and selection changes
 * are forwarded to the registered IProjectsTreePartListener objects, and each listener's
 * exceptions are logged so the others still run. createControl has to run before select or
 * refreshTree, because it creates the viewer both of them use.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.AbstractTreeContentProvider;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.ui.explorer.views.WRExplorerComparator;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

class EnterpriseProjectsTreePart {
	
    /**
     * The nature ids a project must have to appear as a sub-project. isValidProjectNatureId also
     * uses them. The ContentTree loop stops at the first match, so order does not affect which
     * projects are included.
     */
    static final String[] PROJECT_NATURE_IDS =
        new String[] {
            "com.cyderex.ide.EnterpriseNature",
            "com.cyderex.ide.WebModelNature",
            "com.cyderex.ide.ModuleNature",
            "com.cyderex.ide.wrprojectnature" };
    
    /**
     * Exact, case-sensitive match against the four ids; null or empty returns false.
     */
    public static boolean isValidProjectNatureId(final String projectNatureId) {
        if (Strings.isNullOrEmpty(projectNatureId)) {
            return false;
        }
        for (final String natureId : PROJECT_NATURE_IDS) {
            if (projectNatureId.equals(natureId)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * The label provider gets a content provider whose getParent reads fContentTree when it is
	 * called, so it follows the tree currently shown and maps a sub-project to the main project.
	 */
	private final DelegatingStyledCellLabelProvider.IStyledLabelProvider fLabelProvider =
            WRExplorerView.createLabelProvider(
                new Supplier<ITreeContentProvider>() {
                    private ITreeContentProvider fTreeContentProvider =
                        new AbstractTreeContentProvider() {

                            @Override
                            public Object[] getChildren(final Object parentElement) {
                                return null;
                            }

                            @Override
                            public Object getParent(final Object element) {
                                if (element instanceof IProject) {
									if (fContentTree.enterpriseProject != null && 
											fContentTree.enterpriseProject.getProjects().contains(element)) 
										return fContentTree.mainProject;
								}

                                return null;
                            }
                        };

                    @Override
                    public ITreeContentProvider get() {
                        return fTreeContentProvider;
                    }
                });

    private ContentTree fContentTree;

    private static final TreeViewerComparator TREE_VIEWER_COMPARATOR =
        new TreeViewerComparator();

    final private List<IProjectsTreePartListener> treePartListeners = new ArrayList<IProjectsTreePartListener>();
	private final AbstractDeployTab tab;

    public EnterpriseProjectsTreePart(final AbstractDeployTab tab) {
    	this.tab = tab;
        Preconditions.checkNotNull(this.tab);
	}
	
	/**
	 * Creates a TreeViewer and its appropriate content and label providers.
	 */
	public void createControl(final Composite parent) {
		// SWT.SINGLE allows at most one selected element, which is why the selection listener only
		// looks at the first element.
		fViewer = new TreeViewer(parent, 
	      		 SWT.BORDER |
	               SWT.H_SCROLL | // Scrollbars
	               SWT.V_SCROLL | // Scrollbars
	               SWT.SINGLE | // Selection policy
	               0) {
            // Once disposal has begun, input changes no longer notify the listeners.
            private boolean fDisposed;

	        @Override
	        protected void inputChanged(final Object input, final Object oldInput) {
	            super.inputChanged(input, oldInput);
                if (fDisposed) {
					return;
				}

	            // Listeners receive the fContentTree field rather than the input argument; for the
	            // EMPTY input set in createControl this field is still null. The selection is then
	            // reported as cleared for every new input.
	            notifyInputChanged(fContentTree);
	 	       notifySelectionChanged(null);
	        }

	        @Override
	        protected void handleDispose(final DisposeEvent event) {
                // Set before super.handleDispose, so input changes made during disposal are
                // already silenced.
                fDisposed = true;
	            super.handleDispose(event);
	        }
	    };
	    
	    final Tree tree = fViewer.getTree();
		GridDataFactory.fillDefaults()
			.grab(true, true)
			.applyTo(tree);
	    
	    fViewer.setLabelProvider(fLabelProvider);

	    // The provider keeps the viewer so it can read the current ContentTree input on every
	    // query.
	    fViewer.setContentProvider(new TreeContentProvider(fViewer));

	    // One comparator instance is shared by every tree part; it holds no per-part state.
	    fViewer.setComparator(TREE_VIEWER_COMPARATOR);

		fViewer.setInput(ContentTree.EMPTY);
	    fViewer.addSelectionChangedListener(new ISelectionChangedListener() {
	    	public void selectionChanged(final SelectionChangedEvent event) {
	  	       // Also fires for programmatic selection, such as setSelection in select; an empty
	  	       // or non-project selection is reported as null.
	  	       notifySelectionChanged(getCurrentSelectedProject());
	        }

			protected IProject getCurrentSelectedProject() {
				IProject selectedProject = null;
		        final StructuredSelection sel = (StructuredSelection) fViewer.getSelection();
		        final Object selectedElement = !sel.isEmpty()?sel.getFirstElement():null;
		        if (selectedElement instanceof IProject){
		        	selectedProject = (IProject) selectedElement;
				}
				return selectedProject;
			}
	        
        });
	 }
	
    /**
     * The viewer of the projects tree.
     */
	private TreeViewer fViewer;
     
	/**
	 * Only re-queries the providers from the existing ContentTree; sub-projects are only
	 * recomputed when select builds a new tree.
	 */
	public void refreshTree() {
		fViewer.refresh();
		fViewer.expandAll();
	}

    /**
     * Select the main project node in the projects tree,
     * if present.
     * 
     * @param project  The main project
     */
	public void select(final IProject project) {
		// Selecting the main project already shown returns without notifying anyone. That includes
		// null when EMPTY is shown. Before the first select, fContentTree is null, so select(null)
		// still installs EMPTY.
		if (fContentTree != null && Objects.equal(fContentTree.mainProject, project)) {
			return;
		}
	    if (project != null) {
	        fContentTree = new ContentTree(project);
	        fViewer.setInput(fContentTree);
	        /* Expand project nodes */
	        fViewer.setAutoExpandLevel(2);
	        // Level 2 shows the main project and its sub-projects. Selecting with reveal fires the
	        // selection listener, so listeners first get the input change, then null, then this
	        // project.
	        fViewer.setSelection(new StructuredSelection(project), true);
	    } else {
	        fContentTree = ContentTree.EMPTY;
	        fViewer.setInput(fContentTree);
	    }
	}

	/**
	 * Immutable snapshot of one hierarchy, computed when it is constructed; the content provider
	 * uses the package fields.
	 */
	public static final class ContentTree {
	    public static final ContentTree EMPTY = new ContentTree();

	    final IProject mainProject;
	    private final IEnterpriseProject enterpriseProject;
	    private final List<IProject> subProjectList;
	    final IProject[] subProjects;
	    final List<IProject> allProjects;

	    private ContentTree() {
	        mainProject = null;
			enterpriseProject = null;
	        subProjectList = Collections.emptyList();
	        subProjects = new IProject[0];
	        allProjects = Collections.emptyList();
	    }

	    /**
	     * Only sub-projects of the enterprise project returned by EnterpriseCore are considered. A
	     * returned object that is not an IEnterpriseProject causes a ClassCastException, and a
	     * null one leaves all lists empty.
	     */
	    private ContentTree(final IProject project) {
	        mainProject = project;
	        Preconditions.checkNotNull(mainProject);
	        final List<IProject> all = Lists.newArrayList();
	        final List<IProject> list = Lists.newArrayList();
			enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(project);
			if(enterpriseProject != null){
		        for (final IEPSubProject subProject : enterpriseProject.getEPSubProjects()) {		            
		            final IProject prj = subProject.getProject();
		            for(final String natureId : PROJECT_NATURE_IDS) {
						if (ProjectNatures.hasNature(prj, natureId)) {
							all.add(prj);
							// allProjects includes the main project when it is a matching
							// sub-project; the identity check keeps it out of its own children.
							if (mainProject != prj) {
								list.add(prj);
							}
							// A project with several matching natures is added only once.
							break; // for PROJECT_NATURE_IDS...
						}
		            }
		        }
			}
	        subProjectList = Collections.unmodifiableList(list);
	        subProjects = subProjectList.toArray(new IProject[0]);
	        allProjects = Collections.unmodifiableList(all);
	    }
	}
	
    /**
     * A listener of an {@link EnterpriseProjectsTreePart} tree part.
     * A listener can be subscribed to listen for the selection in the tree part
     * of enterprise and sub-projects of the component implemented by the launch 
     * configuration's application project
     * 
     */
    public interface IProjectsTreePartListener {

        /**
         * Notification of a change in the selected project
         * in the enterprise or components projects tree.
         * 
         * @param selectedProject  new selected main project, or
         *                         a null value
         */
		void projectsTreeSelectionChanged(IProject selectedProject);

		/**
         * Notification of input change. It is fired when the tree of enterprise and sub-project is
         * to be populated or cleaned up.
         * 
         * @param contentTree
         *   the {@link ContentTree} object that represents the enterprise hierarchy,
         *   or empty to indicate a cleanup
         * @see ContentTree#EMPTY
         */
		void inputChanged(ContentTree contentTree);
    }

    /**
     * A tree viewer content provider for the {@link ContentTree} trees.
     * 
     */
	private static final class TreeContentProvider implements ITreeContentProvider {
        private static final Object[] NO_CHILDREN = new Object[0];
        private final TreeViewer fTreeViewer;

        public TreeContentProvider(final TreeViewer treeViewer) {
            this.fTreeViewer = treeViewer;
            Preconditions.checkNotNull(treeViewer);
        }
		public void dispose() {
			// Nothing to dispose
		}

		/**
		 * The provider reads the input from the viewer on each call, so it needs no notice of
		 * input changes.
		 */
		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			// Ignore
		}

        @Override
        public Object[] getChildren(final Object parentElement) {
            if (parentElement == null) {
                return NO_CHILDREN;
            }
            // Example: for input T the children are [T.mainProject], for the main project they are
            // T.subProjects, and for any sub-project there are none.
            final ContentTree contentTree = (ContentTree) fTreeViewer.getInput();
            if (parentElement == contentTree) {
                final IProject prj = contentTree.mainProject;
                return prj != null ?
                    new IProject[] { prj } : NO_CHILDREN;
            }
            if (parentElement == contentTree.mainProject) {
                return contentTree.subProjects;
            }
            if (contentTree.subProjectList.contains(parentElement)) {
                return NO_CHILDREN;
            }
            
            // Any other element, such as one left over from an earlier input, throws; hasChildren
            // and getElements pass this on because they delegate here.
            throw new RuntimeException("Unexpected element " + parentElement);
        }

        @Override
        public Object getParent(final Object element) {
            final ContentTree contentTree = (ContentTree) fTreeViewer.getInput();
            if (element == contentTree) {
                return null;
            }
            if (element == contentTree.mainProject) {
                return contentTree;
            }
            if (contentTree.subProjectList.contains(element)) {
                return contentTree.mainProject;
            }
            
            // Unknown elements get no parent instead of an exception.
            return null;
        }

        @Override
        public boolean hasChildren(final Object element) {
            if (getChildren(element).length > 0) {
                return true;
            }
            return false;
        }

        @Override
        public Object[] getElements(final Object inputElement) {
            return getChildren(inputElement);
        }
    }

    private static final class TreeViewerComparator extends ViewerComparator {

        public TreeViewerComparator() {
            // Elements are sorted by explorer category first, and elements in the same category
            // are then ordered by comparing their labels with WebMLTreeChildrenComparator.
            super(WebMLTreeChildrenComparator.INSTANCE);
        }

        @Override
        public int category(final Object element) {
            return WRExplorerComparator.computeCategory(element);
        }
    }

	/**
     * Add a {@link IProjectsTreePartListener} tree part listener which 
     * is notified when new projects are selected through the GUI.
     * 
     * @param listener  new tree part listener
     */
    public final void addSelectionChangedListener(final IProjectsTreePartListener listener) {
       // Null and already registered listeners are ignored, so each listener is notified at most
       // once per event.
       if (treePartListeners == null || listener == null || treePartListeners.contains(listener))
          return;

       treePartListeners.add(listener);
    }

    public final void removeSelectionChangedListener(final IProjectsTreePartListener listener) {
       if (treePartListeners == null || listener == null || !treePartListeners.contains(listener))
          return;

       treePartListeners.remove(listener);
    }

    
    /**
     * Notify tree part listeners that the tree input changed
     */
    protected final void notifyInputChanged(final ContentTree contentTree) {
        // Iterates over a copy, so listeners may add or remove listeners while being notified; any
        // Throwable is logged, and the loop moves on to the next listener.
        for (final IProjectsTreePartListener listener : Lists.newArrayList(treePartListeners)) {
            try {
                listener.inputChanged(contentTree);
            }
            catch (final Throwable e) {
                Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
            }
        }
    }

    /**
     * Notify tree part listeners that a new project was selected
     */
   protected final void notifySelectionChanged(final IProject selectedProject) {
		// Same copy-and-log rule as notifyInputChanged, so one failing listener cannot block
		// selection updates for the rest.
		for (final IProjectsTreePartListener listener : Lists.newArrayList(treePartListeners)) {
			try {
				listener.projectsTreeSelectionChanged(selectedProject);
			} catch (final Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}
	}
}
