package com.cyderex.commons.mf.modeldoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The section of the model documentation an attribute is listed in; a two-sided type (e.g.
 * parameters) names its two columns.
 */
public class ModelDocAttributeType {

	private static final List<ModelDocAttributeType> VALUES = new ArrayList<ModelDocAttributeType>();

	public static final ModelDocAttributeType GENERAL = new ModelDocAttributeType("GENERAL", "General");

	public static final ModelDocAttributeType APPEARANCE = new ModelDocAttributeType("APPEARANCE", "Appearance");

	private final String id;
	private final String label;
	public final String nameColumnKey;
	public final String valueColumnKey;

	public ModelDocAttributeType(String id, String label) {
		this(id, label, "Name", "Value");
	}

	public ModelDocAttributeType(String id, String label, String nameColumnKey, String valueColumnKey) {
		this.id = id;
		this.label = label;
		this.nameColumnKey = nameColumnKey;
		this.valueColumnKey = valueColumnKey;
		synchronized (VALUES) {
			if (!VALUES.contains(this)) {
				VALUES.add(this);
			}
		}
	}

	/** The types created so far, in creation order (GENERAL and APPEARANCE first). */
	public static List<ModelDocAttributeType> values() {
		synchronized (VALUES) {
			return new ArrayList<ModelDocAttributeType>(VALUES);
		}
	}

	/** The id (like an enum constant's name). */
	public final String name() {
		return id;
	}

	public final String getId() {
		return id;
	}

	public final String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ModelDocAttributeType && ((ModelDocAttributeType) obj).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
