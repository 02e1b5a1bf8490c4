/*
 * First role of a relationship; adds nothing to IRelationshipRole.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IRelationshipRole1 extends IMFElement, IRelationshipRole {

}
