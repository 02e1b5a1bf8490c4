/*
 * When a service class is added, queues the domain model's user services element for post-update
 * if the web project's domain model has one.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IUserServices;

public final class ServiceClassUpdateStrategy extends AbstractWebMLUpdateStrategy<IServiceClass> {

    @Override
    public void addedWebMLElement(IServiceClass elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debug) {
        IUserServices userServices = elem.getWebProject().getDomainModel().getUserServices();
        if (userServices != null) {
            updater.prepareToPostUpdate(userServices, getClass(), debug);
        }
    }

}
