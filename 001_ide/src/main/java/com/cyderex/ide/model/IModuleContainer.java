/*
 * Interaction-flow element that exposes the modules it holds as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IModuleContainer
    extends IMFElement, IInteractionFlowElement {
  List<IModule> getModuleList();
}
