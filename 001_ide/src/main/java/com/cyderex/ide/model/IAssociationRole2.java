/*
 * Defines the second association end, which, like the first, adds only a qualified name to
 * IAssociationRole.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IAssociationRole2
extends IMFElement, IAssociationRole {
    
    public static final String QUALIFIED_NAME = "AssociationRole2";

}
