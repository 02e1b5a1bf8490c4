package com.cyderex.commons.mf.ui.viewers;

import java.util.Comparator;

import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders the children of a tree node: by kind, then by label (other objects, e.g. strings or
 * projects, by their text ignoring case).
 */
public interface IMFTreeChildrenComparator extends Comparator<Object> {

	ViewerComparator asViewerComparator();
}
