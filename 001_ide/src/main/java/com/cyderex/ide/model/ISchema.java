/*
 * Schema element under the temp prefix that lists its tables.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface ISchema extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "temp:Schema";

	public List<ITable> getTableList();
}
