/*
 * Schedules post-update work when a layout component part is deleted. The part's own or nearest
 * enclosing custom location is queued on the updater under this class, and so is the part's parent
 * when that parent is a layout component. Attribute changes on a part queue nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;

public final class LayoutComponentPartUpdateStrategy
extends AbstractWebMLUpdateStrategy<ILayoutComponentPart>
{
    @Override
    public void aboutToSetAttribute( final ILayoutComponentPart compPart,
        final String attrName, final String attrValue, final MFUpdater updater,
        final MFUpdater.MFUpdaterDebugInfo debugInfo ) {
    }

    @Override
    public void aboutToDelete( final ILayoutComponentPart compPart,
        final MFUpdater updater, final MFUpdater.MFUpdaterDebugInfo debugInfo ) {
        final IMFElement parentElem = compPart.getParentElement();
        final ICustomLocation customLocation =GridHelper.getAncestorOrSelfCustomLocation(compPart);
        if (customLocation != null) {
            updater.prepareToPostUpdate( customLocation, getClass(), debugInfo );
        }
        // A parent of another type, or a null parent, fails the instanceof test and is not queued.
        if (parentElem instanceof ILayoutComponent) {
            updater.prepareToPostUpdate( parentElem, getClass(), debugInfo );
        }
    }
}
