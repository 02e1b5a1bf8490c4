/*
 * Builds its CydeRexSearchComposite in the constructor, giving it a callback that reads the
 * container field only when asked. setContainer must therefore have run before the composite
 * requests a scope. performAction opens the search view and starts a SearchQuery from the
 * composite's pattern data in the background. Settings are stored only if that start succeeded.
 * createControl and setVisible hand the widget work to the composite.
 */
package com.cyderex.ide.ui.search;

import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkingSet;

/**
 * Search dialog page that delegates its UI and pattern to CydeRexSearchComposite and turns the
 * container's scope into a project array.
 */
public class SearchPage extends DialogPage implements ISearchPage {
	
	private ISearchPageContainer container;
	private CydeRexSearchComposite wrSearchComposite;
	
	public SearchPage() {
		// The callback resolves scope lazily against the current container rather than a copy.
		CydeRexSearchComposite.ICydeRexSearchPage wrSearchPage = new CydeRexSearchComposite.ICydeRexSearchPage() {
			
			public ISearchPageContainer getContainer() {
				return container;
			}
			
			// Always reports the first tab.
			public int getSelectedTab() {
				return 0;
			}
			
			public IProject[] getSearchScope() {
				// The cases follow the container's scope constants: 0 is the workspace, 1 the
				// selection, 2 the chosen working sets and 3 the enclosing projects. Any other
				// value falls back to all workspace projects.
				switch (container.getSelectedScope()) {
				case 0: return ResourcesPlugin.getWorkspace().getRoot().getProjects();			
				case 1: return getSelectedResourcesScope();			
				case 2: return getSelectedWorkingSetsScope();			
				case 3:  return getEnclosingProjectScope();			
				default: return ResourcesPlugin.getWorkspace().getRoot().getProjects();
				}	
			}
		};
		wrSearchComposite  = new CydeRexSearchComposite(SearchPage.class.getName(),wrSearchPage,false);
	}
	
	public boolean performAction() {
		try {
			NewSearchUI.activateSearchResultView();
			ISearchResultViewPart view = NewSearchUI.getSearchResultView();
			NewSearchUI.runQueryInBackground(new SearchQuery(wrSearchComposite.getSearchPatternData()), view);
		} catch(Throwable e) {			
			MessageDialog.openError(getShell(),"ERROR","ERROR");
			return false;
		}
		wrSearchComposite.storeSettings();
		return true;
	}
	
	public void setContainer(ISearchPageContainer container) {
		this.container = container;
	}

	public void createControl(Composite parent) {
		Composite comp = wrSearchComposite.createComposite(parent);
		setControl(comp);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			wrSearchComposite.show();
		}
		super.setVisible(visible);
	}
	
	/**
	 * A selected working set replaces the array built so far; other selected items add their
	 * project to it, once.
	 */
	private IProject[] getSelectedResourcesScope() {
		ISelection sel= container.getSelection();
		IProject[] projects= null;
		if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
			Iterator<?> iter= ((IStructuredSelection) sel).iterator();
			while (iter.hasNext()) {
				Object curr= iter.next();
				if (curr instanceof IWorkingSet) {
					final IWorkingSet workingSet= (IWorkingSet) curr;
					// An empty aggregate working set stands for the whole workspace.
					if (workingSet.isAggregateWorkingSet() && workingSet.isEmpty()) {
						return ResourcesPlugin.getWorkspace().getRoot().getProjects();
					}
					IAdaptable[] elements= workingSet.getElements();
					// The array is sized to the set's elements. Entries whose element does not
					// adapt to an accessible resource stay null, and elements in the same project
					// repeat that project.
					projects= new IProject[elements.length];
					for (int i= 0; i < elements.length; i++) {
						if (elements[i] != null) {
							IResource resource= elements[i].getAdapter(IResource.class);
							if (resource != null && resource.isAccessible()) 
								projects[i]= resource.getProject();
						}
					}
				} else if (curr instanceof IAdaptable) {
					// Starting from an empty array lets an adaptable item add a project even when
					// no working set came first.
					if (projects == null) projects= new IProject[0];
					IResource tempRoot= ((IAdaptable) curr).getAdapter(IResource.class);
					// ArrayUtils.add returns a new array, and the contains check keeps each
					// project from being added twice by this branch.
					if (tempRoot != null && tempRoot.isAccessible() && !ArrayUtils.contains(projects, tempRoot.getProject())) {
						projects= (IProject[]) ArrayUtils.add(projects,tempRoot.getProject());
					}
				}
			}
		}
		// With no usable selection the result is a one-element array holding null, not an empty
		// array.
		return projects != null ? projects : new IProject[1];
	}
	
	private IProject[] getSelectedWorkingSetsScope() {
		IWorkingSet[] workingSets = container.getSelectedWorkingSets();
		IProject[] projects = null;
		// Each working set's projects are appended to the array.
		for (IWorkingSet workingSet : workingSets) {
			IAdaptable[] elements = workingSet.getElements();
			// As with selected working sets, inaccessible elements leave null slots, so three
			// elements with one closed project give three slots, one of them null.
			IProject[] setProjects = new IProject[elements.length];
			for (int j = 0; j < elements.length; j++) {
				if (elements[j] != null) {
					IResource resource = elements[j].getAdapter(IResource.class);
					if (resource != null && resource.isAccessible()) 
						setProjects[j] = resource.getProject();
				}
			}
			// With a null first argument, addAll yields a copy of the set's projects, so no
			// separate first-pass case is needed.
			projects = (IProject[]) ArrayUtils.addAll(projects, setProjects);
		}
		return projects != null ? projects : new IProject[1];
	}
	
	private IProject[] getEnclosingProjectScope() {
		String[] enclosingProjectName = container.getSelectedProjectNames();
		// Without project names, every workspace project is searched. Otherwise each name becomes
		// a handle, which may not exist.
		if (enclosingProjectName == null) {
			return ResourcesPlugin.getWorkspace().getRoot().getProjects();
		}
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = new IProject[enclosingProjectName.length];
		for(int i = 0;i < enclosingProjectName.length; i++ ){
			projects[i] = root.getProject(enclosingProjectName[i]);
		}
		return projects;
	}

}
