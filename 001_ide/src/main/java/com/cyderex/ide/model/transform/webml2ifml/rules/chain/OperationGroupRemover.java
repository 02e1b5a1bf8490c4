/*
 * Dissolves an OperationGroup element into its parent. Its children are sorted into actions, one
 * Operations node, one Events node, properties and comments, and at most one error flow; any other
 * child is an error. Each action is shifted by the group's location and moved to the parent. Each
 * action also gets a copy of the group's error flow on its default error event, and copies of the
 * group's properties and comments. Finally the leftover nodes are detached and the emptied group
 * is removed.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.NodeChanger;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.DefaultNodeCloneChanger;

import java.util.Collection;

import org.dom4j.Element;

final class OperationGroupRemover {
	
	private OperationGroupRemover() {
	}
	
	/*
	 * Moves the operation group children to the immediate parent,
	 * then removes the operation group element.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static void remove(Element operationGroup, ChainTransformationContext chainTransformationContext) {
		// Any failure is rethrown with the group's id in the message and its full XML in a nested
		// cause, so the failing element can be found.
		try {
			doRemove(operationGroup, chainTransformationContext);
		} catch (Exception e) {
			throw new RuntimeException(
					new StringBuilder("The following operation group cannot be removed: id=\'")
							.append(operationGroup.attributeValue("id"))
							.append("\'")
							.toString(),
					new RuntimeException(
							new StringBuilder("Error removing the following element ")
									.append(operationGroup.asXML())
									.toString(),
							e));
		}
	}

	private static void doRemove(Element operationGroup,
			ChainTransformationContext chainTransformationContext) {
		// Callers must clear transaction and protected first, as both converters' doConvert
		// methods do for an OperationGroup container.
		assert "OperationGroup".equals(operationGroup.getQualifiedName());
		assert !"true".equals(operationGroup.attributeValue("transaction"));
		assert !"true".equals(operationGroup.attributeValue("protected"));
		
		Element operationsNode= null;
		Element eventsNode= null;
		Element errorFlowToReconnect= null;
		Element errorFlowTargetPhysically= null;
		// Linked hash sets keep the children in document order.
		final Collection<Element> actions= Sets.newLinkedHashSet();
		final Collection<Element> otherChildrenToMove= Sets.newLinkedHashSet();
		
		for (Element child : Elements.elements(operationGroup)) {
			String childQualifiedName= child.getQualifiedName();
			if ("Action".equals(childQualifiedName)) {
				actions.add(child);
			} else if (operationsNode == null && "Operations".equals(childQualifiedName)) {
				operationsNode= child;
			} else if (eventsNode == null && "Events".equals(childQualifiedName)) {
				eventsNode= child;
			} else if ("Property".equals(childQualifiedName) || "Comment".equals(childQualifiedName)) {
				// Properties and comments are detached now and later cloned under each action.
				otherChildrenToMove.add((Element) child.detach());
			} else if (PreTransformer.FlowType.ERROR_FLOW.qualifiedName.equals(childQualifiedName)) {
				// At most one error flow is allowed; its physical target is saved because the flow
				// itself is detached at the end.
				if (errorFlowToReconnect == null && errorFlowTargetPhysically == null) {
					errorFlowToReconnect= child;
					errorFlowTargetPhysically= chainTransformationContext.incomingFlows.getTargetPhysically(errorFlowToReconnect);
					assert errorFlowTargetPhysically != null;
				} else {
					throw new RuntimeException(new StringBuilder("Too many error flows from operation group ").append(operationGroup.attributeValue("id")).toString());
				}
			} else {
				throw new RuntimeException(new StringBuilder("Unexpected child for OperationGroup with id=\'").append(operationGroup.attributeValue("id")).append("\' : \n").append(child.asXML()).toString());
			}
		}
		
		// Action coordinates are relative to the group, so the group's location is added: an
		// action at (10, 20) in a group at (100, 50) lands at (110, 70).
		GraphNodeLocation offset= GraphNodeLocation.readUnchecked(operationGroup);
		Element parent= operationGroup.getParent();
		
		NodeChanger cloneHelper= new DefaultNodeCloneChanger("OpGr");
		
		for (Element action : actions) {
			GraphNodeLocation oldLocation= GraphNodeLocation.readUnchecked(action);
			GraphNodeLocation.write(action, oldLocation.x + offset.x, oldLocation.y + offset.y);
			parent.add(action.detach());
			
			// Each moved action gets its own error flow. It is cloned from the group's flow under
			// the action's default error event and registered with incomingFlows as pointing to
			// the saved target.
			if (errorFlowToReconnect != null) {
				ActionDefinitionHandler.ActionHandler actionHandler= chainTransformationContext.actionHandlersCollection.getActionHandler(action);
				ActionDefinitionHandler.ActionEventHandler defaultErrorEventHandler= actionHandler.getActionEventHandlerByDefinition(
						actionHandler.actionDefinitionHandler.getDefaultErrorPortDefinitionHandler());
				
				Element clone= chainTransformationContext.transformationContext
						.createElementClone(
							defaultErrorEventHandler.element,
							errorFlowToReconnect,
							cloneHelper);
				WebML2IFMLTransformerHelper.ensureNoRndId(clone);
				Element newFlow= WebML2IFMLTransformerHelper.markAsNewElement(clone);
				chainTransformationContext.incomingFlows.notifyConnectionPhysically(newFlow, errorFlowTargetPhysically);
			}
			
			// Every action receives its own copy of each property and comment.
			for (Element otherChild : otherChildrenToMove) {
				Element clone= chainTransformationContext.transformationContext
						.createElementClone(action, otherChild, cloneHelper);
				WebML2IFMLTransformerHelper.ensureNoRndId(clone);
				WebML2IFMLTransformerHelper.markAsNewElement(clone);
			}
		}
		
		// A group holding exactly one action passes its name to that action's definition.
		if (actions.size() == 1) {
			Element action= actions.iterator().next();
			ActionDefinitionHandler.ActionHandler actionHandler= chainTransformationContext.actionHandlersCollection.getActionHandler(action);
			actionHandler.actionDefinitionHandler.element.addAttribute("name", operationGroup.attributeValue("name"));
		}
		
		if (eventsNode != null) {
			eventsNode.detach();
		}
		
		if (operationsNode != null) {
			operationsNode.detach();
		}
		
		if (errorFlowToReconnect != null) {
			errorFlowToReconnect.detach();
		}
		
		// Every child must have been moved or detached by now; anything left throws
		// IllegalStateException before the group is removed.
		Preconditions.checkState(operationGroup.elements().isEmpty());
		operationGroup.detach();
	}

}
