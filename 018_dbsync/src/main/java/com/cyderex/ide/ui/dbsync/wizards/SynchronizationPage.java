/*
 * Builds the main page of a database synchronization wizard: a toolbar above a vertical split that
 * holds a tree of the sync model and a stack of detail panels. Selecting one tree node builds a
 * key from its type and status, then raises the matching panel with that node as input. The
 * context menu and the toolbar actions change node operations through the shared CommandManager,
 * which supports undo and redo. The context menu is refreshed from the current selection each time
 * it opens. Next is offered only once some node carries an IMPORT or EXPORT operation, as
 * updateWizardButton recomputes; actions are also published by name through getAction.
 */
package com.cyderex.ide.ui.dbsync.wizards;

import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.DBSyncPlugin;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.actions.ExpandCollapseAction;
import com.cyderex.ide.ui.dbsync.actions.HideShowElementsAction;
import com.cyderex.ide.ui.dbsync.actions.IncomingFilterAction;
import com.cyderex.ide.ui.dbsync.actions.MoveToPackageAction;
import com.cyderex.ide.ui.dbsync.actions.NoFilterAction;
import com.cyderex.ide.ui.dbsync.actions.OutgoingFilterAction;
import com.cyderex.ide.ui.dbsync.actions.ProcessAllAction;
import com.cyderex.ide.ui.dbsync.actions.RedoAction;
import com.cyderex.ide.ui.dbsync.actions.SetOperationAction;
import com.cyderex.ide.ui.dbsync.actions.UndoAction;
import com.cyderex.ide.ui.dbsync.commands.CommandManager;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.DataServices;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.ForeignKey;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.model.Index;
import com.cyderex.ide.ui.dbsync.model.JobStore;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.viewers.DBSyncTree;
import com.cyderex.ide.ui.dbsync.viewers.DBSyncTreeContentProvider;
import com.cyderex.ide.ui.dbsync.viewers.DBSyncTreeLabelProvider;
import com.cyderex.ide.ui.dbsync.viewers.DerivedElementPanel;
import com.cyderex.ide.ui.dbsync.viewers.ElementPanel;
import com.cyderex.ide.ui.dbsync.viewers.IncomingAttributePanel;
import com.cyderex.ide.ui.dbsync.viewers.IncomingEntityPanel;
import com.cyderex.ide.ui.dbsync.viewers.IncomingGeneralizationPanel;
import com.cyderex.ide.ui.dbsync.viewers.IncomingKeyAttributePanel;
import com.cyderex.ide.ui.dbsync.viewers.IncomingNNRelationshipPanel;
import com.cyderex.ide.ui.dbsync.viewers.IncomingRelationshipPanel;
import com.cyderex.ide.ui.dbsync.viewers.IncomingViewPanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingAttributePanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingDataServicesMappingPanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingEntityPanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingGeneralizationFKPanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingGeneralizationPanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingIndexPanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingJobStoreMappingPanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingNNRelationshipPanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingRelationshipFKPanel;
import com.cyderex.ide.ui.dbsync.viewers.OutgoingRelationshipPanel;
import com.cyderex.ide.ui.dbsync.viewers.SyncEntityPanel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;

public class SynchronizationPage extends WizardPage {
	
	/**
	 * Detail panels keyed by upper-case strings such as ENTITY_IN or DERIVED_OUT. The selection
	 * listener upper-cases its computed key before lookup, so keys must be stored upper-case.
	 * Filled in createBottomSection.
	 */
	private Map<String, Composite> panelMap = new HashMap<String, Composite>();
	
	/**
	 * Shows one child of stackComposite at a time. Changing topControl has no visible effect until
	 * stackComposite.layout() runs.
	 */
	private StackLayout stack;
	private Composite stackComposite;

	private DBSyncModel syncModel;
	
	private SashForm sashForm;
	
	private CommandManager commandManager;
	private DBSyncTree tree;
	
	private ExpandCollapseAction expandAction;
	private ExpandCollapseAction collapseAction;
	private SetOperationAction importAction;
	private SetOperationAction exportAction;
	private SetOperationAction removeAction;
	
