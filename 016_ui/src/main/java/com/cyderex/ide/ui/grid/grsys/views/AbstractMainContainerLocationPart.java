/*
 * Adds no behaviour; it only passes the locations part up to the generic location-part base.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.cyderex.commons.mf.IMFElement;

abstract class AbstractMainContainerLocationPart<T extends IMFElement> extends
		AbstractGridContainerLocationPart<T> {

	AbstractMainContainerLocationPart(GridContainerLocationsPart locationsPart) {
		super(locationsPart);
	}

}
