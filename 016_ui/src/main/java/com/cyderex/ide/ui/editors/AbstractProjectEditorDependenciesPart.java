/*
 * Shows a project's referenced projects as a tree grouped under category roots, and lets the user
 * add, remove and enable them. refreshControl builds a Content snapshot from the web project model
 * and the preference store, and swaps it into the TreeViewer only when it differs from the current
 * input. The add and remove paths collect project names and build a ReferencedProjectChangeCommand
 * through ReferencedProjectsHelper. They pass it to executeSaveAndReload, which runs it and can
 * then save, close and reopen the editor. Subclasses choose which natures, data service projects
 * and other projects are offered through three abstract hooks, consulted by Content,
 * DialogContent's source map and performAddButton.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.ElementListSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.TreeSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.graphics.OverlayedImageDescriptor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Editor section holding the dependencies tree, its toolbar toggle, the optional enable checkbox
 * and the Add/Remove buttons; fInput is the state the menu, button and dialog handlers read.
 */
abstract class AbstractProjectEditorDependenciesPart extends AbstractProjectEditorSubPart2 {
	
	/**
	 * Top-level tree nodes that group project names by kind; each constant carries the root's
	 * label, its icon and a sort category used by TREE_VIEWER_COMPARATOR.
	 */
	enum CustomRoot {
		
		STYLE_PROJECTS("Style Projects", createCustomRootImage(StylesImages.getDescriptor(StylesImages.Key.STYLE_OVR))),
		COMPONENTS_PROJECTS("Components Projects", createCustomRootImage(ComponentsImages.COMPONENTS_OVR.getDescriptor())),
		BPM_PROJECTS("BPMN Projects", createCustomRootImage(WebMLImages.BPM_OVR.getDescriptor())),
		DATA_SERVICE_PROJECTS("DataService Projects", createCustomRootImage(WebMLImages.DATASERVICE_PROJECT_NATURE_OVR.getDescriptor())),
		/**
		 * Unlike the other roots, this one uses the plain projects image with no overlay.
		 */
		OTHER_PROJECTS("Other Projects", WebMLImages.PROJECTS.get());
		
		public final String label;
		public final Image image;
		
		/**
		 * Derived from declaration order: STYLE_PROJECTS gets (0+1)*10 = 10, COMPONENTS_PROJECTS
		 * 20, BPM_PROJECTS 30, DATA_SERVICE_PROJECTS 40, OTHER_PROJECTS 50, so reordering the
		 * constants reorders the roots on screen.
		 */
		public final int category;

		private CustomRoot(String label, Image image) {
			this.label = label;
			// A null or empty label, or a null image, fails the check inside the enum constructor,
			// which surfaces as an ExceptionInInitializerError the first time the enum is used.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(label));
			this.image = image;
			Preconditions.checkNotNull(image);
			
			category = (ordinal() + 1) * 10;
		}
		
		/**
		 * Builds a 16x16 image from the generic projects icon with the given descriptor placed in
		 * slot 0 of a four-slot overlay array; the other three slots stay null. The Image is
		 * created once per constant when the enum initializes.
		 */
		private static final Image createCustomRootImage(ImageDescriptor ovrDescr) {
			ImageDescriptor descriptor = WebMLImages.PROJECTS.getDescriptor();
			ImageDescriptor[] descriptors = new ImageDescriptor[4];
			descriptors[0] = ovrDescr;
			return new OverlayedImageDescriptor(descriptor, descriptors, new Point(16, 16)).createImage();
		}
		
	}
	
	/**
	 * Project kind picked by a contextual add action; its label forms the menu text "Add <label>",
	 * and performAddButton compares it with the nature carried by a ProjectStatusWithNature to
	 * narrow the candidates.
	 */
	enum Nature {
		
		STYLE_PROJECT("Style Project"),
		COMPONENTS_PROJECT("Components Project"),
		BPM_PROJECT("BPMN Project"),
		DATA_SERVICE_PROJECT("DataService Project"),
		OTHER_PROJECT("Other Project");
		
		public final String label;

		private Nature(String label) {
			this.label = label;
		}
		
	}
	
	/**
	 * Suffix appended to the concrete class's simple name to form the preference key, so each
	 * subclass keeps its own setting; a subclass named MyPart would use the key
	 * "MyPart_SHOW_DEFAULT_PROJECTS".
	 */
	private static final String SHOW_DEFAULT_PROJECTS = "_SHOW_DEFAULT_PROJECTS";
	
	/**
	 * Shared by the main tree and the multi-selection add dialog: category roots sort by their
	 * category value and every other element falls into category 0, after which ViewerComparator
	 * orders siblings by their label text.
	 */
	private static final ViewerComparator TREE_VIEWER_COMPARATOR = new ViewerComparator() {
		
		public int category(Object element) {
			if (element instanceof CustomRoot) {
				return ((CustomRoot) element).category;
			}
			return 0;
		}

	};
	
	/**
	 * One label provider instance serves the tree, both add dialogs and the status lookup in
	 * performAddButton; project status comes from ProjectEditorReferencedProjectsHelper and the
	 * open image is the status's own image.
	 */
	private static final ProjectEditorReferencedProjectsHelper._LabelProvider TREE_LABEL_PROVIDER = new ProjectEditorReferencedProjectsHelper._LabelProvider() {

		@Override
		protected ProjectEditorReferencedProjectsHelper.ProjectStatus getProjectStatus(String prjName) {
			return ProjectEditorReferencedProjectsHelper.getProjectStatus(prjName);
		}

		@Override
		protected Image getOpenImage(String prjName, ProjectEditorReferencedProjectsHelper.ProjectStatus projectStatus) {
			return projectStatus.image;
		}

		// Tries the unit model of each ComponentsProjectType in turn; the first model that knows a
		// unit project with this name supplies its label, or its external name when the label is
		// null or empty. Names no model knows fall back to the inherited label.
		@Override
		protected String computeLabel(String element) {
			for (ComponentsProjectType type : ComponentsProjectType.values()) {
				IUnitProject prj = UnitsPlugin.getUnitModel(type).getUnitProject(element, null);
				if (prj != null) {
					String label = prj.getLabel();
					if (Strings.isNullOrEmpty(label)) {
						label = prj.getExternalName();
					}
					return label;
				}
			}
			return super.computeLabel(element);
		}
		
	};
	
