/*
 * Describes an association that links a source domain class to a target domain class through two
 * separately typed roles.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IAssociation extends IMFElement, IWebMLElement, IWebMLConnection {
    
    public static final String QUALIFIED_NAME = "Association";
    /**
     * These are the attribute names under which the source class, the target class and the server
     * association id are stored.
     */
    public static final String SOURCE_DOMAIN_CLASS_ATTRIBUTE_NAME = "sourceClass";
    public static final String TARGET_DOMAIN_CLASS_ATTRIBUTE_NAME = "targetClass";
    public static final String SERVER_ASSOCIATION_ID_ATTRIBUTE_NAME = "serverAssociation";
    
    public IDomainClass getSourceDomainClass();
    
    public IDomainClass getTargetDomainClass();
    
    public boolean hasDerivationQuery();
    
    /**
     * The two ends have distinct types, IAssociationRole1 and IAssociationRole2, so callers can
     * tell them apart by type alone.
     */
    public IAssociationRole1 getAssociationRole1();
    
    public IAssociationRole2 getAssociationRole2();

}
