package com.cyderex.commons.mf.ui.core.resources;

/**
 * A part of a file holding its own text (e.g. a script inside an XML file): problems found in that
 * text are reported on the file and tagged with the slot's fragment key.
 */
public interface IResourceSlot {

	/** Identifies the slot within its file. */
	String getFragmentKey();

	String getLabel();

	String getTextContent();
}
