/*
 * Input port filter variant that passes true for action input ports.
 */
package com.cyderex.ide.ui.properties;

public final class InputPortActionDefinitionPropertySectionFilter extends AbstractInputPortDefinitionPropertySectionFilter {

    public InputPortActionDefinitionPropertySectionFilter() {
        super(
                /* isActionInputPort = */
                true);
    }

}
