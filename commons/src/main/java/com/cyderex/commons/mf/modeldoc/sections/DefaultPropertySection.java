/*
 * An abstract property section whose constructor only hands the element, owning sheet and context
 * to PropertySection; subclasses still implement addPropertyCard.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

/**
 * The standard property section.
 */
public abstract class DefaultPropertySection extends PropertySection {

	public DefaultPropertySection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(model, ownerModelDocSheet, modelDocContext);
	}
}
