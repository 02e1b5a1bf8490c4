/*
 * Runs a wizard that creates an enterprise sub-project, either attached to an owner enterprise
 * project or standing alone. The owner is first taken from the selection in init or from a MAIN_EP
 * entry in the wizard context. addPages then picks one of two main pages, depending on whether an
 * owner is required. performFinish reads the project name, owner and location from that page, asks
 * to save any dirty editor on the owner, and hands the work to EnterpriseSubProjectCreator. It
 * then adds files from the createOtherSubProjects hook and opens or reopens the results. The
 * optional wizard context map carries inputs in and reports the new project and the opened files
 * back out.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.commons.mf.ui.wizards.MFContainerContentProvider;
import com.cyderex.commons.mf.ui.wizards.MFWizardNewFileCreationPage;
import com.cyderex.commons.startup.commons.wizards.ISelectionableWizard;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.part.FileEditorInput;

public abstract class AbstractEnterpriseSubProjectWizard extends Wizard implements INewWizard, ISelectionableWizard {
	/**
	 * Keys of the wizard context map: ALLOW_NEW_CONTAINER_NAME and MAIN_EP are read as inputs,
	 * while NEW_PROJECT and NEW_OPEN_FILES are written by performFinish.
	 */
	public static final String ALLOW_NEW_CONTAINER_NAME = "ALLOW_NEW_CONTAINER_NAME";
	public static final String MAIN_EP = "MAIN_EP";
	public static final String NEW_OPEN_FILES = "NEW_OPEN_FILES";
	public static final String NEW_PROJECT = "NEW_PROJECT";
	/**
	 * Holds a _MFWizardNewFileCreationPage when an owner is required and a
	 * WizardNewProjectCreationPage otherwise; the private getters switch on this type and throw
	 * for any other page.
	 */
	private WizardPage mainPage;
    private final boolean fOpenEditor;
	protected final String natureId;
	private final String title;
	/**
	 * Seeded from the selection by init, then overwritten in performFinish with the container
	 * chosen on the page, or null for the standalone page.
	 */
	private IProject ownerEnterpriseProject;
	private final boolean isOwnerEnterpriseProjectRequired;
	private final ImageDescriptor imageDescriptor;

	/**
	 * Same as the full constructor with editor opening enabled after finish.
	 */
	public AbstractEnterpriseSubProjectWizard(String natureId, String title, boolean isOwnerEnterpriseProjectRequired,
			ImageDescriptor imageDescriptor) {
		this(natureId, title, isOwnerEnterpriseProjectRequired, imageDescriptor, true);
	}

    /**
     * Fails fast on an empty nature id or a missing image; a null title becomes "", so the window
     * title falls back to "New ".
     */
    public AbstractEnterpriseSubProjectWizard(String natureId, String title, boolean isOwnerEnterpriseProjectRequired,
            ImageDescriptor imageDescriptor, boolean openEditor) {
        this.fOpenEditor = openEditor;
        this.natureId = natureId;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(natureId));
        this.title = Strings.nullToEmpty(title);
        this.isOwnerEnterpriseProjectRequired = isOwnerEnterpriseProjectRequired;
        this.imageDescriptor = imageDescriptor;
        Preconditions.checkNotNull(imageDescriptor);
    }

	/**
	 * Supplies the creation parameters for the new project id; performFinish passes it through to
	 * EnterpriseSubProjectCreator.Input.
	 */
	protected abstract Map<String, Object> computeParams(final String projectId);

	@Override
	public final void init(IWorkbench workbench, IStructuredSelection selection) {
		setNeedsProgressMonitor(true);
		setWindowTitle("New " + title);
		setDefaultPageImageDescriptor(imageDescriptor);
		// The owner found here only pre-selects the container on the page; the value actually used
		// is read back from the page at finish.
		ownerEnterpriseProject = retrieveOwnerEnterpriseProjectFromSelection(selection);
	}

	/**
	 * Only the first selected element is checked. For a working set, the first member that adapts
	 * to a project with the Enterprise nature is returned. For a resource, its project is returned
	 * if it has that nature. If instead it has the DataModel, WebModel or Module nature, the
	 * enterprise project it belongs to is returned. A missing or shared sub-project, or any
	 * failure in that lookup, is logged and gives null instead of an exception.
	 */
	static final IProject retrieveOwnerEnterpriseProjectFromSelection(IStructuredSelection selection) {
		if (selection == null) {
			return null;
		}
		Object obj = selection.getFirstElement();
		if (obj instanceof IWorkingSet) {
			IAdaptable[] elements = ((IWorkingSet) obj).getElements();
			if (elements != null) {
				for (IAdaptable a : elements) {
					IProject project = a != null ? a.getAdapter(IProject.class) : null;
					if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
						return project;
					}
				}
			}
		}
		if (obj instanceof IResource) {
			IProject project = ((IResource) obj).getProject();
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
				return project;
			} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
					|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
					|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
				try {
					IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(project);
					Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", project);
					Preconditions.checkState(!epSubProject.isShared(), "Cannot create sub project for the shared project %s", project);
					return epSubProject.getRelativeEnterpriseProject().getProject();
				} catch (Throwable th) {
					Logs.logError(th, WRUIPlugin.getDefault().getBundle());
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public void addPages() {
		if (isOwnerEnterpriseProjectRequired) {
			IStructuredSelection selection = StructuredSelection.EMPTY;
			if (ownerEnterpriseProject != null) {
				selection = new StructuredSelection(ownerEnterpriseProject);
			}
	        boolean allowNewContainerName;
	        // New container names stay allowed unless the context explicitly maps the key to
	        // Boolean.FALSE; a missing context, key or other value all allow them.
	        if (getWizardContext() != null && Boolean.FALSE.equals(getWizardContext().get(ALLOW_NEW_CONTAINER_NAME))) {
	            allowNewContainerName = false;
	        } else {
	            allowNewContainerName = true;
	        }
			mainPage = new _MFWizardNewFileCreationPage("NewProjectPage", selection, natureId, "Name:", allowNewContainerName);
		} else {
			// The standard page is extended to reject a name that differs only in case from an
			// existing workspace member; if that lookup throws, the name is accepted.
			mainPage = new WizardNewProjectCreationPage("NewProjectPage") {
				@Override
				protected boolean validatePage() {
					if (!super.validatePage()) {
						return false;
					}
					String projectName = getProjectName();
					IContainer workspace = ResourcesPlugin.getWorkspace().getRoot();
					try {
						if (Workspaces.getMemberIgnoringCase(workspace, projectName) != null) {
							setErrorMessage("A project with the same name but with a different case already exists in the workspace. This can cause conflicts.");
							return false;
						}
					} catch (Exception e) {
						// Ignore
					}
					setMessage(null);
					setErrorMessage(null);
					return true;
				}
			};
		}
		mainPage.setTitle(title);
		mainPage.setDescription("Create a " + title + " in the workspace.");
		addPage(mainPage);
	}

	@SuppressWarnings("restriction")
	private IProject getOwnerEnterpriseProject() {
		if (mainPage instanceof WizardNewProjectCreationPage) {
			return null;
		} else if (mainPage instanceof _MFWizardNewFileCreationPage) {
			this.ownerEnterpriseProject = ((_MFWizardNewFileCreationPage) mainPage).getOwnerEnterpriseProject();
			return this.ownerEnterpriseProject;
		} else {
			throw new RuntimeException("Unexpected main page " + mainPage);
		}
	}

	@SuppressWarnings("restriction")
	private URI getLocationURI() {
		if (mainPage instanceof WizardNewProjectCreationPage) {
			URI location = null;
			if (!((WizardNewProjectCreationPage) mainPage).useDefaults()) {
				location = ((WizardNewProjectCreationPage) mainPage).getLocationURI();
			}
			return location;
		} else if (mainPage instanceof _MFWizardNewFileCreationPage) {
			URI location = null;
			if (!((_MFWizardNewFileCreationPage) mainPage).useDefaults()) {
				location = ((_MFWizardNewFileCreationPage) mainPage).getLocationURI();
			}
			return location;
		} else {
			throw new RuntimeException("Unexpected main page " + mainPage);
		}
	}

	@SuppressWarnings("restriction")
	protected final IProject getNewProjectHandle() {
		if (mainPage instanceof WizardNewProjectCreationPage) {
			return ((WizardNewProjectCreationPage) mainPage).getProjectHandle();
		} else if (mainPage instanceof _MFWizardNewFileCreationPage) {
			return ((_MFWizardNewFileCreationPage) mainPage).getProjectHandle();
		} else {
			throw new RuntimeException("Unexpected main page " + mainPage);
		}
	}

	@Override
	public final boolean performFinish() {
		try {
			ownerEnterpriseProject = getOwnerEnterpriseProject();
			IProject newProjectHandle = getNewProjectHandle();
			if (getWizardContext() != null) {
			    getWizardContext().put(NEW_PROJECT, newProjectHandle);
			}
			if (newProjectHandle == null) {
				return false;
			}
			if (!AbstractNewProjectWizard.checkInsensitiveCaseProjectName(newProjectHandle.getName())) {
				return false;
			}
			String ownerEnterpriseProjectName = ownerEnterpriseProject != null ? ownerEnterpriseProject.getName() : null;

			// If the owner Enterprise Project is modified in an editor, ask to save it
			if (ownerEnterpriseProject != null) {
				// A dirty editor on the owner project must be saved before creation goes on.
				// Declining cancels the finish, and so does a failed save.
				for (final IEditorReference editorRef : Editors.getEditors()) {
					IEditorPart part = editorRef.getEditor(false);
					if (!(part instanceof MFMultiEditor)) {
						continue;
					}
					final MFMultiEditor editor = (MFMultiEditor) part;
					IEditorInput input = editor.getEditorInput();
					if (!(input instanceof IFileEditorInput)) {
						continue;
					}
					IFileEditorInput fileEditorInput = (IFileEditorInput) input;
					IFile file = fileEditorInput.getFile();
					// ownerEnterpriseProjectName is non-null here because this loop only runs when
					// the owner exists.
					if (ownerEnterpriseProjectName.equals(file.getProject().getName()) && editor.isDirty()) {
						if (MessageDialog.openConfirm(getShell(), "Save Enterprise Project",
								"Enterprise Project '" + ownerEnterpriseProjectName + "' has been modified. Save changes?")) {
							BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
								@Override
								public void run() {
									try {
					                    editor.doSave(new NullProgressMonitor());
									} catch (Throwable th) {
										Logs.logError(th, th.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
										throw new RuntimeException(th.getLocalizedMessage(), th);
									}
								}
							});
						} else {
							return false;
						}
					}
				}
			}

			// Create the subProject/business project
			URI location = getLocationURI();
			List<IFile> filesToOpen = Lists.newArrayList();
			filesToOpen.add(newProjectHandle.getFile("Model.wr"));
			// The anonymous subclass routes the creator's parameter callback to this wizard's
			// abstract computeParams.
			EnterpriseSubProjectCreator.Input input = new EnterpriseSubProjectCreator.Input(ownerEnterpriseProject, natureId,
					newProjectHandle, location) {
				@Override
				protected Map<String, Object> computeParams(String projectId) {
					return AbstractEnterpriseSubProjectWizard.this.computeParams(projectId);
				}
			};
			// A null result from the creator means creation did not complete, so finish returns
			// false and the wizard stays open.
			if (EnterpriseSubProjectCreator.execute(input, getContainer()) == null) {
				return false;
			}
			// Files from the hook are appended after the new project's Model.wr, which keeps first
			// place in the list.
			filesToOpen.addAll(createOtherSubProjects(newProjectHandle));

			// without a wizard context, put the owner Enterprise Project model first among the files to open
			if (ownerEnterpriseProject != null) {
			    if (getWizardContext() == null) {
				// Example: with no context and the owner "EP1", EP1/Model.wr is inserted at index
				// 0, so it is opened ahead of the new project's files.
				IFile epModelFile = ownerEnterpriseProject.getFile("Model.wr");
				if (!filesToOpen.contains(epModelFile)) {
					filesToOpen.remove(epModelFile);
					filesToOpen.add(0, epModelFile);
				}
			    }
			}

            if (fOpenEditor) {
                Display display = getContainer().getCurrentPage().getControl().getDisplay();
                for (IFile file : filesToOpen) {
                    // A file in the owner project is not opened afresh. Instead, every editor
                    // already showing it is reopened and its unsaved changes are discarded. A file
                    // of the owner project that no editor shows is therefore left closed.
                    if (ownerEnterpriseProject != null && ownerEnterpriseProject.equals(file.getProject())) {
                        for (IEditorReference editor : Editors.getEditors()) {
                            IFileEditorInput editorInput = Objects2.as(editor.getEditorInput(),
                                    IFileEditorInput.class);
                            if (editorInput != null && file.equals(editorInput.getFile())) {
                                Editors.reopenDiscardingChanges(editor, new FileEditorInput(editorInput.getFile()));
                            }
                        }
                    } else {
                        // Files in any other project, such as the new project's Model.wr, are
                        // opened on the current page's display.
                        MFUIPlugin.openFile(file, true, display);
                    }
                }
                // The opened-files list is only published when editors are opened; with
                // fOpenEditor false, NEW_OPEN_FILES is left untouched.
                if (getWizardContext() != null) {
                    getWizardContext().put(NEW_OPEN_FILES, filesToOpen);
                }
                return true;
            } else {
                return true;
            }
		} catch (Exception e) {
            ExceptionDialog.openException(getShell(), "Unexpected error creating " + title + " project", e.getLocalizedMessage(),
                    e);
			return false;
		}
	}

	/**
	 * Hook for subclasses that create extra projects after the main one; the files they return are
	 * added to the list to open, and any exception they throw aborts the finish through the error
	 * dialog.
	 */
	protected Collection<? extends IFile> createOtherSubProjects(IProject newProjectHandle)
			throws MFException, CoreException, IOException {
		return Collections.emptyList();
	}

	/**
	 * Reuses the new-file page so that its container is the owner enterprise project and its file
	 * name is the new project's name; no file is ever created by it.
	 */
	private static final class _MFWizardNewFileCreationPage extends MFWizardNewFileCreationPage {

		private String problemMessage = "";
		private final String natureId;
		private final String newFileLabel;
		private final boolean fAllowNewContainerName;

		public _MFWizardNewFileCreationPage(String pageName, IStructuredSelection selection, String natureId, String newFileLabel, boolean allowNewContainerName) {
			super(pageName, selection);
			this.natureId = natureId;
			Preconditions.checkNotNull(natureId);
			this.newFileLabel = newFileLabel;
			fAllowNewContainerName = allowNewContainerName;
		}

        @Override
        protected boolean allowNewContainerName() {
            return fAllowNewContainerName;
        }

		@Override
		protected boolean supportAdvancedControls() {
			return false;
		}

		@Override
		protected String getContainerSelectionGroupMessage() {
			return "Enter or select the Enterprise Project";
		}

		@Override
		protected String getNewFileLabel() {
			return newFileLabel;
		}

		public IProject getProjectHandle() {
			// A blank name gives null, which performFinish treats as a reason to return false.
			String projectName = getFileName();
			if (Strings.isNullOrEmpty(projectName)) {
				return null;
			}
			return Workspaces.getRoot().getProject(projectName);
		}

		public IProject getOwnerEnterpriseProject() {
			// Returns null when the chosen container is not a project with the Enterprise nature,
			// for example a folder or a plain project.
			IPath path = getContainerFullPath();
			IResource res = Workspaces.getRoot().findMember(path);
			if (res instanceof IProject) {
				if (ProjectNatures.hasNature((IProject) res, "com.cyderex.ide.EnterpriseNature")) {
					return (IProject) res;
				}
			}
			return null;
		}

		@Override
		protected MFContainerContentProvider createContainerContentProvider() {
			// Shows a flat list of the workspace's Enterprise-nature projects: the workspace's
			// other children are dropped, and any other element reports no children, so projects
			// cannot be expanded.
			return new MFContainerContentProvider() {
				@Override
				public Object[] getChildren(Object element) {
					if (element instanceof IWorkspace) {
						List<Object> children = new ArrayList<Object>(Arrays.asList(super.getChildren(element)));
						Iterator<Object> i = children.iterator();
						while (i.hasNext()) {
							Object obj = i.next();
							if (obj instanceof IProject && ProjectNatures.hasNature((IProject) obj, "com.cyderex.ide.EnterpriseNature")) {
								continue;
							}
							i.remove();
						}
						return children.toArray();
					} else {
						return new Object[0];
					}
				}
			};
		}

		/**
		 * Checks run in order and stop at the first failure, leaving its text in problemMessage:
		 * container present, name not blank, name valid for a project, project not yet existing,
		 * and owner accessible and of Enterprise nature. Only for a DataModel wizard is the
		 * owner's Model.wr also parsed, and the owner is rejected if any SubProject element there
		 * already has that nature id. A parse or read failure is logged and also rejects.
		 */
		private boolean doValidate() {
			if (getContainerFullPath() == null) {
				problemMessage = "No Enterprise Project specified.";
				return false;
			}
			String resourceName = getFileName();
			if (Strings2.isBlank(resourceName)) {
				problemMessage = "The name is empty";
				return false;
			}
			if (!Workspaces.getRoot().getWorkspace().validateName(resourceName, IResource.PROJECT).isOK() || !Path.ROOT.isValidPath(resourceName)) {
				problemMessage = "Invalid project name.";
				return false;
			}
			IProject project = getProjectHandle();
			if (project == null) {
				problemMessage = "Invalid project name.";
				return false;
			}
			if (project.exists()) {
				problemMessage = "Project " + resourceName + " already exists.";
				return false;
			}
			IProject ep = getOwnerEnterpriseProject();
			if (ep == null || !ep.isAccessible()) {
				problemMessage = "Invalid Enterprise Project.";
				return false;
			}
			try {
				// check that EP hasn't yet a business project
				if ("com.cyderex.ide.DataModelNature".equals(this.natureId)) {
					try {
						for (Object obj : Documents.parse(Workspaces.asByteSource(ep.getFile("Model.wr")), MFRegistry.getDocumentFactory("webml"))
								.getRootElement().selectNodes("SubProject")) {
							Element subProjectElement = (Element) obj;
							if ("com.cyderex.ide.DataModelNature".equals(subProjectElement.attributeValue("natureId"))) {
								problemMessage = "The selected Enterprise Project already has a DomainModel Project.";
								return false;
							}
						}
					} catch (Throwable th) {
						Logs.logError(th, th.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
						problemMessage = "Unexpected project reading the selected Enterprise Project.";
						return false;
					}
				}
			} catch (Throwable th) {
				problemMessage = "Unexpected project reading the selected Enterprise Project.";
				return false;
			}
			problemMessage = "";
			return true;
		}

        @Override
        protected int getLinkedResourceGroupType() {
            return 2;
        }

        @Override
        public IFile createNewFile() {
            // the page only collects a project name, no file is created here
            return null;
        }

		@Override
		protected boolean validatePage() {
			boolean superResult = super.validatePage();
			doValidate();
			setMessage(null);
			if (!Strings.isNullOrEmpty(problemMessage)) {
		    	setErrorMessage(problemMessage);
		    	return false;
			} else {
				setErrorMessage(null);
				return superResult;
			}
		}
	}

	@Override
	public final void setWizardContext(Map<String, Object> context) {
		boolean wasNull = this.wizardContext == null;
		this.wizardContext = context;
		if (wasNull) {
			IProject mainEP = (IProject) getWizardContext().get(MAIN_EP);
			if (mainEP != null) {
				init(Workbenches.getActiveWindow().getWorkbench(), new StructuredSelection(mainEP));
			}
		}
	}

	public final Map<String, Object> getWizardContext() {
		return this.wizardContext;
	}

	private Map<String, Object> wizardContext;
}
