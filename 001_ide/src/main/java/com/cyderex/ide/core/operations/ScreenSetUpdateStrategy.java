/*
 * Update strategy for screen sets whose three hooks (before delete, before attribute change and
 * after add) are all empty, so changes to a screen set schedule no post-update work here.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IScreenSet;

public final class ScreenSetUpdateStrategy extends AbstractInteractionElementUpdateStrategy<IScreenSet> {

    @Override
    void doAboutToDelete(IScreenSet elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debug) {}

    @Override
    void doAboutToSetAttribute(IScreenSet rootElem, String attributeName, String newAttributeValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debug) {}

    @Override
    void doAdded(IScreenSet elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debug) {}

}
