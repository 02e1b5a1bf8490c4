/*
 * Translates and indexes the elements of one model's element collection before they are converted.
 * translateAndCollect visits each element once: it saves the element's old id, applies a random
 * id, translates the element and then registers it in id and kind indices (flow sets, port
 * definitions, action definitions, action and module ids, layout elements, login and change-group
 * units). After the loop it rewrites groupOid parameter names, fills in missing linkOrder
 * attributes and links each port definition to its enclosing module definition. Later callers add
 * new flows, port definitions and parameters, which get free ids and go through the same
 * registration.
 */
package com.cyderex.ide.model.transform.webml2ifml.pretransform;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.transform.webml2ifml.UnsupportedModelException;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLElementsCollectionInfo;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Only translateAndCollect can create instances, because the constructor is private.
 */
final class PTCollections {
	
	/**
	 * Ids are unique here: registering a second element with the same non-empty id fails a state
	 * check. generateFreeId relies on this map to find unused ids.
	 */
	private final Map<String, Element> elementById = Maps.newHashMap();

	/**
	 * Holds ids of login units that were not marked as new elements when they were registered.
	 */
	final Set<String> ifmlLoginIds = Sets.newHashSet();
	
	/**
	 * Holds ids of change-group units that were not marked as new; translateInOutParameterNames
	 * walks this set.
	 */
	final Set<String> ifmlChangeGroupIds = Sets.newHashSet();

	/**
	 * Lazily built map from flow target ids to the incoming flows
	 */
	private Map<String, Collection<Element>> incomingFlowsByTargetIdCache = null;

	/**
	 * Used only to build the incoming-flow index.
	 */
	private final Set<Element> dataFlows = Sets.newHashSet();
	
	final Set<Element> navigationFlows = Sets.newHashSet();
	
	/**
	 * Holds elements named "__AutomaticFlow__". They count toward linkOrder together with
	 * navigation flows, but they are left out of the incoming-flow index.
	 */
	private final Set<Element> automaticFlows = Sets.newHashSet();
	
	final Set<Element> successFlows = Sets.newHashSet();
	
	final Set<Element> errorFlows = Sets.newHashSet();
	
	final Set<Element> actionDefinitions = Sets.newHashSet();

	/**
	 * Keyed by "SuccessPortDefinition" or "ErrorPortDefinition". A key exists only once an element
	 * of that kind has been registered, so lookups can return null.
	 */
	private final Map<String, Set<Element>> portDefinitionsByQualifiedName = Maps.newHashMap(); 

	/**
	 * Layout elements whose componentId is missing or empty are not indexed.
	 */
	final Map<String, Collection<Element>> layoutElementsByComponentId = Maps.newHashMap();

	final Set<String> actionIds = Sets.newHashSet();

	final Set<String> moduleIds = Sets.newHashSet();
	
	/**
	 * _ActionPortDefinitions of SUCCESS_OUT port definitions
	 */
	final _ActionPortDefinitions allSuccessPortDefinitions = new _ActionPortDefinitions(
            "defaultSuccessPortDefinition",
            "SuccessPortDefinition",
            "spd",
            "Default Success Port Definition",
            0,
            30);
	
	/**
	 * _ActionPortDefinitions of ERROR_OUT port definitions
	 */
	
	final _ActionPortDefinitions allErrorPortDefinitions = new _ActionPortDefinitions(
            "defaultErrorPortDefinition",
            "ErrorPortDefinition",
            "epd",
            "Default Error Port Definition",
            0,
            300);
	
	
	
	/**
	 * For one port kind, holds the defaults used when such a port definition is created (id-ref
	 * attribute, qualified name, id prefix, display name, position). It also keeps a two-way index
	 * between each port definition and its closest ActionDefinition, ContentModuleDefinition or
	 * HybridModuleDefinition. Each registered port definition sits in exactly one of the three
	 * per-kind maps and in its module definition's set.
	 */
	final static class _ActionPortDefinitions {

		final String defaultPortDefinitionName;
		
