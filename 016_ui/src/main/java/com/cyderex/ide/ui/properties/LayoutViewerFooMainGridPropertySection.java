/*
 * Overrides superGetModels so the inherited grid section works on the grid selected in the layout
 * viewer's outline. It returns a one-element list when getGrid finds one, and an empty list
 * otherwise.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGrid;

import java.util.List;

public final class LayoutViewerFooMainGridPropertySection extends GridGrSysLayoutMobilePropertySection {

	@Override
	protected List<IMFElement> superGetModels() {
		IGrid grid = LayoutViewerFooMainGridPropertySectionFilter.getGrid();
		List<IMFElement> models = Lists.newArrayList();
		if (grid != null) {
			models.add(grid);
		}
		return models;
	}
}
