/*
 * Queues diagram refreshes for the elements that parameter flows point at when the model changes.
 * For added and removed deltas of a given type, the first helper walks each element's subtree,
 * skips layout elements, and marks the element named by the "to" id of every nested flow. The
 * second helper treats each delta of the given type as a parameter flow and marks its source, its
 * logical source and its target, plus the old target when "to" changed. Both only call
 * handler.prepareToRefresh, and the handler does the redraw later.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.ILayoutElement;
import com.cyderex.ide.model.IParameterFlow;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Holds only static helpers; the private constructor blocks instances.
 */
final class ParameterFlowsRefreshStrategy {
	
	private ParameterFlowsRefreshStrategy() {
		// Do nothing
	}

	/**
	 * Both delta kinds go through the same walk, and the root element taken from each delta
	 * resolves the target ids.
	 */
	final static void prepareToRefreshNestedFlowTargets(
			Class<? extends IMFElement> publicType, MFElementChangedEvent event,
			MFRefreshHandler<Object, GraphicalEditPart> handler) {
		// added elements
		for(IMFElementDelta d : event.getDeltas(publicType, 1)) {
			prepareToRefreshNestedFlowTargets(d.getElement(), handler, d.getRootElement());
		}
		// removed elements
		for(IMFElementDelta d : event.getDeltas(publicType, 16)) {
			prepareToRefreshNestedFlowTargets(d.getElement(), handler, d.getRootElement());
		}
	}

	/**
	 * Recurses through the children selected by "*" until it reaches parameter flows; the children
	 * of a flow are not visited.
	 */
	private static void prepareToRefreshNestedFlowTargets(IMFElement elem, MFRefreshHandler<Object, GraphicalEditPart> handler, IMFElement rootElement) {
		if (elem instanceof ILayoutElement) {
			// Layout elements are not traversed
			return;
		}
		if (elem instanceof IParameterFlow) {
			IParameterFlow pf = (IParameterFlow) elem;
			handler.prepareToRefresh(rootElement.getElementById(pf.valueOf("@to")));
		} else {
			for(IMFElement c : elem.selectElements("*")) {
				prepareToRefreshNestedFlowTargets(c, handler, rootElement);
			}
		}
	}

	final static void refreshReconnectedFlows(Class<? extends IMFElement> publicType,
			MFElementChangedEvent event,
			MFRefreshHandler<Object, GraphicalEditPart> handler) {
		for(IMFElementDelta d : event.getDeltas(publicType)) {
			IMFRootElement rootElement = d.getRootElement();
			// The cast fails with ClassCastException if the given type yields deltas for anything
			// other than a parameter flow.
			IParameterFlow pf = (IParameterFlow) d.getElement();
			handler.prepareToRefresh(pf.getSourceElement());
			handler.prepareToRefresh(pf.getSourceElementLogically());
			handler.prepareToRefresh(rootElement.getElementById(pf.valueOf("@to")));
			// a changed "to" attribute also refreshes the previous target
			if (d.getKinds() == IMFElementDelta.ATTRIBUTE_CHANGED && d.getChangedAttributeNames().contains("to")) {
				// The old "to" value names the element the flow used to point at, which the lookup
				// on the current value cannot reach.
				handler.prepareToRefresh(rootElement.getElementById(d.getOldAttributeValue("to")));
				handler.prepareToRefresh(rootElement.getElementById(pf.valueOf("@to")));
			}
		}
	}
	
}
