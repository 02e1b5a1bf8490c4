/*
 * Records changes to an MF model tree as pairs of operations, so that the whole synchronization
 * can be undone and redone as one step. Each setElementAttribute or addElement call on a
 * pre-existing element applies the change at once. It also adds the forward operation to the end
 * of redoOperations and the inverse to the front of undoOperations. Because of that order, undo
 * replays the inverses in reverse. Elements created through addElement are remembered in
 * newElements, and later edits to them or to their children are applied without their own
 * undo/redo entries.
 */
package com.cyderex.ide.mobile.ui.commands;

import com.google.common.base.Objects;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpdateProjectCommand extends AbstractMFCommand {

    private List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
    private List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
    private Set<IMFElement> newElements = new HashSet<IMFElement>();

    public UpdateProjectCommand(IMFElement rootElem) {
        super(rootElem);
        setLabel("Synchronize Domain Model");
    }

    /**
     * {@inheritDoc}
     */
    public void execute() {
        // The changes were already applied while the command was being filled, so execute only
        // closes the operation session.
        endOperationSession();
    }

    /**
     * {@inheritDoc}
     */
    public final void redo() {
        for (IMFOperation op : redoOperations) {
            op.execute();
        }
        endOperationSession();
    }

    /**
     * {@inheritDoc}
     */
    public final void undo() {
        // undoOperations is kept newest-first, so a set followed by an add is undone as delete,
        // then set back.
        for (IMFOperation op : undoOperations) {
            op.execute();
        }
        endOperationSession();
    }

    public void setElementAttribute(IMFElement element, String attr, String value) {
        String oldValue = element.valueOf("@" + attr);
        // A null or empty new value is compared as "". So an attribute whose current value is ""
        // and a null value counts as unchanged, and nothing is recorded.
        if (!Objects.equal(oldValue, Strings2.defaultIfEmpty(value, ""))) {
            // An element created in this command has no entry of its own. Undo deletes the whole
            // created element, so only the change is applied.
            if (newElements.contains(element)) {
                new SetAttributeMFOperation(element, attr, value, rootElem).execute();
            } else {
                SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, attr, value, rootElem);
                SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, attr, oldValue, rootElem);
                redoOperations.add(redoSetAttr);
                undoOperations.add(0, undoSetAttr);

                redoSetAttr.execute();
            }
        }
    }

    public IMFElement addElement(Class<? extends IMFElement> clazz, IMFElement parent) {
        return addElement(clazz, parent, null);
    }

    public IMFElement addElement(Class<? extends IMFElement> clazz, IMFElement parent, IMFElement nextSibling) {
        IMFElement element = null;

        // A child of a newly created element is only created and attached. The parent's own
        // DeleteMFOperation is the recorded undo for this subtree.
        if (newElements.contains(parent)) {
            element = new CreateMFOperation(clazz, "webml").execute();
            new AddChildMFOperation(element, parent, null, rootElem).execute();
        } else {

            element = new CreateMFOperation(clazz, "webml").execute();

            AddChildMFOperation addChild = new AddChildMFOperation(element, parent, nextSibling, rootElem);
            DeleteMFOperation deleteChild = new DeleteMFOperation(element, rootElem);
            redoOperations.add(addChild);
            undoOperations.add(0, deleteChild);

            addChild.execute();
        }
        // Every element created here is tracked, whichever branch ran, so later edits and children
        // under it are applied without their own undo/redo entries.
        newElements.add(element);

        return element;
    }

    public boolean isEmpty() {
        // Only edits to pre-existing elements add redo entries. A command that only touched its
        // own new elements can report empty here.
        return redoOperations.isEmpty();
    }

    public Set<IMFElement> getNewElements() {
        return Collections.unmodifiableSet(newElements);
    }
}
