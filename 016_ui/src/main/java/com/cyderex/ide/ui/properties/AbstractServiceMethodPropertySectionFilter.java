/*
 * Section filter that accepts a service method only when the base filter passes and the method's
 * type is the one given at construction.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.DataServiceMethodType;
import com.cyderex.ide.model.IServiceMethod;

abstract class AbstractServiceMethodPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	private final DataServiceMethodType fDataServiceMethodType;
	
	public AbstractServiceMethodPropertySectionFilter(DataServiceMethodType dataServiceMethodType) {
		fDataServiceMethodType = Preconditions.checkNotNull(dataServiceMethodType);
	}

	@Override
	public final boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		// The base filter is consulted first. Only after it accepts is the model cast to
		// IServiceMethod.
		if (!super.evaluateModel(model, descriptor))
			return false;
		
		IServiceMethod elementModel = (IServiceMethod) model;
		// Compared with ==, so the method's type must be the same object as the configured one.
		if (fDataServiceMethodType == elementModel.getMethod())
			return true;
		else
			return false;
	}

}
