/*
 * Root-element variant of IMasterPage, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IMasterPageProject extends IMFRootElement, IMasterPage {

}
