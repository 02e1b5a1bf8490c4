/*
 * Splits a GetUnit with several outgoing flows, or a SetContextEvent with several incoming flows,
 * into clones that each own one flow. doTransform dispatches on the element's qualified name, and
 * both paths follow the same steps. One flow stays on the original, and the component is cloned
 * into the same parent for every other flow. Each clone is placed GAP further right, and that flow
 * is then moved onto it. GetUnit clones get ids suffixed with a per-instance counter and drop the
 * copies of the other outgoing flows. SetContextEvent clones share one NodeChanger and take over
 * their flow by having its target and parameter bindings redirected.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.NodeChanger;
import com.cyderex.commons.dom4j.transform.NodeEditor;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Splits side components so that each instance handles a single flow.
 * Cases:
 * <ul>
 * <li>
 * a GetUnit with several outgoing flows is cloned once per extra outgoing flow
 * </li>
 * <li>
 * a SetContextEvent with several incoming flows is cloned once per extra incoming flow
 * </li>
 * </ul>
 */

final 
class ProcessOutputSideComponentsTransformation extends AbstractNodeTransformation {

	/**
	 * Horizontal step between successive clones: with the original at x=100, the clones land at
	 * x=150, 200 and so on.
	 */
	private static final int GAP = 50;
	
	private final NodeChanger cloneSetHelper = new DefaultNodeCloneChanger("S");
	
	/**
	 * Counts the GetUnit clones made by this instance across all calls, so each clone gets a
	 * distinct id suffix.
	 */
	private int fGetCounter = 0;
	
	public ProcessOutputSideComponentsTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public 
	void doTransform(Node fragmentRoot, TransformationContext ctx) {
		
		Element current = (Element)fragmentRoot;
		String name = current.getQualifiedName();
		
		if(PreTransformer.getNewComponentQualifiedName("GetUnit").equals(name)) {
			
			transformGet(current, ctx);
			
		} else if("SetContextEvent".equals(name)) {
			
			transformSet(current, ctx);
		} else {
			// Only GetUnit and SetContextEvent nodes are expected; any other element aborts the
			// transformation.
			throw new RuntimeException(
				new StringBuilder("Unexpected element ").append(
					MFDebug.getDebugString(current)
				).toString()
			);
		}
	}

	private 
	void transformGet(Element getUnit, TransformationContext tx) {

		Collection<Element> outoginFlows = Sets.newHashSet(); 
		Collection<String> allOutgoingFlowIds = Sets.newHashSet();
		for(Element outgoingFlow : collectOutgoingFlows(getUnit)) {
			allOutgoingFlowIds.add(outgoingFlow.attributeValue("id"));
			outoginFlows.add(outgoingFlow);
		}
		{
			// Drops one flow from the set, and that flow stays on the original; since the set is a
			// HashSet, which flow is kept is not fixed.
			Iterator<Element> i = outoginFlows.iterator();
			if(i.hasNext()) {
				i.next();
				i.remove();
			}
		}
		
		// With a single outgoing flow there is nothing to split.
		if(!outoginFlows.iterator().hasNext()) {
			return;
		}
		
		GraphNodeLocation getUnitLoc = 
		GraphNodeLocation.readUnchecked(getUnit);
		
		for(Element outgoingFlow : outoginFlows) {
			
			// The location accumulates, so each clone sits GAP to the right of the previous one.
			getUnitLoc = GraphNodeLocation.get(getUnitLoc.x + GAP, getUnitLoc.y);
			splitGet(
				outgoingFlow, 
				getUnit, 
				tx, 
				getUnitLoc, 
				allOutgoingFlowIds, 
				fGetCounter++);
		}
	}

