/*
 * Input port filter variant that passes false, so it matches input ports other than action ones.
 */
package com.cyderex.ide.ui.properties;

public final class InputPortModuleDefinitionPropertySectionFilter extends AbstractInputPortDefinitionPropertySectionFilter {

    public InputPortModuleDefinitionPropertySectionFilter() {
        super(
                /* isActionInputPort = */
                false);
    }

}
