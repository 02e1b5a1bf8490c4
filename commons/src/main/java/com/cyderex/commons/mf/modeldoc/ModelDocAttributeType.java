package com.cyderex.commons.mf.modeldoc;

/**
 * The section of the model documentation an attribute is listed in.
 */
public class ModelDocAttributeType {

	public static final ModelDocAttributeType GENERAL = new ModelDocAttributeType("GENERAL", "General");

	public static final ModelDocAttributeType APPEARANCE = new ModelDocAttributeType("APPEARANCE", "Appearance");

	private final String id;
	private final String label;
	private final String[] columnLabels;

	/**
	 * @param columnLabels the labels of the columns of a two-sided attribute (e.g. source and
	 *            target), if any.
	 */
	public ModelDocAttributeType(String id, String label, String... columnLabels) {
		this.id = id;
		this.label = label;
		this.columnLabels = columnLabels;
	}

	public final String getId() {
		return id;
	}

	public final String getLabel() {
		return label;
	}

	public final String[] getColumnLabels() {
		return columnLabels.clone();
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
