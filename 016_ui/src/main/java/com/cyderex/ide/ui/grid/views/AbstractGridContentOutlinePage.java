/*
 * Outline page that shows the current panel as a tree in a GEF tree viewer and hosts the page's
 * editing actions. The constructor wires the viewer to the editor's edit domain and to a factory
 * supplied by the subclass. Eclipse calls init before createControl: init fills a lazily created
 * action registry, sets global handlers and key bindings, and points selection actions at this
 * page. createControl then adds the context menu and key handler and loads the tree. setPage swaps
 * the panel and rebuilds the tree, while refresh re-renders the existing edit parts.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.gef.actions.ActionRegistries;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.CopyAction;
import com.cyderex.commons.mf.ui.actions.MFDirectEditAction;
import com.cyderex.commons.mf.ui.actions.MFRedoAction;
import com.cyderex.commons.mf.ui.actions.MFUndoAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuProvider;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.actions.GridClipboardAction;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration.DefaultGridGraphTreeViewer;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.parts.ContentOutlinePage;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.IPageSite;

public abstract class AbstractGridContentOutlinePage extends ContentOutlinePage implements IAdaptable {

  private final WebProjectEditor editor;
  protected final AbstractViewPageConfiguration<?> configuration;

  private IGenericPanelLike page;
  private ActionRegistry actionRegistry;

  private final List<MFContextMenuActionInfo> customActions = Lists.newArrayList();

  private KeyHandler keyHandler;


  public AbstractGridContentOutlinePage(AbstractViewPageConfiguration<?> configuration, 
                                        DefaultGridGraphTreeViewer viewer,
                                        WebProjectEditor editor) {
    super(viewer);
    this.editor = editor;
    this.configuration = configuration;
    // The edit domain is fetched from the editor's adapter, so commands from the outline run
    // through the same domain as the editor's.
    viewer.setEditDomain((EditDomain) editor.getAdapter(EditDomain.class));
    // createEditPartFactory runs inside the superclass constructor, before any subclass field is
    // initialized, so implementations must not depend on their own instance fields.
    viewer.setEditPartFactory(createEditPartFactory(configuration.layoutViewerEditorPart));
  }

  /**
   * updateContents casts the viewer's factory back to this type to get the input model, so every
   * implementation must return a factory of this type.
   */
  public abstract AbstractGridContentOutlineEditPartFactory createEditPartFactory(LayoutViewerEditorPart editorPart);

  public final WebProjectEditor getWebProjectEditor() {
    return editor;
  }

  @Override
  public final DefaultGridGraphTreeViewer getViewer() {
    return (DefaultGridGraphTreeViewer) super.getViewer();
  }

  @Override
  public final void createControl(Composite parent) {
    super.createControl(parent);
    // The custom actions list is passed by reference, so the entries that init adds appear in this
    // menu.
    ContextMenuProvider menu = new MFContextMenuProvider(getViewer(), getActionRegistry(), customActions, 
      new AbstractContextMenuContributor(configuration.getGraphEditor()) {
        
        @Override
        public boolean isAvailableContextMenu() {
          // The menu is offered only when both the base contributor and the configuration allow
          // it.
          if (!super.isAvailableContextMenu()) {
            return false;
          }
          return configuration.isAvailableContextMenu();
        }

        public void contributeToMenu(IMenuManager menu, Point location) {
          // While the clipboard debug flag is set, cut, copy and paste stay in the menu; otherwise
          // all three are removed.
          if (GridClipboardAction.DEBUG) {
            return;
          }
          menu.remove(ActionFactory.CUT.getId());
          menu.remove(ActionFactory.COPY.getId());
          menu.remove(ActionFactory.PASTE.getId());
        }
        
        protected ICategoryProvider buildCategoryProvider(String id) {
          return null;
        }
      }, (ClipboardManager) editor.getAdapter(ClipboardManager.class)
    );
    getViewer().setContextMenu(menu);

    // register context menu also for outline
    getSite().registerContextMenu(this.getClass().toString() + "Outline", menu, getSite().getSelectionProvider());
    // This handler is the one init may already have extended with the key strokes of custom
    // actions.
    getViewer().setKeyHandler(getCommonKeyHandler());

    // The tree is loaded here because updateContents does nothing until the control exists.
    updateContents();
  }

  /**
   * Built on first use and then reused. Every caller runs after init has registered the actions,
   * so the DEL and F2 lookups see them. In a read-only editor, delete and direct edit are never
   * registered, so these keys get no action.
   */
  protected final KeyHandler getCommonKeyHandler() {
    if (keyHandler == null) {
      keyHandler = new KeyHandler();
      keyHandler.put(KeyStroke.getPressed(SWT.DEL, 127, 0),
          getActionRegistry().getAction(ActionFactory.DELETE.getId()));
      keyHandler.put(KeyStroke.getPressed(SWT.F2, 0),
          getActionRegistry().getAction(GEFActionConstants.DIRECT_EDIT));
    }
    return keyHandler;
  }

  @Override
  public final void init(IPageSite pageSite) {
    super.init(pageSite);
    ActionRegistry registry = getActionRegistry();
    MFMultiEditor multiEditor = getWebProjectEditor();

    // The copy action is created in both modes but registered only for a read-only editor.
    CopyAction copyAction = multiEditor.createCopyAction(getWebProjectEditor());
    // An editable editor gets undo, redo, select all, delete, save, print, direct edit and the
    // editor's global handlers.
    if (!multiEditor.isReadOnlyEditor()) {
      registry.registerAction(new MFUndoAction(getWebProjectEditor()));
      registry.registerAction(new MFRedoAction(getWebProjectEditor()));
      registry.registerAction(new SelectAllAction(getWebProjectEditor()));
      // A delete action supplied by the subclass replaces the default confirming delete bound to
      // this viewer.
      ConfirmDeleteAction customDeleteAction = createCustomDeleteAction();
      if (customDeleteAction != null) {
        registry.registerAction(customDeleteAction);
      } else {
        registry.registerAction(new ConfirmDeleteAction(getWebProjectEditor(), getViewer()));
      }
      registry.registerAction(new SaveAction(getWebProjectEditor()));
      registry.registerAction(multiEditor.createPrintAction(getWebProjectEditor()));
      registry.registerAction(new MFDirectEditAction(getWebProjectEditor()));
      for (IAction globalAction : multiEditor.createGlobalActionHandlers(getWebProjectEditor())) {
        registry.registerAction(globalAction);
      }
    } else {
      registry.registerAction(copyAction);
    }

    // Each action registered up to this point becomes the global handler for its own id. The
    // custom actions are registered after this loop, so they are not hooked to the action bars.
    IActionBars bars = pageSite.getActionBars();
    for (IAction action : ActionRegistries.actionIterable(registry)) {
      bars.setGlobalActionHandler(action.getId(), action);
    }
    bars.updateActionBars();

    // The list is cleared first so that a second init does not add the custom actions twice; a
    // read-only editor gets no custom actions.
    customActions.clear();
    if (!multiEditor.isReadOnlyEditor()) {
      fillCustomActions(customActions);
    }
    for (MFContextMenuActionInfo actionInfo : customActions) {
      registry.registerAction(actionInfo.action);
      if (actionInfo.keyStroke != null) {
        getCommonKeyHandler().put(actionInfo.keyStroke, actionInfo.action);
      }
    }
    // This runs after the custom actions are registered, so they also take this page as their
    // selection provider.
    for (SelectionAction action : Iterables.filter(ActionRegistries.actionIterable(registry), SelectionAction.class)) {
      action.setSelectionProvider(this);
    }
  }
  
  protected ConfirmDeleteAction createCustomDeleteAction() {
    return null;
  }

  public abstract void fillCustomActions(List<MFContextMenuActionInfo> customActions);

  /**
   * The tree is rebuilt and true returned only when the new page is a different object; passing
   * the same page again changes nothing.
   */
  final boolean setPage(IGenericPanelLike page) {
    IGenericPanelLike oldPage = this.page;
    this.page = page;
    if (oldPage != page) {
      updateContents();
      return true;
    }
    return false;
  }

  final IGenericPanelLike getPage() {
    return page;
  }

  /**
   * Nothing happens while the control is missing or disposed. The new root wraps the factory's
   * input model, which reads getPage, so setPage must assign the field before calling this.
   */
  private void updateContents() {
    if (getControl() != null && !getControl().isDisposed()) {
      AbstractGridContentOutlineEditPartFactory gridContentOutlineEditPartFactory = (AbstractGridContentOutlineEditPartFactory) getViewer().getEditPartFactory();
      getViewer().setContents(new TreeNodeWrapper(gridContentOutlineEditPartFactory.getOutlineInputModel()));
    }
  }

  /**
   * Unlike updateContents, this keeps the existing edit parts and refreshes them. A changed page
   * clears the selection first.
   */
  final void refresh(boolean changedPage) {
    if (getControl() != null && !getControl().isDisposed()) {
      if (changedPage) {
        getViewer().deselectAll();
      }
      refresh(getViewer().getContents());
    }
  }

  /**
   * Depth-first: each part refreshes before its children are read, so the walk covers the children
   * as they are after that refresh.
   */
  private void refresh(EditPart editPart) {
    editPart.refresh();
    for (Iterator<?> i = editPart.getChildren().iterator(); i.hasNext();) {
      refresh((EditPart) i.next());
    }
  }

  protected final ActionRegistry getActionRegistry() {
    if (actionRegistry == null) {
      actionRegistry = new ActionRegistry();
    }
    return actionRegistry;
  }

  @Override
  public final void dispose() {
    // The registry is created lazily and may not exist, so it is disposed only if present.
    if (actionRegistry != null) {
      actionRegistry.dispose();
    }
    super.dispose();
  }

  @Override
  public final Object getAdapter(Class type) {
    if (type == EditPartViewer.class) {
      return getViewer();
    } else if (type == ActionRegistry.class) {
      return getActionRegistry();
    } else {
      return null;
    }
  }

  /**
   * Calls update on each registered action that implements UpdateAction; actions of other kinds
   * are skipped.
   */
  public final void updateActions() {
    ActionRegistry registry = getActionRegistry();
    for (UpdateAction action : Iterables.filter(ActionRegistries.actionIterable(registry), UpdateAction.class)) {
      action.update();
    }
  }

  /**
   * True only when the viewer's control exists, is not disposed and is visible.
   */
  public final boolean isVisible() {
    if (getViewer() == null || getViewer().getControl() == null) {
      return false;
    }
    if (!getViewer().getControl().isDisposed() && getViewer().getControl().isVisible()) {
      return true;
    }
    return false;
  }
}
