/*
 * Holds the contract shared by both association ends: join columns, the owning association, the
 * end classes and the opposite role.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IAssociationRole
extends IMFElement, IWebMLElement {
    
    public static final String SERVER_PROPERTY_ATTRIBUTE_NAME = "serverProperty";
    
    public List<IJoinColumn> getJoinColumnList();

    /**
     * This override is marked deprecated, and getParentAssociation below returns the owner typed
     * as IAssociation.
     */
    @Override
    @Deprecated
    public IMFElement getParentElement();
    
    public IAssociation getParentAssociation();
    
    public IDomainClass getSourceDomainClass();
    
    public IDomainClass getTargetDomainClass();
    
    public IAssociationRole getInverseRole();
    
    public boolean hasDerivationQuery();

}
