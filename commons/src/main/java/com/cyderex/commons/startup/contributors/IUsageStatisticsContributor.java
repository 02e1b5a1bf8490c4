package com.cyderex.commons.startup.contributors;

import java.util.Map;

import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Adds a plug-in's own values to the usage statistics (extension point
 * {@code com.cyderex.commons.usageStatisticsContributors}, element {@code contributor}, attribute
 * {@code class}).
 */
public interface IUsageStatisticsContributor extends IExecutableExtension {

	/** The name the values are sent under. */
	String getName();

	Map<String, String> getUsageStatistics();
}
