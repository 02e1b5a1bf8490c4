/*
 * Undoable command that adds an XSD provider to a service data providers container, with a free id
 * and the name "XSD Provider N". getNewElemId exposes the new id to callers after execute. undo
 * deletes the provider and reselects the container; redo reattaches the same instance.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddXsdProviderCommand extends AbstractMFCommand {

    private IServiceDataProviders serviceDataProviders;
    private IXsdProvider newElem;

    public AddXsdProviderCommand(IServiceDataProviders serviceDataProviders) {
        super(serviceDataProviders);
        this.serviceDataProviders = serviceDataProviders;
        newElem = null;
    }
    
    /**
     * Returns null before execute, because the constructor clears newElem, and the provider's id
     * attribute afterwards.
     */
    public String getNewElemId() {
        if (newElem == null) {
            return null;
        }
        return newElem.valueOf("@id");
    }

    @Override
    public final void execute() {
        newElem = createElement(IXsdProvider.class, getModelId());
        // The free id is allocated in the scope of the container's parent id, and idIndex numbers
        // the name; an index of 1 gives "XSD Provider 1".
        String parentId = MFElementHelper.getParentId(serviceDataProviders);
        IMFIdProvider.FirstFreeId idd = serviceDataProviders.getRootElement().getIdProvider()
                .getFirstFreeId(parentId, IXsdProvider.class, null, true);
        setAttribute(newElem, "id", idd.idValue);
        setAttribute(newElem, "name", "XSD Provider " + idd.idIndex);
        addChild(newElem, serviceDataProviders, null);
        
        endOperationSession();
        setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newElem));
        // The provider is selected before direct editing starts, so the edit opens on the visible
        // element.
        select(newElem);
        directEdit(newElem);
    }
    
    @Override
    public final void undo() {
        delete(newElem);
        endOperationSession();
        select(serviceDataProviders);
    }
    
    @Override
    public final void redo() {
        addChild(newElem, serviceDataProviders, null);
        endOperationSession();
        select(newElem);
    }
}
