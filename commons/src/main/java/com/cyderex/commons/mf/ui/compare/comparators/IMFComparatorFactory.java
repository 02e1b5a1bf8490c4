package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IProject;

/**
 * Makes the compare node of an element.
 */
public interface IMFComparatorFactory {

	IMFStructureComparator createComparator(IMFElement element, IProject project);
}
