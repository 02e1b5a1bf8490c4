package com.cyderex.ide.ui.properties;

/**
 * Section responsible of show a subset of execution statistics for the selected element
 */
abstract class AbstractStatisticsPropertySection
	extends AbstractWebMLPropertySection {
	
}
