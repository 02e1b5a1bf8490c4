/*
 * Configures the standard grid layout view of a page editor: the root edit part with its handle
 * and highlight layers, the edit part factory, the outline page, the context-menu actions and the
 * header toolbar. When an item in the pool tree is double-clicked, the item is placed on the grid.
 * The kind of tree node decides which add command is built, a first free grid location is looked
 * up for it, and the command runs on the editor's command stack. Nothing is added when the
 * selection is not structured, when the input page's project is not editable, or when no free
 * location is found.
 */
package com.cyderex.ide.ui.grid.std.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScalableFreeformRootEditPart;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.managers.StandardSystem;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.std.actions.AddColumnAfterAction;
import com.cyderex.ide.ui.grid.std.actions.AddColumnBeforeAction;
import com.cyderex.ide.ui.grid.std.actions.AddGridAction;
import com.cyderex.ide.ui.grid.std.actions.AddRowAction;
import com.cyderex.ide.ui.grid.std.actions.AddRowAfterAction;
import com.cyderex.ide.ui.grid.std.actions.AddRowBeforeAction;
import com.cyderex.ide.ui.grid.std.actions.MergeCellsAction;
import com.cyderex.ide.ui.grid.std.actions.RemoveColumnAction;
import com.cyderex.ide.ui.grid.std.actions.RemoveRowAction;
import com.cyderex.ide.ui.grid.std.actions.SplitCellAction;
import com.cyderex.ide.ui.grid.std.actions.SurroundWithGridAction;
import com.cyderex.ide.ui.grid.std.commands.AddCustomLocationCommand;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutComponentCommand;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutComponentPartCommand;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutFragmentCommand;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutModuleCommand;
import com.cyderex.ide.ui.grid.std.commands.AddLayoutSubPageCommand;
import com.cyderex.ide.ui.grid.std.commands.AddRoamingEventCommand;
import com.cyderex.ide.ui.grid.std.editparts.StdViewEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Grid view configuration bound to the StandardSystem layout manager type. It supplies the GEF
 * viewer pieces and turns pool-tree double-clicks into layout commands.
 */
public final class StdViewPageConfiguration extends AbstractViewPageConfiguration<StandardSystem> {

    public StdViewPageConfiguration(LayoutViewerEditorPart layoutViewerEditorPart, MFGraphEditor graphEditor) {
        super("standard", layoutViewerEditorPart, graphEditor, true);
    }

    @Override
    public ScalableFreeformRootEditPart createRootEditPart() {
        // Anonymous root edit part whose layer-creation hooks return the two marker layers below,
        // so the root builds its handle and highlight layers from these classes.
        return new MFScalableFreeformRootEditPart() {
            @Override
            protected IHandleLayer createHandleLayer() {
                return new HandleLayer();
            }

            @Override
            protected IHightlightLayer createHightlightLayer() {
                return new HightlightLayer();
            }
        };
    }

    /**
     * Plain freeform layer that takes the handle-layer role through its marker interface. It adds
     * no behaviour except a labelled toString, which only changes string output.
     */
    private static final class HandleLayer extends FreeformLayer implements MFScalableFreeformRootEditPart.IHandleLayer {
        @Override
        public String toString() {
            return super.toString() + " [" + "Handle Layer" + "]";
        }
    }

    /**
     * Same as the handle layer but for the highlight role. Only the label in toString differs.
     */
    private static final class HightlightLayer extends FreeformLayer
            implements MFScalableFreeformRootEditPart.IHightlightLayer {
        @Override
        public String toString() {
            return super.toString() + " [" + "Highlight Layer" + "]";
        }
    }

    /**
     * Every edit part in the grid graphical viewer comes from this factory.
     */
    @Override
    public EditPartFactory createGridGraphicalViewerEditPartFactory() {
        return new StdViewEditPartFactory();
    }

    /**
     * Builds the outline from this configuration, a new default tree viewer and the web project
     * editor that owns the layout part.
     */
    @Override
    public AbstractGridContentOutlinePage doCreateGridOutlinePage() {
        return new StdContentOutlinePage(this, new DefaultGridGraphTreeViewer(),
                layoutViewerEditorPart.getWebProjectEditor());
    }

