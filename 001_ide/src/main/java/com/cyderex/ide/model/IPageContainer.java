/*
 * Model element that owns pages and returns them as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IPageContainer extends IMFElement, IWebMLElement {

	public List<IPage> getPageList();
}
