/*
 * Web variant of the view-event section that leaves out the Validate check box.
 */
package com.cyderex.ide.ui.properties;

public final class GenericViewEventWebPropertySection extends GenericViewEventPropertySection {

	public GenericViewEventWebPropertySection() {
		super(false);
	}

}
