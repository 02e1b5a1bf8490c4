/*
 * Root-element variant of IContentModule, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IContentModuleProject extends IMFRootElement, IContentModule {

}
