/*
 * Contract for a page layout strategy that the manager looks up by name. It reports a location
 * owner's grid column count and whether a page is ready for this layout. It builds grids, finds
 * the first free location, and decides which layout parameters, grid attributes, user templates
 * and cell cuts are allowed.
 */
package com.cyderex.ide.core.grid.managers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.ILayoutParameterDeclaration;

import java.util.List;
import java.util.Map;

public interface ILayoutSystem {

	/**
	 * The name is the lookup key in LayoutSystemManager, so every registered system needs a
	 * distinct one or the manager's initialisation fails.
	 */
	String getName();

	String getLabel();

	int getGridColumnCount(IMFElement locationOwner);

	PageValidation getPageValidation(GridHelper gridHelper,
			boolean isThemeActive);

	IGrid createGrid(IMFElement model, int rowNumber, int columnNumber);

	ILayoutLocation getOrCreateFirstFreeLocation(IMFElement parent,
			IMFElement oldValue, IMFElement model,
			List<IMFOperation> operationList,
			List<IMFOperation> operationList2, IMFRootElement webModel);

	boolean canCutCell(ICell cell);

	boolean supportUserTemplate(IElementLayout.Type type, IMFElement model);

	ILayoutParameterDeclaration getLayoutParameterDeclaration(
			String layoutParameterName);

	/**
	 * Returns the layout parameters currently in effect for the model, keyed by parameter name.
	 */
	Map<String, String> getCurrentParameters(IMFElement model);

	boolean supportLayoutParameterName(String name);

	boolean supportGridAttribute(String attrName);

}
