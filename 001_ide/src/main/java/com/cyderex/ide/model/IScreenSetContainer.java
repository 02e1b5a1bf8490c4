/*
 * Model element that owns screen sets and returns them as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IScreenSetContainer extends IMFElement, IWebMLElement {

	public List<IScreenSet> getScreenSetList();
}
