/*
 * Page-container alternative with position, a default reference and transparency. Its
 * QUALIFIED_NAME is checked against Alternative.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IAlternative extends IMFElement, IWebMLElement, IPageContainer, IDefaultElementReference, IPlaceableElement,
		IWebMLXYElement, ITransparencyElement {

	String QUALIFIED_NAME = "Alternative";
}
