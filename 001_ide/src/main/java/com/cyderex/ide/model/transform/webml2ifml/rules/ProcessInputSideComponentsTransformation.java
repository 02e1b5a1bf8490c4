package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Inserts a bridge component in front of the input port of each module placed
 * in a site view, area or hybrid module definition that is fed by a side
 * component through data flows only.
 * The incoming flows are redirected to the bridge component, whose success flow
 * propagates their parameters to the input port.
 */

final 
class ProcessInputSideComponentsTransformation extends AbstractNodeTransformation {

	public ProcessInputSideComponentsTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public void doTransform(
		Node node, 
		TransformationContext ctx) {
		
		Element inModel = (Element)node;

		//--- Collect the module input ports that require a bridge component.
		Collection<Info> info = Sets.newHashSet();
		
		{//--- Holds the first site view met while visiting the model
			// A one-slot array lets every recursive call share and update the first site view
			// found during the walk.
			Element[] impliedSiteView = new Element[1];
			retrieveInfo(
				inModel, 
				info, 
				getIdManager(), 
				impliedSiteView);
		}
		
		//--- Enrich the information model corresponding to the info collected above.
		
		for(Info infoItem : info) {

			// Bridges are inserted only after the walk has finished, so the tree is not changed
			// while it is being traversed.
			insertBridgeComponent(infoItem);
		}
	}

	private static 
	void insertBridgeComponent(Info info) {
		
		//--- create the bridge component and reroute the flows
		BridgeComponent bc = BridgeComponent.build(info);
		// Every flow entering the input port is redirected to the bridge, not only the flows from
		// side components.
		for(Element flow : info.getFlows()) {
			reconnectFlow(flow, bc);
		}
	}
	
	private static 
	void reconnectFlow(Element flow, final BridgeComponent bc) {
		
		//--- redirect the flow to the bridge component
		
		flow.addAttribute("to",  bc.componentId);

		// Each binding on the flow is replaced: its target moves to the bridge's success flow, and
		// its source, if any, stays on this flow as a passing binding.
		for(Element masterPb : Elements.elements(flow, "ParameterBinding")) {
			
			//--- This parameter binding propagates the parameter through the bridge component's success flow
			Element propaPb = 
			WebML2IFMLTransformerHelper.markAsNewElement(
				bc.successFlow.addElement("ParameterBinding")
			).addAttribute(
				"id", "prefix:par"
			).addAttribute(
				"name", masterPb.attributeValue("name")
			).addAttribute(
				"target", masterPb.attributeValue("target")
			);
			
			//--- Read the master binding's source
			String oldSource = masterPb.attributeValue("source");
			String oldSrcPb = masterPb.attributeValue("sourceParameterBinding");
			// With neither source nor sourceParameterBinding set, the binding is treated as a
			// constant, so only sourceValue and blank are carried to the bridge.
			if(Strings.isNullOrEmpty(oldSource) && Strings.isNullOrEmpty(oldSrcPb)) {
				
				//--- the master parameter binding provides a fixed value
				propaPb
				.addAttribute(
					"sourceValue", masterPb.attributeValue("sourceValue")
				).addAttribute(
					"blank", masterPb.attributeValue("blank")
				);
				
			} else {
				
				//--- pass the original source through to the bridge component
				Element masterSrcPb =
				WebML2IFMLTransformerHelper.markAsNewElement(
					flow.addElement("ParameterBinding")
				).addAttribute(
					"id", "prefix:par"
				).addAttribute(
					"source", oldSource
				).addAttribute(
					"sourceParameterBinding", oldSrcPb
				).addAttribute(
					"passing", "true"
				);
				
				// Chains the success-flow binding to the passing binding on the incoming flow
				// through that binding's id.
				propaPb.addAttribute(
					"sourceParameterBinding", masterSrcPb.attributeValue("id")
				);
			}
			// The original binding is dropped; its data now travels through the bridge.
			masterPb.detach();
		}
	}
	
	
	private static final 
	class BridgeComponent {
		
		final String componentId;
		final Element component;
		final Element successFlow;
		
		private BridgeComponent(Element component, Element successFlow) {
			this.component = component;
			componentId = component.attributeValue("id");
			assert component != null;
			this.successFlow = successFlow;
			assert successFlow != null;
		}
		
