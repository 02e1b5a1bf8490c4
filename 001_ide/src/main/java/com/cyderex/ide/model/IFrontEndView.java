package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * An IFML FrontEndView represents the flow of interaction executed on the
 * Client Side.
 * 
 */
public interface IFrontEndView extends IMFElement, IFloatingEventsContainer, ICydeRexView, IActionContainer,
		IIFMLRealmDefiner, IProtectedElement {

}