	private ProcessAllAction importAll;
	private ProcessAllAction exportAll;
	private MoveToPackageAction moveToPackage;
	
	private ModelValidator modelValidator;
	
	/**
	 * Returned by canFlipToNextPage. Only updateWizardButton changes it, so Next stays unavailable
	 * until that method is first called.
	 */
	private boolean canFlipToNextPage = false;

	/**
	 * May be null. Every use checks it first; with null, the toggle buttons start unchecked and
	 * their state is not stored.
	 */
	private final IDialogSettings settings;
	
	/**
	 * Holds the REMOVE, IMPORT and EXPORT context-menu actions under their Constants.Operation
	 * string values, and the toolbar actions under UNDO, REDO and the operation names with _ALL
	 * appended.
	 */
	private Map<String, Action> menuActions = new HashMap<String, Action>();
	
	/**
	 * Returns null for an unknown name, and for every name until createControl has built the menu
	 * and toolbar.
	 */
	public Action getAction(String name) {
		
		return menuActions.get(name);
	}
		
	public SynchronizationPage(DBSyncModel syncModel) {
		super("SynchronizationPage");
		this.syncModel = syncModel;
		this.settings = WRUIPlugin.getDefault().retrieveDialogSettings(DBSyncPlugin.class.getSimpleName());
		
		setTitle("Database Synchronizer");
		setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.DB_SYNC_WIZBAN));
		setDescription("Choose the elements to import into the model or to export to the database.");
		// Starts incomplete; createControl marks the page complete once its controls exist.
		setPageComplete(false);
		
		modelValidator = new ModelValidator(syncModel);
		
		// Subclassed so each undo or redo also recomputes whether Next may be enabled, since
		// reverting a command can add or drop the last IMPORT or EXPORT operation.
		commandManager = new CommandManager() {
			@Override
			public void undo() {
				
				super.undo();
				SynchronizationPage.this.updateWizardButton();
			}
			
			@Override
			public void redo() {
				
				super.redo();
				SynchronizationPage.this.updateWizardButton();
			}
		};
	}
	
	/**
	 * The toolbar is built first so that importAll and exportAll exist before refreshToolbar runs
	 * at the end. The tree's selection listener touches stack and stackComposite only when a
	 * selection happens, after the bottom section has created them.
	 */
	public void createControl(final Composite parent) {
		initializeDialogUnits(parent);

		{			
			Composite comp = new Composite(parent, SWT.NULL);
			GridLayout gridLayout = new GridLayout();
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			comp.setLayout(gridLayout);
			{
				ToolBar toolBar = new ToolBar(comp, SWT.FLAT);
				toolBar.setBackground(parent.getBackground());
				ToolBarManager toolBarManager = new ToolBarManager(toolBar);
				toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
				createToolbarActions(toolBarManager);
			} 
			{
				// The tree takes the upper pane and the detail stack the lower one, following
				// creation order.
				sashForm = new SashForm(comp, SWT.VERTICAL);
				sashForm.setLayout(new FillLayout());
				sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
				createTreeSection(sashForm);
				createBottomSection(sashForm);
			}
			setPageComplete(true);
			setErrorMessage(null);
			setMessage(null);
			setControl(comp);
			// Pushes the dialog font down to every control created above.
			applyFont(comp, getFont());
			PlatformUI.getWorkbench().getHelpSystem().setHelp(
				comp,"com.cyderex.ide.ui.dbsync." + getClass().getSimpleName());
			refreshToolbar();
		}
	}
	
	
	private Composite createTreeSection(Composite parent) {
		Composite comp = new Composite(parent, SWT.NULL);
		comp.setLayout(new FillLayout());
		{
			
			tree = new DBSyncTree(comp);
			tree.setContentProvider(new DBSyncTreeContentProvider(syncModel));
			tree.setLabelProvider(new DBSyncTreeLabelProvider(modelValidator, tree));
			// Sorts by category first, then by label ignoring case. The two category labels get 1
			// and 2, and JobStore or DataServices elements get 3; every other element keeps the
			// default category 0 and so sorts ahead of them under the same parent.
			tree.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER){ 
				@Override
				public int category(Object element) { 
					if(Constants.TREE_CATEGORIES[0].equals(element)){
						return 1;
					}
					else if(Constants.TREE_CATEGORIES[1].equals(element)){
						return 2;
					}
					else if(element instanceof JobStore || element instanceof DataServices) {
						return 3;
					}
					return super.category(element); 
				}
			});
			tree.setInput(syncModel);
			tree.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					TreeSelection selection = (TreeSelection) event.getSelection();
					// Acts only on a single selection; an empty or multiple selection leaves the
					// current panel showing.
					if(selection.size() == 1) {
						Object obj = selection.getFirstElement();
						if(obj instanceof SyncNode) {
							SyncNode syncNode = (SyncNode) obj;
							String key = "";
							// Derived nodes share one panel per status whatever their type, keyed
							// DERIVED_ plus the status.
							if(SyncNode.isDerived(syncNode)) {
								key = "DERIVED_" + syncNode.getStatus();
							} else {
								// For example, if the type and status print as Entity and IN, the
								// key is Entity_IN, which upper-cased at lookup selects the
								// ENTITY_IN panel.
								key = syncNode.getType() + "_" + syncNode.getStatus(); 
								
								// Bridge-table relationships get the NN prefix. Foreign keys get
								// GEN when owned by a generalization and REL otherwise, matching
								// the NNRELATIONSHIP_, GENFOREIGNKEY_ and RELFOREIGNKEY_ entries.
								if(syncNode instanceof Relationship && ((Relationship) syncNode).isBridgeTable()) {
									key = "NN" + key;
								} else if(syncNode instanceof ForeignKey) {
									if(syncNode.getParent() instanceof Generalization) {
										key = "GEN" + key;
									} else if (syncNode instanceof ForeignKey) {
										key = "REL" + key;
									}
								}
							}
							Composite comp = panelMap.get(key.toUpperCase());
							if(comp == null) {
								stack.topControl = panelMap.get("EMPTY");
							} else {
								ElementPanel<?> panel = (ElementPanel<?>) comp;
								// The panel receives the node before it is raised, so it already
								// shows the new element's data when it becomes visible.
								panel.setInput(syncNode);
								stack.topControl = panel;
								
								// Clearing the shell's default button stops Enter pressed inside
								// the panel from triggering a wizard button.
								getShell().setDefaultButton(null);
							}
								
						} else {
							// Objects that are not SyncNodes, such as the category labels or the
							// model root, have no panel, so the stack shows nothing.
							stack.topControl = null;
						}
						// Required for StackLayout to actually display the new top control.
						stackComposite.layout();
					}
				}
			});
			addContextMenu(tree);
		}
		return comp;
	}
	
	/**
	 * Creates the selection-dependent actions once. Their target nodes and enabled state are set
	 * later by fillContextMenu, each time the menu opens.
	 */
	private void addContextMenu(DBSyncTree tree) {
		
		expandAction = new ExpandCollapseAction(this, true);
		collapseAction = new ExpandCollapseAction(this, false);
		importAction = new SetOperationAction(this, modelValidator);
		importAction.setText("Import into Model");
		importAction.setAction(Constants.Operation.IMPORT);
		importAction.setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.IN_ARROW_OVR));
		exportAction = new SetOperationAction(this, modelValidator);
		exportAction.setText("Export to Database");
		exportAction.setAction(Constants.Operation.EXPORT);
		exportAction.setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.OUT_ARROW_OVR));
		removeAction = new SetOperationAction(this, modelValidator);
		removeAction.setText("Remove from View");
		removeAction.setAction(Constants.Operation.REMOVE);
		moveToPackage = new MoveToPackageAction(this);
		
		// Create menu manager.
		MenuManager popupMenuManager = new MenuManager();
		// Runs before every display of the menu, so the actions' targets follow the current
		// selection.
		IMenuListener listener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				fillContextMenu(menuMgr);
			}
		};
		
		popupMenuManager.addMenuListener(listener);
		
		// Create menu.
		Menu menu = popupMenuManager.createContextMenu(tree.getControl());
		
		popupMenuManager.add(expandAction);
		popupMenuManager.add(collapseAction);
		popupMenuManager.add(new Separator());
		popupMenuManager.add(removeAction);
		popupMenuManager.add(new Separator());
		popupMenuManager.add(importAction);
		popupMenuManager.add(exportAction);
		popupMenuManager.add(new Separator());
		popupMenuManager.add(moveToPackage);
		
		tree.getTree().setMenu(menu);
		
		// Publishes these actions for getAction, alongside the toolbar entries added in
		// createToolbarActions.
		menuActions.put(Constants.Operation.REMOVE.toString(), removeAction);
		menuActions.put(Constants.Operation.IMPORT.toString(), importAction);
		menuActions.put(Constants.Operation.EXPORT.toString(), exportAction);
	}
	
	/**
	 * Turns the tree selection into the set of affected sync nodes, then decides which actions
	 * apply and hands them that set.
	 */
	private void fillContextMenu(IMenuManager menuMgr) {
		
		Set<SyncNode> selectedNodes = new HashSet<SyncNode>();
		IStructuredSelection selection = (IStructuredSelection) tree.getSelection();
		Set<Object> selectedObject = new HashSet<Object>();
		Iterator<?> i = selection.iterator();
		while(i.hasNext()) {
			Object obj = i.next();
			selectedObject.add(obj);
			// The model root stands for every node, the first category label for all entities plus
			// packages, and the second for all relationships. Any other selected object is cast to
			// SyncNode.
			if(obj.equals(syncModel)) {
				selectedNodes.addAll(syncModel.getAllNodes());
			} else if(obj.equals(Constants.TREE_CATEGORIES[0])) {
				selectedNodes.addAll(syncModel.getEntities());
				selectedNodes.addAll(syncModel.getPackages());
			} else if(obj.equals(Constants.TREE_CATEGORIES[1])) {
				selectedNodes.addAll(syncModel.getRelationships());
			} else {
				SyncNode node = (SyncNode) obj;
				selectedNodes.add(node);
			}
		}
		// Expand and collapse receive the raw selected objects, including category labels, rather
		// than the expanded node set.
		expandAction.setNodes(selectedObject);
		collapseAction.setNodes(selectedObject);
		boolean enableImport = false;
		boolean enableExport = false;
		boolean enableMoveToPackage = false;
		Iterator<SyncNode> iter = selectedNodes.iterator();
		while(iter.hasNext()) {
			SyncNode node = iter.next();
			// Only top-level nodes count: those without a parent, directly under the model or a
			// package, or under a parent whose status is INOUT. Other selected nodes stay in the
			// set but do not affect which actions are enabled.
			if(node.getParent() == null || node.getParent() == syncModel 
					|| node.getParent() instanceof EntityPackage 
						|| node.getParent().getStatus() == Constants.Status.INOUT) {
				
				// A node that already has an operation is dropped from the set handed to the
				// actions, yet its descendants can still enable import or export. For example, a
				// marked entity with an unmarked IN attribute enables Import while the entity
				// itself is no longer passed.
				if(node.getOperation() != null) {
					iter.remove();
				} else {
					if(Constants.Status.IN == node.getStatus()) {
						enableImport = true;
						// Move to package is offered only when at least one unmarked incoming
						// entity is among the counted nodes.
						if(node instanceof Entity) {
							enableMoveToPackage = true;
						}
					} else if(Constants.Status.OUT == node.getStatus()) {
						enableExport = true;
					}
				}
				Set<SyncNode> dependencies = node.getDescendant(); 
				for(SyncNode descendant: dependencies) {
					if(descendant.getOperation() == null) {
						if(Constants.Status.IN == descendant.getStatus()) {
							enableImport = true;
						} 
						else if(Constants.Status.OUT == descendant.getStatus()) {
							enableExport = true;
						}
					}
				}
			}
		}
		// Remove always gets the set. Import and export get it only when enabled; otherwise they
		// keep whatever nodes they held before.
		removeAction.setNodes(selectedNodes);
		importAction.setEnabled(enableImport);
		exportAction.setEnabled(enableExport);
		
		if(enableImport) {
			importAction.setNodes(selectedNodes);
		}
		if(enableExport) {
			exportAction.setNodes(selectedNodes);
		}
		moveToPackage.setEnabled(enableMoveToPackage);
		moveToPackage.setNodes(selectedNodes);
	}
	
	/**
	 * Builds every detail panel up front on the same stack composite; only the top control is ever
	 * visible.
	 */
	private Composite createBottomSection(Composite parent) {
		stackComposite = new Composite(parent, SWT.BORDER);
		stack = new StackLayout();
		stackComposite.setLayout(stack);
		stackComposite.setLayoutData(new GridData());
	
		panelMap.put("ENTITY_IN", new IncomingEntityPanel(this, stackComposite, syncModel));
		panelMap.put("ENTITY_OUT", new OutgoingEntityPanel(this, stackComposite, syncModel));
		panelMap.put("ENTITY_SYNC", new SyncEntityPanel(this, stackComposite, syncModel));
		panelMap.put("ATTRIBUTE_IN", new IncomingAttributePanel(this, stackComposite, syncModel));
		panelMap.put("ATTRIBUTE_OUT", new OutgoingAttributePanel(this, stackComposite, syncModel));
		panelMap.put("KEYATTRIBUTE_IN", new IncomingKeyAttributePanel(this, stackComposite, syncModel));
		panelMap.put("NNRELATIONSHIP_IN", new IncomingNNRelationshipPanel(this, stackComposite, syncModel));
		panelMap.put("NNRELATIONSHIP_OUT", new OutgoingNNRelationshipPanel(this, stackComposite, syncModel));
		panelMap.put("RELATIONSHIP_IN", new IncomingRelationshipPanel(this, stackComposite, syncModel));
		panelMap.put("RELATIONSHIP_OUT", new OutgoingRelationshipPanel(this, stackComposite, syncModel));
		panelMap.put("GENERALIZATION_IN", new IncomingGeneralizationPanel(this, stackComposite, syncModel));
		panelMap.put("GENERALIZATION_OUT", new OutgoingGeneralizationPanel(this, stackComposite, syncModel));
		panelMap.put("GENFOREIGNKEY_OUT", new OutgoingGeneralizationFKPanel(this, stackComposite, syncModel));
		panelMap.put("RELFOREIGNKEY_OUT", new OutgoingRelationshipFKPanel(this, stackComposite, syncModel));
		panelMap.put("INDEX_OUT", new OutgoingIndexPanel(this, stackComposite, syncModel));
		panelMap.put("DERIVED_OUT", new DerivedElementPanel(this, stackComposite, syncModel));
		panelMap.put("DERIVED_IN", new IncomingViewPanel(this, stackComposite, syncModel));
		panelMap.put("JOBSTORE_OUT", new OutgoingJobStoreMappingPanel(this, stackComposite, syncModel));
		panelMap.put("DATASERVICES_OUT", new OutgoingDataServicesMappingPanel(this, stackComposite, syncModel));
		
		// A blank composite is shown until a node is selected.
		Composite emptyPanel = new Composite(stackComposite, SWT.NULL);
		emptyPanel.setLayout(new FillLayout());
		panelMap.put("EMPTY", null);
		stack.topControl = emptyPanel;

		return stackComposite;
	}
	
	/**
	 * Sets the font on the control and then recursively on every descendant, as long as each
	 * parent is a Composite.
	 */
	private static void applyFont(Control control, Font font) {
		control.setFont(font);
		if (control instanceof Composite) {
			Control[] children = ((Composite)control).getChildren();
			for (int i = 0; i < children.length; i++)
				applyFont(children[i], font);
			return;
		}
	}
	
	/**
	 * Both toggles keep their checked state in the dialog settings. The finally block stores that
	 * state even when the hide/show action throws.
	 */
	protected void createToolbarActions(ToolBarManager tmanager) {
		Action ignoreFKAction = new HideShowElementsAction(this, ForeignKey.class) {
			@Override
			public void run() {
				try {
					super.run();
				} finally {
					if (settings != null)
						settings.put("ignoreForeignKeys", isChecked());
				}
			}
		};
		ignoreFKAction.setToolTipText("Ignore Foreign Keys");
		ignoreFKAction.setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.IGNORE_FKS));
		// Restores the last saved state; with no settings it starts unchecked.
		ignoreFKAction.setChecked(settings != null && settings.getBoolean("ignoreForeignKeys"));
		Action ignoreIndexesAction = null;
		// The index toggle exists only when the model synchronizes foreign key indexes; otherwise
		// the toolbar has no such button.
		if (syncModel.synchronizeForeignKeyIndexes()) {
			ignoreIndexesAction = new HideShowElementsAction(this, Index.class) {
				@Override
				public void run() {
					try {
						super.run();
					} finally {
						if (settings != null)
							settings.put("ignoreIndexes", isChecked());
					}
				}
			};
			ignoreIndexesAction.setToolTipText("Ignore Indexes");
			ignoreIndexesAction.setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.IGNORE_INDEXES));
			ignoreIndexesAction.setChecked(syncModel.synchronizeForeignKeyIndexes() && settings != null && settings.getBoolean("ignoreIndexes"));
		}
		Action undoAction = new UndoAction(commandManager);
		Action redoAction = new RedoAction(commandManager);
		tmanager.add(undoAction);
		tmanager.add(redoAction);
		tmanager.add(new Separator());
		tmanager.add(new IncomingFilterAction(this));
		tmanager.add(new OutgoingFilterAction(this));
		tmanager.add(new NoFilterAction(this));
		tmanager.add(new Separator());
		tmanager.add(ignoreFKAction);
		if (ignoreIndexesAction != null)
			tmanager.add(ignoreIndexesAction); 
		tmanager.add(new Separator());
		// The flag true builds the import-all variant and false the export-all one. They are kept
		// in fields because refreshToolbar enables them.
		importAll = new ProcessAllAction(this, true);
		exportAll = new ProcessAllAction(this, false);
		tmanager.add(importAll);
		tmanager.add(exportAll);
		// Forces the toolbar widgets to be rebuilt from the added contributions.
		tmanager.update(true);
		
		menuActions.put("UNDO", undoAction);
		menuActions.put("REDO", redoAction);
		menuActions.put(Constants.Operation.EXPORT.toString() + "_ALL", exportAll);
		menuActions.put(Constants.Operation.IMPORT.toString() + "_ALL", importAll);
	}
	
	public CommandManager getCommandManager() {
	    return commandManager;
	}
	
	public ModelValidator getModelValidator() {
		return modelValidator;
	}
	
	public DBSyncModel getModel() {
		return syncModel;
	}
	
	public IDatabase getDatabase() {
		return syncModel.getDatabase();
	}
	
	public DBSyncTree getDBSyncTree() {
		return tree;
	}
	
	/**
	 * Enables Import All when at least one node has status IN, and Export All when at least one
	 * has status OUT. Needs createControl to have run first, since the actions are created there.
	 */
	public void refreshToolbar() {
		importAll.setEnabled(!syncModel.findNodes(SyncNode.class, Constants.Status.IN, null).isEmpty());
		exportAll.setEnabled(!syncModel.findNodes(SyncNode.class, Constants.Status.OUT, null).isEmpty());
	}
	
	/**
	 * Next is allowed once any node carries an IMPORT or EXPORT operation. The cast requires the
	 * page to be hosted in a WizardDialog.
	 */
	public void updateWizardButton() {
		canFlipToNextPage = !syncModel.findNodes(SyncNode.class, Constants.Operation.IMPORT).isEmpty() ||
			!syncModel.findNodes(SyncNode.class, Constants.Operation.EXPORT).isEmpty();
		((WizardDialog)getContainer()).updateButtons();
	}
	
	public boolean canFlipToNextPage() {
		return this.canFlipToNextPage;
	}

	@Override
	public int convertWidthInCharsToPixels(int chars) {
		return super.convertWidthInCharsToPixels(chars);
	}

	@Override
	public IWizardContainer getContainer() {
		return super.getContainer();
	}
	
}
