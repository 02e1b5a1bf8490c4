/*
 * Indexes plugin properties by property type in one shared instance, keeping three parallel maps
 * from each type to its holders, its holders' qualified names and its properties. Package code
 * fills the index one property at a time through registerProperty and clears a holder's entries
 * through unregisterPropertyHolder, while other code reads through the three public getters. Every
 * method synchronizes on the single instance, so map updates and reads never interleave, and the
 * getters hand out copies, never the live sets.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginProperty.IPropertyType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

@SuppressWarnings("rawtypes")
public final class PropertyTypesCollector {

	/**
	 * Created once in the static block; the private constructor keeps any other instance from
	 * being made.
	 */
	public static final PropertyTypesCollector INSTANCE;
	/**
	 * Each value is a HashSet, so registering the same holder twice under one type stores it once,
	 * as judged by its equals and hashCode.
	 */
	private final Map<IPropertyType, Collection<IPluginPropertyHolder<?, ?, ?>>> holdersByType = Maps.newHashMap();
	/**
	 * Names are kept apart from holders, so two distinct holder objects with the same qualified
	 * name count as one entry here but two in holdersByType.
	 */
	private final Map<IPropertyType, Collection<String>> holderQualifiedNamesByType = Maps.newHashMap();
	/**
	 * Collects every property registered under a type, whichever holder it came from.
	 */
	private final Map<IPropertyType, Collection<IPluginProperty<?>>> propertysByType = Maps.newHashMap();

	static {
		INSTANCE = new PropertyTypesCollector();
	}
	
	private PropertyTypesCollector() {
		super();
	}

	/**
	 * Files the property, its holder and the holder's name under the property's type, creating
	 * each set on first use of that type. For example, registering properties a and b of one type
	 * from holder H leaves one holder, one name and two properties under that type.
	 */
	synchronized void registerProperty(IPluginProperty<?> prop, IPluginPropertyHolder<?, ?, ?> propertyHolderType) {
		final String qualifiedName = propertyHolderType.getQualifiedName();
		final IPropertyType type = prop.getPropertyType();
		
		Collection<IPluginPropertyHolder<?, ?, ?>> holders = holdersByType.get(type);
		if ( holders == null ) {
			holders = Sets.newHashSet();
			holdersByType.put(type, holders);
		}
		holders.add(propertyHolderType);
		
		Collection<String> holderQualifiedNames = holderQualifiedNamesByType.get(type);
		if ( holderQualifiedNames == null ) {
			holderQualifiedNames = Sets.newHashSet();
			holderQualifiedNamesByType.put(type, holderQualifiedNames);
		}
		holderQualifiedNames.add(qualifiedName);
		
		Collection<IPluginProperty<?>> properties = propertysByType.get(type);
		if ( properties == null ) {
			properties = Sets.newHashSet();
			propertysByType.put(type, properties);
		}
		properties.add(prop);
	}

	/**
	 * Walks the holder's current properties, so only types those properties report are cleaned.
	 * Emptied sets stay in the maps, and the getters then return an empty copy.
	 */
	synchronized void unregisterPropertyHolder(IPluginPropertyHolder<? extends IPluginProperty<?>, ?, ?> propertyHolderType) {
		// The name is read once and removed from the name set of each type that any of the
		// holder's properties reports.
		final String qualifiedName = propertyHolderType.getQualifiedName();
		for ( IPluginProperty<?> prop : propertyHolderType.getProperties() ) {
			final IPropertyType type = prop.getPropertyType();
			
			final Collection<IPluginPropertyHolder<?, ?, ?>> holders = holdersByType.get(type);
			if ( holders != null ) {
				// Only this holder is removed; other holders registered under the same type stay.
				holders.remove(propertyHolderType);
			}
			
			final Collection<String> holderQualifiedNames = holderQualifiedNamesByType.get(type);
			if ( holderQualifiedNames != null ) {
				holderQualifiedNames.remove(qualifiedName);
			}
			
			final Collection<IPluginProperty<?>> properties = propertysByType.get(type);
			if ( properties != null ) {
				properties.remove(prop);
			}
		}
	}

	public synchronized Collection<IPluginPropertyHolder<? extends IPluginProperty<?>, ?, ?>> getPropertyHolderByType(
			IPropertyType type) {
		// A null type fails at once with NullPointerException instead of reaching the map.
		Preconditions.checkNotNull(type);
		// The double cast through Collection<?> only changes the generic view of the stored set;
		// no element is converted.
		final Collection<IPluginPropertyHolder<? extends IPluginProperty<?>, ?, ?>> holders = (Collection<IPluginPropertyHolder<? extends IPluginProperty<?>, ?, ?>>) (Collection<?>) holdersByType.get(type);
		if ( holders == null ) {
			// A type never registered gives an immutable empty set, not null.
			return Collections.emptySet();
		}
		// Read-only snapshot copied under the lock, so later register or unregister calls do
		// not change it.
		return Collections.unmodifiableCollection(Sets.newHashSet(holders));
	}

	public synchronized Collection<String> getPropertyHolderQualifiedNamesByType(IPropertyType type) {
		Preconditions.checkNotNull(type);
		final Collection<String> holderQualifiedNames = holderQualifiedNamesByType.get(type);
		if ( holderQualifiedNames == null ) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableCollection(Sets.newHashSet(holderQualifiedNames));
	}

	public synchronized Collection<IPluginProperty<?>> getPropertiesByType(IPropertyType type) {
		Preconditions.checkNotNull(type);
		final Collection<IPluginProperty<?>> properties = propertysByType.get(type);
		if ( properties == null ) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableCollection(Sets.newHashSet(properties));
	}

}
