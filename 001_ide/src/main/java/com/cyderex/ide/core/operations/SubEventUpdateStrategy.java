/*
 * Update strategy for sub events that ignores additions and attribute changes. Before a sub event
 * is deleted, it queues the closest enclosing plugin event for post-update.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISubEvent;

public final class SubEventUpdateStrategy extends AbstractPluginComponentItemUpdateStrategy<ISubEvent> {

    @Override
    void doAdded2(ISubEvent subEvent, MFUpdater updater,
        MFUpdaterDebugInfo debugInfo) {
        // nothing to do here
    }
    
    @Override
    void doAboutToSetAttribute2(ISubEvent subEvent, String attrName,
        String attrValue, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
        // nothing to do here
    }

    @Override
    void doAboutToDelete2(ISubEvent subEvent, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
        // the closest plugin event needs to be updated
        IPluginEvent pluginEvent = subEvent.getClosestPluginEvent();
        // Only the single closest plugin event is queued, not every ancestor.
        updater.prepareToPostUpdate(pluginEvent, getClass(), debugInfo);
    }
}
