/*
 * Shared string constants for the styles plugin: the plugin ID, an action set ID built from it,
 * attribute and element names, and the three project nature IDs a style project may carry.
 */
package com.cyderex.ide.styles;

import com.google.common.collect.ImmutableList;

import java.util.List;

public interface IStylesConstants {
    /**
     * The <tt>com.cyderex.ide.styles</tt> plugin ID.
     */
    String PLUGIN_ID = "com.cyderex.ide.styles";

    /**
     * The ID of the <tt>TemplateCreationActionSet</tt>
     */
    String ID_TEMPLATE_CREATION_ACTION_SET = PLUGIN_ID
	    + ".TemplateCreationActionSet";

    String COMPONENT_TYPE = "componentType";
    String COMPONENT_LAYOUT = "componentLayout";
    String COMPONENT_CONFIGURATION = "ComponentConfiguration";
    /**
     * Immutable list, so callers cannot change it, and it keeps the declaration order.
     */
    List<String> STYLE_PROJECT_NATURES = ImmutableList.of("com.cyderex.ide.styles.wrstylenature",
			"com.cyderex.ide.styles.webstylenature",
			"com.cyderex.ide.styles.mobilestylenature");
}
