package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manhattan router of the WebML diagrams: the connections leaving or reaching a node on the same
 * side are ordered by {@link WebMLManhattanConnectionsSorter}, so that they do not cross near the
 * node.
 */
public class WebMLManhattanConnectionRouter extends MFManhattanConnectionRouter {

	public WebMLManhattanConnectionRouter() {
		super();
	}

	public WebMLManhattanConnectionRouter(int gap) {
		super(gap);
	}

	@Override
	public void sort(List<IManhattanConnection> list, MFManhattanConnectionRouter.AnchorRay srcAnchorRay,
			Collection<IManhattanConnection> sourceConnectionsForThisAnchorRay,
			Map<IManhattanConnection, MFManhattanConnectionRouter.AnchorRay> srcAnchorRayByConnection,
			Map<IManhattanConnection, MFManhattanConnectionRouter.AnchorRay> tgxAnchorRayByConnection) {
		WebMLManhattanConnectionsSorter.sort(list, srcAnchorRay, sourceConnectionsForThisAnchorRay);
	}
}
