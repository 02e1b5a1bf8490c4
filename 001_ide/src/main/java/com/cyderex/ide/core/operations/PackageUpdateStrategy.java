/*
 * Handles package changes; on deletion it queues the package's contents for removal, and the other
 * callbacks do nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IPackage;

public class PackageUpdateStrategy extends AbstractWebMLUpdateStrategy {
    public void added(IMFElement elem, MFUpdater updater) {
    }

    public void aboutToDelete(IMFElement elem, MFUpdater updater) {
        IPackage _package = (IPackage) elem;
        // Nested packages and entities both go to the updater, so they are deleted along with this
        // package.
        updater.prepareToDelete(_package.getPackageList());
        updater.prepareToDelete(_package.getEntityList());
    }

    public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {
    }

    public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
    }
}