    /**
     * Each action goes through the same four steps. It is created against the editor, given its
     * label and icon, registered in the registry so it can be found by id, and added to the custom
     * action list with a context-menu group. The order of registration is the order in which
     * actions are appended to that list.
     */
    @Override
    public void initCustomActions(ActionRegistry registry, WebProjectEditor webProjectEditor) {
        AddColumnBeforeAction addColumnBeforeAction = new AddColumnBeforeAction(webProjectEditor);
        configureAction(addColumnBeforeAction, "Add Column Before", WebMLImages.ADD_COLUMN_BEFORE.getDescriptor());
        registry.registerAction(addColumnBeforeAction);
        // The four column and row insertion actions, together with Add Grid and Add Row, share the
        // "group.add" menu group.
        getCustomActions().add(new MFContextMenuActionInfo(addColumnBeforeAction, "group.add", true, true, null));
        AddColumnAfterAction addColumnAfterAction = new AddColumnAfterAction(webProjectEditor);
        configureAction(addColumnAfterAction, "Add Column After", WebMLImages.ADD_COLUMN_AFTER.getDescriptor());
        registry.registerAction(addColumnAfterAction);
        getCustomActions().add(new MFContextMenuActionInfo(addColumnAfterAction, "group.add", true, true, null));
        AddGridAction addGridAction = new AddGridAction(webProjectEditor);
        configureAction(addGridAction, "Add Grid", WebMLImages.GRID.getDescriptor());
        registry.registerAction(addGridAction);
        getCustomActions().add(new MFContextMenuActionInfo(addGridAction, "group.add", true, true, null));
        AddRowAction addRowAction = new AddRowAction(webProjectEditor);
        configureAction(addRowAction, "Add Row", WebMLImages.ADD_ROW.getDescriptor());
        registry.registerAction(addRowAction);
        getCustomActions().add(new MFContextMenuActionInfo(addRowAction, "group.add", true, true, null));
        AddRowBeforeAction addRowBeforeAction = new AddRowBeforeAction(webProjectEditor);
        configureAction(addRowBeforeAction, "Add Row Before", WebMLImages.ADD_ROW_BEFORE.getDescriptor());
        registry.registerAction(addRowBeforeAction);
        getCustomActions().add(new MFContextMenuActionInfo(addRowBeforeAction, "group.add", true, true, null));
        AddRowAfterAction addRowAfterAction = new AddRowAfterAction(webProjectEditor);
        configureAction(addRowAfterAction, "Add Row After", WebMLImages.ADD_ROW_AFTER.getDescriptor());
        registry.registerAction(addRowAfterAction);
        getCustomActions().add(new MFContextMenuActionInfo(addRowAfterAction, "group.add", true, true, null));
        LocalizeAction localizeAction = new LocalizeAction(webProjectEditor);
        configureAction(localizeAction, "Localize", WebMLImages.I18N.getDescriptor());
        registry.registerAction(localizeAction);
        // Localize goes into GEF's general "rest" group, not the add group.
        getCustomActions().add(new MFContextMenuActionInfo(localizeAction, "org.eclipse.gef.group.rest", true, true, null));
        RemoveColumnAction removeColumnAction = new RemoveColumnAction(webProjectEditor);
        configureAction(removeColumnAction, "Remove Column", WebMLImages.REMOVE_COLUMN.getDescriptor());
        registry.registerAction(removeColumnAction);
        // Both removal actions sit in GEF's edit group.
        getCustomActions().add(new MFContextMenuActionInfo(removeColumnAction, "org.eclipse.gef.group.edit", true, true, null));
        RemoveRowAction removeRowAction = new RemoveRowAction(webProjectEditor);
        configureAction(removeRowAction, "Remove Row", WebMLImages.REMOVE_ROW.getDescriptor());
        registry.registerAction(removeRowAction);
        getCustomActions().add(new MFContextMenuActionInfo(removeRowAction, "org.eclipse.gef.group.edit", true, true, null));
        MergeCellsAction mergeCellsAction = new MergeCellsAction(webProjectEditor);
        configureAction(mergeCellsAction, "Merge Cells", WebMLImages.MERGE_CELLS.getDescriptor());
        registry.registerAction(mergeCellsAction);
        // Merge, split and surround form the refactor group.
        getCustomActions().add(new MFContextMenuActionInfo(mergeCellsAction, "com.cyderex.mf.ui.group.refactor", true, true, null));
        SplitCellAction splitCellAction = new SplitCellAction(webProjectEditor);
        configureAction(splitCellAction, "Split Cell", WebMLImages.SPLIT_CELL.getDescriptor());
        registry.registerAction(splitCellAction);
        getCustomActions().add(new MFContextMenuActionInfo(splitCellAction, "com.cyderex.mf.ui.group.refactor", true, true, null));
        SurroundWithGridAction surroundWithGridAction = new SurroundWithGridAction(webProjectEditor);
        // This action reuses the GRID icon that Add Grid also uses.
        configureAction(surroundWithGridAction, "Surround with Grid", WebMLImages.GRID.getDescriptor());
        registry.registerAction(surroundWithGridAction);
        getCustomActions().add(new MFContextMenuActionInfo(surroundWithGridAction, "com.cyderex.mf.ui.group.refactor",
                true, true, null));
        ContextualHelpAction helpAction = new ContextualHelpAction(webProjectEditor);
        configureAction(helpAction, "Help", WebMLImages.CONTEXTUAL_HELP.getDescriptor());
        registry.registerAction(helpAction);
        // Help is the last registration and sits in its own help group.
        getCustomActions().add(new MFContextMenuActionInfo(helpAction, "com.cyderex.mf.ui.group.help", true, true, null));
    }

