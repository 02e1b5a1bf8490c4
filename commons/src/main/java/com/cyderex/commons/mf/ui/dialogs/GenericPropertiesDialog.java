/*
 * Edits item properties in a table or tree built from a configurator. Each time the dialog area is
 * created, the given content is copied, and the viewer shows the children of the copy's root. Each
 * column property gets a label provider and an editing support. These route reads, edit checks and
 * writes through the configurator to the copy. OK first applies any open cell editor and then
 * exposes the copy as the result. Cancel clears the result. The original content is never edited
 * by the dialog.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogConfigurator.AbstractColumnProperty;
import com.cyderex.commons.mf.ui.dialogs.IGenericPropertiesDialogContent.IItem;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Dialog editing the properties of items in a table or tree: the configurator gives the viewer, the
 * columns and the editing, the content the items (the children of the root are the rows). The dialog
 * works on a copy of the content; {@link #getResultContent()} gives it after OK.
 */
public class GenericPropertiesDialog<T extends IItem, P extends AbstractColumnProperty<T>> extends Dialog {

	private final IGenericPropertiesDialogConfigurator<T, P> configurator;
	private final IGenericPropertiesDialogContent<T> originalContent;
	/**
	 * Stays null until createDialogArea makes the copy, and stays null when no content was given.
	 */
	private IGenericPropertiesDialogContent<T> content;
	/**
	 * Set only by okPressed, to the edited copy, and cleared by cancelPressed.
	 */
	private IGenericPropertiesDialogContent<T> resultContent;
	private ColumnViewer viewer;
	private String title;

