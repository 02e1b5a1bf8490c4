package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

/** What a node configuration may know while it lists the children of a node. */
public interface IModelChildrenBuilderContext {

	/** The element the graph editor shows. */
	IMFElement getGraphEditorModel();

	MFGraphEditor getGraphEditor();
}
