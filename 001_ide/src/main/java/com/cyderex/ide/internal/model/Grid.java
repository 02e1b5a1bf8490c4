/*
 * Layout grid element whose rows and component configurations are selected as typed lists from its
 * children. It has one shared post-update strategy and reports IGrid as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.GridPostUpdateStrategy;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Grid extends WebMLElement implements IGrid {

    public static final QName QNAME = getQName("layout:Grid"); 

	private static final Class<IGrid> PUBLIC_TYPE = IGrid.class;

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new GridPostUpdateStrategy();

	public Grid(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IGrid> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final boolean hasRows() {
		// Asks for one matching row instead of building the whole row list; a null result means
		// the grid has no layout:Row child.
		if (selectSingleElement("layout:Row", null) != null) {
			return true;
		}
		return false;
	}

	@Override
	public final List<IRow> getRowList() {
		return selectElements("layout:Row", null);
	}

	@Override
	public final List<IComponentConfiguration> getComponentConfigurationList() {
		return selectElements("layout:ComponentConfiguration", null);
	}
}
