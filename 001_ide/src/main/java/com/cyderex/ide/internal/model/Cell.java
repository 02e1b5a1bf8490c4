/*
 * Wraps a layout:Cell element, a layout location that reports ICell as its public type and
 * supplies one post-update strategy.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.CellPostUpdateStrategy;
import com.cyderex.ide.model.ICell;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Cell extends LayoutLocation implements ICell {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:Cell");
	private static final Class<ICell> PUBLIC_TYPE = ICell.class;
	/**
	 * Built once at class load; every Cell returns this same instance from getPostUpdateStrategy,
	 * so state inside it is shared across cells.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new CellPostUpdateStrategy();

	public Cell(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<ICell> getPublicType() {
		return PUBLIC_TYPE;
	}
}