		final String defaultIdRefAttributeName;
		
		private final Map<Element, Element> fPortDefinition2ActionModuleDefinition = Maps.newHashMap();
			
		private final Map<Element, Element> fPortDefinition2ContentModuleDefinition = Maps.newHashMap();
		
		private final Map<Element, Element> fPortDefinition2HybridModuleDefinition = Maps.newHashMap();
		
		/**
		 * Reverse index. A set stays in the map, possibly empty, after its last port definition is
		 * removed.
		 */
		private final Map<Element, Set<Element>> fPortDefinitionsByGenericModuleDefinition = Maps.newHashMap();

		final String portDefinitionQualifiedName;
		
		final String idPrefix;
		
		final int defaultX;
		
		final int defaultY;
				
		/**
		 * The argument order differs from the field order. For the success instance: id-ref
		 * attribute "defaultSuccessPortDefinition", qualified name "SuccessPortDefinition", prefix
		 * "spd", then the display name and position (0, 30).
		 */
		private _ActionPortDefinitions(
                	final String defaultIdRefAttributeName, 
                	final String portDefinitionQualifiedName,
                	final String idPrefix, 
                	final String defaultPortDefinitionName,
                	final int defaultX,
                	final int defaultY) {

			this.defaultIdRefAttributeName = defaultIdRefAttributeName;
			this.idPrefix = idPrefix;
			this.portDefinitionQualifiedName = portDefinitionQualifiedName;
			this.defaultPortDefinitionName = defaultPortDefinitionName;
			this.defaultX = defaultX;
			this.defaultY = defaultY;
		}
		
		/**
		 * Registers the port definition under the definition that getClosestDefinition returns for
		 * it.
		 */
		private void addPortDefinition(final Element portDefinition) {

			Preconditions.checkNotNull(portDefinition);
			
			final Optional<Element> opt = DefinitionElementsHelper.getClosestDefinition(portDefinition);			
			// Guava's Optional.get throws IllegalStateException when no closest definition exists.
			final Element closestDefinition = opt.get();
			
			final String qualifiedName = closestDefinition.getQualifiedName();
			if ("ActionDefinition".equals(qualifiedName)) {
				// Adding the same port definition twice fails this check.
				Preconditions.checkState(!this.fPortDefinition2ActionModuleDefinition.containsKey(portDefinition));
				this.fPortDefinition2ActionModuleDefinition.put(portDefinition, closestDefinition);
				
			} else if ("ContentModuleDefinition".equals(qualifiedName)) {
				Preconditions.checkState(!this.fPortDefinition2ContentModuleDefinition.containsKey(portDefinition));
				this.fPortDefinition2ContentModuleDefinition.put(portDefinition, closestDefinition);
				
			} else if ("HybridModuleDefinition".equals(qualifiedName)) {
				Preconditions.checkState(!this.fPortDefinition2HybridModuleDefinition.containsKey(portDefinition));
				this.fPortDefinition2HybridModuleDefinition.put(portDefinition, closestDefinition);

			} else {
				// Any other kind of closest definition aborts the collection.
				throw new RuntimeException("Missing closest generic module definition for port definition:\n" + portDefinition.asXML());
			}

			Set<Element> set = this.fPortDefinitionsByGenericModuleDefinition.get(closestDefinition);
			if (null == set) {
				set = Sets.newHashSet();
				this.fPortDefinitionsByGenericModuleDefinition.put(closestDefinition, set);
			}
			
			set.add(portDefinition);
		}
		
