/*
 * Package model element combining the domain-class container, positioned, transparency and
 * data-synchronizer contracts.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPackage extends IMFElement, IDomainClassContainer,
		IWebMLXYElement, ITransparencyElement, IDataSynchronizer {

	public static final String QUALIFIED_NAME = "Package";

}
