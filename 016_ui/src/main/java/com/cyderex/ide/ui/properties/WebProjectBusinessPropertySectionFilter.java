package com.cyderex.ide.ui.properties;

/**
 * Section filter bound to the com.cyderex.bpm.businessmodelingnature project nature.
 */
public class WebProjectBusinessPropertySectionFilter extends NoCurrentDeployPropertySectionFilter {
	public WebProjectBusinessPropertySectionFilter() {
		super("com.cyderex.bpm.businessmodelingnature"); //$NON-NLS-1$
	}
}
