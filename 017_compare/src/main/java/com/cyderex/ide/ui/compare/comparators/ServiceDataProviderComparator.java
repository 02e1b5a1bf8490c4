/*
 * Defines how a service data provider is compared: an id and a "type" attribute form its base
 * properties, and its children are only its property list plus an optional comment. Unlike the
 * sibling comparators, it collects no sub-units, rules or source connections.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.ui.compare.properties.WebMLPropertyDescriptorFactory;

import java.util.ArrayList;
import java.util.List;

public final class ServiceDataProviderComparator extends AbstractPluginComponentComparator {

    public ServiceDataProviderComparator(IMFCompareManager compareFactory) {
        super(compareFactory);
    }

    @Override
    protected void addBaseDescriptors(List<IPropertyDescriptor> propList) {
        // This method does not call the superclass version, so these two descriptors make up the
        // whole base set. The cast throws ClassCastException if the manager returns a different
        // factory type.
        WebMLPropertyDescriptorFactory propertyDescriptorFactory = (WebMLPropertyDescriptorFactory) getCompareManager()
                .getPropertyDescriptorFactory();
        propList.add(propertyDescriptorFactory.getIdDescriptor());
        propList.add(propertyDescriptorFactory.createAttributeDescriptor("type", "Type:", false, null));
    }

    @Override
    public List<IMFElement> getChildElements() {
        IServiceDataProvider serviceDataProvider = (IServiceDataProvider) getElement();
        List<IMFElement> childElems = new ArrayList<IMFElement>();
        childElems.addAll(serviceDataProvider.getPropertyList());
        IComment comment = serviceDataProvider.getComment();
        // A null comment is skipped, so the returned list never holds null.
        if (comment != null) {
            childElems.add(comment);
        }
        return childElems;
    }
}
