package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.runtime.Debugs;
import com.cyderex.commons.eclipse.core.runtime.IDebug;

import javax.annotation.Nullable;

/**
 * The traces of the core plug-in, each switched on by the debug option
 * "com.cyderex.ide.core/debug/&lt;name in lower case&gt;".
 */
public enum WRCoreDebug implements IDebug {

	ENTERPRISE_PROJECT,
	MOBILE_PROJECT,
	WEB_PROJECT,
	TEAM_LABEL,
	ISSUE_4917;

	private final boolean enabled = Debugs.isDebugEnabled(this);

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void debug(@Nullable String template, @Nullable Object... args) {
		Debugs.debug(this, template, args);
	}
}
