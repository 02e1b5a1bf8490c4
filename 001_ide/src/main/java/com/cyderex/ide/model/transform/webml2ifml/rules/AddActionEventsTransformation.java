/*
 * Rewrites one WebML action element into IFML form: it looks up the action's definition, creates
 * one action event per success or error port definition, and moves each of the action's flows
 * under the action event it belongs to. Port definitions are grouped by the flow type their event
 * type maps to. Each flow is matched against a group by its own flow type, and its codeRef names
 * the port definition when a group holds more than one. A flow that matches several events is
 * moved under one and cloned under the rest, and its codeRef is removed.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.NodeChanger;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

final class AddActionEventsTransformation extends AbstractNodeTransformation
{
	/**
	 * Passed to the transformation context only when a flow must be copied under a second or later
	 * action event.
	 */
	private final NodeChanger cloneHelper = new DefaultNodeCloneChanger("F");
	
	public AddActionEventsTransformation(final IdManager idManager) {
		super(idManager);
	}
	
	@Override
	public void doTransform(final Node target, final TransformationContext context) 
	{
		Element action = (Element)target;
		Document document = action.getDocument();
		String definitionValue = action.attributeValue("definition");
		
		// The definition attribute holds an element id, resolved within the same document; a
		// missing target aborts the whole transformation.
		Optional<Element> definitionOptional = getIdManager().getElementById(document, definitionValue);
		if (!definitionOptional.isPresent())
		{
			throw new RuntimeException("Action definition with id='" + definitionValue + "' not found");
		}
		
		Element actionDefinition = definitionOptional.get();
		
		// Create an action event for each success/error port definition, grouped by flow type
        Map<PreTransformer.FlowType, Map<String, Element>> actionEventsByPortDefinitionId = Maps.newHashMap();
		for (Element child : Elements.elements(actionDefinition))
		{
			String portDefinitionId = child.attributeValue("id");
			final String childQualifiedName = child.getQualifiedName();
			ActionDefinitionHandler.ActionEventType actionEventType;
			// Only success and error port definitions yield events, and any other child of the
			// definition is skipped, while an output port definition is rejected outright.
			if ("OutputPortDefinition".equals(childQualifiedName))
			{
				// Output port definitions are not allowed in an action definition
				throw new RuntimeException("Invalid port definition " + portDefinitionId);
			}
			else if ("SuccessPortDefinition".equals(childQualifiedName))
			{
				actionEventType = ActionDefinitionHandler.ActionEventType.SUCCESS;
			}
			else if ("ErrorPortDefinition".equals(childQualifiedName))
			{
				actionEventType = ActionDefinitionHandler.ActionEventType.ERROR;
			}
			else
			{
				continue;
			}
			
			// Grouping by flow type lets a success flow look only at success events and an error
			// flow only at error events.
			PreTransformer.FlowType flowType = actionEventType.flowType;
			Map<String, Element> map = actionEventsByPortDefinitionId.get(flowType);
			if (map == null)
			{
                actionEventsByPortDefinitionId.put(flowType, map = Maps.newHashMap());
			}
			
			Element actionEvent = ActionDefinitionHandler.createActionEventElement(action, actionEventType, portDefinitionId);
			// Port definition ids are expected to be unique within a flow type; this is checked
			// only when assertions are enabled.
			assert !map.containsKey(portDefinitionId);
			map.put(portDefinitionId, actionEvent);
		}

		// Parse the flows and move them to the action events
		for (Element child : Elements.elements(action))
		{
			// Children whose names map to no flow type return null and are skipped below.
			PreTransformer.FlowType flowType = PreTransformer.FlowType.getByQualifiedName(child.getQualifiedName());
			if (PreTransformer.FlowType.NAVIGATION_FLOW == flowType)
			{
				// A navigation flow here has already been renamed, so its old tag is read to
				// recover the original flow type, which must be known.
				String oldTag = WebML2IFMLTransformerHelper.getOldTag(child);
				flowType = Preconditions.checkNotNull(PreTransformer.FlowType.getByQualifiedName(oldTag));
			}
			if (flowType == null)
			{
				continue;
			}
			
			Element outgoingFlow = child;
			String codeRef = outgoingFlow.attributeValue("codeRef", "");
			Collection<Element> actionEvents = Sets.newHashSet();
			// Data flows may attach to events of any flow type, so every group is searched.
			// Example: with success group {s1} and error group {e1}, a data flow without codeRef
			// matches both and ends up under two events, while codeRef "s1" matches only s1.
			if (PreTransformer.FlowType.DATA_FLOW == flowType)
			{
				for (Map<String, Element> map : actionEventsByPortDefinitionId.values())
				{
					// Retrieve the action event for the given flow
					Element actionEvent;
					if (Strings.isNullOrEmpty(codeRef))
					{
						// The flow is not using an explicit code ref. We can use an arbitrary port definition if this is
						// the only one coming from the definition
						Preconditions.checkState(map.size() == 1, 
								"Cannot retrieve the action event for flow with id='%s'", 
								outgoingFlow.attributeValue("id"));
					
						actionEvent = map.values().iterator().next();
					}
					else 
					{
						// With a codeRef, groups that do not contain it are passed over instead of
						// failing.
						if (!map.containsKey(codeRef))
						{
							// ignore this
							continue;
						}
						actionEvent = map.get(codeRef);
					}
					
					actionEvents.add(Preconditions.checkNotNull(actionEvent));
				}
			}
			else
			{
				// Other flows use only their own type's group, which must exist; without a codeRef
				// the group must hold exactly one event, and a codeRef naming no event in it fails
				// the null check below.
				Map<String, Element> map = actionEventsByPortDefinitionId.get(flowType);
				Preconditions.checkState(map != null, 
						"Cannot retrieve the action event for flow with id='%s'", 
						outgoingFlow.attributeValue("id"));
				
				// Retrieve the action event for the given flow
				Element actionEvent;
				if (Strings.isNullOrEmpty(codeRef))
				{
					// The flow is not using an explicit code ref. We can use an arbitrary port definition if this is
					// the only one coming from the definition
					Preconditions.checkState(map.size() == 1, 
							"Cannot retrieve the action event for flow with id='%s'", 
							outgoingFlow.attributeValue("id"));
					
					actionEvent = map.values().iterator().next();
				}
				else 
				{
					actionEvent = map.get(codeRef);
				}
				
				actionEvents.add(Preconditions.checkNotNull(actionEvent, "Missing action events for code ref %s", codeRef));
			}
			
			// Remove code ref
			outgoingFlow.addAttribute("codeRef", null);
		
            // Replace the source of the flow
            boolean firstFlag = true;
            // A data flow whose codeRef matched no group leaves the set empty and fails here.
            Preconditions.checkState(!actionEvents.isEmpty(), "Missing action events for code ref %s", codeRef);
            for (Element actionEvent : actionEvents)
            {
                // The set's iteration order decides which event receives the original flow; every
                // other event gets a clone that is passed through ensureNoRndId and marked as a
                // new element.
                if (firstFlag)
                {
                    actionEvent.add(outgoingFlow.detach());
                }
                else
                {
                    Element clone = context.createElementClone(actionEvent, outgoingFlow, cloneHelper);
                    WebML2IFMLTransformerHelper.ensureNoRndId(clone);
                    WebML2IFMLTransformerHelper.markAsNewElement(clone);
                }
                firstFlag = false;
            }
		}
	}
}