        /**
         * Looks up the owning module definition in the action, content and hybrid maps, in that
         * order. A port definition that was never added throws NullPointerException.
         */
        void removePortDefinition(final Element portDefinition) {

			Preconditions.checkNotNull(portDefinition);
			
			Element genericModuleDefinition = 
				this.fPortDefinition2ActionModuleDefinition.get(portDefinition);

			if (null == genericModuleDefinition) {
				genericModuleDefinition = 
					this.fPortDefinition2ContentModuleDefinition.get(portDefinition);
			}
			
			if (null == genericModuleDefinition) {
				genericModuleDefinition = 
					this.fPortDefinition2HybridModuleDefinition.get(portDefinition);
			}
			
			if (null == genericModuleDefinition) {
				throw new NullPointerException("Generic module definition not found for port definition:\n" + portDefinition.asXML());
			}
			
			final Set<Element> set = this.fPortDefinitionsByGenericModuleDefinition.get(genericModuleDefinition);
			
			// Guards that the reverse index agrees with the forward maps.
			Preconditions.checkState(set.contains(portDefinition));
			set.remove(portDefinition);
			
			// Only one of the three maps holds the entry, so removing from all three clears
			// whichever one it is.
			this.fPortDefinition2ActionModuleDefinition.remove(portDefinition);
			this.fPortDefinition2ContentModuleDefinition.remove(portDefinition);
			this.fPortDefinition2HybridModuleDefinition.remove(portDefinition);
		}
		
		/**
		 * The map is a read-only view over the live map, so later adds and removes show through
		 * it.
		 */
		Map<Element, Element> getPortDefinition2ActionModuleDefinition() {
			return Collections.unmodifiableMap(this.fPortDefinition2ActionModuleDefinition);
		}

		Map<Element, Element> getPortDefinition2ContentModuleDefinition() {
			return Collections.unmodifiableMap(this.fPortDefinition2ContentModuleDefinition);
		}
		
		Map<Element, Element> getPortDefinition2HybridModuleDefinition() {
			return Collections.unmodifiableMap(this.fPortDefinition2HybridModuleDefinition);
		}
		
		/**
		 * Returns a read-only view of the port definitions for that module definition, or an
		 * immutable empty set when none was ever added.
		 */
		Set<Element> getPortDefinitionsByGenericModuleDefinition(
				final Element genericModuleDefinition) {

			Preconditions.checkNotNull(genericModuleDefinition);
			
			final Set<Element> set = this.fPortDefinitionsByGenericModuleDefinition.get(genericModuleDefinition);
			if (null != set) {
				return Collections.unmodifiableSet(set);
			} 
			
			return Collections.emptySet();
		}
	}
	
	private PTCollections() { }
	
	/**
	 * Marks the element as new before registering it. The login, logout and change-group branches
	 * of registerElement skip new elements, so a unit added this way is not recorded in
	 * ifmlLoginIds or ifmlChangeGroupIds.
	 */
	String registerNewElement(final Element newElement) {
		
		if (!WebML2IFMLTransformerHelper.isNewElement(newElement)) {
			WebML2IFMLTransformerHelper.markAsNewElement(newElement);
		}
		
		return this.registerElement(newElement);		
	}

