package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IPort;

/**
 * Properties filter for ports to allow specific controls. The model element
 * should be an {@link IPort} whose parent module is accepted by the
 * {@link ChainComponentPropertySectionFilter}.
 * 
 * @see IPort
 * @see ChainComponentPropertySectionFilter
 */
public final class ChainPortPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	/**
	 * This is one stateless filter instance shared by all evaluations. It is applied to the port's
	 * parent module, not to the port itself.
	 */
	private static final AbstractWebComponentPropertySectionFilter WEB_COMPONENT_FILTER = new ChainComponentPropertySectionFilter();

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		// The base bulk checks run first, and a port is accepted only if its parent module passes
		// the chain component filter.
		if (!super.evaluateModel(model, descriptor)) {
			return false;
		}
		if (!(model instanceof IPort)) {
			return false;
		}
		IPort<?> port = (IPort<?>) model;
		return WEB_COMPONENT_FILTER.evaluateModel(port.getParentModule(), descriptor);
	}
}
