/*
 * Undoable command that adds a trigger to one selected job. execute creates the trigger under the
 * job with a free id, a numbered name and an everyDay schedule policy, then starts direct editing.
 * undo deletes it and reselects the job; redo reattaches the same instance, so both rely on the
 * fields set by execute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddTriggerCommand extends SelectionCommand {

    private IMFElement parent;
    private ITrigger newTrigger;

    public AddTriggerCommand(String modelId) {
        super(modelId);
    }

    @Override
    public final boolean canExecute() {
        IMFElement model = getSingleSelectedModel();
        if (getSelection() == null || getSelection().size() != 1) {
            return false;
        }
        // Only a job can hold a new trigger; any other selected element disables the command.
        if (!(model instanceof IJob)) {
            return false;
        }
        
        return true;
    }

    @Override
    public final void execute() {
        parent = getSingleSelectedModel();
        setRootElement(parent);
        newTrigger = createElement(ITrigger.class, getModelId());
        IMFIdProvider.FirstFreeId idd = parent.getRootElement()
                .getIdProvider()
                .getFirstFreeId(parent.valueOf("@id"), ITrigger.class, null,
                        true);
        setAttribute(newTrigger, "id", idd.idValue);
        // No space separates the prefix from the number, so an index of 3 gives "Trigger3", unlike
        // "Toolbar 3".
        setAttribute(newTrigger, "name", "Trigger" + idd.idIndex);
        // Every new trigger starts with the everyDay schedule until the user changes it.
        setAttribute(newTrigger, "schedulePolicy", "everyDay");
        addChild(newTrigger, parent, null);

        endOperationSession();
        setLabel(
                "Add " + WebMLElementLabelProvider.INSTANCE.getText(newTrigger));
        directEdit(newTrigger);
    }

    @Override
    public final void undo() {
        delete(newTrigger);
        endOperationSession();
        select(parent);
    }

    @Override
    public final void redo() {
        // Reattaches the same trigger object, so the id, name and schedule set in execute come
        // back unchanged.
        addChild(newTrigger, parent, null);
        endOperationSession();
        select(newTrigger);
    }
}