	/**
	 * Indexes the element by id, then files it by qualified name. Only the first matching branch
	 * applies. Returns the id, which may be null or empty.
	 */
	private String registerElement(final Element element) {
		
		final String id = element.attributeValue("id");
		if (!Strings.isNullOrEmpty(id)) {
			// A duplicate id throws IllegalStateException.
			Preconditions.checkState(!this.elementById.containsKey(id));
			this.elementById.put(id, element);
		}
		
		final String elementQualifiedName = element.getQualifiedName();
		if (PreTransformer.FlowType.DATA_FLOW.qualifiedName.equals(elementQualifiedName)) {
			this.dataFlows.add(element);
			
		} else if (PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName.equals(elementQualifiedName)) {
			this.navigationFlows.add(element);

		} else if ("__AutomaticFlow__".equals(elementQualifiedName)) {
			this.automaticFlows.add(element);
			
		} else if (PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName.equals(elementQualifiedName)) {
			this.successFlows.add(element);
			
		} else if (PreTransformer.FlowType.ERROR_FLOW.qualifiedName.equals(elementQualifiedName)) {
			this.errorFlows.add(element);
			
		} else if ("SuccessPortDefinition".equals(elementQualifiedName) ||
				   "ErrorPortDefinition".equals(elementQualifiedName)){
			
			Set<Element> set = this.portDefinitionsByQualifiedName.get(elementQualifiedName);
			if (null == set) {
				set = Sets.newHashSet();
				this.portDefinitionsByQualifiedName.put(elementQualifiedName, set);
			}
			
			set.add(element);
			
		} else if ("ActionDefinition".equals(elementQualifiedName)) {
			this.actionDefinitions.add(element);
			
		} else if ("Action".equals(elementQualifiedName)) {
			// Action and Module elements must carry an id; otherwise checkNotNull throws
			// NullPointerException.
			this.actionIds.add(Preconditions.checkNotNull(id));

		} else if ("Module".equals(elementQualifiedName)) {
			this.moduleIds.add(Preconditions.checkNotNull(id));

		} else if ("layout:Component".equals(elementQualifiedName) ||
				   "layout:Attribute".equals(elementQualifiedName) ||
				   "layout:Field".equals(elementQualifiedName) ||
				   "layout:Link".equals(elementQualifiedName) ||
				   "layout:Event".equals(elementQualifiedName)) {

			final String compId = element.attributeValue("componentId");
			if (!Strings.isNullOrEmpty(compId)) {
				Collection<Element> set = this.layoutElementsByComponentId.get(compId);
				if (null == set) {
					set = Sets.newHashSet();
					this.layoutElementsByComponentId.put(compId, set);
				}
				
				set.add(element);
			}
			
		} else if (PreTransformer.getNewComponentQualifiedName("LoginUnit").equals(elementQualifiedName) &&
				   !WebML2IFMLTransformerHelper.isNewElement(element)) {

			// Only login units already present in the model are recorded.
			this.ifmlLoginIds.add(element.attributeValue("id"));
			
		} else if (PreTransformer.getNewComponentQualifiedName("LogoutUnit").equals(elementQualifiedName) &&
				   !WebML2IFMLTransformerHelper.isNewElement(element)) {
						    
		    // existing logout units need no registration
		    
		} else if (PreTransformer.getNewComponentQualifiedName("ChangeGroupUnit").equals(elementQualifiedName) &&
				   !WebML2IFMLTransformerHelper.isNewElement(element)) {

			// Recorded so that their groupOid parameters are renamed after collection.
			this.ifmlChangeGroupIds.add(element.attributeValue("id"));
			
						    
		} else if (PreTransformer.getNewComponentQualifiedName("JumpUnit").equals(elementQualifiedName) &&
				   !PreTransformer.isUnderIFMLRealm(element)) {
									
			// A JumpUnit outside the IFML realm stops the whole collection with
			// UnsupportedModelException.
			throw new UnsupportedModelException("Cannot convert " + elementQualifiedName + " out of IFML realm");
		}
		
	    return id;
	}
	
	/**
	 * Appends an increasing counter, starting at 1, to baseText until the result is not a
	 * registered id. For example, with "u1#nf1" taken, base "u1#nf" yields "u1#nf2". The candidate
	 * is not reserved, so the caller must register it before asking again. If candidates 1 through
	 * 9001 are all taken, the state check throws.
	 */
	String generateFreeId(final String baseText) {
		int j = 1;
		int k = 9000;
		while (true) {
			String id = baseText + Integer.toString(j++);
			if (!this.elementById.containsKey(id)) {
				return id;
			}
			
			Preconditions.checkState(k-- > 0, "Loop occurred");
		}
	}

	/**
	 * A null id throws NullPointerException; an unknown id returns null.
	 */
	Element getElementById(final String targetId) {
		return elementById.get(Preconditions.checkNotNull(targetId));
	}

