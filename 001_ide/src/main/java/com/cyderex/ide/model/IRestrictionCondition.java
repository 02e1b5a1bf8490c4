/*
 * Condition inside a data service restriction, able to return that restriction.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IRestrictionCondition extends IMFElement, IWebMLElement {

	public IDataServiceRestriction getParentDataServiceRestriction();
}
