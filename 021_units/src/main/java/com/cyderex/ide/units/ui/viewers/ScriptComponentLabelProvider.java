/*
 * Text label provider configured with element ScriptText, file attribute script and priority 1.
 */
package com.cyderex.ide.units.ui.viewers;

public final class ScriptComponentLabelProvider extends
		AbstractTextComponentLabelProvider {

	public ScriptComponentLabelProvider() {
		super("ScriptText", "script", 1); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
