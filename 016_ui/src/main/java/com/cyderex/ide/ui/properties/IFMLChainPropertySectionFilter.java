/*
 * Component filter that passes false, so it accepts only elements whose parent is not panel-like.
 */
package com.cyderex.ide.ui.properties;

public final class IFMLChainPropertySectionFilter extends IFMLComponentPropertySectionFilter {

	public IFMLChainPropertySectionFilter() {
		super(
				/* isPageComponent = */
				false);
	}
	
	
	
}
