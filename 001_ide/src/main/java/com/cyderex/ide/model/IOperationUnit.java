/*
 * A kind of IUnit that adds nothing to the unit contract.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IOperationUnit extends IMFElement, IUnit {

}
