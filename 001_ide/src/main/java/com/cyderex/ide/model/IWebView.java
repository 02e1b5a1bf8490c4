/*
 * A front-end view that holds areas and pages, can reference a home element, a login panel and
 * roles, and can tell whether it is the home web view.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IWebView extends IMFElement, IFrontEndView, IAreaContainer,
								  ILandmarkElementsReference, IAbstractPageContainer,
								  IHomeViewElementReference, ILoginPanelReference,
								  IRolesReference, IParameterDeclarationHolder,
								  IURLNameCustomer, IPageContainer {

	public static final String QUALIFIED_NAME = "WebView";

	boolean isHomeWebView();

}
