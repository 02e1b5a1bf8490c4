/*
 * Specializes a multi-input definition info for one input element: the multi-base definition
 * supplies the structure, and this class maps each base port definition and parameter handler to a
 * specialized counterpart that callers register. Registration runs under checkState(false). doDone
 * then walks the base's output elements, data input parameters and output port definitions,
 * translating each through those maps and building indexes per output element and codeRef. Queries
 * run under checkState(true); they ask the base for a handler and translate its answer through the
 * same maps, and the assertions expect every handler the base returns to have been registered
 * first.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ParameterHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.PortDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo.UrlFragmentProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Element;

@SuppressWarnings("unused")
final class SingleInputDefinitionInfoSpecialized
	extends DefinitionInfo
	implements ISingleInputDefinitionInfo {

	private final Element fInputElement;
	private final EntranceInfo fEntranceInfo;
	/**
	 * Source of the structure: entrance info, output elements, parameters and port definitions are
	 * all looked up here and then translated.
	 */
	private final IMultiInputDefinitionInfo fMultiBaseDef;

	/**
	 * Maps each base port definition to its specialized one; it is bidirectional so
	 * getDataOutputPortParameter can go from a specialized port back to the base one through
	 * inverse().
	 */
	private final BiMap<PortDefinitionHandler, PortDefinitionHandler> newByMultiBasePortDefinition =
		HashBiMap.create();
	/**
	 * Maps each base parameter handler to its specialized one; only forward lookups are made, so a
	 * plain map is enough.
	 */
	private final Map<ParameterHandler, ParameterHandler> newByMutiBaseParameterDefinition =
		Maps.newHashMap();

	/**
	 * Filled by doDone: each output element maps to the specialized port definitions reachable
	 * from it, whatever their codeRef.
	 */
	private final Multimap<Element, PortDefinitionHandler> fOutputPortDefinitionsByOutputElement =
		HashMultimap.create();
	/**
	 * Holds the same entries as the field above, split further by codeRef, with a null codeRef
	 * stored under the empty string.
	 */
	private final Map<Element, Multimap<String, PortDefinitionHandler>> fOutputPortDefinitionsByOutputElementAndCodeRef =
		Maps.newHashMap();
	/**
	 * Specialized counterparts of every base data input port parameter, filled by doDone.
	 */
	private final Collection<ParameterHandler> fAllDataInputPortParameters = Sets.newHashSet();
	/**
	 * Specialized counterparts of the base's non-default output port definitions that have one,
	 * filled by doDone.
	 */
	private final Collection<PortDefinitionHandler> fAllDataOutputPortDefinitions = Sets
		.newHashSet();
	
	SingleInputDefinitionInfoSpecialized(
		ActionDefinitionHandler definition,
		IMultiInputDefinitionInfo multiBaseDef,
		Element inputElement) {
		super(definition);
		fMultiBaseDef = multiBaseDef;
		fInputElement = inputElement;
		assert inputElement != null;
		// The entrance info is resolved once from the base for this input element, and the
		// assertion expects the base to know that element.
		fEntranceInfo = fMultiBaseDef.getEntranceInfo(inputElement);
		assert fEntranceInfo != null;
	}

	@Override
	public Element getInputElement() {
		checkState(true);
		return fInputElement;
	}

	@Override
	public EntranceInfo getEntranceInfo() {
		checkState(true);
		return fEntranceInfo;
	}

	@Override
	public Collection<Element> getOutputElements() {
		checkState(true);
		return fMultiBaseDef.getOutputElements(fInputElement);
	}

	void registerSpecializedPortDefinitionHandler(
		PortDefinitionHandler fromMultiBaseDef,
		PortDefinitionHandler specialized) {
		checkState(false);
		assert fromMultiBaseDef != null;
		assert specialized != null;
		assert specialized != fromMultiBaseDef;
		
		// Rejects a specialized handler that is already bound, even when it is the identical pair,
		// so a duplicate fails here with IllegalStateException before HashBiMap's own check. A
		// known base handler with a new value replaces the old pairing.
		Preconditions.checkState(!newByMultiBasePortDefinition
			.containsValue(specialized));
		
		newByMultiBasePortDefinition.put(fromMultiBaseDef, specialized);
	}

	ParameterHandler getSpecializedParameterDefinitionHandler(
		ParameterHandler fromMultiBaseDef) {
		assert fromMultiBaseDef != null;
		return newByMutiBaseParameterDefinition.get(fromMultiBaseDef);
	}

	void registerSpecializedParameterDefinitionHandler(
		ParameterHandler fromMultiBaseDef,
		ParameterHandler specialized) {
		checkState(false);
		assert fromMultiBaseDef != null;
		assert specialized != null;
		assert specialized != fromMultiBaseDef;
		// Unlike ports, duplicates are checked by key: each base parameter handler can be
		// specialized once, but two base handlers may share one specialized handler.
		Preconditions
			.checkState(!newByMutiBaseParameterDefinition
				.containsKey(fromMultiBaseDef));
		newByMutiBaseParameterDefinition.put(fromMultiBaseDef, specialized);
	}

	@Override
	protected void doDone() {

		// For each output element of this input, every base port definition grouped by codeRef is
		// translated and indexed; the assertion expects each one to have been registered
		// beforehand.
		for (Element masterOutputElement : fMultiBaseDef
			.getOutputElements(fInputElement)) {
			for (Entry<String, Collection<PortDefinitionHandler>> entry : fMultiBaseDef
				.getOutputPortDefinitionsWithCodeRefByElement(masterOutputElement)
				.entrySet()) {
				String codeRef = entry.getKey();
				for (PortDefinitionHandler actionPortDefFromMultiBaseDef : entry
					.getValue()) {
					PortDefinitionHandler actionPortDef =
						newByMultiBasePortDefinition.get(actionPortDefFromMultiBaseDef);
					assert actionPortDef != null;
					doRegisterOutputPortDefinition(
						actionPortDef,
						masterOutputElement,
						codeRef);
				}
			}
		}

		// Every base data input parameter is expected to have a specialized counterpart.
		for (ParameterHandler multiBaseParameterHandler : fMultiBaseDef
			.getDataInputPortParameters()) {
			ParameterHandler result =
				newByMutiBaseParameterDefinition.get(multiBaseParameterHandler);
			assert result != null;
			fAllDataInputPortParameters.add(result);
		}

		for (PortDefinitionHandler portDefinitionHandlerFromMultiBaseDef : fMultiBaseDef
			.getAllOutputPortDefinitions()) {
			// Default output port definitions are left out of the data output set.
			if (portDefinitionHandlerFromMultiBaseDef.isDefault()) {
				continue;
			}
			PortDefinitionHandler result =
				newByMultiBasePortDefinition.get(portDefinitionHandlerFromMultiBaseDef);
			// some output port definitions may have no specialized counterpart
			if (result != null) {
				fAllDataOutputPortDefinitions.add(result);
			}
		}
	}

	private void doRegisterOutputPortDefinition(
		PortDefinitionHandler actionPortDef,
		Element outputElement,
		String codeRef) {
		checkState(false);

		assert outputElement != null;
		assert actionPortDef != null;

		// A port can be listed once per output element; registering the same pair a second time
		// throws IllegalStateException.
		Preconditions
			.checkState(!fOutputPortDefinitionsByOutputElement
				.containsEntry(outputElement, actionPortDef));
		
		fOutputPortDefinitionsByOutputElement.put(outputElement, actionPortDef);

		// Example: a codeRef of null and a codeRef of "" both land in the "" bucket, so a later
		// lookup with either value finds ports registered with both.
		codeRef = Strings.nullToEmpty(codeRef);
		Multimap<String, PortDefinitionHandler> m =
			fOutputPortDefinitionsByOutputElementAndCodeRef.get(outputElement);
		// The inner multimap is created on the first port for an element; the duplicate check runs
		// only when it already exists, since a new one is empty.
		if (m == null) {
			fOutputPortDefinitionsByOutputElementAndCodeRef.put(
				outputElement,
				(m = HashMultimap.<String, PortDefinitionHandler> create()));
		}
		else {
			Preconditions.checkState(!m.containsEntry(codeRef, actionPortDef));
		}
		m.put(codeRef, actionPortDef);
	}

	@Override
	public ParameterHandler getInputPortParameter(
		Element masterParameterBinding) {
		checkState(true);
		// Asks the base which of its parameter handlers binds this input element to the master
		// binding, then translates that handler to the specialized one.
		ParameterHandler multiBaseParameterHandler =
			fMultiBaseDef.getInputPortParameter(
				getInputElement(),
				masterParameterBinding);
		ParameterHandler result =
			newByMutiBaseParameterDefinition.get(multiBaseParameterHandler);
		assert result != null;
		return result;
	}

	@Override
	public ParameterHandler getOutputPortParameter(
		Element masterOutputElement,
		PortDefinitionHandler actionPortDef,
		Element masterParameterBinding) {
		checkState(true);

		// The port definition must belong to this info's action definition; it is not passed on,
		// because the base lookup needs only the element and the binding.
		assert actionPortDef.actionDefinitionHandler == definition;

		ParameterHandler multiBaseParameterHandler =
			fMultiBaseDef.getOutputPortParameter(
				masterOutputElement,
				masterParameterBinding);
		ParameterHandler result =
			newByMutiBaseParameterDefinition.get(multiBaseParameterHandler);
		assert result != null;
		return result;
	}

	@Override
	public Collection<PortDefinitionHandler> getOutputPortDefinitions(
		Element outputElement) {
		checkState(true);
		// Returns a read-only view; HashMultimap.get gives an empty collection for an unknown
		// element, not null.
		return Collections
			.unmodifiableCollection(fOutputPortDefinitionsByOutputElement
				.get(outputElement));
	}

	@Override
	public Collection<PortDefinitionHandler> getOutputPortDefinitions(
		Element outputElement,
		String codeRef) {
		checkState(true);
		codeRef = Strings.nullToEmpty(codeRef);
		Multimap<String, PortDefinitionHandler> m =
			fOutputPortDefinitionsByOutputElementAndCodeRef.get(outputElement);
		// No port was ever indexed for this element, so no codeRef has any.
		if (m == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableCollection(m.get(codeRef));
	}

	@Override
	public Map<String, Collection<PortDefinitionHandler>> getOutputPortDefinitionsWithCodeRefByElement(
		Element outputElement) {
		// Returns a read-only map from codeRef to ports for one element, viewing the inner
		// multimap; an unknown element gives an empty map.
		if (!fOutputPortDefinitionsByOutputElementAndCodeRef
			.containsKey(outputElement)) {
			return Collections.emptyMap();
		}
		return Collections
			.unmodifiableMap(fOutputPortDefinitionsByOutputElementAndCodeRef
				.get(outputElement)
				.asMap());
	}

	@Override
	public Collection<ParameterHandler> getDataInputPortParameters() {
		checkState(true);
		return Collections.unmodifiableCollection(fAllDataInputPortParameters);
	}

	@Override
	public ParameterHandler getDataInputPortParameter(
		Element dataInputElement,
		Element masterParameterBinding) {
		checkState(true);
		ParameterHandler multiBaseParameterHandler =
			fMultiBaseDef.getDataInputPortParameter(
				dataInputElement,
				masterParameterBinding);
		ParameterHandler result =
			newByMutiBaseParameterDefinition.get(multiBaseParameterHandler);
		assert result != null;
		return result;
	}

	@Override
	public Collection<PortDefinitionHandler> getDataOutputPortDefinitions(
		Element dataOutputElement) {
		checkState(true);
		// Returns the whole set built in doDone, the same for every dataOutputElement passed.
		return Collections
			.unmodifiableCollection(fAllDataOutputPortDefinitions);
	}

	@Override
	public ParameterHandler getDataOutputPortParameter(
		Element dataOutputElement,
		PortDefinitionHandler actionPortDef,
		Element masterParameterBinding) {
		checkState(true);

		// The caller holds a specialized port but the base knows only its own, so inverse() maps
		// it back, the base resolves the parameter, and the result is mapped forward again.
		PortDefinitionHandler masterActionPortDef =
			newByMultiBasePortDefinition.inverse().get(actionPortDef);
		assert masterActionPortDef != null;

		ParameterHandler multiBaseParameterHandler =
			fMultiBaseDef.getDataOutputPortParameter(
				dataOutputElement,
				masterActionPortDef,
				masterParameterBinding);
		ParameterHandler result =
			newByMutiBaseParameterDefinition.get(multiBaseParameterHandler);
		assert result != null;
		return result;
	}

	@Override
	public UrlFragmentProvider getUrlFragmentProvider() {
		// Delegated unchanged to the base; no specialized counterpart is kept for it.
		return fMultiBaseDef.getUrlFragmentProvider();
	}
}
