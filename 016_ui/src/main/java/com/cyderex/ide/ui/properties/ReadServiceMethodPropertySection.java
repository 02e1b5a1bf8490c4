/*
 * Service method property section, fixed to the READ method type by its constructor.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.DataServiceMethodType;

public final class ReadServiceMethodPropertySection extends
		AbstractServiceMethodPropertySection {
	public ReadServiceMethodPropertySection() {
		super(DataServiceMethodType.READ);
	}
}
