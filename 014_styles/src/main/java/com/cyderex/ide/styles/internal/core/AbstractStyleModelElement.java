/*
 * Base for style model elements: it holds the owning model and the parent element, both fixed at
 * construction.
 */
package com.cyderex.ide.styles.internal.core;

import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleModelElement;

abstract class AbstractStyleModelElement implements IStyleModelElement {

	private IStyleModel styleModel;
	private IStyleModelElement parent;

	public AbstractStyleModelElement(IStyleModel styleModel, IStyleModelElement parent) {
		this.styleModel = styleModel;
		this.parent = parent;
	}

	@Override
	public IStyleModel getStyleModel(){
		return this.styleModel;
	}
	
	@Override
	public final IStyleModelElement getParent() {
		return this.parent;
	}
}