	/**
	 * Any selection change re-evaluates which of Add and Remove are enabled through the inherited
	 * refreshButtons.
	 */
	private final ISelectionChangedListener fSelectionChangedListener = new ISelectionChangedListener() {
		
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			refreshButtons();
		}
		
	};
	
	/**
	 * Only category roots react to a double-click, via performDoubleClick; any Throwable is logged
	 * here so it is not passed back into the SWT event loop.
	 */
	private final IDoubleClickListener fDoubleClickListener = new IDoubleClickListener() {
		
		@Override
		public void doubleClick(DoubleClickEvent event) {
			try {
				Object selectedElement = Selections.getSingleElement(event.getSelection());
				performDoubleClick(selectedElement);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
		
	};
	
	/**
	 * Reacts to Delete only when no modifier is held (stateMask 0), so Shift+Delete or Ctrl+Delete
	 * are ignored; errors are logged rather than thrown.
	 */
	private final KeyAdapter fTreeKeyListener = new KeyAdapter() {
		
		@Override
		public void keyReleased(KeyEvent e) {
			try {
				if (e.keyCode == SWT.DEL && e.stateMask == 0) {
					performDeleteKeyReleased();
				}
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
		
	};

	/**
	 * Fixed at construction; when false, doCreateControl never creates fEnableButton, which then
	 * stays null and is skipped in refreshControl.
	 */
	private final boolean fShowEnableDependenciesButton;
	
	/**
	 * Created in fillToolBarManager; refreshControl calls setChecked on it when swapping input, so
	 * the toolbar must be filled before the first input swap.
	 */
	private ShowDefaultProjectsAction fShowDefaultProjectsAction;
	/**
	 * Copy of the show-default-projects preference taken at the last input swap.
	 */
	private boolean fShowDefaultProjects;
	private TreeViewer fTreeViewer;
	/**
	 * Current tree input, null until refreshControl first swaps one in; doRefreshButtons returns
	 * early while it is null, but buildContextMenu, performDoubleClick and performAddButton
	 * dereference it directly.
	 */
	private Content fInput;
	private Button fEnableButton;
	
	static final Image MISSING_IMAGE = WebMLImages.CLOSED_PROJECT_WITH_ERROR.get();
	static final Image CLOSED_IMAGE = WebMLImages.CLOSED_PROJECT_WITH_WARNING.get();
	
	// ******************** Initialization ********************

	public AbstractProjectEditorDependenciesPart(ProjectEditorMainPagePart mainPart, String description, boolean showEnableDependenciesButton) {
		// The section title is fixed to "Dependencies"; only the description varies by subclass.
		super(mainPart, "Dependencies", description);
		fShowEnableDependenciesButton = showEnableDependenciesButton;
	}
	
	@Override
	void doDispose() {
	}
	
	/**
	 * A refresh is needed when the event carries any IReferencedProject delta or a change to the
	 * enableProjectDependencies attribute; every other model change leaves the section alone.
	 */
	@Override
	boolean isAffected(@Nonnull MFElementChangedEvent event) {
		if (!event.getDeltas(IReferencedProject.class).isEmpty()) {
			return true;
		}
		if (!event.getDeltasByAttributeName("enableProjectDependencies").isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the show-default-projects checkbox after the inherited tool items; update(true) forces
	 * the toolbar to rebuild so the new item appears immediately.
	 */
	@Override
	protected void fillToolBarManager(ToolBarManager toolBarManager) {
		super.fillToolBarManager(toolBarManager);
		fShowDefaultProjectsAction = new ShowDefaultProjectsAction();
		fShowDefaultProjectsAction.setImageDescriptor(WebMLImages.REFERENCED_PROJECT.getDescriptor(null, null, WebMLImages.DEFAULT_PROJECT_OVR, null));
		toolBarManager.add(fShowDefaultProjectsAction);
		toolBarManager.update(true);
	}

	/**
	 * The key depends on getClass(), so it names the runtime subclass, not this abstract class.
	 */
	private String getShowDefaultProjectsPreferenceId() {
		return new StringBuilder(getClass().getSimpleName())
			.append(SHOW_DEFAULT_PROJECTS).toString();
	}

	// ******************** Interface ********************
	
	@Override
	protected boolean isExpandable() {
		return false;
	}
	
	@Override
	protected boolean isExpandedAsDefault() {
		return true;
	}
	
	@Override
	protected Boolean getForcedExpandableState() {
		return true;
	}

	/**
	 * Normalizes the selection to the category root it belongs to: a resource such as a process
	 * file becomes its project name, and a project name becomes its parent node. Right-clicking a
	 * style project name therefore offers "Add Style Project", the same as right-clicking the
	 * Style Projects root.
	 */
	@Override
	protected void buildContextMenu(IMenuManager manager) {
		CustomRoot customRoot = null;
		Object selectedObject = Selections.getSingleElement(fTreeViewer.getSelection());
		if (selectedObject instanceof IResource) {
			selectedObject = ((IResource) selectedObject).getProject().getName();
		}
		if (selectedObject instanceof String) {
			selectedObject = ((ITreeContentProvider) fTreeViewer.getContentProvider()).getParent(selectedObject);
		}
		if (selectedObject instanceof CustomRoot) {
			customRoot = (CustomRoot) selectedObject;
		}
		
		if (CustomRoot.STYLE_PROJECTS == customRoot) {
			manager.add(new AddContextualAction(Nature.STYLE_PROJECT, fInput.allReferencedProjectNames));
		} else if (CustomRoot.COMPONENTS_PROJECTS == customRoot) {
			manager.add(new AddContextualAction(Nature.COMPONENTS_PROJECT, fInput.allReferencedProjectNames));
		} else if (CustomRoot.BPM_PROJECTS == customRoot) {
			manager.add(new AddContextualAction(Nature.BPM_PROJECT, fInput.allReferencedProjectNames));
		} else if (CustomRoot.DATA_SERVICE_PROJECTS == customRoot) {
			// The data service add entry appears only while that root has no children, so this
			// path never adds a second data service project next to an existing one.
			if (!((ITreeContentProvider) fTreeViewer.getContentProvider()).hasChildren(customRoot)) {
				manager.add(new AddContextualAction(Nature.DATA_SERVICE_PROJECT, fInput.allReferencedProjectNames));
			}
		} else if (CustomRoot.OTHER_PROJECTS == customRoot) {
			manager.add(new AddContextualAction(Nature.OTHER_PROJECT, fInput.allReferencedProjectNames));
		} else if (fAddAction.isEnabled()) {
			manager.add(fAddAction);
		}
		
		// Remove is offered independently of the add entry, whenever doRefreshButtons left it
		// enabled.
		if (fRemoveAction.isEnabled()) {
			manager.add(fRemoveAction);
		}
	}

	@Override
	public Control doCreateControl(Composite parent) {
		// Created before the tree so the checkbox sits above it in the parent's grid.
		if (fShowEnableDependenciesButton) {
			fEnableButton = ProjectEditorMainPagePart.getFormToolkit().createButton(parent, "Enable Dependencies", SWT.CHECK);
			fEnableButton.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// The checkbox state is written back to the model at once; refreshControl
						// later re-reads the attribute to resync the checkbox and the section's
						// enablement.
						performEnableButton(fEnableButton.getSelection());
					} catch (Throwable exception) {
						Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
					}
				}
	
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
				
			});
			// The parent must use a GridLayout, otherwise this cast throws ClassCastException; the
			// checkbox spans all of its columns.
			int parentNumColumns = ((GridLayout) parent.getLayout()).numColumns;
			GridDataFactory.swtDefaults()
				.align(SWT.BEGINNING, SWT.FILL)
				.grab(true, false)
				.indent(3, 0)
				.span(parentNumColumns, 1)
				.applyTo(fEnableButton);
		}
		fTreeViewer = new TreeViewer(parent);
		// The provider reads the viewer's input on every call, so the Content swapped in by
		// refreshControl takes effect without replacing the provider.
		fTreeViewer.setContentProvider(new TreeContentProvider() {
			
			IContent getContent() {
				return (IContent) fTreeViewer.getInput();
			}
			
		});
		fTreeViewer.setLabelProvider(TREE_LABEL_PROVIDER);
		fTreeViewer.setComparator(TREE_VIEWER_COMPARATOR);
		fTreeViewer.addSelectionChangedListener(fSelectionChangedListener);
		// Every setInput shows all roots and their children fully expanded.
		fTreeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		fTreeViewer.addDoubleClickListener(fDoubleClickListener);
		Tree tree = fTreeViewer.getTree();
		// The key listener sits on the Tree widget itself, since the viewer has no key events of
		// its own.
		tree.addKeyListener(fTreeKeyListener);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);
		return tree;
	}

	/**
	 * Runs the command through the inherited execute first, then, only when the command reports
	 * that a save and reload is needed, asks Yes/No. Button index 0 is Yes; any other return code
	 * leaves the change applied but unsaved. On Yes it saves the model, closes the editor without
	 * a save prompt and reopens the model file; any failure is rethrown as a RuntimeException,
	 * which the calling listeners log.
	 */
	private void executeSaveAndReload(ReferencedProjectsHelper.ReferencedProjectChangeCommand command) {
		execute(command);
		
		IFile modelFile = getMainPart().getModelFile();
		String projectName = modelFile.getProject().getName();
		if (!command.requireSaveAndReload()) {
			return;
		}
		int rc = new MessageDialog(Workbenches.getActiveShell(), "Project Dependencies Changed", null, new StringBuilder()
			.append("Project dependencies are going to be changed.\n")
			.append(projectName).append(" must be saved and reloaded for changes to take effect.\n")
			.append("Save changes?").toString(), MessageDialog.INFORMATION, new String[] {
					IDialogConstants.YES_LABEL, 
					IDialogConstants.NO_LABEL
			}, 0).open();
		if (rc != 0) {
			return;
		}
		
		try {
			MFMultiEditor multiEditor = getMainPart().getGraphEditor().getMultiEditor();
			// The multi-editor's referenced-projects check is switched off before the save and
			// close, and this method does not switch it back on.
			multiEditor.setCheckReferencedProjectsEnabled(false);
			
			MFUIPlugin.saveProject(MFPlugin.getDefault().getModel(modelFile), modelFile, null);
			IWorkbenchPage workbenchPage = multiEditor.getSite().getWorkbenchWindow().getActivePage();
			// Passing false skips the editor's save prompt; the model was saved just above.
			workbenchPage.closeEditor(multiEditor, false);
			
			MFUIPlugin.openFile(modelFile, false, Displays.getDisplay());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds a toggle command for the root element, which must be an IWebProject or the cast
	 * throws ClassCastException, and routes it through the same save-and-reload path as add and
	 * remove.
	 */
	private void performEnableButton(boolean selection) {
		IMFElement element = getGraphEditorElement().getRootElement();
		ReferencedProjectsHelper.ReferencedProjectChangeCommand command = ReferencedProjectsHelper.createToggleReferencedProjectsCommand((IWebProject) element, selection);
		executeSaveAndReload(command);
	}

	/**
	 * Only category roots open an add action; project names and files are ignored. The data
	 * service root, like in buildContextMenu, opens one only while it has no children.
	 */
	private void performDoubleClick(Object selectedElement) {
		AddContextualAction action = null;
		if (CustomRoot.STYLE_PROJECTS == selectedElement) {
			action = new AddContextualAction(Nature.STYLE_PROJECT, fInput.allReferencedProjectNames);
		} else if (CustomRoot.COMPONENTS_PROJECTS == selectedElement) {
			action = new AddContextualAction(Nature.COMPONENTS_PROJECT, fInput.allReferencedProjectNames);
		} else if (CustomRoot.BPM_PROJECTS == selectedElement) {
			action = new AddContextualAction(Nature.BPM_PROJECT, fInput.allReferencedProjectNames);
		} else if (CustomRoot.DATA_SERVICE_PROJECTS == selectedElement) {
			if (!((ITreeContentProvider) fTreeViewer.getContentProvider()).hasChildren(selectedElement)) {
				action = new AddContextualAction(Nature.DATA_SERVICE_PROJECT, fInput.allReferencedProjectNames);
			}
		} else if (CustomRoot.OTHER_PROJECTS == selectedElement) {
			action = new AddContextualAction(Nature.OTHER_PROJECT, fInput.allReferencedProjectNames);
		}
		
		if (action != null) {
			action.run();
		}
	}

	/**
	 * Rebuilds a Content snapshot on every call and compares it with the current input through
	 * Content.equals; when they are equal the method returns early, but the finally block still
	 * refreshes the viewer and resyncs the enable state. Changing only enableProjectDependencies,
	 * for example, touches nothing but the finally block.
	 */
	@Override
	void refreshControl() {
		try {
			boolean showDefaultProjects = WRUIPlugin.getDefault().getPreferenceStore().getBoolean(getShowDefaultProjectsPreferenceId());
			IWebProject webProject = (IWebProject) getGraphEditorElement().getRootElement();
			Content newInput = new Content(webProject, showDefaultProjects, this);
			if (fInput != null && fInput.equals(newInput)) {
				return;
			}
			
			// Update 
			fShowDefaultProjects = showDefaultProjects;
			fShowDefaultProjectsAction.setChecked(fShowDefaultProjects);
			fInput = newInput;
			fTreeViewer.setInput(fInput);
		} finally {
			fTreeViewer.refresh();
			
			// The section counts as enabled only when the attribute reads exactly "true"; an
			// absent value or any other text disables it.
			boolean flag = "true".equals(getGraphEditorElement().valueOf("@enableProjectDependencies"));
			if (fEnableButton != null) {
				fEnableButton.setSelection(flag);
			}
			// setEnabled runs only when the state actually changes.
			if (isEnabled() != flag) {
				setEnabled(flag);
			}
		}
	}
	
	/**
	 * Add is always enabled once an input exists. Remove needs a non-empty selection containing no
	 * category root and no implicit project name; selecting one user project together with an
	 * implicit default project disables Remove for the whole selection.
	 */
	@Override
	protected void doRefreshButtons() {
		if (fInput == null) {
			return;
		}
		
		fAddAction.setEnabled(true);
		getButtonById("ADD_BUTTON_ID").setEnabled(fAddAction.isEnabled());
		
		IStructuredSelection selection = Selections.toStructuredSelection(fTreeViewer.getSelection());
		boolean canRemove = !selection.isEmpty();
		if (canRemove) {
			// Cannot remove implicit projects
			Set<String> allImplicitProjects = Sets.newHashSet();
			allImplicitProjects.addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
			allImplicitProjects.addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
			allImplicitProjects.addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
			allImplicitProjects.addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
			allImplicitProjects.addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER.get());
			for (Object obj : selection.toArray()) {
				// Resources such as process files do not block removal; only roots and implicit
				// names do.
				if (obj instanceof CustomRoot || allImplicitProjects.contains(obj)) {
					canRemove = false;
					break;
				}
			}
		}
		fRemoveAction.setEnabled(canRemove);
		getButtonById("REMOVE_BUTTON_ID").setEnabled(fRemoveAction.isEnabled());
	}
	
	/**
	 * Both buttons log any Throwable from their handlers; Enter (default selection) behaves like a
	 * click.
	 */
	@Override
	protected void addButtons(Composite buttonsPanel) {
		createAddButton(buttonsPanel, null).addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					performAddButton();
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
		});
		createRemoveButton(buttonsPanel, null).addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					performRemoveButton();
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
		});
		// Empty label that grabs the spare horizontal space in the buttons panel.
		GridDataFactory.fillDefaults().grab(true, false).applyTo(new Label(buttonsPanel, SWT.NONE));
	}
	
	@Override
	protected void performAddButton() throws Throwable {
		// A null nature means no nature filter, so every supported kind of candidate is offered.
		performAddButton(null);
	}
	
	/**
	 * Collects candidate names for each supported nature, drops those already referenced, and
	 * moves closed, unknown or wrong-nature projects into namesToPreserve. It then lets the user
	 * pick in a flat list or a grouped tree. The command it builds receives the existing
	 * references plus the picked names, not just the additions.
	 */
	private void performAddButton(Nature nature) throws Throwable {
		IWebProject webProject = (IWebProject) getGraphEditorElement().getRootElement();
		
		List<String> names = Lists.newArrayList();
		Set<String> namesToPreserve = Sets.newHashSet();
		
		Set<String> allNames = Sets.newHashSet();
		if (supportProjectNature("com.cyderex.ide.styles.wrstylenature")) {
			allNames.addAll(ProjectEditorReferencedProjectsHelper.WEB_STYLE_PROJECTS_SUPPLIER_OLD.get());
		}
		if (supportProjectNature("com.cyderex.ide.styles.webstylenature")) {
			allNames.addAll(ProjectEditorReferencedProjectsHelper.WEB_STYLE_PROJECTS_SUPPLIER.get());
		}
		if (supportProjectNature("com.cyderex.ide.styles.mobilestylenature")) {
			allNames.addAll(ProjectEditorReferencedProjectsHelper.MOBILE_STYLE_PROJECTS_SUPPLIER.get());
		}
		if (supportProjectNature("com.cyderex.ide.units.wrunitsnature")) {
			allNames.addAll(ProjectEditorReferencedProjectsHelper.WEB_COMPONENTS_PROJECTS_SUPPLIER_OLD.get());
		}
		if (supportProjectNature("com.cyderex.ide.units.webcomponentsnature")) {
			allNames.addAll(ProjectEditorReferencedProjectsHelper.WEB_COMPONENTS_PROJECTS_SUPPLIER.get());
		}
		if (supportProjectNature("com.cyderex.ide.units.mobilecomponentsnature")) {
			allNames.addAll(ProjectEditorReferencedProjectsHelper.MOBILE_COMPONENTS_PROJECTS_SUPPLIER.get());
		}
		if (supportProjectNature("com.cyderex.bpm.businessmodelingnature")) {
			allNames.addAll(ProjectEditorReferencedProjectsHelper.BPM_PROJECTS_SUPPLIER.get());
		}
		// Data service candidates are gathered only while the tree's data service root is empty,
		// matching the single-project rule in buildContextMenu.
		if (supportDataServiceProjects() && !((ITreeContentProvider) fTreeViewer.getContentProvider()).hasChildren(CustomRoot.DATA_SERVICE_PROJECTS)) {
			allNames.addAll(ProjectEditorReferencedProjectsHelper.getDataServerProjectNamesByNature("com.cyderex.ide.DataServiceNature"));
		}
		if (supportOtherProjects()) {
			allNames.addAll(ProjectEditorReferencedProjectsHelper.OTHER_PROJECTS_SUPPLIER.get());
		}
		// allReferencedProjectNames also holds the implicit projects of supported natures, so
		// those are never offered.
		allNames.removeAll(fInput.allReferencedProjectNames);
		for (Iterator<String> i = allNames.iterator(); i.hasNext(); ) {
			String prjName = i.next();
			ProjectEditorReferencedProjectsHelper.ProjectStatus prjStatus = TREE_LABEL_PROVIDER.getProjectStatus(prjName);
			// A name is kept out of the dialog when its status is null or not open; with a nature
			// given, an open project whose status carries a different nature is also kept out.
			// Example: adding a Style Project skips an open BPMN project. Statuses that carry no
			// nature stay as candidates.
			boolean toPreserve = (prjStatus == null || !prjStatus.isOpen);
			if (nature != null && !toPreserve) {
				if (prjStatus instanceof ProjectEditorReferencedProjectsHelper.ProjectStatusWithNature) {
					if (nature != ((ProjectEditorReferencedProjectsHelper.ProjectStatusWithNature) prjStatus).nature) {
						toPreserve = true;
					}
				}
			}
			if (toPreserve) {
				// Names set aside here are handed on to createSetReferencedProjects with the
				// command.
				namesToPreserve.add(prjName);
				i.remove();
			}
		}
		// Nothing left to pick: the user gets an information dialog and no command is built.
		if (allNames.isEmpty()) {
			MessageDialog.openInformation(Workbenches.getActiveShell(), getTitle(), "No available projects.");
			return;
		}
		
		names.addAll(allNames);
		Collections.sort(names);
		
		// Stays true when every non-empty collection in allWRProjectNamesByNatureIds is under the
		// data service nature, including the case where all are empty. The map holds every known
		// name, not only the filtered candidates, and it has no entries for other projects.
		boolean onlySingleDataServiceProject = true;
		
		for (Map.Entry<String, Collection<String>> entry : fInput.allWRProjectNamesByNatureIds.entrySet()) {
			if (!entry.getValue().isEmpty() && !("com.cyderex.ide.DataServiceNature".equals(entry.getKey()))) {
				onlySingleDataServiceProject = false;
				break;
			}
		}
		
		SelectionDialog dialog;
		if (onlySingleDataServiceProject) {
			// Use a flat single-selection list when only data service projects are available
			dialog = new ElementListSelectionDialogBuilder()
				.shell(Workbenches.getActiveShell())
				.title(getTitle())
				.items(names)
				.message(new StringBuilder()
						.append("Select a ")
						.append(CydeRexNatures.getProjectNatureLabel("com.cyderex.ide.DataServiceNature"))
						.append(":").toString())
				.labelProvider(TREE_LABEL_PROVIDER)
				.singleSelection()
				.build();	
		} else {
			// Grouped tree over the candidate names; the validator accepts only candidate names,
			// so a selection containing a category root cannot be confirmed.
			DialogContent dialogContent = new DialogContent(names, fInput.allWRProjectNamesByNatureIds);
			dialog = new TreeSelectionDialogBuilder()
				.shell(Workbenches.getActiveShell())
				.title(getTitle())
				.message("Select one or more projects:")
				.contentProvider(new TreeContentProvider() {
					@Override
					IContent getContent() {
						return dialogContent;
					}
				})
				.labelProvider(TREE_LABEL_PROVIDER)
				.root(dialogContent)
				.multiSelection()
				.validator(dialogContent.validator)
				.autoExpandLevel(AbstractTreeViewer.ALL_LEVELS)
				.comparator(TREE_VIEWER_COMPARATOR)
				.build();	
		}
		
		// Hides the dialog's help button.
		dialog.setHelpAvailable(false);
		if (dialog.open() != Window.OK) {
			return;
		}
		
		// Starts from every reference already in the model so the command receives the full
		// desired set.
		Collection<ReferencedProjectsHelper.ProjectInfo> projectInfoSet = Sets.newHashSet();
		for (IReferencedProject refPrj : webProject.getReferencedProjectList()) {
			String prjName = refPrj.valueOf("@name");
			String prjNatureId = refPrj.valueOf("@natureId");
			projectInfoSet.add(new ReferencedProjectsHelper.ProjectInfo(prjName, prjNatureId));
		}
		// Each result is a project name: the flat list is built from names, and the tree validator
		// rejects anything that is not a candidate name.
		for (Object obj : dialog.getResult()) {
			String prjName = (String) obj;
			String prjNatureId = null;
			// The nature id comes from whichever collection contains the name; with several
			// matches the last one in the map's iteration order wins, and a name found in no
			// collection gets a null nature id.
			for (Map.Entry<String, Collection<String>> entry : fInput.allWRProjectNamesByNatureIds.entrySet()) {
				if (entry.getValue().contains(prjName)) {
					prjNatureId = entry.getKey();
				}
			}
			projectInfoSet.add(new ReferencedProjectsHelper.ProjectInfo(prjName, prjNatureId));
		}
		
		ReferencedProjectsHelper.ReferencedProjectChangeCommand command = ReferencedProjectsHelper.createSetReferencedProjects(webProject, projectInfoSet, namesToPreserve, null);
		executeSaveAndReload(command);
	}
	
	/**
	 * Decides whether the Data Service Projects root and data service candidates appear, both in
	 * Content and in performAddButton.
	 */
	protected abstract boolean supportDataServiceProjects();
	
	/**
	 * Asked with one nature id at a time; gates the candidate suppliers, the implicit projects
	 * counted as referenced, and the Style, Components and BPMN roots.
	 */
	protected abstract boolean supportProjectNature(String natureId);
	
	/**
	 * Decides whether the Other Projects root and the other-project candidates appear.
	 */
	protected abstract boolean supportOtherProjects();
	
	/**
	 * The Delete key follows the same rule as the Remove button, so pressing it on a root or an
	 * implicit project does nothing.
	 */
	private void performDeleteKeyReleased() throws Throwable {
		if (!fRemoveAction.isEnabled()) {
			return;
		}
		performRemoveButton();
	}

	@Override
	protected final void performRemoveButton() throws Throwable {
		Set<String> selectedNames = Sets.newHashSet();
		for (Object selectedObj : Selections.toStructuredSelection(fTreeViewer.getSelection()).toArray()) {
			if (selectedObj != null) {
				if (selectedObj instanceof String) {
					selectedNames.add((String) selectedObj);
				} else if (selectedObj instanceof IResource) {
					selectedNames.add(((IResource) selectedObj).getProject().getName());
				}
			}
		}
		// Cannot remove implicit projects
		selectedNames.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
		selectedNames.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
		selectedNames.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
		selectedNames.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
		selectedNames.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER.get());
		// An empty set here, for example when only implicit projects were selected, ends the
		// action silently.
		if (selectedNames.isEmpty()) {
			return;
		}
		
		List<IReferencedProject> elementsToRemove = Lists.newArrayList();
		IWebProject webProject = (IWebProject) getGraphEditorElement().getRootElement();
		for (IReferencedProject refPrj : webProject.getReferencedProjectList()) {
			String prjName = refPrj.valueOf("@name");
			if (selectedNames.contains(prjName)) {
				elementsToRemove.add(refPrj);
			}
		}
		if (elementsToRemove.isEmpty()){
			return;
		}
		if (!aboutToRemove(elementsToRemove)) {
			return;
		}
		ReferencedProjectsHelper.ReferencedProjectChangeCommand command = ReferencedProjectsHelper.createDeleteReferencedProjectsCommand(webProject, elementsToRemove);
		executeSaveAndReload(command);
	}
	
	/**
	 * Override to perform any additional check before removing any project
	 */
	protected boolean aboutToRemove(List<IReferencedProject> elementsToRemove) {
		// Returning false cancels the removal before any command is created or executed.
		return true;
	}
	
	// ******************** Inner Types ********************
	
	private static abstract class TreeContentProvider implements ITreeContentProvider {

		/**
		 * Adapts an IContent to JFace: getElements delegates to getChildren, so the input object
		 * itself acts as the invisible root, and hasChildren computes the children, which the
		 * content caches.
		 */
		abstract IContent getContent();
		
		@Override
		public void dispose() {
		}
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		
		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}
		
		@Override
		public boolean hasChildren(Object element) {
			Object[] children = getChildren(element);
			// A null or empty array both count as no children.
			if (children == null || children.length <= 0) {
				return false;
			}
			return true;
		}
		
		@Override
		public Object[] getChildren(Object parentElement) {
			return getContent().getChildren(parentElement);
		}
		
		@Override
		public Object getParent(Object element) {
			return getContent().getParent(element);
		}
		
	};
	
	/**
	 * Minimal tree model shared by the main tree and the add dialog; parents are looked up from a
	 * map filled as children are computed.
	 */
	public interface IContent {
		
		Object[] getChildren(Object element);
		
		Object getParent(Object element);

	}
	
	/**
	 * Tree for the add dialog: top-level nodes are the roots that still have candidates, and under
	 * them the candidate names grouped by nature. The whole tree is loaded in the constructor so
	 * getParent is complete before the dialog asks for it.
	 */
	private static final class DialogContent implements IContent {
		
		/**
		 * Own copy of the candidate names; it filters children and decides what the validator
		 * accepts.
		 */
		final Collection<String> fNames;
		
		private final Map<String, Collection<String>> fAllWRProjectNamesByNatureIds;
		
		/**
		 * Filled as a side effect of loading children: each child records the first parent that
		 * produced it.
		 */
		final Map<Object, Object> parentsMap = Maps.newHashMap();

		private final ISelectionStatusValidator validator = new ISelectionStatusValidator() {
			
			// Status returned for a valid selection; its plugin id is "unknown" and its message
			// empty.
			private final IStatus OK_STATUS = new Status(IStatus.OK, "unknown", IStatus.OK, "", null);
			
			@Override
			public IStatus validate(Object[] selection) {
				// An empty selection, or any element outside fNames such as a category root, fails
				// validation and keeps OK disabled.
				if (selection == null || selection.length <= 0) {
					return Statuses.toOkErrorStatus(false);
				}
				
				for (Object obj : selection) {
					if (!fNames.contains(obj)) {
						return Statuses.toOkErrorStatus(false);
					}
				}
				return OK_STATUS;
			}
			
		};
		
		/**
		 * Unbounded Guava cache, so each parent's children are computed once and parentsMap is
		 * written once per parent; a null result is replaced by an empty array because a
		 * LoadingCache rejects null values.
		 */
		private final LoadingCache<Object, Object[]> childrenCache = CacheBuilder.newBuilder().build(new CacheLoader<Object, Object[]>() {

			@Override
			public Object[] load(Object parent) throws Exception {
				Object[] children = computeChildrenFor(parent);
				if (children == null) {
					children = new Object[0];
				}
				Set<Object> childrenToRemove = null;
				for (Object child : children) {
					// A child that already has a parent is logged and dropped, so a name produced
					// under two roots appears only under the root loaded first.
					if (parentsMap.containsKey(child)) {
						Logs.logError("Unexpected error processing child " + child, WRUIPlugin.getDefault().getBundle());
						if (childrenToRemove == null) {
							childrenToRemove = Sets.newHashSet();
						}
						childrenToRemove.add(child);
					} else {
						parentsMap.put(child, parent);
					}
				}
				if (childrenToRemove != null && !childrenToRemove.isEmpty()) {
					List<Object> list = Lists.newArrayList(children);
					list.removeAll(childrenToRemove);
					children = list.toArray();
				}
				return children;
			}
			
		});
		
		DialogContent(Collection<String> names, Map<String, Collection<String>> allWRProjectNamesByNatureIds) {
			Preconditions.checkNotNull(names);
			fNames = Sets.newHashSet(names);
			Preconditions.checkNotNull(allWRProjectNamesByNatureIds);
			fAllWRProjectNamesByNatureIds = allWRProjectNamesByNatureIds;
			// Walks the whole tree from this object; the visited check throws
			// IllegalStateException if any element is reached twice.
			load(this, Sets.newHashSet());
		}

		/**
		 * At the top level a root is kept only when its own children are non-empty; getChildren
		 * goes through the cache, so each root's names are loaded and given parents before the top
		 * level itself is cached.
		 */
		protected Object[] computeChildrenFor(Object parent) {
			List<Object> children = Lists.newArrayList();
			if (parent instanceof DialogContent) {
				Preconditions.checkState(parent == this);
				for (CustomRoot child : CustomRoot.values()) {
					Object[] subChildren = getChildren(child);
					if (subChildren != null && subChildren.length > 0) {
						children.add(child);
					}
				}
			} else if (parent == CustomRoot.STYLE_PROJECTS) {
				// Style candidates are the union of the three style natures minus their implicit
				// sets; get never returns null here because Content seeds a collection for each of
				// these nature ids.
				children.addAll(fAllWRProjectNamesByNatureIds.get("com.cyderex.ide.styles.wrstylenature"));
				children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
				children.addAll(fAllWRProjectNamesByNatureIds.get("com.cyderex.ide.styles.webstylenature"));
				children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
				children.addAll(fAllWRProjectNamesByNatureIds.get("com.cyderex.ide.styles.mobilestylenature"));
				children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
			} else if (parent == CustomRoot.COMPONENTS_PROJECTS) {
				children.addAll(fAllWRProjectNamesByNatureIds.get("com.cyderex.ide.units.wrunitsnature"));
				children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
				children.addAll(fAllWRProjectNamesByNatureIds.get("com.cyderex.ide.units.mobilecomponentsnature"));
				children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER.get());
				children.addAll(fAllWRProjectNamesByNatureIds.get("com.cyderex.ide.units.webcomponentsnature"));
				children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER.get());
			} else if (parent == CustomRoot.BPM_PROJECTS) {
				children.addAll(fAllWRProjectNamesByNatureIds.get("com.cyderex.bpm.businessmodelingnature"));
			} else if (parent == CustomRoot.DATA_SERVICE_PROJECTS) {
				children.addAll(fAllWRProjectNamesByNatureIds.get("com.cyderex.ide.DataServiceNature"));
			} else if (parent == CustomRoot.OTHER_PROJECTS) {
				// Other-project candidates come from the supplier, not from the nature map.
				children.addAll(ProjectEditorReferencedProjectsHelper.OTHER_PROJECTS_SUPPLIER.get());
			}
			
			// Drops names that are not candidates, such as already referenced or set-aside
			// projects; a root left with no names is then omitted at the top level.
			for (Iterator<Object> i = children.iterator(); i.hasNext(); ) {
				Object child = i.next();
				if (child instanceof String) {
					if (!fNames.contains(child)) {
						i.remove();
					}
				}
			}
			return children.toArray();
		}
		
		private void load(Object element, Set<Object> visitedElements) {
			Preconditions.checkState(!visitedElements.contains(element), "Element already visited");
			visitedElements.add(element);
			for (Object child : getChildren(element)) {
				load(child, visitedElements);
			}
		}
		
		@Override
		public final Object[] getChildren(Object element) {
			return childrenCache.getUnchecked(element);
		}
		
		@Override
		public final Object getParent(Object element) {
			return parentsMap.get(element);
		}
		
		@Override
		public int hashCode() {
			// All instances share one hash code, which stays consistent with equals.
			return DialogContent.class.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			// Two dialog trees are equal when their candidate names and their parent maps match.
			if (!(obj instanceof DialogContent)) {
				return false;
			}
			
			DialogContent other = (DialogContent) obj;
			if (!other.fNames.equals(fNames)) {
				return false;
			}
			if (!other.parentsMap.equals(parentsMap)) {
				return false;
			}
			return true;
		}

	}
	
	/**
	 * Snapshot of the web project's references, built at construction from the model and the
	 * subclass hooks. It holds references grouped by nature, including implicit projects for
	 * supported natures, every known name per nature, and the set of referenced names. Children
	 * and parents are computed through the same caching scheme as DialogContent.
	 */
	public static final class Content implements IContent {
		
		private final boolean fShowDefaultProjects;
		
		private final IWebProject fWebProject;
		/**
		 * Project of the model file behind the web project; one of the fields equals compares.
		 */
		private final IProject project;
		
		/**
		 * Filled as children are computed, with the same first-parent-wins rule as DialogContent.
		 */
		final Map<Object, Object> parentsMap = Maps.newHashMap();
		
		private final AbstractProjectEditorDependenciesPart fPart;
		private final LoadingCache<Object, Object[]> childrenCache = CacheBuilder.newBuilder().build(new CacheLoader<Object, Object[]>() {

			@Override
			public Object[] load(Object parent) throws Exception {
				Object[] children = computeChildrenFor(parent);
				if (children == null) {
					children = new Object[0];
				}
				Set<Object> childrenToRemove = null;
				for (Object child : children) {
					if (parentsMap.containsKey(child)) {
						Logs.logError("Unexpected error processing child " + child, WRUIPlugin.getDefault().getBundle());
						if (childrenToRemove == null) {
							childrenToRemove = Sets.newHashSet();
						}
						childrenToRemove.add(child);
					} else {
						parentsMap.put(child, parent);
					}
				}
				if (childrenToRemove != null && !childrenToRemove.isEmpty()) {
					List<Object> list = Lists.newArrayList(children);
					list.removeAll(childrenToRemove);
					children = list.toArray();
				}
				return children;
			}
			
		});
		
		/**
		 * A HashMultimap, so the same name under the same nature id is kept once.
		 */
		final SetMultimap<String, String> referencedProjectNamesByNatureIds = HashMultimap.create();
		
		/**
		 * Includes implicit projects of supported natures; performAddButton removes these names
		 * from the candidates.
		 */
		final Set<String> allReferencedProjectNames;
		/**
		 * The map is an unmodifiable view, but its value collections are plain HashSets.
		 */
		final Map<String, Collection<String>> allWRProjectNamesByNatureIds;
		
		Content(IWebProject webProject, boolean showDefaultProjects, AbstractProjectEditorDependenciesPart part) {
			fWebProject = Preconditions.checkNotNull(webProject);
			project = MFPlugin.getDefault().getFile(webProject).getProject();
			Preconditions.checkNotNull(project);
			fShowDefaultProjects = showDefaultProjects;
			fPart = Preconditions.checkNotNull(part);
			
			Map<String, Collection<String>> allWRProjectNamesByNatureIdsTemp = Maps.newHashMap();
			// Seeds an empty set for each of these nature ids and for the data service nature
			// below, so the later get(...).addAll calls and DialogContent's lookups never see null
			// for them.
			for (String natureId : new String[] {
				"com.cyderex.ide.styles.wrstylenature",
				"com.cyderex.ide.styles.webstylenature",
				"com.cyderex.ide.styles.mobilestylenature",
				"com.cyderex.ide.units.wrunitsnature",
				"com.cyderex.ide.units.webcomponentsnature",
				"com.cyderex.ide.units.mobilecomponentsnature",
				"com.cyderex.bpm.businessmodelingnature"
			}) {
				Collection<String> set = Sets.newHashSet();
				allWRProjectNamesByNatureIdsTemp.put(natureId, set);
			}
			allWRProjectNamesByNatureIdsTemp.put("com.cyderex.ide.DataServiceNature", new HashSet<String>());
			
			for (IReferencedProject refPrj : fWebProject.getReferencedProjectList()) {
				String natureId = refPrj.valueOf("@natureId");
				String name = refPrj.valueOf("@name");
				referencedProjectNamesByNatureIds.put(natureId, name);
				
				// References whose nature id was not seeded get their own set on demand.
				Collection<String> set = allWRProjectNamesByNatureIdsTemp.get(natureId);
				if (set == null) {
					set = Sets.newHashSet();
					allWRProjectNamesByNatureIdsTemp.put(natureId, set);
				}
				set.add(name);
				
			}
			
			// For each supported nature, its implicit projects count as referenced, and the known
			// names gain those implicit projects plus the workspace candidates from the nature's
			// supplier.
			if (fPart.supportProjectNature("com.cyderex.ide.styles.wrstylenature")) {
				referencedProjectNamesByNatureIds.putAll("com.cyderex.ide.styles.wrstylenature", ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.styles.wrstylenature").addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.styles.wrstylenature").addAll(ProjectEditorReferencedProjectsHelper.WEB_STYLE_PROJECTS_SUPPLIER_OLD.get());
			}
			
			if (fPart.supportProjectNature("com.cyderex.ide.styles.webstylenature")) {
				referencedProjectNamesByNatureIds.putAll("com.cyderex.ide.styles.webstylenature", ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.styles.webstylenature").addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.styles.webstylenature").addAll(ProjectEditorReferencedProjectsHelper.WEB_STYLE_PROJECTS_SUPPLIER.get());
			}
			
			if (fPart.supportProjectNature("com.cyderex.ide.styles.mobilestylenature")) {
				referencedProjectNamesByNatureIds.putAll("com.cyderex.ide.styles.mobilestylenature", ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.styles.mobilestylenature").addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.styles.mobilestylenature").addAll(ProjectEditorReferencedProjectsHelper.MOBILE_STYLE_PROJECTS_SUPPLIER.get());
			}
			
			if (fPart.supportProjectNature("com.cyderex.ide.units.wrunitsnature")) {
				referencedProjectNamesByNatureIds.putAll("com.cyderex.ide.units.wrunitsnature",	ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.units.wrunitsnature").addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.units.wrunitsnature").addAll(ProjectEditorReferencedProjectsHelper.WEB_COMPONENTS_PROJECTS_SUPPLIER_OLD.get());
			}
			
			if (fPart.supportProjectNature("com.cyderex.ide.units.webcomponentsnature")) {
				referencedProjectNamesByNatureIds.putAll("com.cyderex.ide.units.webcomponentsnature", ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.units.webcomponentsnature").addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.units.webcomponentsnature").addAll(ProjectEditorReferencedProjectsHelper.WEB_COMPONENTS_PROJECTS_SUPPLIER.get());
			}
			
			if (fPart.supportProjectNature("com.cyderex.ide.units.mobilecomponentsnature")) {
				referencedProjectNamesByNatureIds.putAll("com.cyderex.ide.units.mobilecomponentsnature", ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.units.mobilecomponentsnature").addAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER.get());
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.units.mobilecomponentsnature").addAll(ProjectEditorReferencedProjectsHelper.MOBILE_COMPONENTS_PROJECTS_SUPPLIER.get());
			}
			
			// The BPMN nature has no implicit projects here; only workspace candidates are added.
			if (fPart.supportProjectNature("com.cyderex.bpm.businessmodelingnature")) {
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.bpm.businessmodelingnature").addAll(ProjectEditorReferencedProjectsHelper.BPM_PROJECTS_SUPPLIER.get());
			}
			
			if (fPart.supportDataServiceProjects()) {
				allWRProjectNamesByNatureIdsTemp.get("com.cyderex.ide.DataServiceNature").addAll(ProjectEditorReferencedProjectsHelper.getDataServerProjectNamesByNature("com.cyderex.ide.DataServiceNature"));
			}
			
			allWRProjectNamesByNatureIds = Collections.unmodifiableMap(allWRProjectNamesByNatureIdsTemp);
			
			// Union of every referenced name across nature ids, implicit ones included.
			Set<String> names = Sets.newHashSet(referencedProjectNamesByNatureIds.values());
			allReferencedProjectNames = Collections.unmodifiableSet(names);
			
			load(webProject, Sets.newHashSet());
		}

		/**
		 * The top level lists the roots the subclass hooks allow, whether or not they have
		 * children, so an empty root still shows and can be double-clicked to add. This differs
		 * from DialogContent, which hides empty roots.
		 */
		protected Object[] computeChildrenFor(Object parent) {
			List<Object> children = Lists.newArrayList();
			if (parent instanceof Content) {
				Preconditions.checkState(parent == this);
				for (CustomRoot child : CustomRoot.values()) {
					if (child == CustomRoot.STYLE_PROJECTS 
							&& !( fPart.supportProjectNature("com.cyderex.ide.styles.wrstylenature") || fPart.supportProjectNature("com.cyderex.ide.styles.mobilestylenature") || fPart.supportProjectNature("com.cyderex.ide.styles.webstylenature") ) ) {
						continue;
					}
					if (child == CustomRoot.COMPONENTS_PROJECTS 
							&& !( fPart.supportProjectNature("com.cyderex.ide.units.wrunitsnature") || fPart.supportProjectNature("com.cyderex.ide.units.webcomponentsnature") || fPart.supportProjectNature("com.cyderex.ide.units.mobilecomponentsnature") ) ) {
						continue;
					}
					if (child == CustomRoot.BPM_PROJECTS 
							&& !fPart.supportProjectNature("com.cyderex.bpm.businessmodelingnature") ) {
						continue;
					}
					if (child == CustomRoot.DATA_SERVICE_PROJECTS 
							&& !fPart.supportDataServiceProjects() ) {
						continue;
					}
					if (child == CustomRoot.OTHER_PROJECTS 
							&& !fPart.supportOtherProjects() ) {
						continue;
					}
					children.add(child);
				}
			} else if (parent == CustomRoot.STYLE_PROJECTS) {
				children.addAll(referencedProjectNamesByNatureIds.get("com.cyderex.ide.styles.wrstylenature"));
				children.addAll(referencedProjectNamesByNatureIds.get("com.cyderex.ide.styles.webstylenature"));
				children.addAll(referencedProjectNamesByNatureIds.get("com.cyderex.ide.styles.mobilestylenature"));
				// Implicit style projects stay visible only while the show-default-projects toggle
				// is on.
				if (!fShowDefaultProjects) {
					children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
					children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
					children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_STYLE_PLUGIN_PROJECTS_SUPPLIER.get());
				}
			} else if (parent == CustomRoot.COMPONENTS_PROJECTS) {
				children.addAll(referencedProjectNamesByNatureIds.get("com.cyderex.ide.units.wrunitsnature"));
				children.addAll(referencedProjectNamesByNatureIds.get("com.cyderex.ide.units.webcomponentsnature"));
				children.addAll(referencedProjectNamesByNatureIds.get("com.cyderex.ide.units.mobilecomponentsnature"));
				if (!fShowDefaultProjects) {
					children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER_OLD.get());
					children.removeAll(ProjectEditorReferencedProjectsHelper.IMPLICIT_MOBILE_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER.get());
				}
			} else if (parent == CustomRoot.BPM_PROJECTS) {
				children.addAll(referencedProjectNamesByNatureIds.get("com.cyderex.bpm.businessmodelingnature"));
			} else if (parent == CustomRoot.DATA_SERVICE_PROJECTS) {
				children.addAll(referencedProjectNamesByNatureIds.get("com.cyderex.ide.DataServiceNature"));
			} else if (parent == CustomRoot.OTHER_PROJECTS) {
				// Only supplier projects already referenced somewhere are listed under Other
				// Projects.
				for (String inescapableProject : ProjectEditorReferencedProjectsHelper.OTHER_PROJECTS_SUPPLIER.get()) {
					if (!allReferencedProjectNames.contains(inescapableProject)) {
						continue;
					}
					children.add(inescapableProject);
				}
			} else if (parent instanceof String) {
				Set<IFile> processes = null;
				String prjName = (String) parent;
				IProject prj = (!Strings.isNullOrEmpty(prjName)) ? Workspaces.getRoot().getProject(prjName) : null;
				if (prj != null && ProjectNatures.hasNature(prj, "com.cyderex.bpm.businessmodelingnature")) {
					processes = getProcessesFor(prj);
				}
				if (processes != null) {
					for (IFile process : processes) {
						if (process != null) {
							children.add(process);
						}
					}
				}
			}
			return children.toArray();
		}
		
		private static Set<IFile> getProcessesFor(IProject bpmProject) {
			Set<IFile> processes = Sets.newHashSet();
			// Process listing is currently disabled
			if ("".equals("")) {
				return processes;
			}
			try {
				if (ProjectNatures.hasNature(bpmProject, "com.cyderex.bpm.businessmodelingnature")) {
					IFolder processesFolder = bpmProject.getFolder("Processes");
					for (IResource res : processesFolder.members()) {
						if (res instanceof IFile && res.getFileExtension().toLowerCase().equals("bpm")) {
							processes.add((IFile) res);
						}
					}
				}
			} catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
			return processes;
		}
		
		/**
		 * Depth-first walk used to fill parentsMap up front; the visited check throws
		 * IllegalStateException on a repeated element.
		 */
		private void load(Object element, Set<Object> visitedElements) {
			Preconditions.checkState(!visitedElements.contains(element), "Element already visited");
			visitedElements.add(element);
			for (Object child : getChildren(element)) {
				load(child, visitedElements);
			}
		}
		
		@Override
		public final Object[] getChildren(Object element) {
			return childrenCache.getUnchecked(element);
		}
		
		@Override
		public final Object getParent(Object element) {
			return parentsMap.get(element);
		}
		
		@Override
		public int hashCode() {
			// A constant hash code for all instances, consistent with equals.
			return Content.class.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equality, which decides whether refreshControl swaps the input, compares the
			// show-default flag, the project and the parent map.
			if (!(obj instanceof Content)) {
				return false;
			}
			
			Content other = (Content) obj;
			if (other.fShowDefaultProjects != fShowDefaultProjects) {
				return false;
			}
			if (!other.project.equals(this.project)) {
				return false;
			}
			if (!other.parentsMap.equals(parentsMap)) {
				return false;
			}
			return true;
		}

	}
	
	/**
	 * Toolbar checkbox for the show-default-projects setting; its icon is set in
	 * fillToolBarManager and its checked state is resynced by refreshControl.
	 */
	private final class ShowDefaultProjectsAction extends Action {
		
		public ShowDefaultProjectsAction() {
			super(null, IAction.AS_CHECK_BOX);
			setId(ShowDefaultProjectsAction.class.getName());
			setToolTipText("Show CydeRex Default Projects");
		}
		
		@Override
		public void run() {
			try {
				// Stores the checked state under the per-class key; the finally block asks the
				// main part to refresh even when storing fails, and refreshControl reads the
				// stored value when it builds the next Content.
				WRUIPlugin.getDefault().getPreferenceStore().setValue(getShowDefaultProjectsPreferenceId(), isChecked());
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			} finally {
				getMainPart().refresh(null);
			}
		}
		
	};

	/**
	 * Add action restricted to one Nature, used by the context menu and double-clicks on roots;
	 * its text reads "Add Style Project" for STYLE_PROJECT.
	 */
	private final class AddContextualAction extends Action {
		
		private final Nature nature;
		
		public AddContextualAction(Nature nature, Set<String> allReferencedProjectNames) {
			super(new StringBuilder("Add ")
				.append(nature.label)
				.toString());
			this.nature = nature;
		}
		
		@Override
		public void run() {
			try {
				// Delegates to the nature-filtered add path; any Throwable is logged rather than
				// thrown to the menu.
				performAddButton(nature);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
		
	}
	
}
