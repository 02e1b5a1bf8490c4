/*
 * Shows a project's model views as a tree beside a graph editor and keeps the tree selection and
 * the graph selection in step. A Content snapshot of the web project is the viewer input.
 * TreeContentProvider hands every children and parent query to that snapshot. The snapshot groups
 * site, web and service views under CustomRoot nodes, whose labels, images and sort categories
 * come from the enum. refreshControl rebuilds the snapshot and swaps it in only when it differs
 * from the current one. The buttons, the context menu, the Delete key and double-click act on the
 * current tree selection through the editor's action registry, wizards and a delete command.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.dialogs.SelectionWizardDialog;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;
import com.cyderex.commons.startup.commons.wizards.SelectionWizardPage.WizardNode;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddServiceViewAction;
import com.cyderex.ide.ui.actions.AddSiteViewAction;
import com.cyderex.ide.ui.actions.AddWebViewAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.NewServiceViewWizard;
import com.cyderex.ide.ui.wizards.NewSiteViewWizard;
import com.cyderex.ide.ui.wizards.NewWebViewWizard;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;

final class ProjectEditorLocalViewsPart extends AbstractProjectEditorSubPart2 {
	/** Custom root elements. */
	private enum CustomRoot {
		/**
		 * Each constant is a synthetic tree node that groups one kind of view; its category places
		 * it among the model elements in TREE_VIEWER_COMPARATOR.
		 */
		SITE_VIEWS("Site Views", WebMLImages.SITE_VIEWS.get(), 10), WEB_VIEWS("Web Views", WebMLImages.WEB_VIEWS.get(),
				11), SERVICE_VIEWS("Service Views", WebMLImages.SERVICE_VIEWS.get(), 12);

		public final String fLabel;
		public final Image fImage;
		/**
		 * Sort category: SITE_VIEWS uses 10, the same value as the app view, so those two are
		 * ordered by their label text.
		 */
		public final int fCategory;

		/**
		 * Rejects a null or empty label and a null image, so an enum constant with a bad image
		 * fails when the enum class is first initialized.
		 */
		private CustomRoot(String label, Image image, int category) {
			this.fLabel = label;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(fLabel));
			this.fImage = image;
			Preconditions.checkNotNull(fImage);
			this.fCategory = category;
		}
	}

	/**
	 * Sorts by category first: domain model 0, app view 10, custom roots 10 to 12, module bags 20,
	 * action bags 30, anything else 100. The base comparator orders elements of the same category
	 * by label.
	 */
	private static final ViewerComparator TREE_VIEWER_COMPARATOR = new ViewerComparator() {
		@Override
		public int category(Object element) {
			if (element instanceof IDomainModel) {
				return 0;
			}
			if (element instanceof IAppView) {
				return 10;
			}
			if (element instanceof IModuleDefinitionsBag) {
				return 20;
			}
			if (element instanceof IActionDefinitionsBag) {
				return 30;
			}
			if (element instanceof CustomRoot) {
				return ((CustomRoot) element).fCategory;
			}
			return 100;
		}
	};

	/**
	 * Gives custom roots their own label and image and hands every other element to the shared
	 * model label provider.
	 */
	private static final LabelProvider TREE_LABEL_PROVIDER = new LabelProvider() {
		@Override
		public Image getImage(Object element) {
			if (element instanceof CustomRoot) {
				return ((CustomRoot) element).fImage;
			}
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof CustomRoot) {
				return ((CustomRoot) element).fLabel;
			}
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		}
	};

	/** Tree content provider. */
	private static final class TreeContentProvider implements ITreeContentProvider {
		/**
		 * Children and parents are read from this viewer's current input, which must be a Content;
		 * any other input causes a ClassCastException.
		 */
		private final TreeViewer fTreeViewer;

		private TreeContentProvider(TreeViewer treeViewer) {
			this.fTreeViewer = treeViewer;
			Preconditions.checkNotNull(this.fTreeViewer);
		}

		/**
		 * Walks getParent up to the viewer input or the first null; the input is never a segment. For
		 * example, a site view gives [SITE_VIEWS, siteView], and an element with no known parent
		 * gives a one-segment path.
		 */
		public TreePath getPath(IMFElement element) {
			List<Object> segments = Lists.newArrayList();
			Object obj = element;
			// The loop stops at a null parent, so an element that Content cannot place yields a
			// path that starts at that element and not at a root node.
			while (obj != null && obj != fTreeViewer.getInput()) {
				segments.add(0, obj);
				obj = getParent(obj);
			}
			return new TreePath(segments.toArray());
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * The top-level elements are the children of the Content input itself.
		 */
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		/**
		 * Computes the children, which also fills the Content cache for this element.
		 */
		public boolean hasChildren(Object element) {
			Object[] children = getChildren(element);
			if (children != null && children.length > 0) {
				return true;
			}
			return false;
		}

		public Object[] getChildren(Object parentElement) {
			return ((Content) fTreeViewer.getInput()).getChildren(parentElement);
		}

		public Object getParent(Object element) {
			return ((Content) fTreeViewer.getInput()).getParent(element);
		}
	}

	/** Selection listener of the views tree. */
	private final ISelectionChangedListener fSelectionChangedListener = new ISelectionChangedListener() {
		// True while the tree selection is being pushed to the graph, so a selection event fired
		// back into the tree during that push does not start a second push.
		private boolean flag;

		public void selectionChanged(SelectionChangedEvent event) {
			if (!flag) {
				try {
					flag = true;
					changeMultiEditorSelection();
				} finally {
					flag = false;
				}
			}
			// Runs for every event, even a reentrant one, so the buttons always match the latest
			// tree selection.
			refreshButtons();
		}
	};

	/** Double click listener of the views tree. */
	private final IDoubleClickListener fDoubleClickListener = new IDoubleClickListener() {
		// Exceptions are logged here rather than passed on to the SWT event loop; the key listener
		// below does the same.
		public void doubleClick(DoubleClickEvent event) {
			try {
				Object selectedElement = Selections.getSingleElement(event.getSelection());
				performDoubleClick(selectedElement);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	};

	/** Key listener of the views tree. */
	final KeyAdapter fTreeKeyListener = new KeyAdapter() {
		@Override
		public void keyReleased(KeyEvent e) {
			try {
				// Reacts only to a bare Delete key; with Shift, Ctrl or another modifier held,
				// nothing happens.
				if (e.keyCode == SWT.DEL && e.stateMask == SWT.NONE) {
					performDeleteKeyReleased();
				}
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	};

	/** Views tree. */
	private TreeViewer fTreeViewer;

	/** Current input of this page. */
	private Content fInput;

	/**
	 * False for data model, module, mobile and business modeling projects; then no buttons panel
	 * is built and the add and remove handlers only log an error.
	 */
	private final boolean fHasButtons;

	/** Construct the part. */
	public ProjectEditorLocalViewsPart(ProjectEditorMainPagePart mainPart, String title, String description) {
		super(mainPart, title, description);
		// Reads the project from the model file of the enclosing multi-editor, so that editor must
		// have a model file before this part is built.
		IProject project = getMainPart().getGraphEditor().getMultiEditor().getModelFile().getProject();
		fHasButtons = !ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
				&& !ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")
				&& !ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")
				&& !ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature");
	}

	@Override
	void doDispose() {

	}

	/**
	 * Mirrors a selection made elsewhere in the multi-editor into the tree. It does nothing if the
	 * control is not built yet or if the tree already selects the same set of model elements,
	 * which also ends the loop with changeMultiEditorSelection.
	 */
	@Override
	void doNotifyMultiEditorSelectionChanged(ISelection selection) {
		try {
			if (fTreeViewer == null) {
				return;
			}
			Set<IMFElement> selectedElements = Sets.newHashSet(SelectionHelper.getModelElements(selection, false));
			ISelection treeSelection = fTreeViewer.getSelection();
			Set<IMFElement> currentSelectedElements = Sets
					.newHashSet(SelectionHelper.getModelElements(treeSelection, false));

			if (currentSelectedElements.equals(selectedElements)) {
				return;
			}
			// Selecting a custom root sends the root element to the graph, because
			// changeMultiEditorSelection falls back to it when the tree gives no model elements.
			// When that root element comes back here, the custom root stays selected instead of
			// being replaced.
			if (selectedElements.size() == 1 && selectedElements.iterator().next() instanceof IMFRootElement) {
				boolean customRootSelected = false;
				for (Iterator<?> i = Selections.toStructuredSelection(treeSelection).iterator(); i.hasNext();) {
					Object obj = i.next();
					if (obj instanceof CustomRoot) {
						customRootSelected = true;
						break;
					}
				}
				if (customRootSelected) {
					return;
				}
			}
			// Each element is selected by its full path, so the tree can find it under its custom
			// root even though the element is stored only as a leaf.
			TreeContentProvider treeContentProvider = (TreeContentProvider) fTreeViewer.getContentProvider();
			List<TreePath> paths = Lists.newArrayList();
			for (IMFElement element : selectedElements) {
				TreePath treePath = treeContentProvider.getPath(element);
				Preconditions.checkNotNull(treePath);
				// A path that is already in the list is logged and skipped, so each path appears
				// only once in the new selection.
				if (paths.contains(treePath)) {
					Logs.logWarning("Path already added " + treePath);
					continue;
				}
				paths.add(treePath);
			}
			fTreeViewer.setSelection(new StructuredSelection(paths));
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Only changes to site, web or service views count; changes to other model elements do not
	 * mark this part as affected.
	 */
	@Override
	boolean isAffected(@Nonnull MFElementChangedEvent event) {
		if (!event.getDeltas(ISiteView.class).isEmpty()) {
			return true;
		}
		if (!event.getDeltas(IWebView.class).isEmpty()) {
			return true;
		}
		if (!event.getDeltas(IServiceView.class).isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Looks up the add action for the given group in the graph editor's action registry; for any
	 * other value it returns null.
	 */
	private LazySelectionAction retrieveAddAction(CustomRoot customRoot) {
		ActionRegistry actionRegistry = getMainPart().getGraphEditor().getActionRegistry();
		if (customRoot == CustomRoot.SITE_VIEWS) {
			return (LazySelectionAction) actionRegistry.getAction(AddSiteViewAction.class.getName());
		} else if (customRoot == CustomRoot.WEB_VIEWS) {
			return (LazySelectionAction) actionRegistry.getAction(AddWebViewAction.class.getName());
		} else if (customRoot == CustomRoot.SERVICE_VIEWS) {
			return (LazySelectionAction) actionRegistry.getAction(AddServiceViewAction.class.getName());
		}
		return null;
	}

	/**
	 * With exactly one custom root selected, the matching add action is offered with the web model
	 * as its selection. The remove action is added whenever doRefreshButtons last left it enabled.
	 */
	@Override
	protected void buildContextMenu(IMenuManager manager) {
		Collection<?> selection = Selections.toStructuredSelection(fTreeViewer.getSelection()).toList();
		if (selection != null && selection.size() == 1) {
			Object obj = selection.iterator().next();
			LazySelectionAction action = obj instanceof CustomRoot ? retrieveAddAction((CustomRoot) obj) : null;
			if (action != null) {
				// Assumes the graph editor's root element is an IWebProject; any other root type
				// causes a ClassCastException.
				IWebModel webModel = ((IWebProject) getGraphEditorElement().getRootElement()).getWebModel();
				IStructuredSelection newSelection = new StructuredSelection(webModel);
				action.setSelection(newSelection);
				manager.add(action);
			}
		}
		if (fRemoveAction.isEnabled()) {
			manager.add(fRemoveAction);
		}
	}

	@Override
	public Control doCreateControl(Composite parent) {
		// Initialize the tree viewer
		fTreeViewer = new TreeViewer(parent);
		// The content provider keeps a reference to this viewer so that it can read the current
		// Content input on each query.
		fTreeViewer.setContentProvider(new TreeContentProvider(fTreeViewer));
		fTreeViewer.setLabelProvider(TREE_LABEL_PROVIDER);
		fTreeViewer.setComparator(TREE_VIEWER_COMPARATOR);
		fTreeViewer.addSelectionChangedListener(fSelectionChangedListener);
		// Expands every level whenever input is set, so the views under each custom root are
		// visible without user action.
		fTreeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		fTreeViewer.addDoubleClickListener(fDoubleClickListener);
		// Initialize the tree
		Tree tree = fTreeViewer.getTree();
		tree.addKeyListener(fTreeKeyListener);
		// The tree fills and grabs both directions of a grid cell, which requires the parent
		// composite to use a GridLayout.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(tree);
		return tree;
	}

	@Override
	protected boolean isExpandable() {
		return false;
	}

	/**
	 * Double-clicking a model element activates that element's editor in the multi-editor.
	 * Double-clicking a custom root runs its add action, with the graph editor element as the
	 * selection.
	 */
	private void performDoubleClick(Object selectedElement) {
		if (selectedElement instanceof IMFElement) {
			// Call the editor
			MFMultiEditor webProjectEditor = getMainPart().getGraphEditor().getMultiEditor();
			webProjectEditor.activateEditor(webProjectEditor.getEditor((IMFElement) selectedElement));
		} else if (selectedElement instanceof CustomRoot) {
			LazySelectionAction action = retrieveAddAction((CustomRoot) selectedElement);
			if (action != null) {
				action.setSelection(new StructuredSelection(getGraphEditorElement()));
				action.run();
			}
		}
	}

	/**
	 * Builds a new snapshot of the web project and sets it as input only if it differs from the
	 * current one; the viewer is refreshed in either case. A snapshot that is kept also keeps its
	 * cache of computed children.
	 */
	@Override
	void refreshControl() {
		try {
			IWebProject webProject = (IWebProject) getGraphEditorElement().getRootElement();
			Content newInput = new Content(webProject);
			// When the snapshot is equal, the old one is kept; Content.equals compares the
			// project, the models and the filtered view and bag collections.
			if (fInput != null && fInput.equals(newInput)) {
				return;
			}
			fInput = newInput;
			fTreeViewer.setInput(fInput);
		} finally {
			// Runs in a finally block, so the tree is refreshed even when building the snapshot
			// throws; if fTreeViewer is still null, this line itself fails.
			fTreeViewer.refresh();
		}
	}

	/**
	 * Updates the add button's state and label and the remove action's state. It does nothing
	 * until refreshControl has set an input.
	 */
	@Override
	protected void doRefreshButtons() {
		if (fInput == null) {
			return;
		}
		if (getButtonById("ADD_BUTTON_ID") != null) {
			getButtonById("ADD_BUTTON_ID")
					.setEnabled(!ProjectNatures.hasNature(fInput.project, "com.cyderex.ide.DataModelNature"));
			String addButtonLabel = getAddButtonLabel();
			List<WizardNode> wizards = computeAddWizardNodes();
			// With exactly one available wizard, the label names it, for example "Add Site
			// View..."; otherwise the default add label is kept.
			if (wizards != null && wizards.size() == 1) {
				WizardNode wizardNode = wizards.iterator().next();
				addButtonLabel = "Add " + wizardNode.getLabel() + "...";
			}
			getButtonById("ADD_BUTTON_ID").setText(addButtonLabel);
		}
		// Refresh the remove action
		ISelection selection = fTreeViewer.getSelection();
		// Disable removal if selection contains a root element or a definitions bag
		boolean canRemove = !selection.isEmpty();
		// Removal is allowed only when every selected node is a plain view. For example, a
		// selection of two site views enables it, while adding the SITE_VIEWS node or the domain
		// model disables it.
		if (canRemove) {
			for (Iterator<?> i = Selections.toStructuredSelection(selection).iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof IDomainModel || obj instanceof IAppView || obj instanceof CustomRoot
						|| obj instanceof IDefinitionsBag) {
					canRemove = false;
					break;
				}
			}
		}
		// The Delete key and the context menu read this enabled state rather than checking the
		// selection again.
		fRemoveAction.setEnabled(canRemove);
		if (getButtonById("REMOVE_BUTTON_ID") != null) {
			getButtonById("REMOVE_BUTTON_ID").setEnabled(fRemoveAction.isEnabled());
		}
	}

	/**
	 * Returns false whenever fHasButtons is false, whatever the superclass would answer.
	 */
	@Override
	boolean hasButtonsPanel() {
		if (!fHasButtons) {
			return false;
		}
		return super.hasButtonsPanel();
	}

	/**
	 * If this is reached without buttons, the call only logs an error and builds nothing.
	 */
	@Override
	protected void addButtons(Composite buttonsPanel) {
		if (!fHasButtons) {
			Logs.logError("Unexpected state");
			return;
		}
		super.addButtons(buttonsPanel);
	}

	/**
	 * Lists one wizard node for each kind of view that the current project accepts, in the order
	 * site, service, web. Needs fInput to be set, so it must not run before refreshControl.
	 */
	private final List<WizardNode> computeAddWizardNodes() {
		List<WizardNode> wizards = Lists.newArrayList();
		if (NewSiteViewWizard.isAvailableForProject(fInput.project)) {
			wizards.add(new WizardNode(NewSiteViewWizard.class, "Site View", "Create a new site view in the project."));
		}
		if (NewServiceViewWizard.isAvailableForProject(fInput.project)) {
			wizards.add(
					new WizardNode(NewServiceViewWizard.class, "Service View", "Create a new service view in the project."));
		}
		if (NewWebViewWizard.isAvailableForProject(fInput.project)) {
			wizards.add(new WizardNode(NewWebViewWizard.class, "Web View", "Create a new web view in the project."));
		}
		return wizards;
	}

	/**
	 * With a single available wizard, its dialog opens directly. With several, a selection wizard
	 * asks for the view type first. With none, an error is logged and nothing opens.
	 */
	@Override
	protected void performAddButton() throws Throwable {
		if (!fHasButtons) {
			Logs.logError("Unexpected state");
			return;
		}
		List<WizardNode> wizards = computeAddWizardNodes();
		if (wizards == null || wizards.isEmpty()) {
			Logs.logError("Unexpected state");
			return;
		}
		if (wizards.size() == 1) {
			WizardNode wizardNode = wizards.iterator().next();
			WizardDialog dialog = new WizardDialog(Workbenches.getActiveShell(), wizardNode.getWizard());
			dialog.open();
			return;
		}
		SelectionWizard selectionWizard = new SelectionWizard("Add View");
		selectionWizard.init("View Type", "Select the type of the new model view to add.", wizards, 0, "AddView");
		Map<String, Object> wizardContext = Maps.newHashMap();
		SelectionWizardDialog dialog = new SelectionWizardDialog(Workbenches.getActiveShell(), selectionWizard,
				"", wizardContext);
		dialog.open();
	}

	/** Perform the delete action for delete key released. */
	private void performDeleteKeyReleased() throws Throwable {
		// Uses the state that doDispose-free doRefreshButtons last computed, so nothing is deleted
		// when a root, group or bag is selected.
		if (!fRemoveAction.isEnabled()) {
			// Nothing removable is selected
			return;
		}
		performRemoveButton();
	}

	/**
	 * Deletes the selected views through a DeleteCommand run by the editor's execute method. The
	 * user confirms only when the command reports that it can execute.
	 */
	@Override
	protected void performRemoveButton() throws Throwable {
		if (!fHasButtons) {
			Logs.logError("Unexpected state");
			return;
		}
		// Casts each selected tree node to IMFElement without a check; the remove action is
		// enabled only for selections without custom roots, which keeps that cast valid.
		Set<IMFElement> selectedViews = Sets
				.newHashSet(Selections.toStructuredSelection(fTreeViewer.getSelection()).toList());
		DeleteCommand command = new DeleteCommand(selectedViews);
		command.setLabel("Delete");
		if (command.canExecute()) {
			if (!MessageDialog.openQuestion(Workbenches.getActiveShell(), "Confirm Delete",
					"Are you sure you want to delete selected items?")) {
				return;
			}
		}
		// A command that cannot execute is still passed to execute, without a confirmation
		// question.
		execute(command);
	}

	/** Refresh the editor selection according to the current selection. */
	private void changeMultiEditorSelection() {
		// Pushes the tree selection to the graphical viewer. An empty selection is ignored, and a
		// selection with no model elements, such as a custom root, selects the graph editor's root
		// element instead.
		try {
			ISelection treeSelection = fTreeViewer.getSelection();
			if (treeSelection.isEmpty()) {
				return;
			}
			Collection<IMFElement> currentSelection = SelectionHelper.getModelElements(treeSelection, true);
			if (currentSelection == null || currentSelection.isEmpty()) {
				// default => webProject
				IMFElement webProject = (IMFElement) Preconditions.checkNotNull(getGraphEditorElement().getRootElement());
				currentSelection = Lists.newArrayList(webProject);
			}
			if (currentSelection != null && !currentSelection.isEmpty()) {
				MFScrollingGraphicalViewer viewer = getMainPart().getGraphEditor().getGraphicalViewer();
				// The model elements are converted into a selection that fits the graph viewer
				// before it is set there.
				ISelection newSelection = SelectionHelper.createNewSelection(currentSelection, viewer);
				viewer.setSelection(newSelection);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/** Content of the tree viewer. */
	static final class Content {
		/**
		 * May be null when the web project has no model file; the nature checks below then receive
		 * a null project.
		 */
		private final IProject project;
		private final IWebProject fWebProject;
		private final IDomainModel fDomainModel;
		private final IAppView fAppView;
		private final Collection<IMFElement> fSiteViewCollection;
		private final Collection<IMFElement> fWebViewCollection;
		private final Collection<IMFElement> fServiceViewCollection;
		private final Collection<IMFElement> fDefinitionBagsCollection;

		/**
		 * Takes a snapshot of the web project at build time. In enterprise, data model, web model
		 * or module projects, views and a domain model that belong to another project are left
		 * out, so the tree lists only local content.
		 */
		public Content(IWebProject webProject) {
			this.fWebProject = webProject;
			Preconditions.checkNotNull(this.fWebProject);
			IFile modelFile = MFPlugin.getDefault().getFile(webProject);
			this.project = modelFile != null ? modelFile.getProject() : null;
			IDomainModel domainModel = webProject.getDomainModel();
			boolean isEP = ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
					|| ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
					|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
					|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature");
			// A domain model from another project is dropped, so the root level then has no domain
			// model node.
			if (isEP && EnterpriseCore.belongsToOtherProject(domainModel)) {
				fDomainModel = null;
			} else {
				fDomainModel = domainModel;
			}
			fAppView = webProject.getAppView();
			Collection<IMFElement> siteViews = Sets.newHashSet();
			for (IMFElement element : webProject.getSiteViewList()) {
				if (isEP && EnterpriseCore.belongsToOtherProject(element)) {
					continue;
				}
				siteViews.add(element);

			}
			// Views are held in hash sets, so order in the model list is ignored and equals
			// compares the views as sets.
			this.fSiteViewCollection = Collections.unmodifiableCollection(siteViews);
			Collection<IMFElement> webViews = Sets.newHashSet();
			for (IMFElement element : webProject.getWebViewList()) {
				if (isEP && EnterpriseCore.belongsToOtherProject(element)) {
					continue;
				}
				webViews.add(element);

			}
			this.fWebViewCollection = Collections.unmodifiableCollection(webViews);
			Collection<IMFElement> serviceViews = Sets.newHashSet();
			for (IMFElement element : webProject.getServiceViewList()) {
				if (isEP && EnterpriseCore.belongsToOtherProject(element)) {
					continue;
				}
				serviceViews.add(element);
			}
			this.fServiceViewCollection = Collections.unmodifiableCollection(serviceViews);
			// Enterprise and data model projects show no definition bags at root level.
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
					|| ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
				fDefinitionBagsCollection = Collections.emptySet();
			} else {
				Collection<IMFElement> definitionBags = Sets.newHashSet();
				for (IMFElement bag : webProject.getGraphDefinitionsBagList()) {
					definitionBags.add(bag);
				}
				fDefinitionBagsCollection = Collections.unmodifiableCollection(definitionBags);
			}
		}
		
		/**
		 * Every Content returns the same hash, which is consistent with equals but sends all
		 * instances to one hash bucket.
		 */
		@Override
	    public int hashCode() {
	        return Content.class.hashCode();
	    }

	    @Override
	    public boolean equals(Object obj) {
	        if (!(obj instanceof Content)) {
	            return false;
	        }
	        Content other = (Content) obj;
	        if (!Objects.equal(this.project, other.project)) {
	            return false;
	        }
	        if (!Objects.equal(this.fWebProject, other.fWebProject)) {
	            return false;
	        }
	        if (!Objects.equal(this.fDomainModel, other.fDomainModel)) {
	            return false;
	        }
	        if (!Objects.equal(this.fAppView, other.fAppView)) {
	            return false;
	        }
	        if (!Objects.equal(this.fSiteViewCollection, other.fSiteViewCollection)) {
	            return false;
	        }
	        if (!Objects.equal(this.fWebViewCollection, other.fWebViewCollection)) {
	            return false;
	        }
	        if (!Objects.equal(this.fServiceViewCollection, other.fServiceViewCollection)) {
	            return false;
	        }
	        if (!Objects.equal(this.fDefinitionBagsCollection, other.fDefinitionBagsCollection)) {
	            return false;
	        }
	        return true;
	    }

		/**
		 * Caches the children of each parent for the lifetime of this snapshot and never clears
		 * them; a model change is seen only after refreshControl builds a new Content that is not
		 * equal to this one.
		 */
		private final LoadingCache<Object, Object[]> children = CacheBuilder.newBuilder()
				.build(new CacheLoader<Object, Object[]>() {
					@Override
					public Object[] load(Object parent) throws Exception {
						return computeChildren(parent);
					}
				});

		/**
		 * The root, the Content itself, gets the domain model, the app view, the custom roots
		 * allowed by the project's natures, and the definition bags. Each custom root gets its
		 * filtered views. Any other parent gets no children.
		 */
		protected Object[] computeChildren(Object parent) {
			List<Object> children = Lists.newArrayList();
			if (parent == this) {
				// If domain model exists => add the domain model object
				if (this.fDomainModel != null) {
					children.add(this.fDomainModel);
				}
				// If app view exists => add the app view object
				if (this.fAppView != null) {
					children.add(this.fAppView);
				}
				// Add custom root objects
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")
						|| ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")) {
					// Only one nature branch applies: wr project and web model natures give site
					// and service groups, data service gives service views only, and web gives web
					// views only. With none of these natures, no group is shown.
					children.add(CustomRoot.SITE_VIEWS);
					children.add(CustomRoot.SERVICE_VIEWS);
				} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
					children.add(CustomRoot.SERVICE_VIEWS);
				} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
					children.add(CustomRoot.WEB_VIEWS);
				}
				// Add definitions bag list
				children.addAll(this.fDefinitionBagsCollection);
			} else if (parent == CustomRoot.SITE_VIEWS) {
				children.addAll(this.fSiteViewCollection);
			} else if (parent == CustomRoot.WEB_VIEWS) {
				children.addAll(this.fWebViewCollection);
			} else if (parent == CustomRoot.SERVICE_VIEWS) {
				children.addAll(this.fServiceViewCollection);
			}
			// Assert children have a valid parent
			for (Object child : children) {
				// Checks that getParent maps each child back to the parent that listed it, which
				// getPath relies on; a mismatch throws IllegalStateException, which the cache
				// passes on wrapped in an unchecked exception.
				Preconditions.checkState(getParent(child) == parent);
			}

			return children.toArray();
		}

		/**
		 * Uses getUnchecked, so an exception from computeChildren reaches the caller as an
		 * unchecked exception instead of a checked one.
		 */
		public Object[] getChildren(Object parent) {
			return children.getUnchecked(parent);
		}

		/**
		 * Works from the element's type alone, not from the model, so a view from another project
		 * still maps to its group even though that group does not list it.
		 */
		public Object getParent(Object child) {
			if (child instanceof IDomainModel || child instanceof IAppView || child instanceof CustomRoot
					|| child instanceof IDefinitionsBag) {
				return this;
			}
			if (child instanceof ISiteView) {
				return CustomRoot.SITE_VIEWS;
			}
			if (child instanceof IWebView) {
				return CustomRoot.WEB_VIEWS;
			}
			if (child instanceof IServiceView) {
				return CustomRoot.SERVICE_VIEWS;
			}
			// Any other element has no parent here, so getPath stops at that element.
			return null;
		}
	}
}
