/*
 * Bundles the state that the chain converters share while transforming one document: the document
 * and its factory, the id lookup, the definition and action-handler collections, and a record of
 * replaced parameter bindings that ChainTransformation reads at the end. Its IncomingFlows part
 * indexes every flow element by its physical and logical target at construction. It keeps those
 * indexes current when a flow is reconnected through connectTarget or notifyConnectionPhysically,
 * so converters can ask which flows enter an element.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

final class ChainTransformationContext
{

	ChainTransformationContext(Document document, IdManager idManager, TransformationContext transformationContext)
	{
		// Taken from the root's qualified name, so elements created through this factory match the
		// document's own.
		documentFactory = document.getRootElement().getQName().getDocumentFactory();
		this.document = document;
		this.idManager = idManager;
		this.transformationContext = transformationContext;
		// Must stay last, because IncomingFlows reads document and idManager from this object
		// while scanning and both have to be assigned first.
		incomingFlows = new IncomingFlows(this);
	}

	public final Document document;
	private final IdManager idManager;

	public final IncomingFlows incomingFlows;

	public final DocumentFactory documentFactory;

	public final DefinitionsCache definitionsCache = new DefinitionsCache();

	public final ActionHandlersCollection actionHandlersCollection = new ActionHandlersCollection();
	
	public final TransformationContext transformationContext;
	
	/**
	 * Maps each old passing binding to its replacement. Because it is a HashMultimap, repeating
	 * the same pair records it only once.
	 */
	private final Multimap<Element, Element> fPassingParameterBindings = HashMultimap.create();

	public Optional<Element> getElementById(@Nonnull String id) {
		return idManager.getElementById(document, id);
	}

	/**
	 * Records that a converter replaced one parameter binding with another; the pairs are applied
	 * only after all areas are converted.
	 */
	public void registerNewSourceParameterBindingIds(Element oldPassingParameterBinding, Element newPassingParameterBinding) {
	    assert newPassingParameterBinding != null;
	    fPassingParameterBindings.put(oldPassingParameterBinding, newPassingParameterBinding);
	}

	public Collection<Map.Entry<Element, Element>> getPassingParameterBindingEntries() {
        return fPassingParameterBindings.entries();
    }

	/**
	 * Keeps three indexes in step: flow to logical target, flow to physical target, and logical
	 * target to its incoming flows. A flow is always in both target maps or in neither.
	 */
	static final class IncomingFlows
	{

		private final ChainTransformationContext fChainTransformationContext;

		private IncomingFlows(ChainTransformationContext chainTransformationContext)
		{
			fChainTransformationContext = chainTransformationContext;
			// Instance field initializers run before this body, so the maps declared below already
			// exist when the scan registers flows.
			init(chainTransformationContext.document.getRootElement());
		}

		/**
		 * Depth-first scan: an element of a known flow type is registered, and its children are
		 * not searched.
		 */
		private void init(Element element)
		{
			if (PreTransformer.FlowType.getByQualifiedName(element.getQualifiedName()) != null)
			{
				registerFlow(element);
				return;
			}
			for (Element subElement : Elements.elements(element))
			{
				init(subElement);
			}
		}

		/**
		 * Rejects a target that the flow type does not accept. It then moves the flow from its
		 * previous logical target's incoming set to the new one, so reconnecting an already
		 * registered flow leaves no stale entry.
		 */
		public void notifyConnectionPhysically(Element flow, Element newTargetPhysically)
		{
			PreTransformer.FlowType.getByQualifiedName(flow.getQualifiedName()).checkTargetPhysically(newTargetPhysically);
			Element newTargetLogically =  WebML2IFMLTransformerHelper.toLogically(newTargetPhysically);
			assert newTargetLogically != null;
			Element oldTargetLogically = targetLogicallyByFlow.remove(flow);
			Element oldTargetPhysically = targetPhysicallyByFlow.remove(flow);
			assert oldTargetLogically == null && oldTargetPhysically == null || oldTargetLogically != null && oldTargetPhysically != null;
			if (oldTargetLogically != null)
			{
				incomingFlowsLogicallyBySource.remove(oldTargetLogically, flow);
			}
			assert !targetLogicallyByFlow.containsKey(flow);
			assert !targetPhysicallyByFlow.containsKey(flow);
			targetLogicallyByFlow.put(flow, newTargetLogically);
			targetPhysicallyByFlow.put(flow, newTargetPhysically);
			incomingFlowsLogicallyBySource.put(newTargetLogically, flow);
		}
		
		/**
		 * Writes the target's id into the flow's to attribute, then updates the indexes to match.
		 * The target must have a non-empty id, and the flow is returned for chaining.
		 */
		public Element connectTarget(Element flow, Element element)
		{
			String targetId = element.attributeValue("id");
			assert !Strings.isNullOrEmpty(targetId);
			flow.addAttribute("to", targetId);
			notifyConnectionPhysically(flow, element);
			return flow;
		}

		private Element registerFlow(Element flow)
		{
			String to = flow.attributeValue("to");
			assert !Strings.isNullOrEmpty(to);
			// Guava's Optional.get throws IllegalStateException if the to attribute names no
			// element in the document.
			Element targetPhysically = fChainTransformationContext.idManager.getElementById(fChainTransformationContext.document, to).get();
			notifyConnectionPhysically(flow, targetPhysically);
			return flow;
		}

		/**
		 * Looks flows up by the logical form of the element, so asking with a physical element or
		 * with its logical counterpart gives the same flows.
		 */
		public Iterable<Element> getIncomingFlowsLogically(Element element)
		{
			assert element != null;
			final Element source = WebML2IFMLTransformerHelper.toLogically(element);
			assert source != null;
			return new Iterable<Element>()
			{

				@Override
				public Iterator<Element> iterator()
				{
					return new AbstractIterator<Element>()
					{
						// The set is fetched when iteration starts, so each new iterator sees the
						// flows registered up to that moment. Reconnecting flows of this target
						// during iteration changes the set being walked.
						private Iterator<Element> iterator = incomingFlowsLogicallyBySource.get(source).iterator();

						@Override
						protected Element computeNext()
						{
							if (iterator.hasNext())
								return iterator.next();
							return endOfData();
						}

					};
				}

			};
		}

		public boolean hasIncomingFlows(Element element)
		{
			// True once at least one flow is registered for the element's logical form.
			return getIncomingFlowsLogically(element).iterator().hasNext();
		}

		/**
		 * The flow must have been registered; with assertions disabled, an unknown flow yields
		 * null.
		 */
		public Element getTargetLogically(Element flow)
		{
			assert flow != null;
			Element target = targetLogicallyByFlow.get(flow);
			assert target != null;
			return target;
		}

		public Element getTargetPhysically(Element flow)
		{
			assert flow != null;
			Element target = targetPhysicallyByFlow.get(flow);
			assert target != null;
			return target;
		}

		private final Map<Element, Element> targetLogicallyByFlow = Maps.newHashMap();

		private final Map<Element, Element> targetPhysicallyByFlow = Maps.newHashMap();
		
		/**
		 * Keyed by the logical target element, with the flows entering it as values.
		 */
		final Multimap<Element, Element> incomingFlowsLogicallyBySource = HashMultimap.create();
	}
	
}
