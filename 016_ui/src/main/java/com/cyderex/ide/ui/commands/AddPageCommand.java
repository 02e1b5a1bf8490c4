/*
 * Adds a new page under the single selected page container and keeps what it created so that undo
 * and redo can replay it. execute creates the page, gives it the first free id and a default name,
 * and attaches it to the container. Depending on the container's kind, it then may set the
 * enclosing view's home attribute or auto-place a layout item on a grid, and it may fill the
 * container's empty default attribute. The model updater is told of the added elements, and its
 * update call returns follow-up operations, which are kept in postOperations. execute must run
 * before undo or redo, because both rely on the fields it fills.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPageContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Point;

public final class AddPageCommand extends SelectionCommand {

    /**
     * The container that receives the new page; redo re-adds the page here and undo reselects it.
     */
    private IMFElement source;
    /**
     * Follow-up operations returned by the model updater; null until execute has run, which is why
     * undo and redo test it.
     */
    private RedoUndoOperations postOperations;
    /**
     * Operations that AutoPlacer records while placing the page on the layout grid; undo executes
     * this list, and redo executes the list below.
     */
    private final List<IMFOperation> undoAutoPlaceOperations = Lists
            .newArrayList();
    private final List<IMFOperation> redoAutoPlaceOperations = Lists
            .newArrayList();

    private IPage newPage;
    /**
     * Parent and item produced by auto-placement; newLayoutPage is reset to null unless placement
     * yields both, and undo and redo test that null.
     */
    private IMFElement layoutLocation;
    private IMFElement newLayoutPage;

    public AddPageCommand(String modelId) {
        super(modelId);
    }

    @Override
    public final boolean canExecute() {
        IMFElement model = getSingleSelectedModel();
        if (getSelection() == null || getSelection().size() != 1) {
            return false;
        }
        if (model instanceof IPageContainer) {
            if (DefinitionsEditorSelectionHandler
                    .isModuleDefinitionContainerAsRootModel()) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void execute() {
        MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
        // The source is resolved and made the root element first, so that the createElement,
        // setAttribute and addChild calls below act on its model.
        source = getSingleSelectedModel();
        setRootElement(source);
        MFUpdater updater = source.getRootElement().getModelUpdater();
        newPage = createElement(IPage.class, getModelId());
        Point location = getLocation();
        // A location given to the command is adjusted through WebMLElementCommandHelper against
        // the new page and its container before it is stored again.
        if (location != null) {
            WebMLElementCommandHelper.updateLocation(location, newPage, source);
            setLocation(location);
        }
        setLocation(newPage, "gr:x", "gr:y");
        // The id is asked of the root's id provider, scoped by the container's id; the same
        // FirstFreeId feeds the id, the default name and any home or default attribute set below,
        // so all of them refer to the new page.
        IMFIdProvider.FirstFreeId firstFreeId = source
                .getRootElement()
                .getIdProvider()
                .getFirstFreeId(source.valueOf("@id"), IPage.class, null, true);
        setAttribute(newPage, "id", firstFreeId.idValue);
        WebMLElementHelper.setDefaultName(newPage, firstFreeId);
        addChild(newPage, source, null);
        // update the home reference if needed
        if (source instanceof IHomeViewElementReference
                || source instanceof IArea
                || source instanceof IHybridModuleDefinition) {
            // For these container kinds, the enclosing top-level view gets the new page as its
            // home only when its home attribute is null or empty, so an existing home is kept.
            IMFElement topLevelWebView = WebModelHelper
                    .getAncestorOrSelfCydeRexView(source);
            if (topLevelWebView instanceof IHomeViewElementReference) {
                IHomeViewElementReference homeViewElementReference = (IHomeViewElementReference) topLevelWebView;
                if (Strings.isNullOrEmpty(homeViewElementReference
                        .valueOf("@home"))) {
                    // The change goes through the updater rather than setAttribute; undo and redo
                    // never touch this attribute directly, so it is reverted and replayed only
                    // through postOperations.
                    updater.prepareToSetAttribute(topLevelWebView, "home",
                            firstFreeId.idValue, getClass(), debugInfo);
                }
            }
        } else if (source instanceof IGenericPanelLike
                || source instanceof IAlternative) {
            IFile modelFile = MFPlugin.getDefault().getFile(getRootElement());
            if (modelFile != null
                    && modelFile.isAccessible()
                    && ProjectNatures.hasNature(modelFile.getProject(),
                            "com.cyderex.ide.WebNature")) {
                Logs.logWarning("TODO...");
            } else {
                if (WRUIPlugin
                        .getDefault()
                        .getPreferenceStore()
                        .getBoolean(
                                "MODELING_LAYOUT_UNIT_AUTOPLACEMENT")) {
                    // AutoPlacer fills both operation lists itself; the layout item is added under
                    // its location only when both are non-null.
                    AutoPlacer.LayoutPlacement placement = AutoPlacer.placeOnGrid(
                            newPage, source, undoAutoPlaceOperations,
                            redoAutoPlaceOperations, source
                                    .getRootElement());
                    layoutLocation = placement.getLocation();
                    newLayoutPage = placement.getLayoutItem();
                    if (layoutLocation != null && newLayoutPage != null) {
                        addChild(newLayoutPage, layoutLocation, null);
                    } else {
                        newLayoutPage = null;
                    }
                }
            }
        }
        // An empty default attribute on the container is pointed at the new page in the same way
        // as the home attribute, also through the updater.
        if (source instanceof IDefaultElementReference) {
            IDefaultElementReference defaultElementReference = (IDefaultElementReference) source;
            if (Strings.isNullOrEmpty(defaultElementReference
                    .valueOf("@default"))) {
                updater.prepareToSetAttribute(source, "default",
                        firstFreeId.idValue, getClass(), debugInfo);
            }
        }
        // Both added elements are reported to the updater before update(false) collects the
        // follow-up operations.
        updater.added(newPage, getClass(), debugInfo);
        if (newLayoutPage != null) {
            updater.added(newLayoutPage, getClass(), debugInfo);
        }
        postOperations = updater.update(false);
        endOperationSession();
        setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newPage));
        directEdit(newPage);
    }

    @Override
    public final void undo() {
        // Undo first reverts the updater's operations, then deletes the page, reverts the
        // auto-placement and deletes the layout item.
        if (postOperations != null) {
            executeOperations(postOperations.getUndoOperations());
        }
        delete(newPage);
        executeOperations(undoAutoPlaceOperations);
        if (newLayoutPage != null) {
            delete(newLayoutPage);
        }
        endOperationSession();
        select(source);
    }

    @Override
    public final void redo() {
        // Redo re-adds the same element objects that execute created, then replays the
        // auto-placement and updater operations.
        addChild(newPage, source, null);
        executeOperations(redoAutoPlaceOperations);
        if (newLayoutPage != null) {
            addChild(newLayoutPage, layoutLocation, null);
        }
        if (postOperations != null) {
            executeOperations(postOperations.getRedoOperations());
        }
        endOperationSession();
        select(newPage);
    }
}