		static 
		BridgeComponent build(Info info) {
			
			//--- Create and setup the bridge component
			
			Element opUnitsNode = info.inputPort.getParent().getParent().element("Operations");
			Element bridgeComponent = 
			WebML2IFMLTransformerHelper.markAsNewElement(
				opUnitsNode.addElement(
					PreTransformer.getNewComponentQualifiedName("NoOpOperationUnit")
				).addAttribute(
					"id", "prefix:opu"
				).addAttribute(
					"name", info.name
				).addAttribute(
					"customURLName",  info.customURLName	
				)
			);
			
			String bridgeComponentId = bridgeComponent.attributeValue("id");
			
			//--- Update the SiteView properties
			if(info.defaultPropertyInfo != null) {
				// Default and home now point at the bridge, so entering the container runs the
				// bridge, which then forwards to the module.
				info.defaultPropertyInfo.getOwner().addAttribute(
					"default", bridgeComponentId
				);
			}
			if(info.homePropertyInfo != null) {
				info.homePropertyInfo.getSiteView().addAttribute(
					"home", bridgeComponentId
				);
			}
			
			//--- Remove customURLName properties
			info.inputPort.addAttribute("customURLName",  null);
			
			//--- Place the bridge component at the module location and shift the module
			Element module = info.inputPort.getParent();
			// The bridge takes the module's place and the module moves 150 to the right, e.g.
			// module at (200,80) gives bridge (200,80), module (350,80).
			GraphNodeLocation moduleLoc = GraphNodeLocation.readUnchecked(module);
			GraphNodeLocation.write(bridgeComponent, moduleLoc);
			GraphNodeLocation.write(
				module, GraphNodeLocation.get(
					moduleLoc.x + 150, 
					moduleLoc.y
				)
			);
			
			//--- Add success flow to the bridge component
			Element successFlow = 
			WebML2IFMLTransformerHelper.markAsNewElement(
				bridgeComponent.addElement(
					PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName
				).addAttribute(
					"id", PreTransformer.FlowType.SUCCESS_FLOW.idGeneratorCode
				).addAttribute(
					"to", info.inputPort.attributeValue("id")				
				)
			);
			
			return new BridgeComponent(
				bridgeComponent, 
				successFlow
			);
		}
	}
	
	/**
	 * Depth-first, pre-order walk that collects one Info per input port needing a bridge. Layout
	 * elements, flows and input ports are not descended into.
	 */
	private static 
	void retrieveInfo(
		Element node, 
		Collection<Info> dest, 
		IdManager idManager,
		Element[] impliedSiteView) {
		
		String qName = node.getQualifiedName();

		//--- Only the first site view met is considered.
		if(impliedSiteView[0] == null && "SiteView".equals(qName)) {
			impliedSiteView[0] = node;
		}
		
		// Layout elements and their whole subtrees are ignored.
		if(qName.startsWith("layout:")) {
			return;
		}
		
		if(PreTransformer.FlowType.getByQualifiedName(qName) != null) {
			return;
		}

		if("InputPort".equals(qName)) {
			
			//--- Step  I.  check module injection target
			
			Element module = node.getParent();
			// An input port whose parent is not a Module fails with IllegalStateException.
			Preconditions.checkState("Module".equals(module.getQualifiedName()));
			Element ancestor = module.getParent();
			String ancestorQualifiedName = ancestor.getQualifiedName();
			boolean isContentPage = 
				"SiteView".equals(ancestorQualifiedName) ||
				"Area".equals(ancestorQualifiedName) ||
				"HybridModuleDefinition".equals(ancestorQualifiedName);
			// Modules placed in any other kind of container are left unchanged.
			if(!isContentPage) {
				return;
			}
			
			//--- Step II.  Load module properties
			
			String id = node.attributeValue("id");
			String name = node.attributeValue("name");
			String customURLName = node.attributeValue("customURLName");

			//     - default property
			
			DefaultPropertyInfo dfInfo = null;
			// The input port must have an id; a null id fails here.
			if(id.equals(ancestor.attributeValue("default"))) {
				dfInfo = new DefaultPropertyInfo(ancestor);
			}
			
			//     - home page property
			
			HomePropertyInfo tmpHpInfo = null;
			if(impliedSiteView[0] != null) {
				if(id.equals(impliedSiteView[0].attributeValue("home"))) {
					tmpHpInfo = new HomePropertyInfo(impliedSiteView[0]);
				}
			}
			final HomePropertyInfo hpInfo = tmpHpInfo;
			
			//--- Step III.  check if the InputPort is fed by a side component
			if(!requireBridgeComponent(node, idManager)) {
				return;
			}
			
			//--- Step IV.  collect information
			
			dest.add(
				Info.build(
					node, 
					name, 
					customURLName, 
					dfInfo, 
					hpInfo, 
					idManager
				)
			);
			// An input port's children are never visited.
			return;
		}
		
		
		for(Element ch : Elements.elements(node)) {
			retrieveInfo(ch, dest, idManager, impliedSiteView);
		}
	}
	
