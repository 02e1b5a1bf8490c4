/*
 * Element that exposes the abstract pages it contains as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IAbstractPageContainer extends IMFElement, IWebMLElement {

	List<IAbstractPage> getAbstractPageList();
}
