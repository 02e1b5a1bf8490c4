/*
 * Allows in-place name editing only when the inherited name handler allows it and
 * DomainModelHelper says the element is not a system model part.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.core.DomainModelHelper;

public final class DomainClassDirectEditHandler extends NameDirectEditHandler {

	@Override
	public boolean isEnabled(IMFElement model) {
		if(!super.isEnabled(model)) {
			return false;
		}
		if (DomainModelHelper.isSystemModelPart(model)) {
			return false;
		}
		return true;
	}
	
}
