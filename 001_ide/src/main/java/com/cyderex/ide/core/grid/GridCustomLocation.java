package com.cyderex.ide.core.grid;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.core.grid.grsys.converter.GridType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public final class GridCustomLocation extends GridItem {

	/*
	 * Track if the cl is valid... could be invalid if it refers to non-existent
	 * units for the specified grid type
	 */
	private boolean valid;
	private boolean inherited;
	private boolean overridden;

	private List<GridItem> children = new ArrayList<GridItem>(1);

	/**
	 * Creates a custom location
	 * 
	 * @param gridHelper
	 * @param valid
	 * @param inherited
	 * @param overridden
	 */
	public GridCustomLocation(GridHelper gridHelper, boolean valid,
			boolean inherited, boolean overridden) {
		super(gridHelper);
		this.valid = valid;
		this.inherited = inherited;
		this.overridden = overridden;
	}

	void addChild(GridItem item) {
		if (item == null)
			throw new IllegalArgumentException("Unable to add a null child item");
		children.add(item);
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isInherited() {
		return inherited;
	}

	public boolean isOverridden() {
		return overridden;
	}

	private List<GridItem> getChildren() {
		return children;
	}


	/**
	 * As a Custom Location can be associated to:
	 * <ul>
	 * <li>Global, Site and Local Views
	 * <li>Page groups
	 * </ul>
	 * we have to remove a CL just if it has an empty slot list
	 * 
	 * @param item
	 */
	public static void removeUselessCustomLocations(Element item) {
		// Subtrees under the tags below are never searched, so custom locations inside them are
		// always kept.
		String tag = item.getQualifiedName();

		if ("DomainModel".equals(tag)) {
			return;
		}
		if ("ServiceView".equals(tag)) {
			return;
		}
		if ("ActionDefinition".equals(tag)) {
			return;
		}
		if ("layout:Grid".equals(tag)) {
			return;
		}
		if ("layout:CustomLocation".equals(tag)) {
			if (GridType.isUselessCustomLocation(item)) {
				// Returning right after the detach skips descending into the element just removed.
				item.detach();
				return; // this is important!
			}
		}
		// Recursion depth follows the element nesting depth.
		for (Element c : Elements.elements(item)) {
			removeUselessCustomLocations(c);
		}
	}
}
