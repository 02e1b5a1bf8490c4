/*
 * Debug channels for the components core, used through the IDebug interface. Each constant asks
 * Debugs once, when the enum is initialized, whether it is enabled. It then hands every debug call
 * to Debugs with itself as the channel.
 */
package com.cyderex.ide.components.core.debug;

import com.cyderex.commons.eclipse.core.runtime.Debugs;
import com.cyderex.commons.eclipse.core.runtime.IDebug;

import javax.annotation.Nullable;

/**
 * Components Core debuggers.
 * 
 */
public enum ComponentsCoreDebug implements IDebug {

	/**
	 * The base logger.
	 */
	BASE,

	/**
	 * The Validation Model logger.
	 */
	VALIDATION_MODEL;
	
	/**
	 * Cached value, so isEnabled does no lookup but also does not see debug settings changed after
	 * class loading.
	 */
	private boolean enabled;
	
	private ComponentsCoreDebug() {
		enabled = Debugs.isDebugEnabled(this);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void debug(@Nullable String template, @Nullable Object ...args) {
		Debugs.debug(this, template, args);
	}

}
