/*
 * A web service provider element that adds only its qualified-name constant.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IWebServiceProvider extends IMFElement, IWebMLElement { 

	public static final String QUALIFIED_NAME = "WebServiceProvider";

}
