/*
 * Applies the shared protected-element role check to each Screen element.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import org.dom4j.Element;

public class ScreenCheck extends AbstractProtectedElementCheck {

    public ScreenCheck() {
		super("Screen");
	}

	@Override
	protected void doCheck(Element screen) {
		checkProtectedElementRoles(screen);
	}
}
