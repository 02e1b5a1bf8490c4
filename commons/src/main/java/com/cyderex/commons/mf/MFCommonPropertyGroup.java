/*
 * Each of the three shared groups pairs a stable id with the label shown to the user, and toString
 * gives that label, so a group prints as its label wherever it is turned into text.
 */
package com.cyderex.commons.mf;

/**
 * The property groups every model has; models add their own by subclassing.
 */
public class MFCommonPropertyGroup implements IPropertyGroup {

	public static final IPropertyGroup GENERAL = new MFCommonPropertyGroup("general", "General");

	public static final IPropertyGroup APPEARANCE = new MFCommonPropertyGroup("appearance", "Appearance");

	public static final IPropertyGroup XML = new MFCommonPropertyGroup("xml", "XML");

	private final String id;

	private final String label;

	/**
	 * Protected, so new groups can only come from subclasses; nothing here checks that ids are
	 * unique, so two groups may share one.
	 */
	protected MFCommonPropertyGroup(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public final String getId() {
		return id;
	}

	public final String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
