/*
 * Layout system registered under the name "mobile" with label "Mobile". It treats every page as
 * ready, creates grids as empty webml grid elements and never allows cutting cells. It reports no
 * current parameters and delegates the free-location search to a GridHelper built from the model.
 * It does not support column counts.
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

public final class MobileLayoutSystem extends AbstractLayoutSystem {

	public static final String NAME = "mobile";

	public MobileLayoutSystem() {
		super(NAME, "Mobile", "Mobile");
	}

	/**
	 * Callers must not ask this system for a column count, because any call throws
	 * IllegalStateException.
	 */
	@Override
	public int getGridColumnCount(IMFElement locationOwner) {
		throw new IllegalStateException();
	}

	@Override
	public PageValidation getPageValidation(GridHelper gridHelper,
			boolean isThemeActive) {
		// The only check is that the helper has a page; isThemeActive is ignored. A null helper or
		// page throws NullPointerException.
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
		// model must be a generic panel-like element and oldValue a WebML element, or the casts
		// throw ClassCastException. parent, both operation lists and webModel are unused.
		GridHelper gridHelper = new GridHelper((IGenericPanelLike) model);
		return gridHelper.getFirstFreeLocation((IWebMLElement) oldValue);
	}

	@Override
	public Map<String, String> getCurrentParameters(IMFElement model) {
		// A new mutable map on each call, so callers can change it without affecting this system.
		return Maps.newHashMap();
	}

	@Override
	public boolean supportGridAttribute(String attrName) {
		// Rejects only "containerType" itself.
		return !"containerType".equals(attrName);
	}

}
