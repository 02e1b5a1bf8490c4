/*
 * Orders table rows by category before label. Local resources (100) come first, then the separator
 * row (200), then inherited resources (300), and any other data is logged and sorted last at 900.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import org.eclipse.jface.viewers.ViewerComparator;

final class ResourceModelTableComparator extends ViewerComparator {

	public ResourceModelTableComparator() {
		// Within one category, labels are compared case-insensitively.
		super(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public int category(Object element) {
		if (element instanceof DeclaredResourcesTablePart.SeparatorTableItem) {
			return 200;
		}

		// Any element that is not the separator is cast to ITableItem, so an element of another
		// type makes this cast throw.
		DeclaredResourcesTablePart.ITableItem<?> tableItem = (DeclaredResourcesTablePart.ITableItem<?>) element;
		Object data = tableItem.getData();
		if (data instanceof ResourceModel) {
			ResourceModel resourceModel = (ResourceModel) data;
			if (resourceModel.isInherited) {
				return 300;
			}
			return 100;
		}
		Logs.logError("Unexpected element " + element); //$NON-NLS-1$
		return 900;
	}
}
