package com.cyderex.commons.mf.ui.editors;

import java.util.List;

import org.eclipse.swt.graphics.Image;

import com.cyderex.commons.mf.IMFElement;

/** Text, image and child order of a model element in a tree. */
public interface IMFTreeNodePresentation {

	String getText(IMFElement modelElem);

	Image getImage(IMFElement modelElem);

	/** The children as they are shown (order, grouping). */
	List<?> processModelChildren(List<?> children);
}
