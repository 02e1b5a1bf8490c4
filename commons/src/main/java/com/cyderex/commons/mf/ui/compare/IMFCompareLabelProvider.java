/*
 * Gives the images and texts a compare shows for elements, for element types and for id references
 * resolved in a root element, each in the context of a project.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the elements shown by a compare.
 */
public interface IMFCompareLabelProvider<E extends IMFElement> {

	Image getImage(E element, IProject project);

	String getText(E element, IProject project);

	String getTextByIdRef(IMFRootElement rootElement, String idRef, IProject project);

	String getGenericText(Class<? extends IMFElement> publicType);

	String getIdRefsValueAsText(IMFRootElement rootElem, String value, IProject project);
}
