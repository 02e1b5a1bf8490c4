/*
 * A card whose cells are made through WebMLContainerUtils, so each cell it creates is a WebMLCell
 * following the WebML reference and item rules.
 */
package com.cyderex.ide.core.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;

public class WebMLCard extends Card {
	public WebMLCard(String name, String className, IModelDocContext modelDocContext) {
		super(name, className, modelDocContext);
	}

	public Cell createCell(String columnKey, String className, IModelDocContext modelDocContext) {
		return WebMLContainerUtils.createCell(columnKey, className, modelDocContext);
	}
}
