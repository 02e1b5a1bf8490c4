package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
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

	/** Adds the title of the division (a division of class "Title" holding the text). */
	public final Div addTitle(String title) {
		Div titleDiv = addDiv("Title", true);
		titleDiv.addLabel(title);
		return titleDiv;
	}

	/** Adds the whole path of items from the top element down to the element. */
	public final void addFullPathElements(IMFElement element, boolean alwaysEnableHRef) {
		addPathElements(element, alwaysEnableHRef);
	}
}
