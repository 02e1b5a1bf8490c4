/*
 * Main page of the component import wizard: the user picks a zip file and a target project, and
 * the page checks both and writes what it learns into the context map it shares with the wizard.
 * Each edit of the file field, and each change of project selection, reruns validation. A valid
 * zip must contain Components/Component.xml. Validation then unpacks the zip into a fresh
 * temporary directory and reads the name, author, version and project type from
 * Component.properties. The page is complete only when the zip is valid and the chosen project has
 * the same components project type as the zip.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.startup.commons.resources.JarHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

final class WR8ImportComponentWizardPage extends WizardPage {
	private static final String	    SOURCE_DIR_ID	= "SOURCE_DIR";
	private IStructuredSelection	initialSelection;	
	private FileFieldEditor			fileEditor;
	/**
	 * Latest unpack directory: each updateSummary deletes the previous one before creating a new
	 * one.
	 */
	private File					tempDir;
	private File					unitProperties;
	private TableViewer				projectsViewer;
	private Map<String, Object>		wizardContext;

	public WR8ImportComponentWizardPage(String pageName,
			IStructuredSelection selection, Map<String, Object> wizardContext) {
		super(pageName);
		initialSelection = selection;
		this.wizardContext = wizardContext;
		setTitle("Import CydeRex Component");
		setDescription("Import the structure of an existing CydeRex component");
		setPageComplete(false);
		setErrorMessage(null);
	}
	
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());
		// create each section
		Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
		GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
		dirSelectionArea.setLayoutData(dirSelectionData);
		GridLayout dirSelectionLayout = new GridLayout();
		dirSelectionLayout.numColumns = 3;
		dirSelectionLayout.makeColumnsEqualWidth = false;
		dirSelectionLayout.marginWidth = 0;
		dirSelectionLayout.marginHeight = 0;
		dirSelectionArea.setLayout(dirSelectionLayout);
		fileEditor = new FileFieldEditor("directorySelect",
				"Select the zip file: ", dirSelectionArea);
		
		fileEditor.setFileExtensions(new String[] {"*.zip"});
		// Every keystroke in the path field triggers full validation, which reopens the zip and,
		// if it is valid, unpacks it again.
		fileEditor.getTextControl(dirSelectionArea).addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateValidationPageStatus();
				// The message is cleared only on success; on failure the validator has already set
				// a specific error.
				if (isPageComplete()) {
					setErrorMessage(null);
				}
			}
		});
		
		Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Target Project:");
		Table table = new Table(topLevel, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
		projectsViewer = new TableViewer(table);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 300;
		table.setLayoutData(data);
		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
			public void dispose() {
				// nothing to dispose
			}
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				// nothing to do
			}
			// Lists only workspace projects that map to a components project type, whatever the
			// viewer input is; the placeholder input set below only triggers this fetch.
			public Object[] getElements(Object inputElement) {
				List<IProject> projects = Lists.newArrayList();
				for (IProject prj : Workspaces.getRoot().getProjects()) {
					ComponentsProjectType projectType = ComponentsProjectType
							.getByComponentsProject(prj);
					if (projectType != null) {
						projects.add(prj);
					}
				}
				return projects.toArray();
			}
		};
		projectsViewer.setContentProvider(contentProvider);
		projectsViewer.setInput(new Object());
		// The project is recorded in the context here because the selection listener is added only
		// afterwards, so this setSelection would not record it.
		if (initialSelection.size() == 1
				&& initialSelection.getFirstElement() instanceof IResource) {
			IResource resource = (IResource) initialSelection.getFirstElement();
			IProject project = resource.getProject();
			if (project != null) {
				projectsViewer.setSelection(new StructuredSelection(project)
						, true);
				wizardContext.put("project", project);
			}
		}
		projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateValidationPageStatus();
				if (isPageComplete()) {
					setErrorMessage(null);
				}
				// Keeps the context's project in step with the table, including null when nothing
				// is selected.
				wizardContext.put("project", getTargetProject());
			}
		});
		
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			try {
				// Restores the last zip path and runs unpacking and validation at once, so a
				// reopened wizard can be complete without any edits. If unpacking throws, the
				// exception is dropped and the page stays incomplete, as the constructor left it.
				fileEditor.setStringValue(settings.get(SOURCE_DIR_ID));
				updateSummary();
				updateValidationPageStatus();
			} catch (IOException e) {
			}
		}
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						topLevel,
						"com.cyderex.ide.units."
								+ getClass().getSimpleName());
	}
	
	private void updateValidationPageStatus() {
		// Because of the short-circuit, the target project is checked only after the source is
		// valid, so a bad zip shows its own error and not the project one.
		setPageComplete(validateSourceDirectory() && validateTargetProject());
	}
	
	private boolean validateSourceDirectory() {
		String fileName = fileEditor.getStringValue();
		// The path is recorded even when it is invalid, so the wizard saves whatever was typed.
		wizardContext.put("location", fileName);
		if (fileName == null) {
			setErrorMessage("The source file is not specified");
			return false;
		}
		File zipFile = new File(fileName);
		if (!zipFile.exists() || !zipFile.isFile()) {
			setErrorMessage("The source file does not exist");
			return false;
		} else {
			try {
				ZipFile zf = new ZipFile(fileName);
			
				try {
					ZipEntry unitFile = null;
					Enumeration<? extends ZipEntry> entries = zf.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						String zipEntryName = entry.toString();
						// Either separator is accepted, and only this exact top-level path counts;
						// the loop keeps scanning, but one match is enough.
						if (zipEntryName.equals("Components\\Component.xml") 
								|| zipEntryName.equals("Components/Component.xml") ) {
							unitFile = entry;
						} 
					}
					if (null == unitFile) {
						setErrorMessage("The source file does not contain a CydeRex component");
						return false;
					}
					// Unpacking happens only after the descriptor check passes. An IOException
					// from unpacking or from a short properties file is handled by the catch below
					// as "could not be read".
					updateSummary();
					return true;
				}
				finally {
					// The zip is closed on every path, including the early false return.
					zf.close();
				}
			} catch (IOException e) {
				setErrorMessage("The source file could not be read");
				return false;
			}
		}
	}
	
	private void updateSummary() throws IOException {
		String zipName = fileEditor.getStringValue();
		wizardContext.put("location", zipName);
		File zip = new File(zipName);
		if (tempDir != null) {
			FileUtils.deleteQuietly(tempDir);
		}
		tempDir = WR8ComponentExporter.createTempDirectory();
		wizardContext.put("tempDir", tempDir);  
		
		JarHelper.unjarDir(zip, tempDir);
				
		unitProperties = new File(tempDir,"Component.properties");
		String props = FileUtils.readFileToString(unitProperties);	

		// Splitting on any run of CR or LF characters drops empty lines, so blank lines do not
		// shift these positions.
		String[] properties = StringUtils.split(props, "\r\n");
		if (properties.length < 4) {
			throw new IOException("Component.properties is incomplete");
		}
		
		String unitName = StringUtils.substringAfterLast(properties[0], "=");
		String author = StringUtils.substringAfterLast(properties[1], "=");
		String version = StringUtils.substringAfterLast(properties[2], "=");
		String componentsProjectType = StringUtils.substringAfterLast(properties[3], "=");
		
		wizardContext.put("version", version);
		wizardContext.put("author", author);
		wizardContext.put("unitName", unitName);
		// The type is stored as text under the class's simple name, and validateTargetProject
		// parses it again from there.
		wizardContext.put(ComponentsProjectType.class.getSimpleName(), componentsProjectType);

		ComponentsProjectType projectType = ComponentsProjectType.valueOf((String)wizardContext.get(ComponentsProjectType.class.getSimpleName()));
		Preconditions.checkNotNull(projectType, "Missing " + ComponentsProjectType.class.getSimpleName());
	}
	
	 /**
	  * The target must be selected and must have the same components project type as the zip. The
	  * type is read from the context, so this relies on validateSourceDirectory having already run
	  * updateSummary, which the && order in updateValidationPageStatus ensures.
	  */
	 private boolean validateTargetProject() {
	        IProject targetProject = getTargetProject();
	        if (targetProject == null) {
	            setErrorMessage("The target project is not selected");
	            return false;
	        }
	        ComponentsProjectType wizardType = ComponentsProjectType.valueOf((String) wizardContext.get(ComponentsProjectType.class.getSimpleName()));
	        // Every project in the table has a type, because the content provider filters on the
	        // same lookup.
	        ComponentsProjectType targetType = Preconditions.checkNotNull(ComponentsProjectType.getByComponentsProject(targetProject));
            if (wizardType != targetType) {
                setErrorMessage("The target project cannot contain " + wizardType.name().toLowerCase() + " components");
                return false;
            }
	        return true;
	    }

	    /**
	     * Returns null when the table has no selection.
	     */
	    private IProject getTargetProject() {
	        return (IProject) ((IStructuredSelection) projectsViewer.getSelection()).getFirstElement();
	    }
}
