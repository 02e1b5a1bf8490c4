package com.cyderex.ide.model.transform.webml2ifml.pretransform;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Utility class to read, write and remove the node location of graph elements.
 */
public final class GraphNodeLocation {
	/**
	 * Namespace of the "gr" layout attributes. The x and y coordinates are stored as decimal
	 * strings.
	 */
	public static final String GRAPH_NAMESPACE_URI = "http://www.cyderex.com/2006/WebML/Graph";

	public static final QName GR_X = QName.get("gr:x", GRAPH_NAMESPACE_URI);

	public static final QName GR_Y = QName.get("gr:y", GRAPH_NAMESPACE_URI);

	public static final QName GR_BENDPOINTS = QName.get("gr:bendpoints", GRAPH_NAMESPACE_URI);

	/**
	 * The x coordinate.
	 */
	public final int x;

	/**
	 * The y coordinate.
	 */
	public final int y;

	/**
	 * Lazily built by toString; the cache never goes stale because x and y are final.
	 */
	private String asString;

	private GraphNodeLocation( //
			int x, //
			int y //
	) {
		super();
		this.x = x;
		this.y = y;
	}

	private String computeAsString() {
		return getClass().getSimpleName() + " {" + x + ", " + y + "}";
	}

	@Override
	public final String toString() {
		if (asString == null) {
			asString = computeAsString();
		}
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}

	public static GraphNodeLocation get( //
			int x, //
			int y) {
		return new GraphNodeLocation(x, y);
	}

	/**
	 * <strong>Destructive</strong>
	 * <p>
	 * 
	 * Sets the given coordinates inside the graph node element.
	 * 
	 * @param graphNode
	 * @param location
	 */
	public static GraphNodeLocation write( //
			@Nonnull Element graphNode, //
			@Nonnull GraphNodeLocation location //
	) {
		return write(graphNode, location.x, location.y);
	}

	/**
	 * <strong>Destructive</strong>
	 * <p>
	 * 
	 * Sets the given coordinates inside the graph node element.
	 * 
	 * @param graphNode
	 * @param x
	 *            the x value to write
	 * @param y
	 *            the y value to write
	 * @return the location read back from the graph node element
	 */
	public static GraphNodeLocation write( //
			@Nonnull Element graphNode, //
			int x, //
			int y //
	) {
		// Values are written with Integer.toString, so the location read back equals (x, y).
		graphNode.addAttribute(GR_X, Integer.toString(x));
		graphNode.addAttribute(GR_Y, Integer.toString(y));
		return readUnchecked(graphNode);
	}

	/**
	 * <strong>Non-destructive</strong>
	 * <p>
	 * 
	 * Reads coordinates from the provided graph node element, ignoring parsing
	 * errors (defaulting the coordinate to the value zero).
	 * 
	 * @param graphNode
	 * @return the location
	 */
	public static GraphNodeLocation readUnchecked( //
			@Nonnull Element graphNode //
	) {
		// Each coordinate falls back to 0 independently when it is missing or non-numeric, since
		// Integer.parseInt also throws NumberFormatException for null. For example, gr:x="12" with
		// no gr:y gives {12, 0}.
		int x = 0;
		try {
			x = Integer.parseInt(graphNode.attributeValue(GR_X));
		} catch (NumberFormatException e) {
		}
		int y = 0;
		try {
			y = Integer.parseInt(graphNode.attributeValue(GR_Y));
		} catch (NumberFormatException e) {
		}
		return get(x, y);
	}

	/**
	 * <strong>Non-destructive</strong>
	 * <p>
	 * 
	 * Reads coordinates from the provided graph node element.
	 * 
	 * @param graphNode
	 * @return the location
	 */
	public static GraphNodeLocation read( //
			@Nonnull Element graphNode //
	) throws ExecutionException{
		// A missing or non-numeric coordinate raises ExecutionException wrapping the
		// NumberFormatException, and x is checked first.
		int x = 0;
		try {
			x = Integer.parseInt(graphNode.attributeValue(GR_X));
		} catch (NumberFormatException e) {
			throw new ExecutionException(e);
		}
		int y = 0;
		try {
			y = Integer.parseInt(graphNode.attributeValue(GR_Y));
		} catch (NumberFormatException e) {
			throw new ExecutionException(e);
		}
		return get(x, y);
	}

	/**
	 * Remove the coordinates attributes from the provided graph node element.
	 * 
	 * @param graphNode
	 */
	public static void remove( //
			@Nonnull Element graphNode) {
		// dom4j removes an attribute when addAttribute is given a null value.
		graphNode.addAttribute(GR_X, null);
		graphNode.addAttribute(GR_Y, null);
	}
	
}
