/*
 * Applies the shared protected-element role check to each ScreenSet element as well.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import org.dom4j.Element;

public class ScreenSetCheck extends AbstractProtectedElementCheck {

    public ScreenSetCheck() {
		super("ScreenSet");
	}

	@Override
	protected void doCheck(Element screenSet) {
		checkProtectedElementRoles(screenSet);
	}
}
