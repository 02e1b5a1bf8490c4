/*
 * Reports usage statistics under a name taken from this bundle's symbolic name. The statistics are
 * a one-entry map holding the current credentials name.
 */
package com.cyderex.ide.store.internal.contributors;

import com.google.common.base.Strings;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.contributors.IUsageStatisticsContributor;
import com.cyderex.ide.store.core.StoreCore;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class UsageStatisticsContributor implements IUsageStatisticsContributor {
	
	private static String name = null;

	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		
	}

	@Override
	public String getName() {
		// The name is cached in a static field shared by all instances and is filled on the first
		// call.
		if (name == null) {
			name = StoreCore.getDefault().getBundle().getSymbolicName();
		}
		return name;
	}

	@Override
	public Map<String, String> getUsageStatistics() {
		Map<String, String> map = new HashMap<String, String>();
		// A null credentials name is stored as an empty string.
		map.put("CU", Strings.nullToEmpty(WRUIStartupPlugin.getCredentialsInfo().name));
		return map;
	}
}
