/*
 * Deploy-enabled web project section variant whose default web model project hook answers true.
 */
package com.cyderex.ide.ui.properties;

public class WebProjectEPWithDeployPropertySection extends WebProjectWithDeployPropertySection {
	@Override
	protected boolean hasDefaultWebModelProjectItem() {
		return true;
	}
}
