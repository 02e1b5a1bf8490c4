/*
 * Holds a generator's style settings, fixed at construction, and answers membership tests on three
 * sets of layout paths. Each set is copied into an immutable set, so later changes to the caller's
 * sets do not reach the profile.
 */
package com.cyderex.model.query;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * What a generator tells about its styles: the default style, the default components CSS, and
 * which cell and grid layouts it treats as stacked, framed or tabular.
 */
public class StylingProfile {

	private final String defaultStyle;
	private final String defaultComponentsCssPath;
	private final Set<String> simpleStackCellLayouts;
	private final Set<String> framedStackCellLayouts;
	private final Set<String> tabularGridLayouts;

	public StylingProfile(String defaultStyle, String defaultComponentsCssPath, Set<String> simpleStackCellLayouts,
			Set<String> framedStackCellLayouts, Set<String> tabularGridLayouts) {
		// Only the default style is required: checkNotNull throws NullPointerException on null,
		// while the CSS path may be null. ImmutableSet.copyOf also throws on a null set or a set
		// holding null.
		this.defaultStyle = Preconditions.checkNotNull(defaultStyle);
		this.defaultComponentsCssPath = defaultComponentsCssPath;
		this.simpleStackCellLayouts = ImmutableSet.copyOf(simpleStackCellLayouts);
		this.framedStackCellLayouts = ImmutableSet.copyOf(framedStackCellLayouts);
		this.tabularGridLayouts = ImmutableSet.copyOf(tabularGridLayouts);
	}

	public String getDefaultStyle() {
		return defaultStyle;
	}

	public String getDefaultComponentsCssPath() {
		return defaultComponentsCssPath;
	}

	/**
	 * Matches the exact path string with no normalization, so "Style/Name" and "style/name" are
	 * different layouts.
	 */
	public boolean isSimpleStackCellLayout(String layoutPath) {
		return simpleStackCellLayouts.contains(layoutPath);
	}

	public boolean isFramedStackCellLayout(String layoutPath) {
		return framedStackCellLayouts.contains(layoutPath);
	}

	public boolean isTabularGridLayout(String layoutPath) {
		return tabularGridLayouts.contains(layoutPath);
	}
}
