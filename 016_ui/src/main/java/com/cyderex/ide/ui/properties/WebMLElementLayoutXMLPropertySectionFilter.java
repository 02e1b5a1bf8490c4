/*
 * Decides whether a section is shown for an element, based on the layout flag; the no-argument
 * constructor sets the flag to true. Panels and master containers inside a single-layout hybrid
 * module or a top-level view get the flag's value.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.ICydeRexView;

public class WebMLElementLayoutXMLPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	private boolean layout;

	public WebMLElementLayoutXMLPropertySectionFilter() {
		this(true);
	}

	public WebMLElementLayoutXMLPropertySectionFilter(boolean layout) {
		super();
		this.layout = layout;
	}

	@Override
	public final boolean evaluateModel(IMFElement model,
			ISectionDescriptor descriptor) {


		IMFElement orSelfElement = model
				.selectSingleElement("ancestor-or-self::HybridModuleDefinition");

		if (orSelfElement != null
				&& "true".equals(orSelfElement.valueOf("@layout:singleLayout"))) {
			if ((model instanceof IPanel || model instanceof IMasterContainer)) {
				return this.layout;
			}
		}
		// Selects the element's top-level ancestor, meaning the direct child of WebModel, or the
		// element itself.
		orSelfElement = model
				.selectSingleElement("ancestor-or-self::*[parent::WebModel]");
		if (orSelfElement instanceof ICydeRexView) {
			 if ((model instanceof IPanel || model instanceof IMasterContainer)) {
				return this.layout;
			}
		}

		// The result is true when "layout-prefixed element under a view" matches the flag. For
		// example, layout:X under a view returns true with flag true and false with flag false.
		if (((orSelfElement instanceof ICydeRexView && model.getQName().getNamespacePrefix()
				.equals("layout")) == this.layout)) {
			return true;
		}

		return false;
	}
}
