/*
 * Base for the table configurators of the generic properties dialog: a subclass supplies only its
 * column properties, while the viewer, comparator and colours get defaults it may override.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.IItem;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/** Configurator with a table, columns computed once, content order and default colours. */
public abstract class AbstractGenericPropertiesDialogConfigurator<T extends IItem, P extends IGenericPropertiesDialogConfigurator.AbstractColumnProperty<T>>
		implements IGenericPropertiesDialogConfigurator<T, P> {

	private P[] columnProperties;

	protected abstract P[] computeColumnProperties();

	@Override
	public final P[] getColumnProperties() {
		// Computed on the first call and cached for the instance's life. A null result is not
		// cached, so computeColumnProperties runs again on the next call.
		if (columnProperties == null) {
			columnProperties = computeColumnProperties();
		}
		return columnProperties;
	}

	@Override
	public ColumnViewer createViewer(Composite parent) {
		return new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
	}

	@Override
	public ViewerComparator getComparator() {
		// Null leaves the rows in the content's own order.
		return null;
	}

	@Override
	public Color getForegroundColor(Object element) {
		return null;
	}

	@Override
	public Color getBackgroundColor(Object element) {
		return null;
	}
}
