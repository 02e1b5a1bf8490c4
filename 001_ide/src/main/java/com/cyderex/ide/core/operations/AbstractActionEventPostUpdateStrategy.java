/*
 * Post-update handling for action events. doPostUpdate2 narrows the node to A and hands it to the
 * subclass hook doPostUpdateActionEvent. The two static helpers repair an event's outgoing flows
 * after its action changes. Which repair runs depends on the realm of the parent action and on its
 * usage. Every removal and addition is recorded in the given RedoUndoOperations, so the caller can
 * undo the whole change as one unit.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.Realm;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISourceErrorFlowElement;
import com.cyderex.ide.model.ISourceSuccessFlowElement;
import com.cyderex.ide.model.IWebComponent;

import java.util.List;

abstract class AbstractActionEventPostUpdateStrategy<A extends IActionEvent<?>>
		extends EventPostUpdateStrategy<IActionEvent<?>> {

	@Override
	protected final void doPostUpdate2(IActionEvent<?> node,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		// Because of erasure the cast is not checked at runtime. A node of another event type
		// would only fail later, where it is used as A.
		@SuppressWarnings("unchecked")
		A actionEvent = (A) node;

		doPostUpdateActionEvent(actionEvent, rootElement, operations);
	}

	abstract void doPostUpdateActionEvent(A actionEvent,
			IMFRootElement rootElement, RedoUndoOperations operations);

	/**
	 * fix outgoing flows removing navigation flow not allowed
	 * 
	 * @param actionEvent
	 * @param dst
	 *            public type to use for the new nagivation flows
	 * @param rootElement
	 * @param operations
	 */
	static void fixOutgoingNavigationFlow(IActionEvent<?> actionEvent,
			Class<? extends IActionFlow> dst, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		List<INavigationFlow> outflow = actionEvent
				.getOutgoingNavigationFlowList();

		if (outflow.isEmpty()) {
			// nothing to do !!
			return;
		}
		// check if inside page
		IAction action = actionEvent.getParentAction();
		Realm realm = Realm.get(action);
		final IWebComponent.Usage webComponentUsage = action.getUsage();
		// An IFML action used in a page loses its navigation flows. In the OML realm, each flow is
		// replaced by a clone of type dst with the same source element, added under the action.
		// Any other realm and usage combination leaves the flows untouched.
		if (realm == Realm.IFML && IWebComponent.Usage.PAGE == webComponentUsage) {
			// remove the flows
			for (INavigationFlow nav : outflow) {
				Operations.removeNode(nav, operations, rootElement);
			}
		} else if (realm == Realm.OML) {
			// try to convert the flows
			for (INavigationFlow nav : outflow) {
				// The clone is built from nav before nav is removed. It is then added with the
				// parent action as its container.
				IActionFlow newFlow = WebMLElementHelper
						.cloneWithNewQualifiedName(nav, dst,
								nav.getSourceElement());
				Operations.removeNode(nav, operations, rootElement);
				Operations.addNode(newFlow, action, null, false, operations,
						rootElement);
			}

		}

	}

	/**
	 * Fix outgoing action flow
	 * 
	 * @param actionEvent
	 * @param rootElement
	 * @param operations
	 */
	static void fixOutgoingActionFlow(IActionEvent<?> actionEvent,
			IMFRootElement rootElement, RedoUndoOperations operations) {
		List<? extends IActionFlow> outflow = null;
		// The success list is checked first, so an event that is both a success and an error
		// source uses its success flows. An event that is neither throws.
		if (actionEvent instanceof ISourceSuccessFlowElement) {
			outflow = ((ISourceSuccessFlowElement) actionEvent)
					.getOutgoingSuccessFlowList();
		} else if (actionEvent instanceof ISourceErrorFlowElement) {
			outflow = ((ISourceErrorFlowElement) actionEvent)
					.getOutgoingErrorFlowList();
		} else {
			throw new RuntimeException();
		}
		if (outflow.isEmpty()) {
			// nothing to do !!
			return;
		}
		// check if inside page
		IAction action = actionEvent.getParentAction();
		Realm realm = Realm.get(action);
		final IWebComponent.Usage webComponentUsage = action.getUsage();
		// An IFML page action has its action flows removed. An IFML chain action has each one
		// converted into a navigation flow with the same source. An OML action, or any other
		// usage, keeps its flows as they are.
		if (realm == Realm.IFML && IWebComponent.Usage.PAGE == webComponentUsage) {
			// remove the flows
			for (IParameterFlow pflow : outflow) {
				Operations.removeNode(pflow, operations, rootElement);
			}
		} else if (realm == Realm.IFML
				&& IWebComponent.Usage.CHAIN == webComponentUsage) {
			// try to convert the flows
			for (IActionFlow flow : outflow) {
				INavigationFlow newFlow = WebMLElementHelper
						.cloneWithNewQualifiedName(flow,
								INavigationFlow.class, flow.getSourceElement());
				Operations.removeNode(flow, operations, rootElement);
				Operations.addNode(newFlow, action, null, false, operations,
						rootElement);
			}
		}

	}

}