	/**
	 * Each element is fully handled, from id bookkeeping through registration, before the next
	 * one. The post-passes run only after every element is registered, because they read the
	 * completed indices.
	 */
	static PTCollections translateAndCollect(
			final WebML2IFMLElementsCollectionInfo.LocalInfo localInfo, 
			final WebML2IFMLElementsCollectionInfo elementsCollectionInfo) {

		final PTCollections result = new PTCollections();
		
		final Collection<Element> allElements = localInfo.getAllElements();
		
		for (final Element element : allElements) {
			
			final String id = element.attributeValue("id");
			if (!Strings.isNullOrEmpty(id)) {
				// The old id is stored before the following calls can alter the id attribute.
				WebML2IFMLTransformerHelper.saveOldId(id, element);
			}
			
			WebML2IFMLTransformerHelper.applyRndId(element);
			
			PTTranslator.translateElement(element, localInfo, elementsCollectionInfo);
			
			// Registration comes after translation, so the kind dispatch sees the qualified name
			// that translateElement left on the element.
			result.registerElement(element);
		}
		
		
		// This is the first call that builds the incoming-flow index, so the index covers the
		// flows collected by the loop above.
		translateInOutParameterNames(result);
		
		explicitLinkOrderAttributes(result);
		
		/*
		 * Map each port definition to its closest generic module definition
		 */
		
		final Set<Element> successPortDefinitions = result.portDefinitionsByQualifiedName.get("SuccessPortDefinition");
		// The null check covers models that contain no success port definitions.
		if (null != successPortDefinitions && !successPortDefinitions.isEmpty()) {
						
			for (final Element portDefinition : successPortDefinitions) {
				result.allSuccessPortDefinitions.addPortDefinition(portDefinition);
			}
		}

		final Set<Element> errorPortDefinitions = result.portDefinitionsByQualifiedName.get("ErrorPortDefinition");
		if (null != errorPortDefinitions && !errorPortDefinitions.isEmpty()) {
						
			for (final Element portDefinition : errorPortDefinitions) {
				result.allErrorPortDefinitions.addPortDefinition(portDefinition);
			}
		}
		
		return result;
	}

	/**
	 * Gathers the distinct parents of navigation and automatic flows. Any parent without a
	 * non-empty linkOrder gets one listing the ids of its navigation and automatic flow children
	 * in document order. For example, child flows "f1" then "f2" give linkOrder "f1 f2".
	 */
	private static void explicitLinkOrderAttributes(final PTCollections result) {
		
		final Set<Element> set = Sets.newHashSet();
		for (final Element element : result.navigationFlows) {
			set.add(element.getParent());
		}
		
		for (final Element element : result.automaticFlows) {
			set.add(element.getParent());
		}
		
		for (final Element parent : set) {
			
			final String linkOrder = parent.attributeValue("linkOrder"); 
			if (!Strings.isNullOrEmpty(linkOrder)) {
				continue;
			}
						
			final List<String> list = Lists.newArrayList();

			final Elements children = Elements.elements(parent);
			for (final Element child : children) {
				if (!result.navigationFlows.contains(child) && !result.automaticFlows.contains(child)) {
					continue;
				}
				
				// Guava's Joiner throws NullPointerException if a flow child has no id.
				list.add(child.attributeValue("id"));
			}
						
			parent.addAttribute("linkOrder", Joiner.on(' ').join(list));
		}
	
	}

	/**
	 * For each change-group unit, incoming flows get every ParameterBinding target that ends in
	 * ".groupOid" rewritten to end in ".roleOid", so "cg1.groupOid" becomes "cg1.roleOid". The
	 * unit's own flow children get a source of exactly "groupOid" changed to "roleOid".
	 */
	private static void translateInOutParameterNames(final PTCollections result) {
		
		for (final String id : result.ifmlChangeGroupIds) {
			final Collection<Element> incomingFlows = result.getIncomingFlows(id);

			if (null != incomingFlows) {
				for (final Element incomingFlow : incomingFlows) {
				
					final Elements children = Elements.elements(incomingFlow, "ParameterBinding");
					
					for (final Element parameterBinding : children) {
						
						final String target = parameterBinding.attributeValue("target", "");
						
						final int i = target.indexOf(".groupOid");
						// The first occurrence must have at least one character before it and end
						// exactly at the end of the string. A bare ".groupOid" therefore stays as
						// it is.
						if (i > 0 && (i + ".groupOid".length()) == target.length()) {
							
							parameterBinding.addAttribute("target", target.substring(0, i) + ".roleOid");
						}
					}
				}
			}
			
			
			final Element element = result.getElementById(id);
			
			for (final QName flowQName : PreTransformer.FLOW_QNAMES) {

				final Elements children = Elements.elements(element, flowQName);
				
				for (final Element flow : children) {
					
					final Elements parameterBindings = Elements.elements(flow, "ParameterBinding");
					
					for (final Element parameterBinding : parameterBindings) {
						
						final String source = parameterBinding.attributeValue("source", "");
						
						if ("groupOid".equals(source)) {
							
							parameterBinding.addAttribute("source", "roleOid");
						}
					}
				}
			}
		}
	}
	
