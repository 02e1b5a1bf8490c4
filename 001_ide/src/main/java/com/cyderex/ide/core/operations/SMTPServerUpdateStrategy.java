/*
 * Before an SMTP server is deleted, it calls clearDirtyRef with the server's id on the
 * bpm:smtpServer attribute. The first call starts from the updater's root element, then one call
 * is made for each ModuleMapping element. It also flags all elements of each property holder type
 * with SMTP_SERVER properties for a post-update.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

public final class SMTPServerUpdateStrategy
        extends AbstractWebMLUpdateStrategy<ISMTPServer> {
    @Override
    public void aboutToDelete(ISMTPServer delRef, MFUpdater updater,
            MFUpdater.MFUpdaterDebugInfo updaterDebugInfo) {
        IMFRootElement rootElement = updater.getRootElement();
        // This id is passed to every clearDirtyRef call as the reference to clear.
        String smtpServerId = delRef.valueOf("@id");

        // BUSINESS PROCESSES
        UpdateStrategyOperationHelper.clearDirtyRef(smtpServerId, rootElement,
                "bpm:smtpServer",
                getClass(), updater, updaterDebugInfo);

        // MODULE MAPPING
        for (IMFElement m : rootElement.getElementsByQualifiedName("ModuleMapping")) {
            // Each ModuleMapping element is passed in the position where the first call passes the
            // model root.
            UpdateStrategyOperationHelper.clearDirtyRef(smtpServerId, m,
                    "bpm:smtpServer",
                    getClass(), updater, updaterDebugInfo);
        }

        for (String qName : UnitsPlugin
                .getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.SMTP_SERVER)) {
            // The full result list for each holder type goes to the updater in one call.
            updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName(qName), getClass(), updaterDebugInfo);
        }
    }
}
