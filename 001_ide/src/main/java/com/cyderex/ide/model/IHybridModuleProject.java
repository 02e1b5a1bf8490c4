/*
 * Root-element variant of IHybridModule, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IHybridModuleProject extends IMFRootElement, IHybridModule {

}
