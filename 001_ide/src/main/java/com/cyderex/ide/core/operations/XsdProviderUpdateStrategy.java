/*
 * Before an XSD provider is deleted, reads its @id and hands each Class element, that id and the
 * wrxsd:provider attribute name to UpdateStrategyOperationHelper.clearDirtyRef. It then schedules
 * a post update of every element whose tag UnitsPlugin lists as holding an XSD provider property.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

public final class XsdProviderUpdateStrategy extends
        AbstractWebMLUpdateStrategy<IXsdProvider> {

    @Override
    public void aboutToDelete(IXsdProvider provider, MFUpdater updater,
            MFUpdater.MFUpdaterDebugInfo debugInfo) {

        final IMFRootElement rootElement = updater.getRootElement();
        // The id is read once, before either loop runs, while the provider is still in the model.
        final String providerId = provider.valueOf("@id");

        // clear dirty references in entities
        for (IMFElement element : rootElement.getElementsByQualifiedName("Class"))
        	UpdateStrategyOperationHelper.clearDirtyRef(providerId, element, "wrxsd:provider", 
        			this.getClass(), updater, debugInfo);
        
        // updates references in components
        for (String tag : UnitsPlugin.getPropertyHolderQualifiedNamesByType(
                IComponentProperty.Type.XSD_PROVIDER_PROPERTY))
            updater.prepareToPostUpdate(
                    rootElement.getElementsByQualifiedName(tag),
                    this.getClass(), debugInfo);
    }
}
