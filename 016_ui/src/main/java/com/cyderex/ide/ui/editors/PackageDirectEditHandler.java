/*
 * Enables direct name editing of an element only when the base handler allows it and the element
 * is not part of the system model.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.core.DomainModelHelper;

public final class PackageDirectEditHandler extends NameDirectEditHandler {

	@Override
	public boolean isEnabled(IMFElement model) {
		if (!super.isEnabled(model)) {
			return false;
		}
		if (DomainModelHelper.isSystemModelPart(model)) {
			return false;
		}
		return true;
	}
}
