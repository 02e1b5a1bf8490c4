/*
 * Interaction-flow element that exposes the actions it contains as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IActionContainer extends IMFElement, IInteractionFlowElement {

	List<IAction> getActionList();
}
