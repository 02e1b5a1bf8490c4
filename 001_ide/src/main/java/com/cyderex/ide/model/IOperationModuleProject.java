/*
 * Root-element variant of IOperationModule, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IOperationModuleProject extends IMFRootElement,
    IOperationModule {

}
