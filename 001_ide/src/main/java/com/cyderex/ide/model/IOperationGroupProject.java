/*
 * Root-element variant of IOperationGroup, adding no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IOperationGroupProject extends IMFRootElement,
    IOperationGroup {

}
