/*
 * Page that also serves as the root element of its model.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IPageProject extends IMFRootElement, IPage {

}
