/*
 * Empty package-private base for mobile sections, adding nothing to its parent.
 */
package com.cyderex.ide.ui.properties;

abstract class AbstractMobilePropertySection extends AbstractWebMLPropertySection {
	
}
