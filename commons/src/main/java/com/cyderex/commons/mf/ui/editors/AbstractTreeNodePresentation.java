package com.cyderex.commons.mf.ui.editors;

import java.util.List;

import org.eclipse.swt.graphics.Image;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;

/** A tree presentation showing the element's name, no image, children in model order. */
public abstract class AbstractTreeNodePresentation implements IMFTreeNodePresentation {

	public String getText(IMFElement modelElem) {
		String name = modelElem.valueOf("@name");
		return name.length() > 0 ? name : modelElem.getQualifiedName();
	}

	public Image getImage(IMFElement modelElem) {
		return MFImages.BLANK.get();
	}

	public List<?> processModelChildren(List<?> children) {
		return children;
	}
}
