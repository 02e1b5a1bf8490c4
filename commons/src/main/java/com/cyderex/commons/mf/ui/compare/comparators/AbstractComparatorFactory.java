/*
 * Builds compare nodes by reflection. When the map is given, the constructor taking the compare
 * manager is looked up once for each registered node class. createComparator then picks a
 * constructor for an element's public type: the project hook first, then an exact entry, then the
 * first registered supertype. It instantiates that constructor, or falls back to MFIdComparator,
 * and sets the element and project on the new node.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Makes the node of an element from the node class registered for its public type (or a
 * supertype of it); elements of unregistered kinds get an {@link MFIdComparator}.
 */
public abstract class AbstractComparatorFactory implements IMFComparatorFactory {

	private final IMFCompareManager compareManager;

	/**
	 * Stays empty when the one-argument constructor is used, so every element then gets the hook's
	 * node or an MFIdComparator.
	 */
	private Map<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> constructors = new HashMap<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>>();

	protected AbstractComparatorFactory(IMFCompareManager compareManager,
			Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> comparatorsByTypes) {
		this.compareManager = compareManager;
		this.constructors = createConstructors(comparatorsByTypes);
	}

	protected AbstractComparatorFactory(IMFCompareManager compareManager) {
		this.compareManager = compareManager;
	}

	public IMFCompareManager getCompareManager() {
		return compareManager;
	}

	/** The constructors (taking the compare manager) of the node classes, by public type. */
	protected Map<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> createConstructors(
			Map<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> comparatorsByTypes) {
		Map<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> result = new HashMap<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>>();
		for (Map.Entry<Class<? extends IMFElement>, Class<? extends IMFStructureComparator>> e : comparatorsByTypes.entrySet()) {
			try {
				result.put(e.getKey(), findConstructor(e.getValue()));
			} catch (NoSuchMethodException ex) {
				Logs.logError(ex);
			}
		}
		return result;
	}

	/** A constructor chosen for publicType in project before the registered ones; none by default. */
	protected Constructor<? extends IMFStructureComparator> getComparatorConstructor(Class<? extends IMFElement> publicType,
			IProject project) {
		return null;
	}

	private static Constructor<? extends IMFStructureComparator> findConstructor(Class<? extends IMFStructureComparator> c)
			throws NoSuchMethodException {
		for (Constructor<?> ctor : c.getDeclaredConstructors()) {
			Class<?>[] p = ctor.getParameterTypes();
			// isAssignableFrom accepts a parameter of type IMFCompareManager or any supertype of
			// it, such as Object; the first such declared constructor found is taken.
			if (p.length == 1 && p[0].isAssignableFrom(IMFCompareManager.class)) {
				// This lets newInstance call constructors that are not public.
				ctor.setAccessible(true);
				@SuppressWarnings("unchecked")
				Constructor<? extends IMFStructureComparator> result = (Constructor<? extends IMFStructureComparator>) ctor;
				return result;
			}
		}
		throw new NoSuchMethodException(c.getName() + "(IMFCompareManager)");
	}

	@Override
	public IMFStructureComparator createComparator(IMFElement element, IProject project) {
		Constructor<? extends IMFStructureComparator> ctor = getComparatorConstructor(element.getPublicType(), project);
		if (ctor == null) {
			ctor = constructors.get(element.getPublicType());
		}
		if (ctor == null) {
			// This is reached only when no exact entry exists. Iteration order of the HashMap is
			// unspecified, so if several registered supertypes match, which one is used is not
			// fixed.
			for (Map.Entry<Class<? extends IMFElement>, Constructor<? extends IMFStructureComparator>> e : constructors.entrySet()) {
				if (e.getKey().isAssignableFrom(element.getPublicType())) {
					ctor = e.getValue();
					break;
				}
			}
		}
		IMFStructureComparator node;
		try {
			// Node classes are built with the manager alone; element and project are set
			// afterwards.
			node = ctor != null ? ctor.newInstance(compareManager) : new MFIdComparator(compareManager);
		} catch (ReflectiveOperationException e) {
			// A failing or inaccessible constructor is logged and replaced, so node is never null
			// when setElement is called.
			Logs.logError(e);
			node = new MFIdComparator(compareManager);
		}
		node.setElement(element, project);
		return node;
	}
}
