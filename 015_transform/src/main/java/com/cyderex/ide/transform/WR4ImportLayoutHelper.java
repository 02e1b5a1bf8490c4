/*
 * Maps a unit type and its old layout name to a new layout path. A static table, filled once when
 * the class loads, holds one Transformer per unit type string, and each Transformer is backed by
 * its own name map. getUnitLayout looks up the unit's Transformer and asks it for the layout name.
 * When either the unit type or the name is unknown, it builds the path from the given style
 * instead.
 */
package com.cyderex.ide.transform;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;

/**
 * This bean may be used to detect the new layout associated to some units that
 * couldn't be converted with a simple prefix matching.
 */
public class WR4ImportLayoutHelper {
	/**
	 * Keyed by exact, case-sensitive unit type strings such as "INDEXUNIT". Each value turns a
	 * layout name into a "WRDefault/..." path, or into null. The table is filled only by the
	 * static block below and is not changed afterwards in this class.
	 */
	private static final Map<String, Transformer> LAYOUT_TRANSFORMERS = new HashMap<String, Transformer>();
	static {
		// Every entry follows the same pattern: an instance initializer fills a private name map,
		// and transform returns the mapped path, or null for a name not in the map. A null makes
		// getUnitLayout fall back to style/layoutName.
		LAYOUT_TRANSFORMERS.put("DATAUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Horizontal", "WRDefault/Horizontal");
				unitLayoutNames.put("Normal", "WRDefault/Normal");
				unitLayoutNames.put("Simple", "WRDefault/Simple");
			}

			// A name missing from the map, including null, yields null. Both lookups return the
			// same value, so the result is simply the map's entry.
			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("ALPHABETUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Normal", "WRDefault/Normal");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("ENTRYUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Normal", "WRDefault/Normal");
				unitLayoutNames.put("Simple", "WRDefault/Simple");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("HIERARCHICALINDEXUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Boxes", "WRDefault/Boxes");
				unitLayoutNames.put("Normal", "WRDefault/Normal");
				unitLayoutNames.put("Simple", "WRDefault/Simple");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("INDEXUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Boxes", "WRDefault/Boxes");
				unitLayoutNames.put("Normal", "WRDefault/Normal");
				unitLayoutNames.put("Simple", "WRDefault/Simple");
				unitLayoutNames.put("Dropdown", "WRDefault/Dropdown");
				unitLayoutNames.put("Multi Columns", "WRDefault/MultiColumns");
				// "Dropdown" and "Drop Down" lead to the same new layout, so either spelling of
				// the old name converts.
				unitLayoutNames.put("Drop Down", "WRDefault/Dropdown");
				unitLayoutNames.put("Ajax Autocomplete", "WRDefault/Autocomplete");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("MULTICHOICEINDEXUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Normal", "WRDefault/Normal");
				unitLayoutNames.put("Simple", "WRDefault/Simple");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("MULTIDATAUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Normal", "WRDefault/Normal");
				unitLayoutNames.put("Simple", "WRDefault/Simple");
				unitLayoutNames.put("Multi Columns", "WRDefault/MultiColumns");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});

		LAYOUT_TRANSFORMERS.put("MULTIENTRYUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Normal", "WRDefault/Normal");
				unitLayoutNames.put("Dynamic", "WRDefault/Dynamic");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("MULTIMESSAGEUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Normal", "WRDefault/Normal");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("POWERINDEXUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				// Four different old names all lead to the single Normal layout for this unit
				// type.
				unitLayoutNames.put("No jump links", "WRDefault/Normal");
				unitLayoutNames.put("With images", "WRDefault/Normal");
				unitLayoutNames.put("With images no jump links", "WRDefault/Normal");
				unitLayoutNames.put("Normal", "WRDefault/Normal");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("SORTABLEINDEXUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Normal", "WRDefault/Normal");
				unitLayoutNames.put("Simple", "WRDefault/Simple");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});
		LAYOUT_TRANSFORMERS.put("SCROLLERUNIT", new Transformer() {
			private Map<String, String> unitLayoutNames = new HashMap<String, String>();
			{
				unitLayoutNames.put("Normal", "WRDefault/Normal");
				unitLayoutNames.put("Simple", "WRDefault/Simple");
			}

			public Object transform(Object input) {
				if (unitLayoutNames.get(input) != null) {
					return unitLayoutNames.get(input);
				}
				return null;
			}
		});

	}
	
	/**
	 * Returns the mapped path when both the unit type and the layout name are known, otherwise
	 * style + "/" + layoutName. For example, ("INDEXUNIT", "MyStyle", "Drop Down") gives
	 * "WRDefault/Dropdown". ("INDEXUNIT", "MyStyle", "Fancy") gives "MyStyle/Fancy", and
	 * ("OTHERUNIT", "MyStyle", "Normal") gives "MyStyle/Normal".
	 */
	public String getUnitLayout(String unit, String style, String layoutName) {
		Transformer transformer = LAYOUT_TRANSFORMERS.get(unit);
		if (transformer != null) {
			// The cast holds because every Transformer in the table returns a String or null.
			String layout = (String) transformer.transform(layoutName);
			if (layout != null) {
				return layout;
			}
		}
		// String.valueOf turns a null style into the text "null", so a null style gives
		// "null/<layoutName>" instead of an exception. A null layoutName is likewise appended as
		// "null".
		return new StringBuilder(String.valueOf(style)).append("/").append(layoutName).toString();
	}

}
