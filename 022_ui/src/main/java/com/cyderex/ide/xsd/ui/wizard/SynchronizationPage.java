/*
 * Wizard page where the user marks XSD differences for import or removal. A toolbar with undo,
 * redo and import-all sits above a vertical sash that holds the filtered sync tree and a stacked
 * detail panel, with a class duration combo below. Selecting one tree node swaps in the panel
 * registered for its type and status, and the context menu rebuilds its actions' node sets each
 * time it opens. Actions and panels reach the shared model, command manager and tree through this
 * page. After each undo or redo the page recomputes whether any node is marked for import, which
 * decides page completion.
 */
package com.cyderex.ide.xsd.ui.wizard;

import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.xsd.ui.Category;
import com.cyderex.ide.xsd.ui.EntityDuration;
import com.cyderex.ide.xsd.ui.Operation;
import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.ide.xsd.ui.actions.ExpandCollapseAction;
import com.cyderex.ide.xsd.ui.actions.ProcessAllAction;
import com.cyderex.ide.xsd.ui.actions.RedoAction;
import com.cyderex.ide.xsd.ui.actions.SetOperationAction;
import com.cyderex.ide.xsd.ui.actions.UndoAction;
import com.cyderex.ide.xsd.ui.commands.CommandManager;
import com.cyderex.ide.xsd.ui.model.Attribute;
import com.cyderex.ide.xsd.ui.model.EntityPackage;
import com.cyderex.ide.xsd.ui.model.Property;
import com.cyderex.ide.xsd.ui.model.Relationship;
import com.cyderex.ide.xsd.ui.model.SyncNode;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.ide.xsd.ui.wiewers.AttributePanel;
import com.cyderex.ide.xsd.ui.wiewers.ElementPanel;
import com.cyderex.ide.xsd.ui.wiewers.EntityPackagePanel;
import com.cyderex.ide.xsd.ui.wiewers.EntityPanel;
import com.cyderex.ide.xsd.ui.wiewers.GeneralizationPanel;
import com.cyderex.ide.xsd.ui.wiewers.PropertyPanel;
import com.cyderex.ide.xsd.ui.wiewers.RelationshipPanel;
import com.cyderex.ide.xsd.ui.wiewers.XsdSyncTree;
import com.cyderex.ide.xsd.ui.wiewers.XsdSyncTreeContentProvider;
import com.cyderex.ide.xsd.ui.wiewers.XsdSyncTreeLabelProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;

public class SynchronizationPage extends WizardPage {

  /**
   * Detail panels keyed by upper-case TYPE_STATUS, such as ENTITY_IN; filled in
   * createBottomSection and read by the tree selection listener.
   */
  private Map<String,Composite> panelMap = new HashMap<String, Composite>();
  private StackLayout stack;

  /**
   * Looks up the actions cached by addContextMenu and createToolbarActions; returns null for an
   * unknown name.
   */
  public Action getAction(String name) {
    return menuActions.get(name);
  }

  private Composite stackComposite;
  private XsdSyncModel syncModel;
  private SashForm sashForm;
  private CommandManager commandManager;
  private XsdSyncTree tree;
  private ExpandCollapseAction expandAction;
  private ExpandCollapseAction collapseAction;
  private SetOperationAction importAction;
  private SetOperationAction removeAction;
  private ProcessAllAction importAll;
  /**
   * Set by updateWizardButton and returned by canFlipToNextPage; starts false so Next stays
   * disabled until a node is marked for import.
   */
  private boolean canFlipToNextPage = false;
  private CCombo2 durationCombo;

  private Map<String,Action> menuActions = new HashMap<String, Action>();

