/*
 * Adds nothing to AbstractConditionPropertySection; all behaviour is inherited.
 */
package com.cyderex.ide.ui.properties;

public class MasterContainerConditionPropertySection extends
		AbstractConditionPropertySection {

}