    /**
     * Reads the first selected pool-tree element and picks one branch by its runtime type. Each
     * branch builds one add command, points it at the grid graphical viewer and executes it on the
     * command stack. An element that matches no branch is ignored.
     */
    @Override
    public void handleTreeDoubleClick() {
        ISelection selection = getPoolTreeViewer().getSelection();
        // Any selection that is not structured, such as an empty non-structured one, ends the call
        // before anything is read.
        if (!(selection instanceof IStructuredSelection)) {
            return;
        }
        // The editability check comes before any model lookup, so a read-only project never gets a
        // command.
        if (!MFMultiEditor.isEditableProject(layoutViewerEditorPart.getInputPage())) {
            return;
        }
        // Only the first element counts; the rest of a multi-selection is ignored.
        Object elem = ((IStructuredSelection) selection).getFirstElement();
        // A custom location needs no free-cell search: the command takes the location name
        // directly, and it runs only when the input page is an IGenericPage.
        if (elem instanceof GridTreeNodes.CustomLocationGridTreeNode) {
            if (layoutViewerEditorPart.getInputPage() instanceof IGenericPage) {
                AddCustomLocationCommand cmd = new AddCustomLocationCommand((IGenericPage) layoutViewerEditorPart.getInputPage(),
                        ((GridTreeNodes.CustomLocationGridTreeNode) elem).getName());
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        } else if (elem instanceof GridTreeNodes.ViewComponentGridTreeNode) {
            GridTreeNodes.ViewComponentGridTreeNode node = (GridTreeNodes.ViewComponentGridTreeNode) elem;
            // The free cell is searched under the component's plugin container. A null result
            // means there is no room, and the double-click does nothing.
            IMFElement location = getFirstFreeLocation(node.getViewComponent().getParentPluginComponentContainer());
            if (location != null) {
                AddLayoutComponentCommand cmd = new AddLayoutComponentCommand(location, null, node.getViewComponent(),
                        node.componentsProjectType);
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        } else if (elem instanceof GridTreeNodes.ModuleGridTreeNode) {
            GridTreeNodes.ModuleGridTreeNode node = (GridTreeNodes.ModuleGridTreeNode) elem;
            IMFElement location = getFirstFreeLocation(node.getModule().getParentElement());
            if (location != null) {
                AddLayoutModuleCommand cmd = new AddLayoutModuleCommand(location, null, node.getModule());
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        } else if (elem instanceof GridTreeNodes.Attribute) {
            GridTreeNodes.Attribute node = (GridTreeNodes.Attribute) elem;
            IMFElement location = getFirstFreeLocation(node.owner.getParentPluginComponentContainer());
            if (location != null) {
                // The mode text is lower-cased. A node with a null mode falls back to the
                // lower-cased text of Mode.VALUE, so attributes and fields always get a non-null
                // mode string.
                String mode = node.mode != null ? node.mode.toString().toLowerCase() : GridTreeNodes.Mode.VALUE.toString().toLowerCase();
                // Besides the location and owner, the generic part command takes the referenced
                // id, a mode, a kind label ("attribute" here) and the layout class to create.
                // Fields and events use the same command with their own label and class.
                AddLayoutComponentPartCommand<IAttribute> cmd = new AddLayoutComponentPartCommand<IAttribute>
                (location, null, node.owner, node.idRef,
                        mode, "attribute", ILayoutAttribute.class);
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        } else if (elem instanceof GridTreeNodes.Field) {
            GridTreeNodes.Field node = (GridTreeNodes.Field) elem;
            IMFElement location = getFirstFreeLocation(node.owner.getParentPluginComponentContainer());
            if (location != null) {
                String mode = node.mode != null ? node.mode.toString().toLowerCase() : GridTreeNodes.Mode.VALUE.toString().toLowerCase();
                AddLayoutComponentPartCommand<ISubUnit> cmd = new AddLayoutComponentPartCommand<ISubUnit>
                (location, null, node.owner, node.idRef, mode, "field", ILayoutField.class);
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        } else if (elem instanceof GridTreeNodes.Event) {
            GridTreeNodes.Event node = (GridTreeNodes.Event) elem;
            IMFElement location = getFirstFreeLocation(node.owner.getParentPluginComponentContainer());
            if (location != null) {
                // Events carry no mode, so null is passed in the mode slot.
                AddLayoutComponentPartCommand<IBoundaryEvent> cmd =
                        new AddLayoutComponentPartCommand<IBoundaryEvent>(location, null, node.owner, node.idRef, null,
                                "event", ILayoutEvent.class);
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        } else if (elem instanceof GridTreeNodes.PanelEvent) {
            GridTreeNodes.PanelEvent node = (GridTreeNodes.PanelEvent) elem;
            // A panel event uses its owner panel itself as the search parent instead of a plugin
            // container.
            IMFElement location = getFirstFreeLocation(node.owner);
            if (location != null) {
                AddLayoutComponentPartCommand<IBoundaryEvent> cmd =
                        new AddLayoutComponentPartCommand<IBoundaryEvent>(location, null, node.owner, node.idRef, null,
                                "event", ILayoutEvent.class);
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        } else if (elem instanceof IPage) {
            IPage subPage = (IPage) elem;
            IMFElement parent = subPage.getParentElement();
            IMFElement location = null;
            IGenericPanelLike topLevelAncestorPage =
                    WebModelHelper.getTopLevelGenericPanelLike(parent);
            if (topLevelAncestorPage != null) {
                GridHelper helper = new GridHelper(topLevelAncestorPage);
                // The parent is cast to IWebMLElement, so this search expects the sub-page's
                // parent to be a web model element.
                location = helper.getFirstFreeLocation((IWebMLElement) parent);
            }
            if (location != null) {
                AddLayoutSubPageCommand cmd = new AddLayoutSubPageCommand(location, null, subPage);
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        } else if (elem instanceof GridTreeNodes.RoamingEvent) {
            // The roaming event is placed under the panel returned by the node's getParent, and
            // its descriptor is handed to the command.
            GridTreeNodes.RoamingEvent node = (GridTreeNodes.RoamingEvent) elem;
            IMFElement location = null;
            IGenericPanelLike page = node.getParent();
            IGenericPanelLike topLevelAncestorPage = WebModelHelper.getTopLevelGenericPanelLike(page);
            if (topLevelAncestorPage != null) {
                GridHelper helper = new GridHelper(topLevelAncestorPage);
                location = helper.getFirstFreeLocation(page);
            }
            if (location != null) {
                AddRoamingEventCommand cmd = new AddRoamingEventCommand(location, null, node.roamingEventDescriptor);
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        } else if (elem instanceof GridTreeNodes.FragmentType) {
            // The fragment branch follows the roaming-event pattern but passes the node's layout
            // fragment type.
            GridTreeNodes.FragmentType node = (GridTreeNodes.FragmentType) elem;
            IMFElement location = null;
            IGenericPanelLike page = node.getParent();
            IGenericPanelLike topLevelAncestorPage = WebModelHelper.getTopLevelGenericPanelLike(page);
            if (topLevelAncestorPage != null) {
                GridHelper helper = new GridHelper(topLevelAncestorPage);
                location = helper.getFirstFreeLocation(page);
            }
            if (location != null) {
                AddLayoutFragmentCommand cmd = new AddLayoutFragmentCommand(location, null, node.layoutFragmentType);
                cmd.setEditPartViewer(getGridGraphicalViewer());
                getCommandStack().execute(cmd);
            }
        }
    }

    /**
     * Takes the grid helper from the edit part that the graphical viewer registers for the input
     * page. This requires the registry to hold an entry for the input page whose edit part is a
     * GridHelperProvider, and the parent to be an IWebMLElement. The result can be null when the
     * helper finds no free location, and callers check for that.
     */
    @Override
    public IMFElement getFirstFreeLocation(IMFElement parent) {
        GridHelper.GridHelperProvider gridHelperProvider = (GridHelper.GridHelperProvider) getGridGraphicalViewer()
                .getEditPartRegistry().get(layoutViewerEditorPart.getInputPage());
        return gridHelperProvider.getGridHelper().getFirstFreeLocation((IWebMLElement) parent);
    }

    /**
     * Toolbar buttons are added by action id in this order: zoom in, zoom out, fit in window, no
     * zoom. Each id must already be registered in the given action registry.
     */
    @Override
    protected void fillHeaderToolBar(ToolBarManager toolBarManager, ActionRegistry actionRegistry) {
        addToToolBarManager(actionRegistry, toolBarManager, "org.eclipse.gef.zoom_in");
        addToToolBarManager(actionRegistry, toolBarManager, "org.eclipse.gef.zoom_out");
        addToToolBarManager(actionRegistry, toolBarManager, "com.cyderex.commons.mf.fit_in_window");
        addToToolBarManager(actionRegistry, toolBarManager, "com.cyderex.commons.mf.no_zoom");
    }
}