	private static 
	void splitGet(
			final Element outgoingFlow, 
			Element getUnit, 
			TransformationContext tx, 
			GraphNodeLocation newLoc,
			final Collection<String> allOutgoingFlowIds,
			final int cnt) {
		
		final String outgoingFlowId = outgoingFlow.attributeValue("id");
		final Collection<String> newIdsToRemove = Sets.newHashSet();
		final Element newGetUnit =  
		tx.createElementClone(
			getUnit.getParent(), 
			getUnit,
			new NodeChanger() {			
				@Override
				public void changeClonedDeclarerNode(NodeEditor ne) {
	
					String fullId = ne.getValue();
					// E.g. final id "flw3" with cnt 2 becomes "flw3G2Cln"; the checks below still
					// compare the original full id.
					String finalId = MFElementHelper.getFinalId(ne.getValue());
					
					//--- Give the cloned id a suffix unique to this clone
					ne.setValue(
						new StringBuilder(String.valueOf(finalId)).append(
							"G").append(cnt).append(
								"Cln"
					).toString());
					
					assert !Strings.isNullOrEmpty(fullId);
					if(outgoingFlowId.equals(fullId)) {
						return;
					}
					// Records the renamed id of each copy of another outgoing flow, so that copy
					// can be detached from the clone afterwards.
					if(allOutgoingFlowIds.contains(fullId)) {
						String newFullId = ne.getValue(); 
						assert !Strings.isNullOrEmpty(newFullId);
						
						newIdsToRemove.add(newFullId);
						//--- this is another outgoing flow of the original GetUnit:
						//    the clone does not need it
						return;
					}
				}
			}
		);
		WebML2IFMLTransformerHelper.ensureNoRndId(newGetUnit);
		WebML2IFMLTransformerHelper.markAsNewElement(newGetUnit);
		
		GraphNodeLocation.write(newGetUnit, newLoc);
		
		//--- Remove the cloned copies of the other outgoing flows
		for(Element newGetUnitChild : Elements.elements(newGetUnit)) {
			// Only direct children of the clone are checked, and the scan stops once every
			// recorded copy has been removed.
			if(newIdsToRemove.isEmpty()) {
				break;
			}
			if(newIdsToRemove.remove(newGetUnitChild.attributeValue("id"))) {
				newGetUnitChild.detach();
			}
		}
		
		//--- The clone keeps its own copy of the outgoing flow
		outgoingFlow.detach();
	}
	
	private 
	void transformSet(Element setContextEvent, TransformationContext tx) {
		
		Collection<Element> incomingFlows = 
		Sets.newHashSet(
			collectIncomingFlows(setContextEvent, getIdManager())
		);
		
		{
			Iterator<Element> i = incomingFlows.iterator();
			if(i.hasNext()) {
				i.next();
				i.remove();
			}
		}
		// A single incoming flow needs no clone.
		if(!incomingFlows.iterator().hasNext()) {
			return;
		}
		
		GraphNodeLocation setLoc = 
		GraphNodeLocation.readUnchecked(setContextEvent);
		for(Element incomingFlow : incomingFlows) {
			setLoc = GraphNodeLocation.get(setLoc.x + GAP, setLoc.y);
			splitSet(
				incomingFlow, 
				setContextEvent, 
				tx, 
				setLoc, 
				cloneSetHelper);
		}
	}

	private static 
	void splitSet(
			Element incomingFlow, 
			Element setContextEvent, 
			TransformationContext tx, 
			GraphNodeLocation newLoc, 
			NodeChanger cloneHelper) {
		
		Element newSetContextEvent = tx.createElementClone(
			setContextEvent.getParent(), 
			setContextEvent,
			cloneHelper
		);
		
		WebML2IFMLTransformerHelper.ensureNoRndId(newSetContextEvent);
		WebML2IFMLTransformerHelper.markAsNewElement(newSetContextEvent);
		GraphNodeLocation.write(newSetContextEvent, newLoc);
		
		String newEventId = newSetContextEvent.attributeValue("id");
		String masterEventId = setContextEvent.attributeValue("id");
		
		// Redirects the flow from the original event to its clone.
		incomingFlow.addAttribute("to", newEventId);
		
		//--- update the parameter bindings' targets
		
		for(Element pb : Elements.elements(incomingFlow, "ParameterBinding")) {

			String oldTarget = pb.attributeValue("target");
			// Bindings with no target are left unchanged.
			if(Strings.isNullOrEmpty(oldTarget)) {
				continue;
			}
			assert oldTarget.startsWith(new StringBuilder(String.valueOf(masterEventId)).append('.').toString());
			
			// Swaps the master id prefix for the clone's: with master "ev1" and clone "ev9",
			// target "ev1.x" becomes "ev9.x".
			String newTarget = 
				new StringBuilder(String.valueOf(newEventId)).append(
					oldTarget.substring(masterEventId.length())
				).toString();
			
			pb.addAttribute("target", newTarget);
		}
		
	}
}