	/**
	 * On the first call, builds a map from each flow's "to" value to the data, navigation, success
	 * and error flows that carry it. A missing "to" is keyed as "". The map is built once, so
	 * flows registered afterwards are not in it. Returns null when no indexed flow targets the id.
	 */
	private Collection<Element> getIncomingFlows(final String targetElementId) {
		
		if (null == this.incomingFlowsByTargetIdCache) {
			
			final Multimap<String, Element> cache = HashMultimap.create();

			for (final Element flow : this.dataFlows) {
				cache.put(flow.attributeValue("to", ""), flow);				
			}			
			for (final Element flow : this.navigationFlows) {
				cache.put(flow.attributeValue("to", ""), flow);				
			}
			
			for (final Element flow : this.successFlows) {
				cache.put(flow.attributeValue("to", ""), flow);				
			}
			for (final Element flow : this.errorFlows) {
				cache.put(flow.attributeValue("to", ""), flow);				
			}
			
			this.incomingFlowsByTargetIdCache = Collections.unmodifiableMap(cache.asMap());
		}
		
		return this.incomingFlowsByTargetIdCache.get(targetElementId);
	}
	
	/**
	 * Appends a new flow child of the given type under sourceElement, with id "<source
	 * id>#<prefix><n>". For example, source "u1" with prefix "nf" gives "u1#nf1" if that id is
	 * free. Registering it adds it to the matching flow set.
	 */
	Element addFlow(
			final Element sourceElement, 
			final PreTransformer.FlowType flowType, 
			final String idPrefix) {

		final Element newElement = WebML2IFMLTransformerHelper.markAsNewElement(sourceElement.addElement(flowType.qualifiedName));
		
		final String id = this.generateFreeId(sourceElement.attributeValue("id") + '#' + idPrefix);
		this.registerNewElement(newElement.addAttribute("id", id));
		
		return newElement;
	}
	
	/**
	 * Creates and registers a port definition child, then writes its graph position. Registration
	 * adds it to portDefinitionsByQualifiedName but not to allSuccessPortDefinitions or
	 * allErrorPortDefinitions.
	 */
	Element addPortDefinition(
			final Element actionDefinition,
			final String qualifiedName,
			final String idPrefix,
			final int x,
			final int y) {
		
		final Element newElement = WebML2IFMLTransformerHelper.markAsNewElement(actionDefinition.addElement(qualifiedName));
		
		final String id = this.generateFreeId(actionDefinition.attributeValue("id") + '#' + idPrefix);
		this.registerNewElement(newElement.addAttribute("id", id));
		
		GraphNodeLocation.write(newElement, x, y);
		
		return newElement;
	}
	
	
	/**
	 * The parameter gets id "<port id>#pdp<n>". The name attribute is set after registration and
	 * is not checked.
	 */
	public Element addPortDefinitionParameter(
			final Element portDefinition,
			final String name) {

		final Element portDefinitionParameter = WebML2IFMLTransformerHelper.markAsNewElement(portDefinition.addElement("PortDefinitionParameter"));
		
		final String id = this.generateFreeId(portDefinition.attributeValue("id") + '#' + "pdp");
		this.registerNewElement(portDefinitionParameter.addAttribute("id", id));
		
		portDefinitionParameter.addAttribute("name", name);
		
		return portDefinitionParameter;
	}
	

}
