/*
 * Debug-tracing switches for the web debug core, each asking Debugs whether it is on and sending
 * its messages through Debugs.
 */
package com.cyderex.ide.debug.core.debug;

import com.cyderex.commons.eclipse.core.runtime.Debugs;
import com.cyderex.commons.eclipse.core.runtime.IDebug;

import javax.annotation.Nullable;

public enum WebDebugCoreDebug implements IDebug {

	BASE,		
	EVENT_HANDLER,
	EXT_UI,
	WEB_VARIABLES;
	
	/**
	 * Read once when the constant is created, so later changes to the debug setting are not seen.
	 */
	private boolean enabled = Debugs.isDebugEnabled(this);
	
	public boolean isEnabled() {
		return enabled;
	}

	public void debug(@Nullable String template, @Nullable Object... values) {
		Debugs.debug(this, template, values);
	}

}
