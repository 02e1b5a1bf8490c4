/*
 * Root-element form of IAppView, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IAppViewProject extends IMFRootElement, IAppView {

}
