/*
 * Update strategy for screens that queues post-updates in the MFUpdater. Before a screen is
 * deleted, the elements found by the backEventsByTargetScreen key for its id are queued. Before
 * its ignoreToolbars attribute changes, the screen itself is queued. Adding a screen queues
 * nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IScreen;

public final class ScreenUpdateStrategy extends AbstractInteractionElementUpdateStrategy<IScreen> {

    @Override
    void doAboutToDelete(IScreen elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debug) {
        // The screen id is spliced between single quotes in the key() call; for example, id scr1
        // gives key('backEventsByTargetScreen', 'scr1').
        String selection = "key('backEventsByTargetScreen', '" + elem.valueOf("@id") + "')";
        updater.prepareToPostUpdate(elem.selectElements(selection), getClass(), debug);
    }

    @Override
    void doAboutToSetAttribute(IScreen rootElem, String attributeName, String newAttributeValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debug) {
        if ("ignoreToolbars".equals(attributeName)) {
            updater.prepareToPostUpdate(rootElem, getClass(), debug);
        }
    }

    @Override
    void doAdded(IScreen elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debug) {}

}
