package com.cyderex.commons.mf.ui.editors;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Ray;

/** Chooses, for a node, the direction (a {@link ManhattanRayHelper} ray) in which each connection leaves or enters it. */
public interface ManhattanRaysProvider {

	/**
	 * @param valuesMap filled by the provider with a sorting value per connection where it has one
	 */
	Map<Connection, Ray> computePreferredSourceRays(List<Connection> connections, Map<Connection, Double> valuesMap);

	/** @param preferredSourceRayMap the rays chosen at the source ends of the same connections */
	Map<Connection, Ray> computePreferredTargetRays(List<Connection> connections, Map<Connection, Ray> preferredSourceRayMap);
}
