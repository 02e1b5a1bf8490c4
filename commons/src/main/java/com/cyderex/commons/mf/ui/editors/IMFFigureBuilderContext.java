package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

/** What a node configuration may know while it builds the figure of a node. */
public interface IMFFigureBuilderContext {

	/** The element the graph editor shows. */
	IMFElement getGraphEditorModel();

	MFGraphEditor getGraphEditor();

	/** The element whose figure is being built. */
	IMFElement getModel();
}
