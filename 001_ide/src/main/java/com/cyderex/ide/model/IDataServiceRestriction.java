/*
 * Describes a restriction tied to a domain class that gathers restriction conditions and names its
 * default policy, boolean operator and expression settings.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;

public interface IDataServiceRestriction 
extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "DataServiceRestriction";
    public static final String DEFAULT_POLICY_ATTRIBUTE_NAME = "defaultPolicy";
    public static final String BOOLEAN_OPERATOR_ATTRIBUTE_NAME = "booleanOperator";
    public static final String EXPRESSION_ATTRIBUTE_NAME = "expression";
    
    /**
     * This is a deprecated override, and getParentDataServiceRestrictionContainer returns the
     * owner with its specific type.
     */
    @Override
    @Deprecated
    public IMFElement getParentElement();
    
    public IDataServiceRestrictionContainer getParentDataServiceRestrictionContainer();
    
    /**
     * The conditions come back as a Collection, so callers should not rely on any order.
     */
    public Collection<IRestrictionCondition> getRestrictionConditions();
    
    public IDomainClass getDomainClass();

}
