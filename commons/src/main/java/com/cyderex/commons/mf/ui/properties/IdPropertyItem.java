package com.cyderex.commons.mf.ui.properties;

/**
 * The read-only identifier of the element (attribute id).
 */
public class IdPropertyItem extends TextFieldPropertyItem {

	public IdPropertyItem(int externalEditorsCount) {
		super("id", "Id", true, externalEditorsCount);
	}
}
