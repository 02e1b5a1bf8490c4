/*
 * Describes a restriction condition over attributes and names the stored settings for its
 * predicate, boolean operator, implied and ignore-case flags, target attributes and value.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IAttributesRestrictionCondition
extends IMFElement, IRestrictionCondition {

    /**
     * This element name tells this condition apart from other IRestrictionCondition kinds.
     */
    public static final String QUALIFIED_NAME = "AttributesRestrictionCondition";
    public static final String PREDICATE_ATTRIBUTE_NAME = "predicate";
    public static final String BOOLEAN_OPERATOR_ATTRIBUTE_NAME = "booleanOperator";
    public static final String IMPLIED_ATTRIBUTE_NAME = "implied";
    public static final String IGNORE_CASE_ATTRIBUTE_NAME = "ignoreCase";
    public static final String ATTRIBUTES_ATTRIBUTE_NAME = "attributes";
    public static final String VALUE_ATTRIBUTE_NAME = "value";

}
