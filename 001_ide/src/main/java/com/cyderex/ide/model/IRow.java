/*
 * Layout row made of cells, under the layout-prefixed qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IRow extends IMFElement, ILayoutStructure {

	public static final String QUALIFIED_NAME = "layout:Row";

	public List<ICell> getCellList();
}
