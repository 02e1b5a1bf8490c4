/*
 * A web model that is also a root element (IMFRootElement).
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IWebModelProject extends IMFRootElement, IWebModel {

}
