/*
 * Converts a logout element inside the IFML realm into an Action bound to a newly created logout
 * action definition, and moves it into its grandparent. The definition is built from the logout's
 * name, siteView and invalidateSession attributes, and the last two are then removed. Of the
 * logout's outgoing navigation, success and error flows, only the first error flow is kept; it
 * moves under the new error event as a navigation flow. A jump event is then added beside the
 * action and linked from the success event by a navigation flow that binds the definition's model
 * element parameter.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;

import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

final class ApplyLogoutActionTransformation extends AbstractNodeTransformation {

    public ApplyLogoutActionTransformation(IdManager idManager) {
        super(idManager);
    }

    @Override
    public void doTransform(Node target, TransformationContext context) {
        final Element logout = (Element) target;
        // Logouts outside the IFML realm are left untouched.
        if (!PreTransformer.isUnderIFMLRealm(logout)) {
            return;
        }
        final Document document = target.getDocument();
        final DocumentFactory documentFactory = document.getRootElement().getQName().getDocumentFactory();
        final Element parent = logout.getParent().getParent();
        // reconfigure logout
        final LogoutActionDefinition logoutActionDefinition = LogoutActionDefinition.create(document, documentFactory,
                logout.attributeValue("name"), logout.attributeValue("siteView"), "true".equals(logout.attributeValue("invalidateSession")));
        logout.addAttribute("siteView", null);
        logout.addAttribute("invalidateSession", null);
        final Element action = WebML2IFMLTransformerHelper.changeQName(logout, "Action", documentFactory);
        action.addAttribute("definition", logoutActionDefinition.id);
        parent.add(action.detach());
        // remove all output flows except the first error flow
        Set<Element> flowsToRemove = null;
        Element outgoingDefaultErrorFlowTemp = null;
        for (final Element child : Elements.elements(logout)) {
            final String childQualifiedName = child.getQualifiedName();
            // The first error flow is kept. Later error flows, and all navigation and success
            // flows, fail this test and are collected for removal. Children that are not flows are
            // left in place.
            if (FlowType.ERROR_FLOW.qualifiedName.equals(childQualifiedName) && outgoingDefaultErrorFlowTemp == null) {
                outgoingDefaultErrorFlowTemp = child;
            } else if (FlowType.NAVIGATION_FLOW.qualifiedName.equals(childQualifiedName)
                    || FlowType.SUCCESS_FLOW.qualifiedName.equals(childQualifiedName)
                    || FlowType.ERROR_FLOW.qualifiedName.equals(childQualifiedName)) {
                if (flowsToRemove == null) {
                    flowsToRemove = Sets.newHashSet();
                }
                flowsToRemove.add(child);
            }
        }
        if (flowsToRemove != null && !flowsToRemove.isEmpty()) {
            for (Element flowToRemove : flowsToRemove) {
                flowToRemove.detach();
            }
        }
        final Element outgoingDefaultErrorFlow = outgoingDefaultErrorFlowTemp;
        // create success and error events
        final Element successEvent = ActionDefinitionHandler.createActionEventElement(action,
                ActionDefinitionHandler.ActionEventType.SUCCESS, logoutActionDefinition.successPortId);
        final Element errorEvent = ActionDefinitionHandler.createActionEventElement(action,
                ActionDefinitionHandler.ActionEventType.ERROR, logoutActionDefinition.errorPortId);
        // With no error flow, the error event is left with no flow. The success event only ever
        // gets the flow to the jump event, because every original success flow was removed.
        if (outgoingDefaultErrorFlow != null) {
            errorEvent.add(outgoingDefaultErrorFlow.detach());
            WebML2IFMLTransformerHelper.changeQName(outgoingDefaultErrorFlow, FlowType.NAVIGATION_FLOW.qualifiedName, documentFactory);
        }
        // add jump event
        final Element eventsNode = WebML2IFMLTransformerHelper.getOrCreateEventsNode(parent);
        final Element jumpEvent = WebML2IFMLTransformerHelper.markAsNewElement(eventsNode.addElement("JumpEvent")).addAttribute("id", "prefix:jmpe");
        final GraphNodeLocation actionLocation = GraphNodeLocation.readUnchecked(action);
        // The jump event is offset 260 to the right and 30 down from the action. An action at
        // (100, 40) puts it at (360, 70).
        GraphNodeLocation.write(jumpEvent, actionLocation.x + 260, actionLocation.y + 30);
        // add navigation from action to jumpEvent
        final Element modelElementFlow = connect(FlowType.NAVIGATION_FLOW, successEvent, jumpEvent);
        final Element modelElementParameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(modelElementFlow.addElement("ParameterBinding"));
        modelElementParameterBinding.addAttribute("id", "prefix:par");
        modelElementParameterBinding.addAttribute("name", "ModelElement_Target");
        // The source is the definition's model element parameter, so the jump event's target is
        // taken from the logout definition.
        modelElementParameterBinding.addAttribute("source", logoutActionDefinition.modelElementParameterId);
        modelElementParameterBinding.addAttribute("target", jumpEvent.attributeValue("id") + ".target");
    }

}
