/*
 * Indexes, for one action definition, the output port definitions registered per output element
 * and per code ref, the data input port parameters per input element and parameter binding, and
 * the port parameters standing for implicit URL input parameters. Most register methods call
 * checkState(false) and most getters checkState(true), so those registrations must precede the
 * done step of DefinitionInfo and those reads must follow it. registerOutputElements has to run
 * before done, because doDone reads the element list; doDone then rejects port definitions filed
 * under unlisted elements and adds the definition's default success and error ports. Subclasses
 * decide how input and output port parameters are registered.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ParameterHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.PortDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo.UrlFragmentProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Element;

abstract class AbstractOriginalDefinitionInfo extends DefinitionInfo implements IOriginalInputDefinitionInfo {

	/**
	 * Set once by registerOutputElements as an unmodifiable view; null until then.
	 */
	private Collection<Element> fOutputElements;
	//
	// Output PortDefinitions
	//
	private final Multimap<Element, PortDefinitionHandler> fOutputPortDefinitionsByOutputElement = HashMultimap.create();
	/**
	 * Per output element, port definitions grouped by code ref, with null code refs stored under
	 * the empty string; each inner multimap is created on the first registration for its element.
	 */
	private final Map<Element, Multimap<String, PortDefinitionHandler>> fOutputPortDefinitionsByOutputElementAndCodeRef = Maps.newHashMap();
	/**
	 * All output port definitions
	 */
	private final Collection<PortDefinitionHandler> fOutputPortDefinitions = Sets.newHashSet();
	//
	// Data Input PortDefinition
	//
	private final Map<Element, Map<Element, ParameterHandler>> fDataInputPortParametersByDataInputElementAndParameterBinding = Maps.newHashMap();
	private final Collection<ParameterHandler> fAllDataInputPortParameters = Sets.newHashSet();
	/**
	 * Keyed by name plus input element identity; filled by
	 * registerInputPortParameterForImplicitInputParam and read by the URL fragment provider.
	 */
	private final Map<ImplicitInputParameter, ParameterHandler> fInputPortParameterByImplicitInputParam = Maps.newHashMap();
	
	AbstractOriginalDefinitionInfo(ActionDefinitionHandler definition) {
		super(definition);
	}
	
	/**
	 * True only when the parameter's port definition belongs to this info's own action definition,
	 * compared by identity.
	 */
	protected final boolean checkPortDefParam(ParameterHandler portDefParam) {
		if(portDefParam.portDefinitionHandler.actionDefinitionHandler == definition) {
			return true;
		}
		return false;
	}
	
	@Override
	protected final void doDone() {
		
		// Every element that received output port definitions must be among the registered output
		// elements, or an IllegalStateException is thrown.
		Preconditions.checkState(fOutputElements.containsAll(fOutputPortDefinitionsByOutputElement.keySet()));
		Preconditions.checkState(fOutputElements.containsAll(fOutputPortDefinitionsByOutputElementAndCodeRef.keySet()));
		// Adding the default ports
		fOutputPortDefinitions.add(definition.getDefaultSuccessPortDefinitionHandler());
		fOutputPortDefinitions.add(definition.getDefaultErrorPortDefinitionHandler());
		
		super.doDone();
	}

	@Override
	public final Collection<Element> getOutputElements() {
		checkState(true);
		return fOutputElements;
	}
	
	void registerOutputElements(Collection<Element> outputElements, ChainTransformationContext chainTransformationContext) {
		checkState(false);
		// The caller's collection is wrapped, not copied, so later changes to it show through.
		fOutputElements = Collections.unmodifiableCollection(outputElements);
	}

	final void registerOutputPortDefinition(PortDefinitionHandler actionPortDef, Element outputElement, String codeRef) {
		checkState(false);
		assert outputElement != null;
		assert actionPortDef != null;
		
		// A port definition may be registered only once across all output elements; a second call
		// with the same definition fails here even for a different element.
		Preconditions.checkState(!fOutputPortDefinitions.contains(actionPortDef));
		Preconditions.checkState(!fOutputPortDefinitionsByOutputElement.containsEntry(outputElement, actionPortDef));
		
		fOutputPortDefinitionsByOutputElement.put(outputElement, actionPortDef);
		
		// Null and empty code refs are one key: a definition registered with null is found by
		// getOutputPortDefinitions(element, "") and the reverse.
		codeRef = Strings.nullToEmpty(codeRef);
		Multimap<String, PortDefinitionHandler> definitionsByCodeRef = fOutputPortDefinitionsByOutputElementAndCodeRef.get(outputElement);
		if(definitionsByCodeRef == null) {
			fOutputPortDefinitionsByOutputElementAndCodeRef.put(
					outputElement, 
					definitionsByCodeRef = HashMultimap.create());
		} else {
			Preconditions.checkState(!definitionsByCodeRef.containsEntry(codeRef, actionPortDef));
		}
		definitionsByCodeRef.put(codeRef, actionPortDef);
		
		fOutputPortDefinitions.add(actionPortDef);
	}
	
	abstract void registerInputPortParameter(
			Element inputElement, 
			Element masterParameterBinding,
			ParameterHandler inputPortDefParam);
	
	abstract void registerOutputPortParameter(			
			Element outputElement,
			Element masterParameterBinding,
			ParameterHandler outputPortDefParam, boolean isDataOutput);
	
	@Override
	public final Collection<PortDefinitionHandler> getOutputPortDefinitions(Element outputElement) {
		checkState(true);
		return Collections.unmodifiableCollection(
				fOutputPortDefinitionsByOutputElement
				.get(outputElement)
				);
	}
	
	@Override
	public final Collection<PortDefinitionHandler> getOutputPortDefinitions(Element outputElement, String codeRef) {
		checkState(true);
		codeRef = Strings.nullToEmpty(codeRef);
		Multimap<String, PortDefinitionHandler> definitionsByCodeRef = fOutputPortDefinitionsByOutputElementAndCodeRef.get(outputElement);
		// No code ref map exists until a definition is registered for the element.
		if(definitionsByCodeRef == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableCollection(
				definitionsByCodeRef.get(codeRef));
	}
	
	@Override
	public final Map<String, Collection<PortDefinitionHandler>> getOutputPortDefinitionsWithCodeRefByElement(Element outputElement) {
		checkState(true);
		if(!fOutputPortDefinitionsByOutputElementAndCodeRef.containsKey(outputElement)) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(fOutputPortDefinitionsByOutputElementAndCodeRef.get(outputElement).asMap());
	}

	@Override
	public final Collection<PortDefinitionHandler> getDataOutputPortDefinitions(Element element) {
		return getAllOutputPortDefinitions();
	}
	
	public final Collection<PortDefinitionHandler> getAllOutputPortDefinitions() {
		checkState(true);
		return Collections.unmodifiableCollection(fOutputPortDefinitions);
	}
	
	final void registerDataInputPortParameter(
			Element dataInputElement, 
			Element masterParameterBinding, 
			ParameterHandler inputPortDefParam) {
		checkState(false);
		assert dataInputElement != null;
		assert masterParameterBinding != null;
		assert inputPortDefParam != null;
		
		Map<Element, ParameterHandler> parametersByBinding = fDataInputPortParametersByDataInputElementAndParameterBinding.get(dataInputElement);
		
		if(parametersByBinding == null) {
			fDataInputPortParametersByDataInputElementAndParameterBinding.put(
					dataInputElement, 
					parametersByBinding = Maps.newHashMap());
		} else {
			// Each parameter binding may map to only one parameter per data input element.
			Preconditions.checkState(!parametersByBinding.containsKey(masterParameterBinding));
		}
		
		parametersByBinding.put(masterParameterBinding, inputPortDefParam);
		// Also kept in a flat set for getDataInputPortParameters.
		fAllDataInputPortParameters.add(inputPortDefParam);
	}
	
	@Override
	public Collection<ParameterHandler> getDataInputPortParameters() {
		checkState(true);
		return Collections.unmodifiableCollection(fAllDataInputPortParameters);
	}

	@Override
	public final ParameterHandler getDataInputPortParameter(
			Element dataInputElement,
			Element parameterBinding) {
		checkState(true);
		// The element and binding pair must have been registered; the assert checks the result
		// only when assertions are enabled.
		ParameterHandler result = fDataInputPortParametersByDataInputElementAndParameterBinding.get(dataInputElement)
				.get(parameterBinding);
		assert  result != null;
		return result;
	}
	
	@Override
	public final void registerInputPortParameterForImplicitInputParam(
			ParameterHandler inputPortDefParam,
			String implicitParamName,
			Element inputElement) {
		// The name must be non-empty and the element non-null, both enforced in the key's
		// constructor; registering the same name and element twice fails.
		ImplicitInputParameter implicitInputParameter = new ImplicitInputParameter(implicitParamName, inputElement);
		Preconditions.checkState(!fInputPortParameterByImplicitInputParam.containsKey(implicitInputParameter));
		fInputPortParameterByImplicitInputParam.put(
				implicitInputParameter, 
				Preconditions.checkNotNull(inputPortDefParam));
	}
	
	private final UrlFragmentProvider fUrlFragmentProvider =
			new UrlFragmentProvider() {
		
		@Override
		public String getNewRef(String oldRef, Element element) {
			// Rebuilds the key from the old reference and the element and returns the id of the
			// port parameter registered for it, so the old ref must be non-empty.
			ImplicitInputParameter implicitInputParameter = new ImplicitInputParameter(oldRef, element);
			ParameterHandler inputPortParameter = fInputPortParameterByImplicitInputParam.get(implicitInputParameter);
			
			return inputPortParameter.id;
		}
	};
	
	@Override
	public final UrlFragmentProvider getUrlFragmentProvider() {
		return fUrlFragmentProvider;
	}
	
	/**
	 * Map key pairing an implicit parameter name with the element it belongs to.
	 */
	private static final class ImplicitInputParameter {
		public final String name;
		public final Element inputElement;
		private final int fHashCode;

		public ImplicitInputParameter(
				String name, 
				Element inputElement) {
			super();
			this.name = name;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
			this.inputElement = Preconditions.checkNotNull(inputElement);
			// Hash computed once in the constructor since both fields are final;
			// ObjectUtils.hashCode gives 0 for null.
			fHashCode = ObjectUtils.hashCode(name) ^ ObjectUtils.hashCode(inputElement);
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof ImplicitInputParameter) {
				ImplicitInputParameter other = (ImplicitInputParameter) obj;
				// Elements compare by identity, so two structurally equal elements at different
				// places are different keys.
				if(name.equals(other.name) && inputElement == other.inputElement) {
					return true;
				}
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return fHashCode;
		}

		@Override
		public String toString() {
			return ImplicitInputParameter.class.getSimpleName() + " [" + name + "]\n" + inputElement.asXML();
		}
		
	}

}
