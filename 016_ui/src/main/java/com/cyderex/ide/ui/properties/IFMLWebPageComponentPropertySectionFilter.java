/*
 * Component filter that passes true, so it accepts only elements whose parent is panel-like.
 */
package com.cyderex.ide.ui.properties;

public final class IFMLWebPageComponentPropertySectionFilter extends IFMLComponentPropertySectionFilter {

	public IFMLWebPageComponentPropertySectionFilter() {
		super(
				/* isPageComponent = */
				true);
	}
	
}
