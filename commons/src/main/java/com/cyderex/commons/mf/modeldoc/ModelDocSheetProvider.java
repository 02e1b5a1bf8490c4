package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;
import java.util.Collections;

/**
 * Implemented by the clipboard handler of an element kind that gets a documentation sheet of its
 * own.
 */
public interface ModelDocSheetProvider {

	/** The sheet documenting the model, of the given kind, with the page id. */
	ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext, DocSheetKind sheetKind);

	/** Whether the element's sheet may list other documented elements inside it. */
	boolean canContainOtherMainModel();

	/** Whether the element's sheet shows a diagram. */
	boolean hasDiagram();

	/** The elements drawn in the diagram of the element as children of the node. */
	default Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElement, IMFElement element) {
		return Collections.emptyList();
	}

	/** Whether the links of the node are drawn in the diagram. */
	default boolean showLinksInDiagram(IMFElement element) {
		return false;
	}
}
