/*
 * An abstract details section that adds nothing of its own: it passes the main model, owning
 * sheet, context and children map to DetailsSection, and subclasses still supply addPropertyCard.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * The standard details section.
 */
public abstract class DefaultDetailsSection extends DetailsSection {

	public DefaultDetailsSection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext,
			ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}
}
