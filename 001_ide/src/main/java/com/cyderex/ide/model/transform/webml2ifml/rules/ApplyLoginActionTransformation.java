/*
 * Converts a login element into an Action bound to the login action definition that the converter
 * handler holds for its id, and moves it up into its grandparent. Only logins the handler marks as
 * used for the IFML login are converted. It creates success and error event elements for the
 * definition's ports. It keeps the first success flow and the first default and internal error
 * flows, detaches the other flows of those kinds, and moves each kept flow under its event as a
 * navigation flow. It then adds a jump event, connects the model-element success port to it with a
 * parameter binding, and refreshes the input port bindings of the incoming flows.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.LoginActionDefinition;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;

import java.util.List;
import java.util.Set;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

final class ApplyLoginActionTransformation extends AbstractNodeTransformation {

    /**
     * Supplies both the check of which logins to convert and each login's action definition,
     * looked up by the login's id.
     */
    private final AbstractWebML2IFMLProjectConverterHandler fConverterHandler;

    public ApplyLoginActionTransformation(IdManager idManager, AbstractWebML2IFMLProjectConverterHandler converterHandler) {
        super(idManager);
        fConverterHandler = Preconditions.checkNotNull(converterHandler);
    }

    @Override
    public void doTransform(Node target, TransformationContext context) {
        final Element login = (Element) target;
        final String loginId = login.attributeValue("id");
        // Logins the handler does not report as used for the IFML login are left unchanged.
        if (!fConverterHandler.isUsedAsIfmlLogin(loginId)) {
            return;
        }
        // The login's grandparent receives the new action, so the action leaves its immediate
        // container.
        final Element parent = login.getParent().getParent();
        // The factory is taken from the root element's name, so the renamed and new elements share
        // the document's factory.
        final DocumentFactory documentFactory = target.getDocument().getRootElement().getQName().getDocumentFactory();
        // reconfigure login
        final LoginActionDefinition loginActionDefinition = fConverterHandler.getLoginActionDefinition(loginId);
        final Element action = WebML2IFMLTransformerHelper.changeQName(login, "Action", documentFactory);
        // In dom4j, a null value removes the attribute, so the login's name is dropped.
        login.addAttribute("name", null);
        action.addAttribute("definition", loginActionDefinition.id);
        parent.add(login.detach());
        // create events
        final Element successPortWithModelElement = ActionDefinitionHandler.createActionEventElement(action,
                ActionDefinitionHandler.ActionEventType.SUCCESS, loginActionDefinition.successPortWithModelElement.id);
        // The generic success port is created only when the definition's configuration requires
        // it; otherwise it is null.
        final Element genericSuccessPort = loginActionDefinition.configuration.requiresGenericSuccessPort
                ? ActionDefinitionHandler.createActionEventElement(action,
                        ActionDefinitionHandler.ActionEventType.SUCCESS, loginActionDefinition.genericSuccessPort.id)
                : null;
        final Element defaultErrorPort = ActionDefinitionHandler.createActionEventElement(action,
                ActionDefinitionHandler.ActionEventType.ERROR, loginActionDefinition.defaultErrorPort.id);
        final Element internalErrorPort = loginActionDefinition.configuration.requiresInternalErrorPort
                ? ActionDefinitionHandler.createActionEventElement(action, ActionDefinitionHandler.ActionEventType.ERROR,
                        loginActionDefinition.internalErrorPort.id) : null;
        // move control flows
        final Element outgoingGenericSuccessFlow;
        // Only the first success flow is kept as the generic success flow. For example, with three
        // success flows, the first is kept and the other two are detached.
        final List<Element> outgoingSuccessFlowList = Elements.elements(login, FlowType.SUCCESS_FLOW.qualifiedName);
        int size = outgoingSuccessFlowList.size();
        if (size > 0) {
            outgoingGenericSuccessFlow = outgoingSuccessFlowList.iterator().next();
            if (size > 1) {
                List<Element> flowsToRemove = Lists.newArrayList(outgoingSuccessFlowList);
                flowsToRemove.remove(outgoingGenericSuccessFlow);
                for (Element flowToRemove : flowsToRemove) {
                    flowToRemove.detach();
                }
            }
        } else {
            outgoingGenericSuccessFlow = null;
        }
        final Element outgoingDefaultErrorFlow;
        final Element outgoingInternalErrorFlow;
        final List<Element> outgoingErrorFlowList = Elements.elements(login, FlowType.ERROR_FLOW.qualifiedName);
        int errorFlowCount = outgoingErrorFlowList.size();
        if (errorFlowCount > 0) {
            Element outgoingDefaultErrorFlowTemp = null;
            Element outgoingInternalErrorFlowTemp = null;
            Set<Element> flowsToRemove = null;
            for (Element flow : outgoingErrorFlowList) {
                // An error flow counts as internal only when its code attribute is exactly
                // "Internal Error". For codes [none, "Internal Error", none], the first flow
                // becomes the default error flow, the second the internal error flow, and the
                // third is detached.
                boolean hasInternalErrorCode = "Internal Error".equals(flow.attributeValue("code"));
                if (hasInternalErrorCode && outgoingInternalErrorFlowTemp == null) {
                    outgoingInternalErrorFlowTemp = flow;
                } else if (!hasInternalErrorCode && outgoingDefaultErrorFlowTemp == null) {
                    outgoingDefaultErrorFlowTemp = flow;
                } else {
                    if (flowsToRemove == null) {
                        flowsToRemove = Sets.newHashSet();
                    }
                    flowsToRemove.add(flow);
                }
            }
            if (flowsToRemove != null && !flowsToRemove.isEmpty()) {
                for (Element flow : flowsToRemove) {
                    flow.detach();
                }
            }
            outgoingDefaultErrorFlow = outgoingDefaultErrorFlowTemp;
            outgoingInternalErrorFlow = outgoingInternalErrorFlowTemp;
        } else {
            outgoingDefaultErrorFlow = null;
            outgoingInternalErrorFlow = null;
        }
        // A kept success flow is added to genericSuccessPort, so the configuration must require
        // that port whenever the login has an outgoing success flow.
        if (outgoingGenericSuccessFlow != null) {
            // The port's outgoing binding is updated from the flow before the flow is moved under
            // the event and renamed to a navigation flow.
            loginActionDefinition.genericSuccessPort.updateOutgoingBinding(outgoingGenericSuccessFlow);
            genericSuccessPort.add(outgoingGenericSuccessFlow.detach());
            WebML2IFMLTransformerHelper.changeQName(outgoingGenericSuccessFlow, FlowType.NAVIGATION_FLOW.qualifiedName, documentFactory);
        } else {
            // With no success flow, no generic port can exist, because the port is tied to the
            // same configuration flag.
            assert genericSuccessPort == null && !loginActionDefinition.configuration.requiresGenericSuccessPort;
        }
        if (outgoingDefaultErrorFlow != null) {
            loginActionDefinition.defaultErrorPort.updateOutgoingBinding(outgoingDefaultErrorFlow);
            defaultErrorPort.add(outgoingDefaultErrorFlow.detach());
            WebML2IFMLTransformerHelper.changeQName(outgoingDefaultErrorFlow, FlowType.NAVIGATION_FLOW.qualifiedName, documentFactory);
        }
        // A kept internal error flow needs internalErrorPort, so the configuration must require
        // that port whenever such a flow exists.
        if (outgoingInternalErrorFlow != null) {
            loginActionDefinition.internalErrorPort.updateOutgoingBinding(outgoingInternalErrorFlow);
            internalErrorPort.add(outgoingInternalErrorFlow.detach());
            WebML2IFMLTransformerHelper.changeQName(outgoingInternalErrorFlow, FlowType.NAVIGATION_FLOW.qualifiedName, documentFactory);
        } else {
            assert internalErrorPort == null && !loginActionDefinition.configuration.requiresInternalErrorPort;
        }
        // add jump event
        final Element eventsNode = WebML2IFMLTransformerHelper.getOrCreateEventsNode(parent);
        final Element jumpEvent = WebML2IFMLTransformerHelper.markAsNewElement(eventsNode.addElement("JumpEvent"));
        jumpEvent.addAttribute("id", "prefix:jmpe");
        final GraphNodeLocation actionLocation = GraphNodeLocation.readUnchecked(action);
        // The jump event is placed 260 to the right of the action and 30 below it. An action at
        // (100, 40) puts the jump event at (360, 70).
        GraphNodeLocation.write(jumpEvent, actionLocation.x + 260, actionLocation.y + 30);
        // add navigation from action to jumpEvent
        final Element modelElementFlow = connect(FlowType.NAVIGATION_FLOW, successPortWithModelElement, jumpEvent);
        final Element modelElementParameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(modelElementFlow.addElement("ParameterBinding"));
        modelElementParameterBinding.addAttribute("id", "prefix:par");
        modelElementParameterBinding.addAttribute("name", "ModelElement_Target");
        modelElementParameterBinding.addAttribute("source",
                loginActionDefinition.successPortWithModelElement.getParameter("modelElement").id);
        // The binding's target is the jump event's id followed by ".target".
        modelElementParameterBinding.addAttribute("target", jumpEvent.attributeValue("id") + ".target");

        // Each flow that enters the action has its binding updated against the definition's input
        // port.
        for (Element incomingFlow : collectIncomingFlows(action, getIdManager())) {
            loginActionDefinition.inputPort.updateIncomingBinding(incomingFlow);
        }
    }

}
