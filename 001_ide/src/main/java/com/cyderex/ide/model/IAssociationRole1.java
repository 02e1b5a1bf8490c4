/*
 * Defines the first association end, which differs from the second only by its qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IAssociationRole1
extends IMFElement, IAssociationRole {
    
    public static final String QUALIFIED_NAME = "AssociationRole1";

}
