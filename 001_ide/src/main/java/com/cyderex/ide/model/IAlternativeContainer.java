/*
 * Element exposing the alternatives it contains as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IAlternativeContainer extends IMFElement, IWebMLElement {

	List<IAlternative> getAlternativeList();
}