	/**
	 * True as soon as one incoming flow comes from a side-component-capable element that reaches
	 * this port only through data flows.
	 */
	private static
	boolean requireBridgeComponent(Element inputPort, IdManager idManager)  {

		String inputPortId = inputPort.attributeValue("id");
		for(Element flow : collectIncomingFlows(inputPort, idManager)) {
			
			Element predecessor = flow.getParent();
			if(isSideComponentWithoutNavigationFlows(predecessor, inputPortId)) {
				return true;
			}
		}
		return false;
	}

	private static 
	boolean isSideComponentWithoutNavigationFlows(
		Element predecessor, String inputPortId) {
		
		if( ! WebML2IFMLTransformerHelper.isSideComponentCapable(predecessor) ) {
			return false;
		}
		
		//--- All flows connecting the side component to the inputPort must be data flows.
		
		boolean foundDataFlow = false;
		// Only the predecessor's direct child flows whose "to" is this port are checked; one
		// non-data flow disqualifies it.
		for(Element inFlow : getFlowsConnecting(predecessor, inputPortId)) {
			PreTransformer.FlowType flowType = PreTransformer.FlowType.getByQualifiedName(
				inFlow.getQualifiedName()
			);
			assert flowType != null;
			if(PreTransformer.FlowType.DATA_FLOW != flowType) {
				return false;
			} else {
				foundDataFlow = true;
			}
		}
		// Expected to hold because the predecessor was reached through one of its own flows into
		// this port.
		assert foundDataFlow;
		return true;
	}

	private static Iterable<Element> getFlowsConnecting(
			final Element component,
			final String inputPortId) {
		// Lazy view: each iterator() call starts a new scan of the component's children.
		return new Iterable<Element>() {

			@Override
			public Iterator<Element> iterator() {
				return new Iterator<Element>() {	
					// Must stay declared before nextElement, because the nextElement initializer
					// calls getNext, which reads this field.
					private final Iterator<Element> i = Elements.elementIterator(component);	
					// Holds the next matching flow ahead of time; null means the scan is
					// exhausted.
					private Element nextElement = getNext();
					
					private Element getNext() {
						while(i.hasNext()) {
							Element next = i.next();
							PreTransformer.FlowType type = PreTransformer.FlowType.getByQualifiedName(
								next.getQualifiedName()
							);
							if(type != null && inputPortId.equals(next.attributeValue("to"))) {
								return next;
							}
						}
						return null;
					}
					
					@Override
					public boolean hasNext() {
						if(nextElement != null) {
							return true;
						}
						return false;
					}

					@Override
					public Element next() {
						assert hasNext();
						Element res = nextElement;
						nextElement = getNext();
						return res;
					}

					@Override
					public void remove() {
						// Read-only view.
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	private static final 
	class Info {

		/**
		 * Flows grouped by their source element; getFlows returns them in no defined order.
		 */
		private final HashMultimap<Element, Element> connectingFlowsBySource = HashMultimap.create();
		
		final Element inputPort;
		final String name;
		final String customURLName;
		final DefaultPropertyInfo defaultPropertyInfo;
		final HomePropertyInfo homePropertyInfo;

		private Info(
			Element inputPort, 
			String name, 
			String customURLName, 
			DefaultPropertyInfo defaultPropertyInfo,
			HomePropertyInfo homePropertyInfo) {
			
			this.inputPort = inputPort;
			assert this.inputPort != null;
			this.name = name;
			this.customURLName = customURLName;
			this.defaultPropertyInfo = defaultPropertyInfo;
			this.homePropertyInfo = homePropertyInfo;
		}
		
		Collection<Element> getFlows() {
			return connectingFlowsBySource.values();
		}
		
		static 
		Info build(
				Element inputPort, 
				String name, 
				String customURLName, 
				DefaultPropertyInfo defaultPropertyInfo,
				HomePropertyInfo homePropertyInfo,
				IdManager idManager) {
			
			assert "InputPort".equals(inputPort.getQualifiedName());
			
			Info info = 
			new Info(inputPort, name, customURLName, defaultPropertyInfo, homePropertyInfo);
			
			//--- Group the flows entering the input port by their source.
			for (Element inFlow : collectIncomingFlows(inputPort, idManager)) {
				
				Element source = inFlow.getParent();
				info.connectingFlowsBySource.put(source, inFlow);
			}
			
			return info;
		}
	}
}
