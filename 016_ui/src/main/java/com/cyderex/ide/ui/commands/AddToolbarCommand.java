/*
 * Undoable command that adds a toolbar under one selected toolbar container. canExecute requires
 * exactly one selected container and refuses when the definitions editor's root model is a module
 * definition container. execute builds the toolbar, places it at the given location if there is
 * one, gives it a free id and a numbered name, attaches an empty view-components child and opens
 * direct editing. undo and redo reuse the parent and newToolbar fields that execute sets, so
 * execute must run first.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.geometry.Point;

public final class AddToolbarCommand extends SelectionCommand {

    /**
     * Set by execute and reused by undo and redo to detach or reattach the same toolbar instance.
     */
    private IMFElement parent;
    private IToolbar newToolbar;

    public AddToolbarCommand(String modelId) {
        super(modelId);
    }

    @Override
    public final boolean canExecute() {
        IMFElement model = getSingleSelectedModel();
        // A missing selection, or one with several elements, disables the command even when the
        // first element would qualify.
        if (getSelection() == null || getSelection().size() != 1) {
            return false;
        }
        if (model instanceof IToolbarContainer) {
            if (DefinitionsEditorSelectionHandler.isModuleDefinitionContainerAsRootModel()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void execute() {
        parent = getSingleSelectedModel();
        setRootElement(parent);
        // The toolbar is only built here; it joins the model at the addChild call below.
        newToolbar = createElement(IToolbar.class, getModelId());

        // Check if we must set the location on the new toolbar
        // instance
        Point location = getLocation();
        // The location is only applied when one was supplied, for example from a drop point;
        // otherwise the toolbar keeps its default coordinates.
        if (location != null) {
            WebMLElementCommandHelper.updateLocation(location, newToolbar,
                    parent);
            setLocation(location);
        }
        setLocation(
                newToolbar, "gr:x", "gr:y");

        // The free id is computed relative to the container's id, and idIndex numbers the name, so
        // an index of 2 yields "Toolbar 2".
        IMFIdProvider.FirstFreeId idd = parent.getRootElement()
                .getIdProvider()
                .getFirstFreeId(parent.valueOf("@id"), IToolbar.class, null,
                        true);
        setAttribute(newToolbar, "id", idd.idValue);
        setAttribute(newToolbar, "name", "Toolbar " + idd.idIndex);
        addChild(newToolbar, parent, null);
        // The view-components child hangs under newToolbar, so undo and redo move it together with
        // the toolbar.
        addChild(
                createElement(IViewComponents.class, getModelId()),
                newToolbar, null);

        // Ends the operation session for the model edits before the label is set and direct
        // editing starts.
        endOperationSession();
        setLabel(
                "Add " + WebMLElementLabelProvider.INSTANCE.getText(newToolbar));
        directEdit(newToolbar);
    }

    @Override
    public final void undo() {
        // Deleting the toolbar also takes its child along, and the selection returns to the
        // container.
        delete(newToolbar);
        endOperationSession();
        select(parent);
    }

    @Override
    public final void redo() {
        addChild(newToolbar, parent, null);
        endOperationSession();
        select(newToolbar);
    }
}
