/*
 * Lists the workspace projects that have a style nature so the user can pick where a new layout
 * template goes, and stores the pick in the shared LayoutTemplateWizard.Context. createControl
 * builds the project list once and hands it to a content provider that ignores its input. On first
 * display, setVisible preselects the project behind the workbench selection if it has a style
 * nature; otherwise it clears the context's target. The page is complete exactly when the context
 * holds a target project.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

final class WizardLayoutTemplateTargetPage extends WizardPage {
	/**
	 * Shared with the wizard's other pages, which read the target project set here.
	 */
	private final LayoutTemplateWizard.Context wizardContext;
	private TableViewer projectsViewer;

	public WizardLayoutTemplateTargetPage(LayoutTemplateWizard.Context wizardContext) {
		super(WizardLayoutTemplateTargetPage.class.getName());
		this.wizardContext = wizardContext;
		setTitle("Layout Template Location");
		setDescription("Choose the location of the new layout template.");
		setPageComplete(false);
	}
	
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		Label projectLabel= new Label(topLevel, SWT.LEFT);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the target project:");

		Table table= new Table(topLevel, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		projectsViewer= new TableViewer(table);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 300;
		table.setLayoutData(data);
		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		// Keeps only projects for which StylesPlugin reports a non-empty style nature id.
		List<IProject> projectList= Lists.newArrayList();
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (Strings.isNullOrEmpty(StylesPlugin.getStyleProjecNature(p)))
				continue;
			projectList.add(p);
		}
		// The list is fixed when the control is built, so projects created while the page is open
		// do not appear.
		final IProject[] projectArray= projectList.toArray(new IProject[0]);
		// getElements ignores its argument and returns the fixed array, so the plain Object passed
		// to setInput only serves to trigger the first fetch.
		IStructuredContentProvider contentProvider= new IStructuredContentProvider() {
			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public Object[] getElements(Object inputElement) {
				return projectArray;
			}
		};
		projectsViewer.setContentProvider(contentProvider);
		projectsViewer.setInput(new Object());
		projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// The table allows a single selection, so the first element is the whole
				// selection; an empty selection gives null, which clears the context's target and
				// makes the page incomplete.
				IProject project = (IProject) ((IStructuredSelection) projectsViewer.getSelection()).getFirstElement();
				wizardContext.setTargetProject(project);
				validate();
			}
		});

		// Stays incomplete until a project is chosen, either by a click here or by the
		// preselection in setVisible.
		setPageComplete(false);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, 
				"com.cyderex.ide.styles." + getClass().getSimpleName());
	}
	
	
	private void validate() {
		setPageComplete(wizardContext.getTargetProject() != null);
		if(isPageComplete())
			setErrorMessage(null);
	}
	
	/**
	 * Makes setVisible preselect only on the first showing, so coming back to the page keeps the
	 * user's later choice.
	 */
	private boolean first= true;
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible && first) {
			first= false;
	    	IResource resource= computeSingleSelectedResource(wizardContext.getSelection());
	    	IProject project= resource!=null ? resource.getProject() : null;
	    	boolean found= false;
	    	// A project qualifies only if it has one of StylesPlugin.STYLE_PROJECT_NATURE_IDS;
	    	// otherwise project is nulled and the context's target is cleared.
	    	for (String natureId : StylesPlugin.STYLE_PROJECT_NATURE_IDS)
				if (ProjectNatures.hasNature(project, natureId)) {
					found= true;
					break;
				}
			if(!found)
				project= null;
	 		if(project!=null) {
				projectsViewer.setSelection(new StructuredSelection(project), true);
				wizardContext.setTargetProject(project);
			} else
				wizardContext.setTargetProject(null);
		}
	}
	
	
    /**
     * Returns a resource only for a one-element selection that is a resource, adapts to one, or is
     * an ElementLayoutGroupNode whose style project is in the workspace. For an adaptable element,
     * elem is replaced by its adapter result, so the ElementLayoutGroupNode check below sees that
     * result rather than the original element.
     */
    private static IResource computeSingleSelectedResource(IStructuredSelection sel) {
    	if (sel==null)
    		return null;
    	if (sel.size()!=1)
    		return null;
    	Object elem= sel.getFirstElement();
    	if (elem instanceof IResource) {
    		return (IResource) elem;
    	}
    	else if (elem instanceof IAdaptable) {
    		elem= ((IAdaptable) elem).getAdapter(IResource.class);
    		if (elem instanceof IResource) {
    			return (IResource) elem;
    		}
    	}
    	if (elem instanceof ElementLayoutGroupNode) {
    		IStyleProject styleProject= ((ElementLayoutGroupNode) elem).getStyleProject();
    		if (styleProject!=null && styleProject.isWorkspaceProject()) {
    			return styleProject.getProject();
    		}
    	}
    	return null;
    }

}
