/*
 * Keeps the property list of a plugin type. loadProperties builds it from the child elements of a
 * definition element, through the subclass's buildProperty. It also indexes the properties by
 * property type and registers each one with PropertyTypesCollector. Both property getters fail
 * with IllegalStateException until loadProperties has run. getAllSubPluginTypes walks sub types
 * recursively and caches the result.
 */
package com.cyderex.ide.units.internal.core;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Collections.synchronizedMap;

import com.google.common.collect.Sets;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginProperty.IPropertyType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

abstract class AbstractPropertyHolderType<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>> extends AbstractPluginModelElement implements IPluginPropertyHolder<P, T, S> {
	
	private final List<P> props = newArrayList();
	
	/**
	 * The map itself is synchronized, but the per-type lists it holds are plain ArrayLists.
	 */
	private final Map<IPropertyType, List<P>> propsByTypes = synchronizedMap(new HashMap<IPropertyType, List<P>>());

	private Collection<S> fAllSubUnitTypes = null;
	
	private boolean initDone = false;
	
	AbstractPropertyHolderType(IPluginModel componentModel, IPluginModelElement parent) {
		super(componentModel, parent);
	}
	
	final void loadProperties(Element elem) {
		checkNotNull(elem);
		// Calling loadProperties again clears the old properties and rebuilds both collections
		// from the new element.
		initDone = true;
		props.clear();
		propsByTypes.clear();
		for (Iterator<?> i = elem.elementIterator(); i.hasNext();) {
			Element childElem = (Element) i.next();
			P property = buildProperty(childElem);
			// buildProperty may return null to skip a child element.
			if (property != null) {				
				props.add(property);			
			}
		}
		
		// Groups properties by type in element order: for p1:A, p2:B, p3:A the result is A→[p1,p3]
		// and B→[p2].
		for (P prop : props) {
			IPropertyType type = prop.getPropertyType();
			List<P> typeProps = propsByTypes.get(type);
			if (typeProps == null) {
				propsByTypes.put(type, typeProps = newArrayList());
			}
			typeProps.add(prop);
			PropertyTypesCollector.INSTANCE.registerProperty(prop, this);
		}
		
	}

	protected abstract P buildProperty(Element element);

	@Override
	public final List<P> getProperties() {
		checkState(initDone);
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<P>(props);
	}
	
	@Override
	public final List<P> getProperties(IPropertyType type) {
		checkState(initDone);
		final List<P> typeProps = propsByTypes.get(type);
		// Unknown or absent types give an empty list. Otherwise the result is a read-only view of
		// the stored list, not a copy.
		return typeProps != null 
			? Collections.unmodifiableList(typeProps)
			: Collections.<P>emptyList();
	}
	
	@Override
	public Collection<S> getAllSubPluginTypes() {
		// Computed on the first call and cached. Sub types added afterwards do not appear in later
		// results.
		if (fAllSubUnitTypes == null) {
			fAllSubUnitTypes = Sets.newHashSet();
			fillAllSubUnitTypes(fAllSubUnitTypes, this);
			fAllSubUnitTypes = Collections.unmodifiableCollection(fAllSubUnitTypes);
		}
		return fAllSubUnitTypes;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void fillAllSubUnitTypes(Collection allSubUnitTypes, IPluginPropertyHolder<?, ?, ?> propertyHolderType) {
		for (Iterator itSubUnitTypes = propertyHolderType.getSubPluginTypes().iterator(); itSubUnitTypes.hasNext();) {
			ISubPluginType subUnitType = (ISubPluginType)itSubUnitTypes.next();
			// Skipping types already collected stops the recursion on cycles. With A→B and B→A,
			// starting at A adds B and then A, and then stops at B. This holder can appear in its
			// own result when it sits on such a cycle.
			if (allSubUnitTypes.contains(subUnitType)) continue;
			allSubUnitTypes.add(subUnitType);
			fillAllSubUnitTypes(allSubUnitTypes, subUnitType);
		}
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public final IUnitProject getUnitProject() {
		// Requires the top plugin type to be an AbstractTopPluginType, or the cast throws
		// ClassCastException.
		return ((AbstractTopPluginType) getTopPluginType()).doGetProject();
	}
}
