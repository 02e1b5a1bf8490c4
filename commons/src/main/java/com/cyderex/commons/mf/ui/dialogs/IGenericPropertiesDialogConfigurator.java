package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.IItem;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/** The viewer, the columns and the editing of a {@link GenericPropertiesDialog}. */
public interface IGenericPropertiesDialogConfigurator<T extends IItem, P extends IGenericPropertiesDialogConfigurator.AbstractColumnProperty<T>> {

	/** A column: id, title, preferred width in pixels, its cell editor, text and image. */
	abstract class AbstractColumnProperty<T> {
		private final String id;
		private final String title;
		private final int preferredWidth;

		protected AbstractColumnProperty(String id, String title, int preferredWidth) {
			this.id = id;
			this.title = title;
			this.preferredWidth = preferredWidth;
		}

		public final String getId() {
			return id;
		}

		public final String getTitle() {
			return title;
		}

		public final int getPreferredWidth() {
			return preferredWidth;
		}

		/** The cell editor of the column (null: not editable). */
		public abstract CellEditor createEditor(ColumnViewer viewer);

		public abstract String getText(T item, boolean canModify);

		public abstract Image getImage(T item, boolean canModify);

		@Override
		public String toString() {
			return id;
		}
	}

	/** A TableViewer or a TreeViewer. */
	ColumnViewer createViewer(Composite parent);

	P[] getColumnProperties();

	boolean canModify(T item, P property);

	Object getValueToModify(T item, P property);

	/** Sets the value; true when the item changed. */
	boolean modify(T item, P property, Object value);

	/** The sorter of the rows (null: content order). */
	ViewerComparator getComparator();

	Color getForegroundColor(Object element);

	Color getBackgroundColor(Object element);
}
