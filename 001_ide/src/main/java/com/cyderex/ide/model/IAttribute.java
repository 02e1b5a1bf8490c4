/*
 * Describes a domain-class attribute that can be a key, has join columns and a subtype, may carry
 * a special behavior, and is also an IVRulesContainer.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IAttribute extends IMFElement, IWebMLElement, IVRulesContainer {
    
    public static final String QUALIFIED_NAME = "Attribute";
    /**
     * These are the attribute names for the key flag, the server attribute id, the server property
     * and the special behavior.
     */
    public static final String KEY_ATTRIBUTE_NAME = "key";
    public static final String SERVER_ATTRIBUTE_ID_ATTRIBUTE_NAME = "serverAttribute";
    public static final String SERVER_PROPERTY_ATTRIBUTE_NAME = "serverProperty";
    public static final String SPECIAL_BEHAVIOR_ATTRIBUTE_NAME = "specialBehavior";

    public boolean isKey();

    /**
     * This is a deprecated override, and getParentDomainClass returns the owner with its specific
     * type.
     */
    @Override
    @Deprecated
    public IMFElement getParentElement();
    
    public IDomainClass getParentDomainClass();
    
    public boolean hasDerivationQuery();
    
    public ISubType getSubType();
    
    public List<IJoinColumn> getJoinColumnList();
    
    public IMFSpecialBehavior getSpecialBehavior();
    
    /**
     * Pairs with getSpecialBehavior so that callers can test whether a special behavior is
     * present.
     */
    public boolean hasSpecialBehavior();

}
