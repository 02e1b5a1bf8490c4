package com.cyderex.commons.mf.ui.editors;

import org.eclipse.swt.widgets.Composite;

/** Adds buttons (filters...) to the tool bar above a graph editor's diagram ({@link MFGraphEditor#createTopToolBarContributor()}). */
public interface ITopToolBarContributor {

	MFGraphEditor getGraphEditor();

	/** How many buttons (grid columns) the contributor adds. */
	int getColumns();

	void appendCustomButtons(Composite toolBar, int widthHint, int heightHint);

	/** Text appended to the selection message of the tool bar, null for none. */
	String getSelectionSuffixMessage();

	void dispose();
}
