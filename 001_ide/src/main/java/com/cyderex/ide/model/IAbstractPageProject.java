/*
 * Root-element form of IAbstractPage, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IAbstractPageProject extends IMFRootElement, IAbstractPage {

}
