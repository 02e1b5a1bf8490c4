/*
 * Wizard page that lists workspace projects with the Data Service nature and loads the chosen
 * project's Model.wr domain model into the shared WizardContext. Selecting a row loads the model
 * and recomputes completeness. Double-clicking does the same and then moves to the next page.
 * Completeness is recomputed from the context whenever the page is shown.
 */
package com.cyderex.ide.mobile.ui.wizard;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IWebProject;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ServerProjectSelectionPage extends WizardPage {
	private WizardContext context;
	
	public ServerProjectSelectionPage(WizardContext context) {
		super("ServerProjectPage");
		this.context = context;
		setTitle("Data Service Project Selection");
		setDescription("Select the Data Service project to synchronize.");
		// The page stays incomplete until a server model is in the context.
		this.setPageComplete(false);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		final Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		// SWT.SINGLE means the selection holds at most one project, read with getFirstElement.
		final Table table = new Table(topLevel, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		final TableViewer projectsViewer = new TableViewer(table);
		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		
		// The input is ignored: each call to getElements scans the workspace afresh.
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
			@Override
			public void dispose() {}
	
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	
			@Override
			public Object[] getElements(Object inputElement) {
				return getServerProjects();
			}
		};
		projectsViewer.setContentProvider(contentProvider);
		// A dummy input is enough to trigger the first getElements call.
		projectsViewer.setInput(new Object());

		final GridData gd = new GridData(GridData.FILL_BOTH);
		// These hints size the table to about 60 characters by 20 lines of the current font.
		gd.widthHint = convertWidthInCharsToPixels(60);
		gd.heightHint = convertHeightInCharsToPixels(20);
		projectsViewer.getTable().setLayoutData(gd);

		setControl(topLevel);
		applyFont(topLevel, getFont());
		// This marks the page complete right after creation; validate, run each time the page is
		// shown, replaces it with the state taken from the context.
		setPageComplete(true);
		setErrorMessage(null);
		
		// The help context id is the plug-in prefix plus this class's simple name.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
				"com.cyderex.ide.mobile.ui."+this.getClass().getSimpleName());
		
		projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IProject project = 
					(IProject)((IStructuredSelection)projectsViewer.getSelection()).getFirstElement();
				// An empty selection leaves the context and completeness unchanged.
				if (project == null) {
					return;
				}
				IFile modelFile = project.getFile("Model.wr");
				// Loads or creates the webml model for the project's Model.wr and stores the
				// project with its domain model in the context.
				IMFElement element = MFPlugin.getModelOrCreate(modelFile, "webml");
				context.setServerDomainModel(project, ((IWebProject)element).getDomainModel());
				validate();
		    }
		});
		projectsViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IProject project = 
					(IProject)((IStructuredSelection)projectsViewer.getSelection()).getFirstElement();
				IFile modelFile = project.getFile("Model.wr");
				IMFElement element = MFPlugin.getModelOrCreate(modelFile, "webml");
				context.setServerDomainModel(project, ((IWebProject)element).getDomainModel());
				validate();
				// After storing the model, the wizard shows the page that follows this one.
				getContainer().showPage(getNextPage());
		    }
		});
	}

	/**
	 * Clears any error and sets completeness from whether the context holds a server model; it
	 * returns true in every case.
	 */
	private boolean validate() {
		setErrorMessage(null);
		setPageComplete(context.getServerDomainModel() != null);
		return true;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			this.validate();
		}
		super.setVisible(visible);
	}
	
	/**
	 * Sets the font on the control and recursively on every descendant.
	 */
	private static void applyFont(Control control, Font font) {
		control.setFont(font);
		if (control instanceof Composite) {
			 Control[] children = ((Composite) control).getChildren();
			 for (int i = 0; i < children.length; i++)
			  applyFont(children[i], font);
		}
	}
	
	private IProject[] getServerProjects() {
		List<IProject> projectList = Lists.newArrayList();
		// Only projects with the Data Service nature are kept; a workspace with none gives an
		// empty array and an empty table.
		for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (ProjectNatures.hasNature(prj, "com.cyderex.ide.DataServiceNature")) {
				projectList.add(prj);
			}
		}
		return projectList.toArray(new IProject[0]);		
	}
}
