package com.cyderex.commons.mf.ui.explorer.views;

/**
 * The explorer node grouping the projects that are in no active working set.
 */
public final class OtherWorkingSetGroupNode {

	public static final OtherWorkingSetGroupNode INSTANCE = new OtherWorkingSetGroupNode();

	private OtherWorkingSetGroupNode() {
	}

	public String getLabel() {
		return "Other Projects";
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
