package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.IMFElement;

import java.util.Comparator;

import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders the children of a tree node: by kind, then by label.
 */
public interface IMFTreeChildrenComparator extends Comparator<IMFElement> {

	ViewerComparator asViewerComparator();
}
