package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * interface describing the (generic) elements that are
 * used in the modularization
 */
public interface IModularizationElement
    extends IMFElement, IInteractionFlowModelElement, IGenericModularizationElement {
}
