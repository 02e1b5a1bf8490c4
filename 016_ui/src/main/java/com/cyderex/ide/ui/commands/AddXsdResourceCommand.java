/*
 * Undoable command that adds a new XSD resource element as a child of an XSD provider. execute
 * creates the element, gives it the provider's first free id and a numbered default name, and
 * attaches it. It then labels, selects and starts direct editing of the new element. undo deletes
 * that same instance and redo re-adds it, so newElem must be kept between calls. Each step ends
 * the operation session before changing the selection.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddXsdResourceCommand extends AbstractMFCommand {

    private IXsdProvider xsdProvider;
    private IXsdResource newElem;

    public AddXsdResourceCommand(IXsdProvider xsdProvider) {
        super(xsdProvider);
        this.xsdProvider = xsdProvider;
        this.newElem = null;
    }

    /**
     * Returns null until execute has run, because newElem is only assigned there.
     */
    public String getNewElemId() {
        if (this.newElem == null) {
            return null;
        }

        return this.newElem.valueOf("@id");
    }

    public final void execute() {
        newElem = this.createElement(IXsdResource.class,
                this.getModelId());
        // The id provider returns both an id value and an index, and the index goes into the
        // default name: index 3 gives "XSD Resource 3".
        IMFIdProvider.FirstFreeId ffid = this.xsdProvider.getRootElement()
                .getIdProvider().getFirstFreeId(
                        this.xsdProvider.valueOf("@id"),
                        IXsdResource.class, null, true);
        setAttribute(this.newElem, "id", ffid.idValue);
        setAttribute(this.newElem, "name",
                "XSD Resource " + ffid.idIndex);
        addChild(this.newElem, this.xsdProvider, null);
        this.endOperationSession();
        this.setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newElem));
        this.select(newElem);
        this.directEdit(newElem);
    }

    public final void undo() {
        this.delete(newElem);
        this.endOperationSession();
        this.select(xsdProvider);
    }

    public final void redo() {
        this.addChild(newElem, xsdProvider, null);
        this.endOperationSession();
        this.select(newElem);
    }
}
