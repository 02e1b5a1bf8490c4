/*
 * Before a web service provider is deleted, schedules a post update of every element whose tag
 * UnitsPlugin lists as holding a provider-type or operation-type property. Both loops search the
 * same root element and pass this class as the strategy, so those holders are revisited after the
 * deletion.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

public final class WebServiceProviderUpdateStrategy extends
        AbstractWebMLUpdateStrategy<IWebServiceProvider> {

    @Override
    public void aboutToDelete(IWebServiceProvider wsp, MFUpdater updater,
            MFUpdater.MFUpdaterDebugInfo debugInfo) {

        final IMFRootElement rootElement = updater.getRootElement();

        // schedules a post update of the components holding web service properties
        for (String tag : UnitsPlugin.getPropertyHolderQualifiedNamesByType(
                IComponentProperty.Type.WEB_SERVICE_PROVIDER)) {
            updater.prepareToPostUpdate(
                    rootElement.getElementsByQualifiedName(tag),
                    this.getClass(), debugInfo);
        }
        // Repeats the scheduling for holders of operation-type properties. A tag listed under both
        // types is passed to prepareToPostUpdate twice.
        for (String tag : UnitsPlugin.getPropertyHolderQualifiedNamesByType(
                IComponentProperty.Type.WEB_SERVICE_OPERATION)) {
            updater.prepareToPostUpdate(
                    rootElement.getElementsByQualifiedName(tag),
                    this.getClass(), debugInfo);
        }
    }

}