  public SynchronizationPage(XsdSyncModel syncModel) {
    super("XsdSynchronizePage");
    this.syncModel = syncModel;
    setTitle("XSD Synchronizer");
    setImageDescriptor(XsdImages.getDescriptor(XsdImages.Key.XSD_SYNC_WIZBAN));
    setDescription("Choose the XSD elements to import into the model.");
    setPageComplete(false);
    // Each undo or redo is followed by updateWizardButton, which re-reads which nodes are marked
    // for import and updates the wizard buttons.
    this.commandManager = new CommandManager() {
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

  public void createControl(Composite parent) {
    initializeDialogUnits(parent);
    Composite comp = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    comp.setLayout(gridLayout);

    // Create tool bar area
    ToolBar toolBar = new ToolBar(comp, SWT.FLAT);
    toolBar.setBackground(parent.getBackground());
    // Create toolbar manager
    ToolBarManager toolBarManager = new ToolBarManager(toolBar);

    // Set layout data
    toolBar.setLayoutData(new GridData(SWT.LEFT,
        SWT.TOP, true, false));

    // Create actions
    createToolbarActions(toolBarManager);

    sashForm = new SashForm(comp, SWT.VERTICAL);
    sashForm.setLayout(new FillLayout());
    sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
    // The tree section is created first, so it takes the upper sash pane and the detail stack
    // takes the lower one.
    createTreeSection(sashForm);
    createBottomSection(sashForm);
    // The duration row is added to comp, not the sash, so it stays below both panes.
    createDurationSection(comp);
    setErrorMessage(null);
    setMessage(null);
    setControl(comp);
    // Applied after all widgets exist, since applyFont walks the current child controls.
    applyFont(comp, getFont());
    // Registers help context com.cyderex.ide.xsd.ui.SynchronizationPage, built from the runtime
    // class name.
    PlatformUI
        .getWorkbench()
        .getHelpSystem()
        .setHelp(comp,
            "com.cyderex.ide.xsd.ui." + getClass().getSimpleName());
    // Needs importAll, which createToolbarActions set earlier in this method, to enable import-all
    // from the model's current state.
    refreshToolbar();
  }

  private Composite createTreeSection(Composite parent) {
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new FillLayout());
    tree = new XsdSyncTree(comp);

    tree.setContentProvider(new XsdSyncTreeContentProvider(syncModel));
    tree.setLabelProvider(new XsdSyncTreeLabelProvider(tree));
    // Nodes order themselves through compareTo; everything else falls back to case-insensitive
    // label comparison.
    tree.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER) {
      @Override
      public int compare(Viewer viewer, Object e1, Object e2) {
        if (e1 instanceof SyncNode && e2 instanceof SyncNode) {
          return ((SyncNode) e1).compareTo((SyncNode) e2);
        }
        return super.compare(viewer, e1, e2);
      }

      // Category ranks put ENTITIES before RELATIONSHIPS at the root, whatever their labels.
      @Override
      public int category(Object element) {
        if (element == Category.ENTITIES) {
          return 1;
        } else if (element == Category.RELATIONSHIPS) {
          return 2;
        }
        return super.category(element);
      }
    });
    tree.setInput(syncModel);
    tree.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        TreeSelection selection = (TreeSelection) event.getSelection();
        // A multi-selection leaves the current panel unchanged.
        if (selection.size() == 1) {
          Object obj = selection.getFirstElement();
          if (obj instanceof SyncNode) {
            SyncNode syncNode = (SyncNode) obj;
            // The key is upper-cased before lookup, so a node whose type reads entity and whose
            // status is IN finds ENTITY_IN.
            String key = syncNode.getType() + "_" + syncNode.getStatus();
            Composite comp = panelMap.get(key.toUpperCase());
            if(comp == null) {
              stack.topControl = panelMap.get("EMPTY");
            } else {
              ElementPanel<?> panel = (ElementPanel<?>) comp;
              // Loads the node into the reused panel before it becomes the top control.
              panel.setInput(syncNode);
              stack.topControl = panel;
              // Clearing the default button keeps Enter inside the panel from triggering a wizard
              // button.
              getShell().setDefaultButton(null);
            }
          } else {
            stack.topControl = null;
          }
          // StackLayout shows the new topControl only after the composite is laid out again.
          stackComposite.layout();
        }
      }
    });
    addContextMenu(tree);
    return comp;
  }
  
  private void addContextMenu(XsdSyncTree tree) {
  	 // The expand and collapse actions are given true and false respectively; fillContextMenu sets
  	 // their target nodes later.
  	 expandAction = new ExpandCollapseAction(this, true);

    collapseAction = new ExpandCollapseAction(this, false);;

    importAction = new SetOperationAction(this);
    importAction.setText("Import into Model");
    importAction.setAction(Operation.IMPORT);
    importAction.setImageDescriptor(XsdImages.getDescriptor(XsdImages.Key.IMPORT));

    removeAction = new SetOperationAction(this);
    removeAction.setText("Remove from View");
    removeAction.setAction(Operation.REMOVE);    
    
    final MenuManager popupMenuManager = new MenuManager(); 
    // Runs fillContextMenu each time the menu opens, so the action nodes and enablement follow the
    // selection at that moment.
    IMenuListener listener = new IMenuListener() {
      public void menuAboutToShow(IMenuManager menuMgr) {
        fillContextMenu(menuMgr);        
      }
    };
    popupMenuManager.addMenuListener(listener);
    Menu menu = popupMenuManager.createContextMenu(tree.getControl());
    popupMenuManager.add(expandAction);
    popupMenuManager.add(collapseAction);  
    popupMenuManager.add(new Separator());
    popupMenuManager.add(removeAction);
    popupMenuManager.add(new Separator());
    popupMenuManager.add(importAction);
    
    tree.getTree().setMenu(menu) ;
    // cache actions
    menuActions.put(Operation.REMOVE.toString(), removeAction);
    menuActions.put(Operation.IMPORT.toString(), importAction);
  }
  
	/**
	 * Expands the selection into SyncNodes: the model gives all nodes, ENTITIES its entities and
	 * packages, RELATIONSHIPS its relationships, and anything else is cast to SyncNode. Expand and
	 * collapse get the raw selected objects instead.
	 */
	private void fillContextMenu(IMenuManager menuMgr) {
    Set<SyncNode> selectedNodes = new HashSet<SyncNode>();
    IStructuredSelection selection = (IStructuredSelection) tree.getSelection();   
    Set<Object> selectedObject = new HashSet<Object>();
    for (Iterator<?> i = selection.iterator(); i.hasNext();) {
      Object obj = i.next();
      selectedObject.add(obj);
      if (obj.equals(syncModel)) {
        selectedNodes.addAll(syncModel.getAllNodes());        
      } else if (obj == Category.ENTITIES) {        
        selectedNodes.addAll(syncModel.getEntities());
        selectedNodes.addAll(syncModel.getPackages());
      } else if (obj == Category.RELATIONSHIPS) {        
        selectedNodes.addAll(syncModel.getRelationships());
      } else {        
        selectedNodes.add((SyncNode) obj);
      }
    }
    expandAction.setNodes(selectedObject);
    collapseAction.setNodes(selectedObject);
    boolean enableImport = false; 
    for (Iterator<SyncNode> iter = selectedNodes.iterator(); iter.hasNext();) {
      SyncNode node = iter.next();
      // A node whose parent is another node, not a package and not INOUT, stays in the set for
      // removal without affecting import. Otherwise a node with an operation already chosen is
      // dropped from the set, and an IN or INOUT node enables import.
      if ((node.getParent() != null && node.getParent() != syncModel 
        && !(node.getParent() instanceof EntityPackage)) 
        && node.getParent().getStatus() != Status.INOUT ) {
        continue;
      } else if(node.getOperation() != null) {
        // Removal goes through the iterator, so the set can shrink while it is being walked.
        iter.remove();
      } else if (Status.IN == node.getStatus()) {
        enableImport = true;
      } else if (Status.INOUT == node.getStatus()) {
        enableImport = true;
      } 
    }
    // Remove gets the nodes in every case; import receives them only when enabled, and keeps its
    // previous nodes while disabled.
    removeAction.setNodes(selectedNodes);
    importAction.setEnabled(enableImport);
    if (enableImport) {
    	importAction.setNodes(selectedNodes);
    } 
  }
  
  /**
   * Builds one panel per supported TYPE_STATUS key, each a separate instance on the shared stack;
   * packages have only an IN panel, so other package statuses find no key.
   */
  private Composite createBottomSection(Composite parent) {
    this.stackComposite =new Composite(parent, SWT.BORDER);
    stack = new StackLayout();
    stackComposite.setLayout(stack);
    stackComposite.setLayoutData(new GridData());
    panelMap.put("ENTITY_IN", new EntityPanel(this, stackComposite, syncModel));
    panelMap.put("ENTITY_INOUT", new EntityPanel(this, stackComposite, syncModel));
    panelMap.put("ATTRIBUTE_IN", new AttributePanel(this, stackComposite,syncModel));
    panelMap.put("ATTRIBUTE_INOUT", new AttributePanel(this, stackComposite,syncModel));
    panelMap.put("RELATIONSHIP_IN", new RelationshipPanel(this, stackComposite,syncModel));
    panelMap.put("RELATIONSHIP_INOUT", new RelationshipPanel(this, stackComposite,syncModel));
    panelMap.put("GENERALIZATION_IN", new GeneralizationPanel(this, stackComposite,syncModel));
    panelMap.put("GENERALIZATION_INOUT", new GeneralizationPanel(this, stackComposite,syncModel));
    panelMap.put("PROPERTY_IN", new PropertyPanel(this, stackComposite,syncModel));
    panelMap.put("PROPERTY_INOUT", new PropertyPanel(this, stackComposite,syncModel));
    panelMap.put("PACKAGE_IN", new EntityPackagePanel(this, stackComposite,syncModel));
    Composite emptyPanel = new Composite(stackComposite, SWT.NONE);
    emptyPanel.setLayout(new FillLayout());
    panelMap.put("EMPTY",null);
    // The blank composite is the panel shown until the first single selection.
    stack.topControl = emptyPanel;
    return this.stackComposite;
  }
  
  private void createDurationSection(Composite parent) {
    // Combo items are each duration's toString, and a selection is mapped back to its duration by
    // comparing that text.
    final EntityDuration[] durations = EntityDuration.values();
    String[] labels = new String[durations.length];
    String[] values = new String[durations.length];
    for (int i = 0; i < durations.length; i++) {
      labels[i] = durations[i].toString();
      values[i] = durations[i].name();
    }
    
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout(2, false));
    comp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    
    Label label = new Label(comp, SWT.NONE);
    label.setText("Class Duration:");
    label.setToolTipText("Indicates the duration that will be set on imported classes");

    durationCombo = new CCombo2(comp, SWT.BORDER | SWT.DROP_DOWN);
    durationCombo.setEditable(false);
    durationCombo.setBackground(ColorConstants.white);
    GridData gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.verticalAlignment = GridData.CENTER;
    gridData.horizontalAlignment = SWT.FILL;
    
    durationCombo.setLayoutData(gridData);
    durationCombo.setItems(labels);
    // Shows DEFAULT at first without calling setEntityDuration, so the model keeps whatever
    // duration it already has until the user picks one.
    durationCombo.setText(EntityDuration.DEFAULT.toString());
    
    durationCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Every entry whose label equals the combo text is applied, so if two durations shared a
        // label, the last one would win.
        for (int i = 0; i < durations.length; i++) {
          if (durations[i].toString().equals(durationCombo.getText())) {
            syncModel.setEntityDuration(durations[i]);
          }
        }
      }    
    });
  }

  /**
   * Sets the font on the control and, depth first, on every descendant.
   */
  private static void applyFont(Control control, Font font) {
    control.setFont(font);
    if (control instanceof Composite) {
      Control[] children = ((Composite) control).getChildren();
      for (int i = 0; i < children.length; i++)
        applyFont(children[i], font);
    }
  }

  protected void createToolbarActions(ToolBarManager tmanager) {
    Action undoAction = new UndoAction(commandManager);
    Action redoAction = new RedoAction(commandManager);
    tmanager.add(undoAction);
    tmanager.add(redoAction);
    tmanager.add(new Separator());
    // Kept in a field because refreshToolbar toggles its enablement.
    this.importAll = new ProcessAllAction(this, true);
    tmanager.add(importAll);
    tmanager.update(true);

    // Cache action in map
    menuActions.put("UNDO", undoAction);
    menuActions.put("REDO", redoAction);
    // The import-all action is cached under Operation.IMPORT's string with _ALL appended.
    menuActions.put(Operation.IMPORT.toString() + "_ALL", importAll);
  }

  public CommandManager getCommandManager() {
    return commandManager;
  }

  public XsdSyncModel getModel() {
    return syncModel;
  }

  public XsdSyncTree getXsdSyncTree() {
    return tree;
  }
  
  public void refreshToolbar() {
    // Enabled when the model reports any IN node of any type, or an INOUT attribute, property or
    // relationship; INOUT entities alone do not count.
    boolean incomingChanges = !syncModel
        .findNodes(SyncNode.class, Status.IN, null).isEmpty()
        || !syncModel.findNodes(Attribute.class,
            Status.INOUT, null).isEmpty()
        || !syncModel
            .findNodes(Property.class, Status.INOUT, null).isEmpty()
        || !syncModel
            .findNodes(Relationship.class, Status.INOUT, null).isEmpty();
    importAll.setEnabled(incomingChanges);
  }

  /**
   * Page completion and Next both depend on whether any node carries the IMPORT operation. The
   * container must be a WizardDialog, since any other container makes the cast throw
   * ClassCastException.
   */
  public void updateWizardButton() {
    canFlipToNextPage = !syncModel.findNodes(SyncNode.class,
        Operation.IMPORT).isEmpty();
    ((WizardDialog) getContainer()).updateButtons();
    setPageComplete(canFlipToNextPage);
  }

  public boolean canFlipToNextPage() {
    return canFlipToNextPage;
  }

  /**
   * Overridden only to widen visibility from protected to public for callers outside the page.
   */
  @Override
  public int convertWidthInCharsToPixels(int chars) {
    return super.convertWidthInCharsToPixels(chars);
  }

  /**
   * Widens getContainer to public in the same way.
   */
  @Override
  public IWizardContainer getContainer() {
    return super.getContainer();
  }

}
