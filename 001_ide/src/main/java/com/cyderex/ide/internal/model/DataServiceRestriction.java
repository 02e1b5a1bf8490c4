/*
 * Models a data service restriction. It gives the restriction's parent container, its restriction
 * conditions and the domain class of the service class that encloses it. The update and
 * post-update strategies are shared static instances.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.DataServiceRestrictionPostUpdateStrategy;
import com.cyderex.ide.core.operations.DataServiceRestrictionUpdateStrategy;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServiceRestrictionContainer;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IRestrictionCondition;
import com.cyderex.ide.model.IServiceClass;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public final class DataServiceRestriction extends WebMLElement implements
	IDataServiceRestriction {

    public static final QName QNAME = WebMLElement
	    .getQName("DataServiceRestriction");

    private static final Class<IDataServiceRestriction> PUBLIC_TYPE = IDataServiceRestriction.class;
    private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new DataServiceRestrictionUpdateStrategy();
    private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new DataServiceRestrictionPostUpdateStrategy();

    public DataServiceRestriction(final Element elem, final String modelId) {
	super(elem, modelId);
    }

    public final IMFUpdateStrategy<?> getUpdateStrategy() {
	return UPDATE_STRATEGY;
    }

    public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
	return POST_UPDATE_STRATEGY;
    }
    
    @Override
    public final Class<IDataServiceRestriction> getPublicType() {
	return PUBLIC_TYPE;
    }
    
    @Override
    public final IDataServiceRestrictionContainer getParentDataServiceRestrictionContainer() {
	// The container is the direct parent, found with the ".." path.
	return (IDataServiceRestrictionContainer) selectSingleElement("..", null);
    }
    
    @Override
    public final Collection<IRestrictionCondition> getRestrictionConditions() {
	Collection<IRestrictionCondition> result = Lists.newArrayList();
	// Scans all direct children and keeps only the restriction conditions, in the order
	// selectElements returns them, collecting them in a new list the caller can change.
	for (IMFElement child : selectElements("*")) {
	    if (child instanceof IRestrictionCondition) result.add((IRestrictionCondition) child); 
	}
	return result;
    }
    
    @Override
    public final IDomainClass getDomainClass() {
	// Walks upward through getParentElement, testing this element first. The first IServiceClass
	// found supplies the domain class; reaching the top without one returns null.
	for(IMFElement e = this; e != null; e = e.getParentElement()) {
	    if (e instanceof IServiceClass) {
		return ((IServiceClass)e).getDomainClass();
	    }
	}
	return null;
    }
}
