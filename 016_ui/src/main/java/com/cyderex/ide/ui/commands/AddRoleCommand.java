/*
 * Adds a new role under a single selected roles container and keeps the created role, so that undo
 * and redo remove and re-add the same object; getNewRole exposes it. Subclasses can hook into
 * execute, undo and redo through the notify methods. These run after the model change but before
 * endOperationSession.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class AddRoleCommand extends SelectionCommand {

    private IMFElement parent;

    private IRole newRole;

    public AddRoleCommand(String modelId) {
        super(modelId);
    }

    public final boolean canExecute() {
        IMFElement model = getSingleSelectedModel();
        if (getSelection() == null || getSelection().size() != 1)
            return false;
        return model instanceof IRoles;
    }

    public final void execute() {
        parent = getSingleSelectedModel();
        setRootElement(parent);
        // The role is created with its parent, then added as the parent's child.
        newRole = (IRole) WebMLElementHelper.createElement(IRole.class, parent, true, true);
        addChild(newRole, parent, null);
        notifyExecute(newRole);
        endOperationSession();
        setLabel("Add "
                + WebMLElementLabelProvider.INSTANCE.getText(newRole));
        directEdit(newRole);
    }

    public final void undo() {
        delete(newRole);
        notifyUndo();
        endOperationSession();
        select(parent);
    }

    public final void redo() {
        addChild(newRole, parent, null);
        notifyRedo();
        endOperationSession();
        select(newRole);
    }
    
    /**
     * Null until execute has run.
     */
    public IRole getNewRole() {
        return newRole;
    }

    protected void notifyExecute(IRole newRole) {
        // no-op
    }

    protected void notifyUndo() {
        // no-op
    }

    protected void notifyRedo() {
        // no-op
    }
}