	public GenericPropertiesDialog(Shell parentShell, IGenericPropertiesDialogConfigurator<T, P> configurator, IGenericPropertiesDialogContent<T> content) {
		super(parentShell);
		this.configurator = configurator;
		this.originalContent = content;
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/** The title of the shell (may be set before the dialog opens). */
	public void setTitle(String title) {
		this.title = title;
		// Before open the title is only stored and configureShell applies it. Once the shell is
		// disposed, the call just updates the field.
		if (getShell() != null && !getShell().isDisposed()) {
			getShell().setText(title != null ? title : "");
		}
	}

	public final IGenericPropertiesDialogConfigurator<T, P> getConfigurator() {
		return configurator;
	}

	/** The content edited (a copy of the given one while the dialog is open). */
	public final IGenericPropertiesDialogContent<T> getContent() {
		// Before the dialog area exists this returns the caller's object; afterwards it returns
		// the copy being edited.
		return content != null ? content : originalContent;
	}

	/** The edited content after OK (null before, after cancel or without content). */
	public final IGenericPropertiesDialogContent<T> getResultContent() {
		return resultContent;
	}

	/** Whether the edited content differs from the given one. */
	public boolean isChanged() {
		// False before the area is created, because content is still null. With DefaultItem
		// content this becomes a deepEquals of the two trees.
		return content != null && content.isChanged(originalContent);
	}

	public final ColumnViewer getViewer() {
		return viewer;
	}

	/** Refreshes the rows (sorting, colours and values included). */
	public void refreshViewer() {
		// Guards calls made before the area exists or after the dialog has closed.
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}

	/** A panel above the viewer (null: none). */
	protected Composite createHeaderPanel(Composite parent) {
		// Subclasses return a panel here. Unless they set layout data on it, it is given the full
		// width.
		return null;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (title != null) {
			newShell.setText(title);
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 1;
		// A fresh copy is made on each creation, so edits touch only the copy until a caller takes
		// getResultContent.
		content = originalContent != null ? originalContent.copy() : null;
		Composite header = createHeaderPanel(area);
		if (header != null && header.getLayoutData() == null) {
			header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		// The viewer must exist before any column is made. PropertyEditingSupport passes it to its
		// superclass, and createColumn throws unless it is a TableViewer or TreeViewer.
		viewer = configurator.createViewer(area);
		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.setContentProvider(new ItemContentProvider());
		// Lets cells show the tooltips that ColumnLabelProvider supplies.
		ColumnViewerToolTipSupport.enableFor(viewer);
		// The preferred column widths are summed for the width hint below. Widths 120 and 80 give
		// 200 + 20 = 220, raised to the 300 minimum; three columns of 150 give 470.
		int width = 0;
		for (P property : configurator.getColumnProperties()) {
			ViewerColumn column = createColumn(property);
			column.setLabelProvider(new PropertyLabelProvider(property));
			column.setEditingSupport(new PropertyEditingSupport(property));
			width += property.getPreferredWidth();
		}
		// Headers and grid lines are switched on for either control type. The size hints then take
		// the summed width and a fixed height of 300.
		if (viewer.getControl() instanceof Table) {
			((Table) viewer.getControl()).setHeaderVisible(true);
			((Table) viewer.getControl()).setLinesVisible(true);
		} else if (viewer.getControl() instanceof Tree) {
			((Tree) viewer.getControl()).setHeaderVisible(true);
			((Tree) viewer.getControl()).setLinesVisible(true);
		}
		((GridData) viewer.getControl().getLayoutData()).widthHint = Math.max(width + 20, 300);
		((GridData) viewer.getControl().getLayoutData()).heightHint = 300;
		// The comparator is set before the input so the first fill is already sorted; null keeps
		// content order.
		viewer.setComparator(configurator.getComparator());
		// The root is the input but is not itself a row, because getElements returns its children.
		viewer.setInput(content != null ? content.getRoot() : null);
		return area;
	}

	private ViewerColumn createColumn(P property) {
		if (viewer instanceof TableViewer) {
			TableViewerColumn column = new TableViewerColumn((TableViewer) viewer, SWT.NONE);
			TableColumn c = column.getColumn();
			c.setText(property.getTitle() != null ? property.getTitle() : "");
			c.setWidth(property.getPreferredWidth());
			c.setResizable(true);
			return column;
		}
		if (viewer instanceof TreeViewer) {
			TreeViewerColumn column = new TreeViewerColumn((TreeViewer) viewer, SWT.NONE);
			TreeColumn c = column.getColumn();
			c.setText(property.getTitle() != null ? property.getTitle() : "");
			c.setWidth(property.getPreferredWidth());
			c.setResizable(true);
			return column;
		}
		throw new IllegalStateException("The viewer must be a TableViewer or a TreeViewer: " + viewer);
	}

	@Override
	protected void okPressed() {
		// An open cell editor holds a value not yet passed to setValue. Applying it first puts the
		// last edit into the content before it becomes the result.
		if (viewer != null && viewer.isCellEditorActive()) {
			viewer.applyEditorValue();
		}
		// The result is the edited copy itself, not a further copy.
		resultContent = content;
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		resultContent = null;
		super.cancelPressed();
	}

	@SuppressWarnings("unchecked")
	private T item(Object element) {
		return (T) element;
	}

	private boolean canModifyItem(Object element, P property) {
		// A cell is editable only if the element is an item, is not marked unmodifiable, and the
		// configurator allows that property.
		return element instanceof IItem && !((IItem) element).isUnmodifiable() && configurator.canModify(item(element), property);
	}

	private final class ItemContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof IItem) {
				// In a TableViewer only the root gives children, so rows stay flat even when items
				// have their own children.
				if (viewer instanceof TableViewer && !((IItem) parentElement).isRoot()) {
					return new Object[0];
				}
				return ((IItem) parentElement).getChildren();
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof IItem ? ((IItem) element).getParent() : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full children array just to test whether it is empty.
			return getChildren(element).length > 0;
		}
	}

	private final class PropertyLabelProvider extends ColumnLabelProvider {
		private final P property;

		PropertyLabelProvider(P property) {
			this.property = property;
		}

		@Override
		public String getText(Object element) {
			// The editability flag is passed so a property can render read-only cells differently.
			// A null text becomes empty.
			String text = element instanceof IItem ? property.getText(item(element), canModifyItem(element, property)) : null;
			return text != null ? text : "";
		}

		@Override
		public Image getImage(Object element) {
			return element instanceof IItem ? property.getImage(item(element), canModifyItem(element, property)) : null;
		}

		@Override
		public Color getForeground(Object element) {
			// Colours come from the configurator for every element, whatever the column.
			return configurator.getForegroundColor(element);
		}

		@Override
		public Color getBackground(Object element) {
			return configurator.getBackgroundColor(element);
		}
	}

	private final class PropertyEditingSupport extends EditingSupport {
		private final P property;
		/**
		 * Keyed by property id. Since each instance serves one property, the map holds at most one
		 * editor, created on first use and then reused.
		 */
		private final Map<Object, CellEditor> editors = new HashMap<Object, CellEditor>();

		PropertyEditingSupport(P property) {
			super(viewer);
			this.property = property;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			CellEditor editor = editors.get(property.getId());
			// containsKey also caches a null editor, so createEditor is not called again for a
			// column that returned none.
			if (editor == null && !editors.containsKey(property.getId())) {
				editor = property.createEditor(viewer);
				editors.put(property.getId(), editor);
			}
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			// A cell needs both the modify permission and a cell editor to be edited.
			return canModifyItem(element, property) && getCellEditor(element) != null;
		}

		@Override
		protected Object getValue(Object element) {
			return configurator.getValueToModify(item(element), property);
		}

		@Override
		protected void setValue(Object element, Object value) {
			// Refreshes only when the configurator reports a change. The refresh reapplies sorting
			// and colours to every row.
			if (configurator.modify(item(element), property, value)) {
				viewer.refresh();
			}
		}
	}
}
