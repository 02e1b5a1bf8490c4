/*
 * Queues post-updates of the elements that can refer to service data providers whenever a provider
 * is about to be deleted or have an attribute set. Both hooks call one helper. The helper asks the
 * units plugin for the qualified names of property holders of the SERVICE_DATA_PROVIDERS type and
 * queues every element with those names in the updater's root model.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

public final class ServiceDataProviderUpdateStrategy extends AbstractWebMLUpdateStrategy<IServiceDataProvider> {

    private static void prepareToPostUpdateExternalReferences(IServiceDataProvider serviceDataProvider, MFUpdater updater, Class<?> sourceClass, MFUpdater.MFUpdaterDebugInfo debug) {
        IMFRootElement rootElement = updater.getRootElement();
        // The scan covers the whole root model whichever provider or attribute changed, so a
        // single edit queues every matching holder.
        for (String tag : UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.SERVICE_DATA_PROVIDERS)) {
            updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName(tag), sourceClass, debug);
        }
    }

    @Override
    public void aboutToDelete(final IServiceDataProvider serviceDataProvider, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debug) {
        prepareToPostUpdateExternalReferences(serviceDataProvider, updater, getClass(), debug);
    }

    @Override
    public void aboutToSetAttribute(final IServiceDataProvider serviceDataProvider, String name, String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debug) {
        prepareToPostUpdateExternalReferences(serviceDataProvider, updater, getClass(), debug);
    }

}
