/*
 * Wraps a DOM element as a layout Row node that reports IRow as its public type and returns its
 * layout:Cell child elements as ICell objects.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IRow;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Row extends LayoutStructure implements IRow {

	public Row( Element elem, String modelId ) {
		super(elem, modelId);
	}
	
	/**
	 * Return the XMLName that characterizes this WebML element.
	 */
	public static final QName QNAME = getQName( "layout:Row" );
	
	private static final Class<IRow> PUBLIC_TYPE = IRow.class;
	
	public final Class<IRow> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	/**
	 * The prefixed path matches only direct layout:Cell children, so cells nested deeper are not
	 * returned; null passes no XPath variable bindings.
	 */
	public final List<ICell> getCellList() {
		return selectElements( "layout:Cell", null );
	}
	
}
