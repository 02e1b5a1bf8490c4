/*
 * Shared constants for the graph figures: grid spacing, title sizes, display flags, and colors for
 * pages, areas, units, master containers, alternatives, jobs and services.
 */
package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

public interface WebMLFigureConstants {


	final static int GRID_SPACING = 5;
	final static boolean IFML_SHOW_BORDER = "".equals("x");

	final static boolean ENABLE_IFML_VIEWCOMPONENT = true;

	/**
	 * Each color is allocated with a null device when the interface is first loaded.
	 */
	final static Color PAGE_BG_COLOR = new Color(null, 255, 255, 255);
	final static Color ABSTRACT_PAGE_BG_COLOR = new Color(null, 200, 210, 255);
	final static Color PAGE_FG_COLOR = new Color(null, 120, 120, 120);

	final static Color AREA_BG_COLOR = new Color(null, 211, 240, 255);

	/**
	 * Padding string of three spaces.
	 */
	final static String EXTRA_SPACE = "   ";

	final static Color UNIT_BG_COLOR = new Color(null, 224, 224, 224);
	/**
	 * Unit figures use the same Color instance as page figures for their foreground.
	 */
	final static Color UNIT_FG_COLOR = PAGE_FG_COLOR;

		public final static int TITLE_VERTICAL_SQUARES = 5;
	public final static int TITLE_HEIGHT = 25;

	final static Color MASTER_CONTAINER_BG_COLOR = new Color(null, 200, 210, 255);

	final static Color ALTERNATIVE_BG_COLOR = ColorConstants.white;

	final static Color JOB_BG_COLOR = new Color(null, 255, 255, 203);
	final static Color SERVICE_BG_COLOR = new Color(null, 211, 240, 255);

}
