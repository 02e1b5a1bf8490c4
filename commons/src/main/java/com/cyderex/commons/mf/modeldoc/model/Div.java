package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;

/**
 * A division of a page; an empty one is not rendered unless it is kept "anyway".
 */
public abstract class Div extends AbstractContainer {

	private final boolean addAnyway;

	protected Div(String className, boolean addAnyway, IModelDocContext modelDocContext) {
		super(className, modelDocContext);
		this.addAnyway = addAnyway;
	}

	public final boolean isAddAnyway() {
		return addAnyway;
	}
}
