/*
 * Holds the name, label and display text shared by layout systems, and gives defaults that
 * subclasses may override: no layout parameter declarations, no supported parameter names, and
 * user templates allowed for every type and model.
 */
package com.cyderex.ide.core.grid.managers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.ILayoutParameterDeclaration;

abstract class AbstractLayoutSystem implements ILayoutSystem {

	private final String name;

	private final String label;

	private final String description;

	/**
	 * Name and label must be non-null, or a NullPointerException is thrown. A null or empty
	 * description falls back to the label, so toString never returns null.
	 */
	AbstractLayoutSystem(String name, String label, String description) {
		this.name = name;
		Preconditions.checkNotNull(name);
		this.label = label;
		Preconditions.checkNotNull(label);
		this.description = !Strings.isNullOrEmpty(description) ? description
				: label;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return description;
	}

	@Override
	public ILayoutParameterDeclaration getLayoutParameterDeclaration(
			String layoutParameterName) {
		return null;
	}

	@Override
	public boolean supportLayoutParameterName(String name) {
		return false;
	}

	@Override
	public boolean supportUserTemplate(IElementLayout.Type type, IMFElement model) {
		return true;
	}

}
