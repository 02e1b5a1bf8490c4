/*
 * Accepts a port only when the inherited bulk check passes and a shared
 * PageComponentPropertySectionFilter accepts the port's parent module. The port is judged by the
 * rules for the module that owns it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IPort;

public final class PagePortPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	private static final AbstractWebComponentPropertySectionFilter WEB_COMPONENT_FILTER = new PageComponentPropertySectionFilter();

	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.properties.WebMLBulkPropertySectionFilter#evaluateModel(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor)
	 */
	public final boolean evaluateModel(IMFElement model, ISectionDescriptor apDesc) {
		// The inherited check runs first, so a failure there returns before the cast to IPort.
		if ( !super.evaluateModel(model, apDesc) )
			return false;
		if (!(model instanceof IPort))
			return false;
		
		IPort<?> port = (IPort<?>) model;
		// The descriptor is passed on unchanged, so the component filter sees the same section as
		// this one.
		return WEB_COMPONENT_FILTER.evaluateModel(port.getParentModule(), apDesc);
	}
}
