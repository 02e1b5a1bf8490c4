package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.ChangeRoleActionDefinition;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Converts a ChangeGroup unit into an Action whose success port is connected to a new JumpEvent.
 * Success flows are dropped and only the first error flow is kept.
 */
final class ApplyChangeRoleActionTransformation extends AbstractNodeTransformation
{
	/**
	 * Decides which change groups are converted and supplies the shared change role action
	 * definition.
	 */
	private final AbstractWebML2IFMLProjectConverterHandler fConverterHandler;
	
	public ApplyChangeRoleActionTransformation(final IdManager idManager,
			final AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		super(idManager);
		fConverterHandler = Preconditions.checkNotNull(converterHandler);
	}

	@Override
	public void doTransform(final Node target, final TransformationContext context) 
	{
		// Convert the ChangeGroup into an Action
		Element changeGroup = (Element)target;
		String changeGroupId = changeGroup.attributeValue("id");
		// Change groups not used as IFML change groups are left untouched.
		if (!fConverterHandler.isUsedAsIfmlChangeGroup(changeGroupId))
		{
			return;
		}
		
		// The change group is not owned by the page yet, but nested inside an intermediate container
		Element parent = changeGroup.getParent().getParent();
		// Taken from the root element so renamed elements are built by the document's own factory.
		DocumentFactory documentFactory = target.getDocument().getRootElement().getQName().getDocumentFactory();
		ChangeRoleActionDefinition changeRoleActionDefinition = fConverterHandler.getChangeRoleActionDefinition();
		
		Element action = WebML2IFMLTransformerHelper.changeQName(changeGroup, "Action", documentFactory);
		action.addAttribute("definition", changeRoleActionDefinition.id);
		
		// Move change group inside the page
		parent.add(changeGroup.detach());
		
		// Create the default action events (success and error)
		// Note that the success port will be the only on used for the jump event
		// target, while the error port will be used only for the default error flow
		Element defaultSuccessPort = ActionDefinitionHandler.createActionEventElement(
				action, ActionDefinitionHandler.ActionEventType.SUCCESS, changeRoleActionDefinition.defaultSuccessPort.id);
		
		Element defaultErrorPort = ActionDefinitionHandler.createActionEventElement(
				action, ActionDefinitionHandler.ActionEventType.ERROR, changeRoleActionDefinition.defaultErrorPort.id);
	
		// Remove success flow since, according with semantic of the action, this part
		// is not reachable
		for (Element flow : Elements.elements(changeGroup, PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName))
		{
			// Every success flow is dropped.
			flow.detach();
		}
		
		// For the error flows, we only take the first one (if any), and we move it as default 
		// error action continuation
		List<Element> outgoingErrorFlowList = Elements.elements(changeGroup, PreTransformer.FlowType.ERROR_FLOW.qualifiedName);
		// Only the first error flow in document order is kept as the default error continuation.
		int size = outgoingErrorFlowList.size();
		Element outgoingDefaultErrorFlow;
		if (size > 0)
		{
			outgoingDefaultErrorFlow = outgoingErrorFlowList.iterator().next();
			if (size > 1)
			{
				// Drop the other error flows
				List<Element> flowsToRemove = Lists.newArrayList(outgoingErrorFlowList);
				flowsToRemove.remove(outgoingDefaultErrorFlow);
				for (Element flowToRemove : flowsToRemove)
				{
					flowToRemove.detach();
				}
			}
		}
		else
		{
			outgoingDefaultErrorFlow = null;
		}
		
		// Transfer outgoing error flow to the action
		if (outgoingDefaultErrorFlow != null)
		{
			// The binding is updated first, then the flow is moved under the error event and
			// renamed to a navigation flow.
			changeRoleActionDefinition.defaultErrorPort.updateOutgoingBinding(outgoingDefaultErrorFlow);
			defaultErrorPort.add(outgoingDefaultErrorFlow.detach());
			WebML2IFMLTransformerHelper.changeQName(outgoingDefaultErrorFlow, PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName, documentFactory);
		}
		
		// Create the jump event
		Element eventsNode = WebML2IFMLTransformerHelper.getOrCreateEventsNode(parent);
		Element jumpEvent = WebML2IFMLTransformerHelper.markAsNewElement(eventsNode.addElement("JumpEvent"));
		jumpEvent.addAttribute("id", "prefix:jmpe");
		GraphNodeLocation actionLocation = GraphNodeLocation.readUnchecked(action);
		// The jump event is placed 260 to the right of and 30 below the action, so an action at
		// (100, 50) puts it at (360, 80).
		GraphNodeLocation.write(jumpEvent, actionLocation.x + 260, actionLocation.y + 30);
		
		// Connect the default success port with the jump event
		Element modelElementFlow = connect(PreTransformer.FlowType.NAVIGATION_FLOW, defaultSuccessPort, jumpEvent);
		// Binds the success port's modelElement parameter to the jump event's target; with the id
		// set above the target reads "prefix:jmpe.target".
		Element modelElementParameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(modelElementFlow.addElement("ParameterBinding"));
		modelElementParameterBinding.addAttribute("id", "prefix:par");
		modelElementParameterBinding.addAttribute("name", "ModelElement_Target");
		modelElementParameterBinding.addAttribute("source", changeRoleActionDefinition.defaultSuccessPort.getParameter("modelElement").id);
		modelElementParameterBinding.addAttribute("target", jumpEvent.attributeValue("id")+".target");
	
		// Update the incoming flows to point to the correct port of the action
		for (Element incomingFlow : collectIncomingFlows(action, getIdManager()))
		{
			changeRoleActionDefinition.inputPort.updateIncomingBinding(incomingFlow);
		}
	}
}
