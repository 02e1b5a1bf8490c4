/*
 * Turns one definition source into a map from each chain component element to the single-input
 * action definition that will replace it. get asks ActionDefinitionRetriever for a base
 * definition. A single-input result is stored as is, while a multi-input one is split into one
 * specialized definition per input element. ActionDefinitionsCollection holds that map and exposes
 * it only as a read-only iterable of Entry pairs, and both register and Entry require every key to
 * already be its own logical form.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.DefinitionSourceCollectors.DefinitionSource;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

final class ActionDefinitionsRetriever {
	
	
	private ActionDefinitionsRetriever() {}

	public static ActionDefinitionsCollection get(DefinitionSource source,
			final ChainTransformationContext chainTransformationContext,
			final AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		final IOriginalInputDefinitionInfo baseDef = ActionDefinitionRetriever
				.get(source, chainTransformationContext, converterHandler);
		
		final ActionDefinitionsCollection result = new ActionDefinitionsCollection();
		// A single-input base definition yields a one-entry collection keyed by its own input
		// element.
		if (baseDef instanceof ISingleInputDefinitionInfo) {
			// just one chain component
			assert baseDef instanceof IOriginalInputDefinitionInfo;
			result.register((ISingleInputDefinitionInfo) baseDef);
			return result;
		}

		// multiple chain components
		final IMultiInputDefinitionInfo multiBaseDef = (IMultiInputDefinitionInfo) baseDef;
		for (Element inputElement : multiBaseDef.getInputElements()) {
			// Each input element gets its own specialized definition, and register keys it by that
			// definition's input element.
			result.register(SingleInputActionDefinitionBuilder.specialize(multiBaseDef, inputElement, chainTransformationContext));
		}

		return result;
	}

	static final class ActionDefinitionsCollection {
		/**
		 * A HashMap, so iteration follows hashing rather than registration order, and a repeated
		 * key keeps only the last definition put.
		 */
		final Map<Element, ISingleInputDefinitionInfo> singleInputDefinitionInfoByChainComponent = Maps.newHashMap();

		private ActionDefinitionsCollection register(ISingleInputDefinitionInfo def) {
			final Element chainComponent = def.getInputElement();
			// Fails with IllegalStateException when the component is not its own logical form, so
			// only logical elements become keys.
			Preconditions
					.checkState(WebML2IFMLTransformerHelper.toLogically(chainComponent) == chainComponent);
			this.singleInputDefinitionInfoByChainComponent.put(chainComponent,
					def);
			return this;
		}

		/**
		 * Each call builds an iterator over the live map's entrySet, and that iterator refuses
		 * remove, so callers cannot change the collection through it.
		 */
		public Iterable<Entry> getEntries() {
			return new Iterable<Entry>() {
				@Override
				public Iterator<Entry> iterator() {
					return new Iterator<Entry>() {
						private final Iterator<java.util.Map.Entry<Element, ISingleInputDefinitionInfo>> iterator = singleInputDefinitionInfoByChainComponent
								.entrySet().iterator();

						@Override
						public boolean hasNext() {
							return this.iterator.hasNext();
						}

						@Override
						public Entry next() {
							return new Entry(this.iterator.next());
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}

					};
				}
			};

		}

		final static class Entry {
			
			private final Element chainComponent;
			private final ISingleInputDefinitionInfo def;
			
			/**
			 * Rechecks the logical-form rule on the copied key, this time failing with
			 * IllegalArgumentException.
			 */
			Entry(java.util.Map.Entry<Element, ISingleInputDefinitionInfo> e) {
				this.chainComponent = e.getKey();
				this.def = e.getValue();
				assert chainComponent != null;
				assert def != null;
				Preconditions
						.checkArgument(WebML2IFMLTransformerHelper
								.toLogically(this.chainComponent) == this.chainComponent);
			}

			public Element getChainComponent() {
				return this.chainComponent;
			}
			
			public ISingleInputDefinitionInfo getDefinitionInfo() {
				return this.def;
			}
		}
	}
}
