/*
 * For each event under the target's Events child, groups the event's flow children by their "to"
 * attribute. Every flow in a group made only of data flows is detached. A group holding any other
 * flow type keeps all its members.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Removes the data flow instances that:
 *  * goes in the same port
 *  * and there are no sibling navigation flows 
 *  
 */
final class RemoveUselessDataFlowsTransformation extends AbstractNodeTransformation {
	public RemoveUselessDataFlowsTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {
		Element events = (Element) target;
		Element eventsContainer = events.element("Events");
		if (eventsContainer == null) {
			return;
		}
		
		// Children whose qualified name is not a known flow type are skipped and never grouped.
		for (Element event : Elements.elements(eventsContainer)) {
			HashMultimap<String, Element> flowMap = HashMultimap.create();
			for (Element child : Elements.elements(event)) {
				PreTransformer.FlowType flowType = PreTransformer.FlowType.getByQualifiedName(child.getQualifiedName());
				if (flowType == null) {
					continue;
				}

				// HashMultimap accepts null keys, so flows with no "to" attribute fall into one
				// shared group.
				String  key = child.attributeValue("to");
				flowMap.put(key, child);
			}
			
			// Example: two data flows to P1 plus a navigation flow to P1 are all kept, because the
			// clear-and-break discards the collected set. Two data flows to P2 with nothing else
			// are both removed.
			for (Collection<Element> flows : flowMap.asMap().values()) {
				Collection<Element> dataFlowsToRemove = Sets.newHashSet();
				for (Element flow : flows) {
					
					PreTransformer.FlowType flowType = PreTransformer.FlowType.getByQualifiedName(flow.getQualifiedName());
					assert flowType != null;

					if (PreTransformer.FlowType.DATA_FLOW == flowType) {
						dataFlowsToRemove.add(flow);
					} else {
						dataFlowsToRemove.clear();
						break;
					}
				}
				
				// Detaching happens only after the event's children have been fully read and
				// grouped.
				for (Element child : dataFlowsToRemove) {
					child.detach();
				}
			}

		}
	}
}
