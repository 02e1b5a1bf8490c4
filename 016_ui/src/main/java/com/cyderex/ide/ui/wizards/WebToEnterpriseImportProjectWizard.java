/*
 * Drives an Eclipse import wizard that merges a Web project into an Enterprise project, with a
 * shared context object holding every choice and running the import. init preselects source and
 * target from the workbench selection. addPages builds the fixed pages and one merging page per
 * promoting public type. Each time the views page becomes visible, notifyProjectsChanged refills
 * every merging part from the context and adds bundle-conflict pages on demand. Page navigation
 * skips merging pages that report they are not required, and performFinish runs the import with
 * workspace auto-building turned off, then offers to open the resulting model file.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.wizards.MFWizard;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;
import com.cyderex.ide.units.UnitsPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkingSet;

public final class WebToEnterpriseImportProjectWizard extends MFWizard implements IImportWizard {

	private static final String WINDOW_TITLE = "Import Web Project into Enterprise Project";
	private static final int SELECTION_BUTTON_WIDTH = 92;
	private static final int SELECTION_BUTTON_HEIGHT = 25;
	
	/**
	 * Set at the end of addPages; doNotifyProjectsChanged checks it so that the public type parts
	 * exist before they are refilled, and addPages checks it is still false so the static pages
	 * are added only once.
	 */
	private boolean addedStaticPages = false;
	private final WebToEnterpriseImportProjectWizardContext context;
	/**
	 * Maps each merging part to the single page created for it, so a bundle part reused on a later
	 * refresh does not get a second page added.
	 */
	private final Map<IMergingSelectionPart, IWizardPage> wizardPageByMergingSelectionPart = Maps.newHashMap();
	/**
	 * One part per public type, created lazily on the first getUnchecked; whether its elements may
	 * be promoted comes from the helper's validation for that type. asMap() later sees only the
	 * parts already created.
	 */
	private final LoadingCache<Class<? extends IMFElement>, MergingElementsSelectionPart> mergingElementsSelectionParts = CacheBuilder
				.newBuilder()
				.build(new CacheLoader<Class<? extends IMFElement>, MergingElementsSelectionPart>() {
						@Override
						public MergingElementsSelectionPart load(Class<? extends IMFElement> publicType) throws Exception {
							final boolean canBePromoted = EnterpriseProjectWizardsHelper.getPromotingValidation(publicType).canBePromotedDuringImport;
							return new MergingElementsSelectionPart(canBePromoted, publicType);
						}
					});
	
	/**
	 * Bundle parts are keyed by position in the sorted list of conflicting bundle file names, not
	 * by file name. Nothing evicts them, so after a refresh with fewer conflicts the extra parts
	 * remain but are cleared.
	 */
	private final LoadingCache<Integer, MergingBundlesSelectionPart> mergingBundlesSelectionParts = CacheBuilder
				.newBuilder()
				.build(new CacheLoader<Integer, MergingBundlesSelectionPart>() {
						@Override
						public MergingBundlesSelectionPart load(Integer index) throws Exception {
							return new MergingBundlesSelectionPart();
						}
					});
	
	/**
	 * Assigned in addPages; doNotifyProjectsChanged dereferences it, so addPages must have run
	 * before any refresh.
	 */
	private Web2EPViewsWizardPart web2EPViewsWizardPart;
	
	public WebToEnterpriseImportProjectWizard() {
		super();
		setWindowTitle(WINDOW_TITLE);
		setNeedsProgressMonitor(true);
		// The context stores the chosen source and target projects, supplies the merging data for
		// every page and performs the import in performFinish.
		this.context = new WebToEnterpriseImportProjectWizardContext("Import into Enterprise Project");
	}

	/**
	 * Only a single selected element is considered; an empty, null or multiple selection leaves
	 * both projects unset.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		if (selection == null ||  selection.size() != 1)
			return;

		final Object firstElement = selection.getFirstElement();
		IProject selectedProject = null;
		// A working set counts only if it contains the project whose name equals the set name. For
		// example, set "shop" containing project "shop" selects "shop", while set "shop" holding
		// only "lib" selects nothing.
		if (firstElement instanceof IWorkingSet) {
			
			// WorkingSet has name of owner project
			final IWorkingSet workingSet = (IWorkingSet) firstElement;
			final IProject project = Workspaces.getRoot().getProject(workingSet.getName());
			for (final IAdaptable adaptable : workingSet.getElements()) {
				final IProject prj = adaptable == null? null : adaptable.getAdapter(IProject.class);
				if (prj != null && prj.equals(project)) {
					selectedProject = project;
					break;
				}
			}
		} else {
			final IResource res  = getSingleSelectedResource(selection);
			selectedProject = res == null? null : res.getProject();
		}
		if (selectedProject == null || !selectedProject.isAccessible())
			return;
		
		// A project with the web nature becomes the source; if it also has the enterprise nature
		// it becomes the target as well, and the search stops there.
		if (ProjectNatures.hasNature(selectedProject, "com.cyderex.ide.wrprojectnature")) {
			setSourceProject(selectedProject);
		}
		if (ProjectNatures.hasNature(selectedProject, "com.cyderex.ide.EnterpriseNature")) {
			setTargetProject(selectedProject);
			return;
		}
		// Model and module projects get no guessed target, so the wizard opens with the target
		// page empty.
		if (ProjectNatures.hasNature(selectedProject, "com.cyderex.ide.DataModelNature")
				|| ProjectNatures.hasNature(selectedProject, "com.cyderex.ide.WebModelNature")
				|| ProjectNatures.hasNature(selectedProject, "com.cyderex.ide.ModuleNature")) {
			return;
		}
		// Otherwise the target is preselected only when exactly one workspace project has the
		// enterprise nature. A second match clears the candidate and stops the loop, so two
		// enterprise projects leave the target unset.
		IProject enterpriseProject = null;
		for (final IProject prj : Workspaces.getRoot().getProjects()) {
			if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature")) {
				if (enterpriseProject != null) {
					enterpriseProject = null; // not unique
					break;
				}
				enterpriseProject = prj;
			}
		}
		if (enterpriseProject != null)
			setTargetProject(enterpriseProject);
	}
	
	void setSourceProject(IProject sourceProject) {
		this.context.setSourceProject(sourceProject);
	}

	void setTargetProject(IProject targetProject) {
		this.context.setTargetProject(targetProject);
	}

	/**
	 * Shows a busy cursor and runs the refresh through the wizard container on the UI thread
	 * without cancel support, or directly when there is no container. Errors are only logged, so a
	 * failed refresh leaves the pages with whatever input they had reached.
	 */
	private void notifyProjectsChanged() {
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {

			@Override
			public void run() {
				try {
					final IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {

						@Override
						public void run(IProgressMonitor monitor) {
							try {
								try {
									doNotifyProjectsChanged();
								} catch (final Throwable exception) {
									Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
								}
							} finally {
								try {
									monitor.done();
								} catch (final Throwable ex) {
								}
							}
						}};
				
					if (getContainer() != null) {
						getContainer().run(false, false, runnableWithProgress);
					} else {
						runnableWithProgress.run(null);
					}
				} catch (final Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		});
	}

	/**
	 * Needs both projects and the static pages. It loads the source web model and pushes the
	 * context's current merging data into the views part, each public type part and the bundle
	 * parts. It ends with a warning dialog listing referenced projects that are missing from the
	 * workspace.
	 */
	private void doNotifyProjectsChanged() {
		Preconditions.checkNotNull(context.getSourceProject());
		Preconditions.checkNotNull(context.getTargetProject());
		Preconditions.checkState(addedStaticPages);
		final IWebProject webProject = context.getSourceModelWithProgressBar();
		final String styleNatureId = CydeRexNatures.getSupportedStyleProjectNature(context.getSourceProject());
		final ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(context.getSourceProject());
		
		// update Web2EPViewsWizardPart
		final Collection<WebToEnterpriseImportProjectWizardContext.MergingDomainModel> mergingDataModels = context.getMergingDataModels();
		web2EPViewsWizardPart.setMergingDomainModels(mergingDataModels);
		web2EPViewsWizardPart.setWebModelProjectName(context.getWebModelProjectName());
		web2EPViewsWizardPart.setMergingViews(context.getMergingViews());
		
		// update public type pages
		for (final Map.Entry<Class<? extends IMFElement>, MergingElementsSelectionPart> entry : mergingElementsSelectionParts.asMap().entrySet()) {
			final Class<? extends IMFElement> publicType = entry.getKey();
			try {
				final MergingElementsSelectionPart part = entry.getValue();
				final Collection<MergingItems.AbstractMergingItem> input = context.getMergingItems(publicType);
				part.setInput(input);
			} catch (final Throwable e) {
				throw new RuntimeException("Cannot update wizard page for public type " + publicType, e);
			}
		}

		// reset BundleFilePages since they are created and displayed on demand
		try {
			for (final MergingBundlesSelectionPart part : mergingBundlesSelectionParts.asMap().values()) {
				part.setMessage(null);
				part.setInput(null);
			}
		} catch (final Throwable e) {
			throw new RuntimeException("Cannot reset wizard page for bundle files", e);
		}
		
		// prepare and update BundleFilePages
		final List<String> conflictingBundleFiles = Lists.newArrayList(context.getConflictingBundleFiles());
		// Sorting fixes which part index each file gets. For example, conflicts {"b.properties",
		// "a.properties"} give part 0 to "a.properties" and part 1 to "b.properties", every time.
		Collections.sort(conflictingBundleFiles);
		int index = 0;
		for(final String bundleFileName : conflictingBundleFiles) {
			try {
				// index is incremented right after the lookup, so page names and error messages
				// carry the 1-based number: part 0 gets page name "BundleFilePage#1".
				final MergingBundlesSelectionPart part = mergingBundlesSelectionParts.getUnchecked(index++);
				IWizardPage page = wizardPageByMergingSelectionPart.get(part);
				// The first time a part is used, its page is created and appended after all
				// earlier pages; later refreshes reuse the mapped page and only change its input.
				if (page == null) {
					try {
						page = MergingSelectionWizardPageFactory.INSTANCE.get(part, "BundleFilePage#" + index);
						Preconditions.checkNotNull(page);
						wizardPageByMergingSelectionPart.put(part, page);
						addPage(page);
					} catch (final Throwable e) {
						throw new RuntimeException("Cannot add wizard page for bundle file (" + index + ") " + bundleFileName, e);
					}
				}
				final Collection<WebToEnterpriseImportProjectWizardContext.MergingBundle> input = context.getMergingConflictingBundles(bundleFileName);
				part.setInput(input);
			} catch (final Throwable e) {
				throw new RuntimeException("Cannot update wizard page for bundle file (" + index + ") " + bundleFileName, e);
			}
		}
		
		
		// check if required external projects are missing, and in this case warn the user.
		final Set<String> requiredProjectNames = Sets.newHashSet();
		// A referenced project is skipped when its name is empty or it resolves as a unit project
		// for the source's components type or as a style project for its style nature. Every other
		// name is collected once and then checked for accessibility.
		for (final IReferencedProject referencedProject : webProject.getReferencedProjectList()) {
			final String prjName = referencedProject.valueOf("@name");
			if (
				Strings.isNullOrEmpty(prjName) || 
				UnitsPlugin.getUnitModel(componentsProjectType).getUnitProject(prjName, null) != null ||
				StylesPlugin.getStyleModel().getStyleProject(prjName, styleNatureId, null) != null) {
				continue;
			}
			requiredProjectNames.add(prjName);
		}
		final List<String> missingProjectNames = Lists.newArrayList();
		for (final String prjName : requiredProjectNames) {
			final IProject prj = Workspaces.getRoot().getProject(prjName);
			if (!prj.isAccessible()) {
				missingProjectNames.add(prjName);
			}
		}
		if (!missingProjectNames.isEmpty()) {
			// Sorted so the warning lists names in a stable alphabetical order.
			Collections.sort(missingProjectNames);
			String msg = "The following projects are not accessible: " + Joiner.on(", ").join(missingProjectNames) + ".\n";
			msg += "To avoid loss of information it is recommended you Cancel the current action and ";
			msg += "execute later the import making sure the missing projects are installed in the workspace.\n";
			MessageDialog.openWarning(getShell(), "Warning", msg);
		}
	}
	
	/**
	 * Page order drives navigation: the optional stop-editors page, web source page, enterprise
	 * target page, views page, then one page per type in PROMOTING_PUBLIC_TYPES order. Bundle
	 * pages are appended after these during later refreshes.
	 */
	public void addPages() {
		// Read once here; the source page uses the same value to decide whether to close editors.
		final boolean closeEditorsRequired = EnterpriseUI.closeEditorsRequired();
		if (closeEditorsRequired)
			addPage(new StopEditorsWizardPage());
		addPage(new AbstractProjectWizardPage("Web Project", "Choose a Web Project to import.", "Select project:") {
				// Editors are saved and closed only the first time this page is shown, which
				// follows Next on the stop-editors page when that page is present.
				private boolean hidden2shownDone = false;
				@Override
				protected void mouseDoubleClickPressed() {
					WebToEnterpriseImportProjectWizard.this.nextPressed();
				}
				@Override
				boolean isAvailable(IProject prj) {
					if (prj == null || !prj.isAccessible())
						return  false;
					return ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature");
				}
				@Override
				protected void notifySelecteProjectChanged(IProject selectedProject) {
					context.setSourceProject(selectedProject);
					// The page is complete only once the context holds a non-null source, so Next
					// stays disabled until a web project is chosen.
					setPageComplete(WebToEnterpriseImportProjectWizard.this.context.getSourceProject() != null);
				}
				@Override
				public void setVisible(boolean visible) {
					super.setVisible(visible);
					if (visible) {
						if (!hidden2shownDone) {
							hidden2shownDone = true;
							if (closeEditorsRequired)
								EnterpriseUI.saveAndCloseAllEditors();
						}
						
						// Re-syncs the list with the context on every show, so a project preset by
						// init appears selected.
						setSelectedProject(context.getSourceProject());
					}
				}
			});
		addPage(new AbstractProjectWizardPage("Enterprise Project", "Choose the target Enterprise Project.", "Select project:") {
				@Override
				protected void mouseDoubleClickPressed() {
					WebToEnterpriseImportProjectWizard.this.nextPressed();
				}
				@Override
				boolean isAvailable(IProject prj) {
					if (prj == null || !prj.isAccessible())
						return  false;
					return ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature");
				}
				@Override
				protected void notifySelecteProjectChanged(IProject selectedProject) {
					context.setTargetProject(selectedProject);
					setPageComplete(WebToEnterpriseImportProjectWizard.this.context.getTargetProject() != null);
				}
				@Override
				public void setVisible(boolean visible) {
					super.setVisible(visible);
					if (visible) {
						// Shows the target held by the context, including one preset by init.
						setSelectedProject(context.getTargetProject());
					}
				}
			});
		web2EPViewsWizardPart = new Web2EPViewsWizardPart();
			// Refreshing on each show means going back, changing a project and returning updates
			// all later merging pages from the context.
			final Web2EPViewsWizardPage web2EPViewsWizardPage = new Web2EPViewsWizardPage(web2EPViewsWizardPart) {
				@Override
				public void setVisible(boolean visible) {
					super.setVisible(visible);
					if (visible)
						WebToEnterpriseImportProjectWizard.this.notifyProjectsChanged();
				}
			};
		addPage(web2EPViewsWizardPage);
		// Fails if addPages runs a second time, which would otherwise add a duplicate set of
		// pages.
		Preconditions.checkState(!addedStaticPages);
		try {
			for (final Class<? extends IMFElement> publicType : EnterpriseProjectWizardsHelper.PROMOTING_PUBLIC_TYPES) {
				try {
					final MergingElementsSelectionPart part = mergingElementsSelectionParts.getUnchecked(publicType);
					Preconditions.checkNotNull(part);
					IWizardPage page = MergingSelectionWizardPageFactory.INSTANCE.get(part, "PublicTypePage#" + publicType);
					Preconditions.checkNotNull(page);
					wizardPageByMergingSelectionPart.put(part, page);
					addPage(page);
				} catch (final Throwable e) {
					throw new RuntimeException("Cannot add wizard page for public type " + publicType, e);
				}
			}
		} finally {
			addedStaticPages = true;
		}
	}

	/**
	 * Until both projects are chosen, navigation is the default. Afterwards, merging pages whose
	 * isRequired is false are passed over, walking back until a required page, a page of another
	 * kind, or null.
	 */
	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		IWizardPage page2 = super.getPreviousPage(page);
		if (context.getSourceProject() == null
				|| context.getTargetProject() == null)
			return page2;
		while(
				page2 instanceof MergingSelectionWizardPage 
				&& !((MergingSelectionWizardPage) page2).isRequired()) {
			page2 = super.getPreviousPage(page2);
		}
		return page2;
	}
	
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage page2 = super.getNextPage(page);
		if (context.getSourceProject() == null
				|| context.getTargetProject() == null)
			return page2;
		while(
				page2 instanceof MergingSelectionWizardPage 
				&& !((MergingSelectionWizardPage) page2).isRequired()) {
			page2 = super.getNextPage(page2);
		}
		return page2;
	}

	
	/**
	 * Returns false without a dialog for an empty collection. Otherwise the names are sorted and
	 * pluralised, so projects "b" and "a" give "Open the following projects ?\na, b"; the result
	 * is the user's answer.
	 */
	static final boolean askConfirmToOpenProjects(Collection<IProject> prjs) {
		if (prjs.isEmpty())
			return false;
		final List<String> names = Lists.newArrayList();
		for (final IProject prj : prjs) {
			names.add(prj.getName());
		}
		Collections.sort(names);
		return MessageDialog.openQuestion(Workbenches.getActiveShell(), "Open",
				"Open the following project" + (names.size() > 1? "s" : "") + " ?\n" + Joiner.on(", ").join(names));
	}

	/**
	 * Auto-building is switched off for the import and turned back on in the finally block only if
	 * it was on before, using a freshly read description. The context is disposed in the finally
	 * block on success and on failure alike.
	 */
	public boolean performFinish() {
		final long startTime = System.currentTimeMillis();
		if (WebToEnterpriseImportProjectWizardContext.DEBUG)
			System.out.println(this.getClass().getSimpleName() + " started");
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IWorkspaceDescription description = workspace.getDescription();
		final boolean wasAutoBuilding = description.isAutoBuilding();
		try {
			if (wasAutoBuilding) {
				// disable auto building
				description.setAutoBuilding(false);
				workspace.setDescription(description);
			}

			// Runs the import through the container and yields the web model project; a null
			// result is treated as a failure and lands in the catch block.
			final IProject webModelProject = context.execute(getContainer());
			Preconditions.checkNotNull(webModelProject);
		
			final Display display = getContainer().getCurrentPage().getControl().getDisplay();
			// The question about opening the model runs later on the UI thread, after
			// performFinish has returned; errors there are only logged.
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						if (askConfirmToOpenProjects(Sets.newHashSet(webModelProject))) {
							final IFile modelFile = webModelProject.getFile("Model.wr");
							MFUIPlugin.openFile(modelFile, true, display);
						}
					} catch (final Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
		} catch (final Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			try {
				ExceptionDialog.openException(getShell(),
					"Error",
					"Importing Web project " + (context.getSourceProject() == null? "-unknown-" : context.getSourceProject().getName()) + " into Enterprise project "
					+ (context.getTargetProject() == null? "-unknown-" : context.getTargetProject().getName()) + " failed.", exception);
				return false;
			} catch (final Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				return false;
			}
		} finally {
			if (WebToEnterpriseImportProjectWizardContext.DEBUG)
				System.out.println(this.getClass().getSimpleName() + "finished in " + (System.currentTimeMillis() - startTime));
			try {
				if (wasAutoBuilding) {
					// restore auto building
					final IWorkspaceDescription newDescription = workspace.getDescription();
					newDescription.setAutoBuilding(true);
					workspace.setDescription(newDescription);
				}
			} catch (final Throwable ex) {
				Logs.logError(ex, ex.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
			try {
				context.dispose();
			} catch (final Throwable ex) {
				Logs.logError(ex, ex.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	
		return true;
	}
	
	/**
	 * Adds a row to a parent that uses a GridLayout: a spacer that grabs the free width pushes
	 * "Select All" and "Deselect All" to the right. The buttons call function with true and false,
	 * and its return value is ignored.
	 */
	static void addSelectionButtons(Composite panel, final Function<Boolean, Boolean> function) {
		// create a panel with normal layout parameters
		final Composite buttonsPanel = new Composite(panel, SWT.NONE);
		
		buttonsPanel.setFont(buttonsPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(1, 1).applyTo(buttonsPanel);
		GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).spacing(6, 0).margins(0, 0).applyTo(
				buttonsPanel);
	
		{ // Add a spacer panel that forces the other controls to be to the right
			final Composite spacerPanel = new Composite(buttonsPanel, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(1, 1).hint(SWT.DEFAULT, 1)
					.applyTo(spacerPanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(
					spacerPanel);
		}
	
		final Button selectAllButton = new Button(buttonsPanel, SWT.PUSH);
		selectAllButton.setText("Select All");
		selectAllButton.setFont(selectAllButton.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(false, false).span(1, 1).hint(
				SELECTION_BUTTON_WIDTH, SELECTION_BUTTON_HEIGHT).applyTo(selectAllButton);
		selectAllButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(final SelectionEvent e) {
				function.apply(true);
			}
	
			// Default selection is handled exactly like a click.
			public void widgetDefaultSelected(final SelectionEvent e) {
				widgetSelected(e);
			}
		});
		
		final Button deselectAllButton = new Button(buttonsPanel, SWT.PUSH);
		deselectAllButton.setText("Deselect All");
		deselectAllButton.setFont(deselectAllButton.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(false, false).span(1, 1).hint(
				SELECTION_BUTTON_WIDTH, SELECTION_BUTTON_HEIGHT).applyTo(deselectAllButton);
		deselectAllButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(final SelectionEvent e) {
				function.apply(false);
			}
	
			public void widgetDefaultSelected(final SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	
	/**
	 * An informational page that is complete from the start, so Next is enabled at once; the
	 * actual closing happens when the source page is first shown.
	 */
	static final class StopEditorsWizardPage extends WizardPage {

		StopEditorsWizardPage() {
			super(StopEditorsWizardPage.class.getName(), "Closing open editors", null);
			setMessage("");
			setPageComplete(true);
		}

		@Override
		public void createControl(Composite parent) {
			setControl(doCreateControl(parent));
		}

		protected Control doCreateControl(Composite parent) {
			final Composite panel = new Composite(parent, SWT.NONE);
			panel.setFont(panel.getParent().getFont());
			GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
			GridLayoutFactory.swtDefaults().numColumns(2).applyTo(panel);
			{
				final Label iconLabel = new Label(panel, SWT.NONE);
				iconLabel.setImage(CommonImage.INFO.get());
				GridDataFactory.fillDefaults().grab(false, false).applyTo(iconLabel);
			}
			{
				final Label textLabel = new Label(panel, SWT.NONE);
				textLabel.setText("In order to improve performance, the currently open CydeRex editors need to be closed.\n" +
						"Click Next to close them.");
				GridDataFactory.fillDefaults().grab(true, false).applyTo(textLabel);
			}
			return panel;
		}
	}
}
