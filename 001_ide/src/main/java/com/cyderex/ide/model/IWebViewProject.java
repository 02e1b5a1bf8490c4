/*
 * A web view that is also a root element (IMFRootElement).
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IWebViewProject extends IMFRootElement, IWebView {

}
