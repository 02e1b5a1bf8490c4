package com.cyderex.ide.styles.internal.editors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders a resource tree: folders before files, then by label, case-insensitively.
 */
public final class ResourceTreeComparator extends ViewerComparator {

	public ResourceTreeComparator() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public int category(Object element) {
		return element instanceof IContainer ? 0 : 1;
	}
}
