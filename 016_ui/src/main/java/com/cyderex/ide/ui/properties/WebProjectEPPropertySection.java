/*
 * Web project section variant whose default web model project hook answers true.
 */
package com.cyderex.ide.ui.properties;

public class WebProjectEPPropertySection extends WebProjectWebPropertySection {
	@Override
	protected boolean hasDefaultWebModelProjectItem() {
		return true;
	}
}
