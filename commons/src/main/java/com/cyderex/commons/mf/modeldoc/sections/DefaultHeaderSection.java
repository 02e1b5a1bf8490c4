/*
 * An abstract header section that only forwards its arguments to HeaderSection, including the two
 * flags that turn the id line and the ancestor path on or off.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

/**
 * The standard head of a sheet.
 */
public abstract class DefaultHeaderSection extends HeaderSection {

	public DefaultHeaderSection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext, boolean enableId,
			boolean enable) {
		super(model, ownerModelDocSheet, modelDocContext, enableId, enable);
	}
}
