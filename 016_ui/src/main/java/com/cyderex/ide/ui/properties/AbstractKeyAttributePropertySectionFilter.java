/*
 * Accepts attributes whose key status matches the constructor flag. It excludes attributes that
 * are part of the system model, and attributes of volatile classes unless that class is also a
 * volatile database.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;

abstract class AbstractKeyAttributePropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	private final boolean mustBeKey;

	protected AbstractKeyAttributePropertySectionFilter(boolean mustBeKey) {
		this.mustBeKey = mustBeKey;
	}

	@Override
	public final boolean evaluateModel(IMFElement model,
			ISectionDescriptor descriptor) {
		// Rejects null and any element that is not an attribute before any helper is called.
		if (!(model instanceof IAttribute)) {
			return false;
		}
		if (DomainModelHelper.isSystemModelPart(model)) {
			return false;
		}
		IAttribute attribute = (IAttribute) model;
		// For example, with mustBeKey true, a non-key attribute is rejected; with false, a key
		// attribute is rejected.
		if (mustBeKey != attribute.isKey()) {
			return false;
		}
		IDomainClass entity = attribute.getParentDomainClass();
		// A non-volatile class passes; a volatile class passes only if it is also a volatile
		// database.
		if (DomainModelHelper.isVolatile(entity)
				&& !DomainModelHelper.isVolatileDatabase(entity)) {
			return false;
		}
		return true;
	}

}
