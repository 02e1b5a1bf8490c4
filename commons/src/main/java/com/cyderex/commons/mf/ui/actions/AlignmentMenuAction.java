package com.cyderex.commons.mf.ui.actions;

/** The alignment drop-down of the graph editors' tool bar. */
public class AlignmentMenuAction {

	/** Adds editor-specific buttons to the alignment menu. */
	public interface ICustomAlignmentButtonContributor {
	}
}
