/*
 * Section filter that accepts a model only when the inherited filter accepts it and the Realm of
 * the model's parent element is the one given at construction.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.Realm;

import javax.annotation.Nonnull;

abstract class RealmPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Nonnull
	private final Realm	fRealmFilter;

	/**
	 * A null realm is rejected at once by checkNotNull.
	 */
	RealmPropertySectionFilter(@Nonnull Realm realmFilter) {
		fRealmFilter = Preconditions.checkNotNull(realmFilter);
	}

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if(!super.evaluateModel(model, descriptor)) {
			return false;
		}
		return Realm.get(model.getParentElement()) == fRealmFilter;
	}
}
