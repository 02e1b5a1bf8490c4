/*
 * Model element that owns screens and returns them as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IScreenContainer extends IMFElement, IWebMLElement {

	public List<IScreen> getScreenList();

}
