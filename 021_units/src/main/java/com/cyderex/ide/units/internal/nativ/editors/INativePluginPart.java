package com.cyderex.ide.units.internal.nativ.editors;

/**
 * A part of the <code>Native Plugin</code> tab of a component or event editor.
 */
interface INativePluginPart {

}
