package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * A node of a compared model: an element and the properties compared on it.
 */
public interface IMFBaseComparator {

	IMFElement getElement();

	IProject getProject();

	IMFCompareManager getCompareManager();

	List<IPropertyDescriptor> getPropertyDescriptors();

	boolean hasPropertyDescriptors();
}
