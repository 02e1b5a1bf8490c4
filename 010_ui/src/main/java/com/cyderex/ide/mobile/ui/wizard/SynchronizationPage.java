/*
 * Builds and shows the synchronization model for the mobile import wizard. Each time the page
 * becomes visible, a MobileSyncModelFactory combines the context's mobile domain model, selected
 * elements and server domain model into a new model. That model is stored in the WizardContext and
 * fed to the tree. Selecting one node in the tree swaps the detail panel below it, chosen by the
 * node's type and status. The context menu and toolbar actions work on nodes computed from the
 * current selection and share one CommandManager. createControl must run before the page is first
 * shown, because setVisible uses the tree and the import-all action that createControl creates.
 */
package com.cyderex.ide.mobile.ui.wizard;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.mobile.ui.Category;
import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.MobileUIPlugin;
import com.cyderex.ide.mobile.ui.Operation;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.mobile.ui.actions.ExpandCollapseAction;
import com.cyderex.ide.mobile.ui.actions.ProcessAllAction;
import com.cyderex.ide.mobile.ui.actions.RedoAction;
import com.cyderex.ide.mobile.ui.actions.SetOperationAction;
import com.cyderex.ide.mobile.ui.actions.UndoAction;
import com.cyderex.ide.mobile.ui.commands.CommandManager;
import com.cyderex.ide.mobile.ui.model.Association;
import com.cyderex.ide.mobile.ui.model.Attribute;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.model.MobileSyncModel;
import com.cyderex.ide.mobile.ui.model.MobileSyncModelFactory;
import com.cyderex.ide.mobile.ui.model.SyncNode;
import com.cyderex.ide.mobile.ui.wiewers.AssociationPanel;
import com.cyderex.ide.mobile.ui.wiewers.AttributePanel;
import com.cyderex.ide.mobile.ui.wiewers.DomainClassPackagePanel;
import com.cyderex.ide.mobile.ui.wiewers.DomainClassPanel;
import com.cyderex.ide.mobile.ui.wiewers.ElementPanel;
import com.cyderex.ide.mobile.ui.wiewers.GeneralizationPanel;
import com.cyderex.ide.mobile.ui.wiewers.MobileSyncTree;
import com.cyderex.ide.mobile.ui.wiewers.MobileSyncTreeContentProvider;
import com.cyderex.ide.mobile.ui.wiewers.MobileSyncTreeLabelProvider;
import com.cyderex.ide.mobile.ui.wiewers.PropertyPanel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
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
	 * Detail panels keyed by "TYPE_STATUS" in upper case, plus "EMPTY" for the blank panel; filled
	 * once by createBottomSection.
	 */
	private Map<String, Composite>	panelMap	= new HashMap<>();
	private StackLayout				stack;
	private Composite				stackComposite;
	private final WizardContext		context;
	private SashForm				sashForm;
	private CommandManager			commandManager;
	private MobileSyncTree			tree;
	private ExpandCollapseAction	expandAction;
	private ExpandCollapseAction	collapseAction;
	private SetOperationAction		importAction;
	private SetOperationAction		removeAction;
	private ProcessAllAction		importAll;
	/**
	 * Actions reachable through getAction: "UNDO", "REDO", the IMPORT operation name followed by
	 * "_ALL", and the REMOVE and IMPORT operation names for the context menu actions.
	 */
	private Map<String, Action>		menuActions	= new HashMap<>();

	/**
	 * Returns null for a name that was never registered, and for every name before createControl
	 * has run.
	 */
	public Action getAction(String name) {
		return menuActions.get(name);
	}

	public SynchronizationPage(WizardContext context) {
		super("MobileSynchronizePage"); //$NON-NLS-1$
		this.context = context;
		setTitle("Mobile Synchronizer");
		setImageDescriptor(MobileUIImages.getDescriptor(MobileUIImages.Key.MOBILE_SYNC_WIZBAN));
		setDescription("Choose the mobile elements to import into the model.");
		// The page stays incomplete until some incoming node is marked for import;
		// updateWizardButton recomputes this.
		setPageComplete(false);
		// Undo and redo can change which nodes are marked for import, so page completion is
		// recomputed after each one.
		commandManager = new CommandManager() {
			@Override
			public void undo() {
				super.undo();
				updateWizardButton();
			}

			@Override
			public void redo() {
				super.redo();
				updateWizardButton();
			}
		};
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			try {
				// The model is rebuilt on every show from the current context and replaces the one
				// stored there.
				MobileSyncModelFactory modelFactory = new MobileSyncModelFactory(context.mobileDomainModel,
						context.selectedElements, context.getServerDomainModel());
				context.setSyncModel(modelFactory.computeSynchronizationModel(new NullProgressMonitor()));
				// refreshToolbar and the content provider read the model just stored in the
				// context, so these calls must follow setSyncModel.
				refreshToolbar();
				tree.setContentProvider(new MobileSyncTreeContentProvider(context.getSyncModel()));
				tree.setInput(context.getSyncModel());
				tree.refresh();
			} catch (Throwable t) {
				Logs.logError(t, "Unable to compute the synchronization model", //$NON-NLS-1$
						MobileUIPlugin.getDefault().getBundle());
				return;
			}
		}
		super.setVisible(visible);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		comp.setLayout(gridLayout);
		// The toolbar sits above the sash, takes the parent's background and does not grow
		// vertically.
		ToolBar toolBar = new ToolBar(comp, SWT.FLAT);
		toolBar.setBackground(parent.getBackground());
		ToolBarManager toolBarManager = new ToolBarManager(toolBar);
		toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
		createToolbarActions(toolBarManager);
		sashForm = new SashForm(comp, SWT.VERTICAL);
		sashForm.setLayout(new FillLayout());
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The tree section is created first, so it becomes the upper pane of the vertical sash and
		// the panel stack becomes the lower pane.
		createTreeSection(sashForm);
		createBottomSection(sashForm);
		setErrorMessage(null);
		setMessage(null);
		setControl(comp);
		applyFont(comp, getFont());
		// The help context id is the plugin prefix plus the simple class name, e.g.
		// com.cyderex.ide.mobile.ui.SynchronizationPage.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(comp,
				new StringBuilder("com.cyderex.ide.mobile.ui.").append(this.getClass().getSimpleName()).toString()); //$NON-NLS-1$
	}

	private Composite createTreeSection(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new FillLayout());
		tree = new MobileSyncTree(comp);
		tree.setLabelProvider(new MobileSyncTreeLabelProvider(tree));
		tree.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER) {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof SyncNode && e2 instanceof SyncNode) {
					return ((SyncNode) e1).compareTo((SyncNode) e2);
				}
				return super.compare(viewer, e1, e2);
			}

			@Override
			public int category(Object element) {
				if (element == Category.CLASSES) {
					return 1;
				}
				if (element == Category.RELATIONSHIPS) {
					return 2;
				}
				return super.category(element);
			}
		});
		tree.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				TreeSelection selection = (TreeSelection) event.getSelection();
				// Only a single selection changes the panel; selecting several elements leaves the
				// current panel in place.
				if (selection.size() == 1) {
					Object obj = selection.getFirstElement();
					if (obj instanceof SyncNode) {
						SyncNode syncNode = (SyncNode) obj;
						// Example: a node whose type prints as "Attribute" and whose status is IN
						// yields "Attribute_IN", upper-cased to "ATTRIBUTE_IN".
						String key = new StringBuilder().append(syncNode.getType()).append("_") //$NON-NLS-1$
								.append(syncNode.getStatus()).toString();
						// Locale.US keeps the upper-casing independent of the default locale, so
						// the keys match the literals in createBottomSection.
						Composite comp = panelMap.get(key.toUpperCase(Locale.US));
						// A type/status pair without a registered panel, such as a package with
						// INOUT status, shows the blank panel.
						if (comp == null) {
							stack.topControl = panelMap.get("EMPTY"); //$NON-NLS-1$
						} else {
							@SuppressWarnings("unchecked")
							ElementPanel<SyncNode> panel = (ElementPanel<SyncNode>) comp;
							panel.setInput(syncNode);
							stack.topControl = panel;
							// Clears the shell's default button, so pressing Enter inside a panel
							// does not trigger a wizard button.
							getShell().setDefaultButton(null);
						}
					} else {
						// Category rows and the model root show no panel at all, not even the
						// blank one.
						stack.topControl = null;
					}
					// StackLayout shows the new top control only after the composite is laid out
					// again.
					stackComposite.layout();
				}
			}
		});
		addContextMenu(tree);
		return comp;
	}

	/**
	 * The menu items are fixed here; the listener only refreshes the actions' node sets each time
	 * the menu is about to open.
	 */
	private void addContextMenu(MobileSyncTree tree) {
		expandAction = new ExpandCollapseAction(this, true);
		collapseAction = new ExpandCollapseAction(this, false);
		importAction = new SetOperationAction(this);
		importAction.setText("Import into Model");
		importAction.setAction(Operation.IMPORT);
		importAction.setImageDescriptor(MobileUIImages.getDescriptor(MobileUIImages.Key.IMPORT));
		removeAction = new SetOperationAction(this);
		removeAction.setText("Remove from View");
		removeAction.setAction(Operation.REMOVE);
		MenuManager popupMenuManager = new MenuManager();
		IMenuListener listener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				SynchronizationPage.this.fillContextMenu(menuMgr);
			}
		};
		popupMenuManager.addMenuListener(listener);
		// The menu is attached to the tree widget, and the remove and import actions are
		// registered in menuActions under their operation names.
		Menu menu = popupMenuManager.createContextMenu(tree.getControl());
		popupMenuManager.add(expandAction);
		popupMenuManager.add(collapseAction);
		popupMenuManager.add(new Separator());
		popupMenuManager.add(removeAction);
		popupMenuManager.add(new Separator());
		popupMenuManager.add(importAction);
		tree.getTree().setMenu(menu);
		menuActions.put(Operation.REMOVE.toString(), removeAction);
		menuActions.put(Operation.IMPORT.toString(), importAction);
	}

	/**
	 * Expand and collapse receive the raw selected objects. Remove and import receive model nodes,
	 * with category rows and the model root replaced by the nodes they stand for; the set
	 * collapses repeats when overlapping rows are selected.
	 */
	private void fillContextMenu(IMenuManager menuMgr) {
		Set<SyncNode> selectedNodes = new HashSet<>();
		IStructuredSelection selection = (IStructuredSelection) tree.getSelection();
		Set<Object> selectedObject = new HashSet<>();
		for (Iterator<?> i = selection.iterator(); i.hasNext();) {
			Object obj = i.next();
			selectedObject.add(obj);
			// Selecting the model root stands for every node in the model.
			if (obj.equals(context.getSyncModel())) {
				selectedNodes.addAll(context.getSyncModel().getAllNodes());
			} else if (obj == Category.CLASSES) {
				selectedNodes.addAll(context.getSyncModel().getDomainClassesWithoutAppUser());
				selectedNodes.addAll(context.getSyncModel().getPackages());
			} else if (obj == Category.RELATIONSHIPS) {
				selectedNodes.addAll(context.getSyncModel().getAssociationsWithoutAssignedUserAssociations());
			} else if (obj == Category.DATA_SERVICES) {
				selectedNodes.addAll(context.getSyncModel().getDomainClassesWithoutAppUser());
				selectedNodes.addAll(context.getSyncModel().getPackages());
				selectedNodes.addAll(context.getSyncModel().getAssociationsWithoutAssignedUserAssociations());
			} else if (obj == Category.USER_SERVICES) {
				// The app user class may be absent, so it is added only when present.
				if (context.getSyncModel().getAppUserDomainClass() != null) {
					selectedNodes.add(context.getSyncModel().getAppUserDomainClass());
				}
				selectedNodes.addAll(context.getSyncModel().getAssignedUserAssociations());
			} else {
				// Any other row is taken to be a SyncNode; an object of another type would raise
				// ClassCastException here.
				selectedNodes.add((SyncNode) obj);
			}
		}
		expandAction.setNodes(selectedObject);
		collapseAction.setNodes(selectedObject);

		// Import is enabled when a node without an operation is IN or INOUT, or when a node that
		// already has one has an IN or INOUT child. Example: an imported class with one IN
		// attribute child stays and enables import; with no such child it is dropped.
		boolean enableImport = false;
		boolean childToProcessFound;
		for (Iterator<SyncNode> iter = selectedNodes.iterator(); iter.hasNext();) {
			SyncNode node = iter.next();
			if (node.getOperation() != null) {
				// a node that already has an operation is kept only if some child still has incoming changes
				childToProcessFound = false;
				for (SyncNode child : node.getChildren()) {
					if (Status.IN == child.getStatus()) {
						enableImport = true;
						childToProcessFound = true;
					} else if (Status.INOUT == child.getStatus()) {
						enableImport = true;
						childToProcessFound = true;
					}
				}
				if (!childToProcessFound) {
					// Iterator.remove drops the node during the loop without a
					// ConcurrentModificationException.
					iter.remove();
				}
			} else if (Status.IN == node.getStatus()) {
				enableImport = true;
			} else if (Status.INOUT == node.getStatus()) {
				enableImport = true;
			}
		}
		// The remove action receives the pruned set whether or not import is enabled.
		removeAction.setNodes(selectedNodes);
		importAction.setEnabled(enableImport);
		// When import is disabled, its node set is not replaced and keeps the set from an earlier
		// opening, but the action is disabled.
		if (enableImport) {
			importAction.setNodes(selectedNodes);
		}
	}

	private Composite createBottomSection(Composite parent) {
		stackComposite = new Composite(parent, SWT.BORDER);
		stack = new StackLayout();
		stackComposite.setLayout(stack);
		stackComposite.setLayoutData(new GridData());
		// IN and INOUT get separate instances of the same panel class, so each keeps its own
		// widgets; packages have a panel only for IN.
		panelMap.put("DOMAINCLASS_IN", new DomainClassPanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("DOMAINCLASS_INOUT", new DomainClassPanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("ATTRIBUTE_IN", new AttributePanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("ATTRIBUTE_INOUT", new AttributePanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("ASSOCIATION_IN", new AssociationPanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("ASSOCIATION_INOUT", new AssociationPanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("GENERALIZATION_IN", new GeneralizationPanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("GENERALIZATION_INOUT", new GeneralizationPanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("PROPERTY_IN", new PropertyPanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("PROPERTY_INOUT", new PropertyPanel(this, stackComposite, context)); //$NON-NLS-1$
		panelMap.put("PACKAGE_IN", new DomainClassPackagePanel(this, stackComposite, context)); //$NON-NLS-1$
		Composite emptyPanel = new Composite(stackComposite, SWT.NONE);
		emptyPanel.setLayout(new FillLayout());
		panelMap.put("EMPTY", emptyPanel); //$NON-NLS-1$
		// The blank panel is shown until a node with a registered panel is selected.
		stack.topControl = emptyPanel;
		return stackComposite;
	}

	/**
	 * Walks the whole control tree below control and sets the font on every control that is not
	 * using the banner font.
	 */
	private static void applyFont(Control control, Font font) {
		// The banner font of the panel titles is kept.
		if (control.getFont() != JFaceResources.getBannerFont()) {
			control.setFont(font);
		}
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				applyFont(children[i], font);
			}
		}
	}

	/**
	 * Undo and redo share the page's command manager, and import-all works through this page.
	 */
	protected void createToolbarActions(ToolBarManager tmanager) {
		Action undoAction = new UndoAction(commandManager);
		Action redoAction = new RedoAction(commandManager);
		tmanager.add(undoAction);
		tmanager.add(redoAction);
		tmanager.add(new Separator());
		importAll = new ProcessAllAction(this, true);
		tmanager.add(importAll);
		// update(true) forces the toolbar items to be created now from the added contributions.
		tmanager.update(true);
		menuActions.put("UNDO", undoAction);
		menuActions.put("REDO", redoAction);
		// The key is the IMPORT operation's string form followed by "_ALL".
		menuActions.put(new StringBuilder().append(Operation.IMPORT.toString()).append("_ALL").toString(), importAll);
	}

	public CommandManager getCommandManager() {
		return commandManager;
	}

	public MobileSyncTree getMobileSyncTree() {
		return tree;
	}

	/**
	 * Import-all is enabled only when at least one domain class, attribute or association node has
	 * status IN or INOUT; other node types are not checked. A sync model must already be stored in
	 * the context, so this works only after setVisible has stored one.
	 */
	public void refreshToolbar() {
		boolean incomingChanges = !context.getSyncModel().findNodes(DomainClass.class, Status.IN, null).isEmpty()
				|| !context.getSyncModel().findNodes(DomainClass.class, Status.INOUT, null).isEmpty()
				|| !context.getSyncModel().findNodes(Attribute.class, Status.IN, null).isEmpty()
				|| !context.getSyncModel().findNodes(Attribute.class, Status.INOUT, null).isEmpty()
				|| !context.getSyncModel().findNodes(Association.class, Status.IN, null).isEmpty()
				|| !context.getSyncModel().findNodes(Association.class, Status.INOUT, null).isEmpty();
		importAll.setEnabled(incomingChanges);
	}

	/**
	 * The container must be a WizardDialog. The page is complete when at least one node of any
	 * type with status IN or INOUT has operation IMPORT.
	 */
	public void updateWizardButton() {
		((WizardDialog) getContainer()).updateButtons();
		boolean pageComplete = !context.getSyncModel().findNodes(SyncNode.class, Status.INOUT, Operation.IMPORT)
				.isEmpty()
				|| !context.getSyncModel().findNodes(SyncNode.class, Status.IN, Operation.IMPORT).isEmpty();
		setPageComplete(pageComplete);
	}

	/**
	 * Widens the inherited protected method to public so callers outside the page can use its
	 * dialog-unit conversion.
	 */
	@Override
	public int convertWidthInCharsToPixels(int chars) {
		return super.convertWidthInCharsToPixels(chars);
	}

	@Override
	public IWizardContainer getContainer() {
		return super.getContainer();
	}

	/**
	 * Returns null before the page has first been shown.
	 */
	public MobileSyncModel getSyncModel() {
		return context.getSyncModel();
	}
}
