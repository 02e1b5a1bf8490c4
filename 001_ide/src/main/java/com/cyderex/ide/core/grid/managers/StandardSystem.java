/*
 * Layout system registered as "standard", labelled "Custom Grid" and described as "Standard
 * System". Pages always validate as ready, grids are created empty through the webml model
 * factory, and cells cannot be cut. It has no current parameters. The first free location comes
 * from a GridHelper over the model, and column-count queries are unsupported.
 */
package com.cyderex.ide.core.grid.managers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;
import java.util.Map;

public final class StandardSystem extends AbstractLayoutSystem {

	public static final String NAME = "standard";

	public StandardSystem() {
		super(NAME, "Custom Grid", "Standard System");
	}

	@Override
	public int getGridColumnCount(IMFElement locationOwner) {
		// Every call throws IllegalStateException, so callers must not request column counts from
		// this system.
		throw new IllegalStateException();
	}

	@Override
	public PageValidation getPageValidation(GridHelper gridHelper,
			boolean isThemeActive) {
		// The theme flag plays no part. The only requirement is a non-null page on the helper,
		// otherwise NullPointerException is thrown.
		Preconditions.checkNotNull(gridHelper.genericPageLike);
		return PageValidation.READY;
	}

	@Override
	public IGrid createGrid(IMFElement model, int rowNumber, int columnNumber) {
		return (IGrid) MFRegistry.getModelFactory("webml")
				.createElement(IGrid.class);
	}

	@Override
	public boolean canCutCell(ICell cell) {
		return false;
	}

	@Override
	public ILayoutLocation getOrCreateFirstFreeLocation(IMFElement parent,
			IMFElement oldValue, IMFElement model,
			List<IMFOperation> operationList,
			List<IMFOperation> operationList2, IMFRootElement webModel) {
		// A model that is not panel-like, or an oldValue that is not a WebML element, throws
		// ClassCastException. The remaining arguments are not read.
		GridHelper gridHelper = new GridHelper((IGenericPanelLike) model);
		return gridHelper.getFirstFreeLocation((IWebMLElement) oldValue);
	}

	@Override
	public Map<String, String> getCurrentParameters(IMFElement model) {
		return Maps.newHashMap();
	}

	@Override
	public boolean supportGridAttribute(String attrName) {
		// Every attribute name except "containerType" is supported, null included.
		return !"containerType".equals(attrName);
	}

}
