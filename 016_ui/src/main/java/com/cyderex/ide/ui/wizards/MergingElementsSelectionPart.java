/*
 * Shows the merging items of one element type in a four-column table: the importing element, a
 * promote checkbox, the existing element it merges into and a warning icon. Items are copied and
 * sorted, then given to a TableViewer. Its cell modifier writes promote flags and target names
 * back into the items and refreshes the viewer after each edit. The label provider asks that same
 * modifier whether a promote cell is editable, to choose an enabled or disabled checkbox image.
 * setInput may run before or after createControl, and createControl may run only once per
 * instance.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.MFAbstractButtonCellEditor;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTipFactory;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.ui.wizards.MergingItems.AbstractMergingItem;
import com.cyderex.ide.ui.wizards.WebToEnterpriseImportProjectWizardContext.PromotedMergingItem;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Row state lives in the merging items themselves; the part keeps only the sorted list, the viewer
 * and the header and message text.
 */
final class MergingElementsSelectionPart implements IMergingSelectionPart{
	
	/**
	 * MF properties for each column.
	 */
	public static enum Property {
		/**
		 * Declaration order is column order: ordinals index the table columns, the cell editor
		 * array and the label-provider columns, so reordering constants moves columns.
		 */
		ImportingElement,
		Promote,
		ExistingElements,
		AdvisorElements
	}

	/**
	 * Holds the enum names in ordinal order; the viewer passes these strings to the cell modifier,
	 * which compares them with Property.name().
	 */
	private static final String[] PROPERTY_NAMES = new String[Property.values().length];
	static {
		int i = 0;
		for (Property prop : Property.values()) {
			PROPERTY_NAMES[i] = prop.name();
			i++;
		}
	}

	private static final int TABLE_STYLE = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;
	/**
	 * Shared empty array, used as the combo's initial items and when the combo has no row.
	 */
	private static final String[] EMPTY_NAMES = new String[0];

	/**
	 * Read only while columns are built in fillTablePanel, so headers set after createControl do
	 * not reach the table.
	 */
	private final Map<Property, String> propertyLabels = Maps.newHashMap();

	private String message;
	/**
	 * When false, the Promote column gets width 0, no selection buttons are added and no promote
	 * cell is editable.
	 */
	private final boolean checkable;
	private final String publicTypeLabel;

	private _LabelProvider labelProvider;
	private TableViewer tableViewer;
	/**
	 * Makes column widths be set once, the first time the table has a non-zero size.
	 */
	private boolean columnsWidthInitialized;

	/**
	 * Stays null until setInput runs; isEmpty treats null as empty.
	 */
	private List<AbstractMergingItem> fInput;

	public MergingElementsSelectionPart(boolean checkable, 
			Class<? extends IMFElement> publicType) {

		this.checkable = checkable;
		// Checked before the label lookup so a null type fails here.
		Preconditions.checkNotNull(publicType);
		this.publicTypeLabel = WebMLElementLabelProvider.getGenericText(publicType);

		// An empty message means createControl builds no message panel; the advisor column gets a
		// blank header.
		setMessage(null);
		setHeader(Property.ImportingElement, publicTypeLabel);
		setHeader(Property.Promote, "Promote");
		setHeader(Property.ExistingElements, "Merge with");
		setHeader(Property.AdvisorElements, "");
	}
	
	@Override
	public void setWizardPage(MergingSelectionWizardPage mergingSelectionWizardPage) {
		// For a type label such as "Area", the title reads "Areas configuration".
		mergingSelectionWizardPage.setTitle(publicTypeLabel + "s configuration");
		if(checkable){
			mergingSelectionWizardPage.setMessage("Choose the " + publicTypeLabel + "s to promote into the Enterprise Project and " + 
					"optionally merge with existing ones.");
		}else{
			mergingSelectionWizardPage.setMessage("Configure how " + publicTypeLabel + "s are merged with existing ones.");
		}
	}
	
	/**
	 * The part is required whenever it holds at least one item.
	 */
	public boolean isRequired() {
		return !isEmpty();
	}
	
	public boolean isEmpty(){
		if(fInput != null && !fInput.isEmpty()){
			return false;
		}
		return true;
	}

	/**
	 * A null input becomes an empty set, and the copy lets sorting change only this part's list,
	 * never the caller's collection.
	 */
	public final void setInput(Collection<AbstractMergingItem> input) {
		if (input == null) {
			input = Sets.newHashSet();
		}
		this.fInput = Lists.newArrayList(input);
		// Rows appear in list order because ArrayContentProvider keeps array order, so this sort
		// by importing element fixes the row order.
		Collections.sort(this.fInput, new Comparator<AbstractMergingItem>() {
			@Override
			public int compare(AbstractMergingItem o1, AbstractMergingItem o2) {
				return WebMLTreeChildrenComparator.INSTANCE.compare(o1.importingElement, o2.importingElement);
			}
		});
		// Before createControl the list is only stored; fillTablePanel calls setInput again once
		// the viewer exists.
		if (tableViewer != null) {
			Preconditions.checkNotNull(fInput);
			tableViewer.setInput(fInput);
		}
	}

	public void setMessage(String message) {
		// Null becomes "", which createControl treats as no message.
		this.message = Strings.nullToEmpty(message);
	}

	public void setHeader(Property property, String header) {
		propertyLabels.put(property, Strings.nullToEmpty(header));
	}

	@Override
	public Control createControl(Composite parent) {
		// fillTablePanel assigns tableViewer, so a second call fails this check.
		Preconditions.checkState(tableViewer == null);

		// Area panel
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panel);
		GridLayoutFactory.swtDefaults()
				.numColumns(1).equalWidth(false).spacing(0, 10).applyTo(panel);

		// Message panel
		if (!Strings.isNullOrEmpty(message)) {
			// Built only when a message was set before createControl.
			Composite messagePanel = new Composite(panel, SWT.NONE);
			messagePanel.setFont(messagePanel.getParent().getFont());
			GridDataFactory.swtDefaults()
					.align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(messagePanel);
			GridLayoutFactory.swtDefaults()
					.numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(messagePanel);

			Label label = new Label(messagePanel, SWT.NONE);
			label.setFont(label.getParent().getFont());
			GridDataFactory.swtDefaults()
					.align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(label);
			label.setText(message);
		}

		// Table panel
		Composite tablePanel = new Composite(panel, SWT.NONE);
		tablePanel.setFont(tablePanel.getParent().getFont());
		GridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(tablePanel);
		GridLayoutFactory.swtDefaults()
				.numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(tablePanel);
		fillTablePanel(tablePanel);

		// Selection buttons
		if (checkable) {
			// The select and deselect buttons call selectAll with true or false.
			WebToEnterpriseImportProjectWizard.addSelectionButtons(panel, new Function<Boolean, Boolean>() {

				@Override
				public Boolean apply(Boolean input) {
					selectAll(input);
					return input;
				}

			});
		}

		return panel;
	}

	@Override
	public void setVisible(boolean visible) {
		// Requires createControl to have run, because tableViewer is read directly.
		Table table = tableViewer.getTable();
		if (null == table || table.isDisposed()) {
			return;
		}
		updateColumnsWidth();
		table.setFocus();
	}

	private void updateColumnsWidth() {
		if (columnsWidthInitialized) {
			return;
		}
		Table table = tableViewer.getTable();
		Point dim = table.getSize();
		// Before layout the table size is 0, so nothing is set and the flag stays false, letting a
		// later call retry.
		if (dim.x > 0 && dim.y > 0) {
			final int scrollBarsDim = 28;
			TableColumn[] columns = table.getColumns();
			columns[Property.ImportingElement.ordinal()].setWidth(200);
			// Promote is not resizable, so width 0 keeps it hidden in a non-checkable table.
			columns[Property.Promote.ordinal()].setWidth(checkable ? 90 : 0);
			columns[Property.AdvisorElements.ordinal()].setWidth(20);
			// Existing elements take the remaining width: a 600-pixel checkable table gives 600 -
			// 200 - 90 - 20 - 28 = 262; a 300-pixel one gives a negative value, so the floor of 30
			// applies.
			columns[Property.ExistingElements.ordinal()].setWidth(Math.max(
					dim.x - 
					columns[Property.ImportingElement.ordinal()].getWidth() -
					columns[Property.Promote.ordinal()].getWidth() -
					columns[Property.AdvisorElements.ordinal()].getWidth() - 
					scrollBarsDim, 30));
			columnsWidthInitialized = true;
		}
	}

	private void fillTablePanel(Composite tablePanel) {

		// Create the table
		tableViewer = new TableViewer(tablePanel, TABLE_STYLE);
		Table table = tableViewer.getTable();
		GridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer.setColumnProperties(PROPERTY_NAMES);

		// Create the columns
		TableColumn[] columns = new TableColumn[Property.values().length];
		for (int i = 0; i < columns.length; i++) {
			// Inserting at index i keeps each column index equal to its Property ordinal.
			TableColumn col = new TableColumn(table, SWT.LEFT, i);
			Property property = Property.values()[i];
			col.setText(Strings.nullToEmpty(propertyLabels.get(property)));
			col.setResizable(property != Property.Promote);
			col.setMoveable(false);
		}

		// Covers the case where the shell shows after the page was made visible at size 0; once
		// widths are set, later calls return at once.
		table.getShell().addListener(SWT.Show, new Listener() {

			@Override
			public void handleEvent(Event event) {
				updateColumnsWidth();
			}

		});

		setVirtualToolTip(table);

		// Create the cell editors
		MFComboBoxCellEditor targetItemChooser = new MFComboBoxCellEditor(table, EMPTY_NAMES, SWT.READ_ONLY, true);
		targetItemChooser.setDynamicItemsProvider(new Function<Object, String[]>() {
			@Override
			public String[] apply(Object input) {
				AbstractMergingItem inputData = (AbstractMergingItem) input;
				return inputData != null ? inputData.availableNames : EMPTY_NAMES;
			}
		});
		// Editors match columns by position; the null first entry leaves the importing-element
		// column read-only.
		tableViewer.setCellEditors(new CellEditor[] {
				null,
				new CheckboxCellEditor(table),
			targetItemChooser
		});

		// Set cell modifier
		tableViewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				// Promote is editable only in a checkable table for items that are not
				// PromotedMergingItem, and the merge target only while the item is promoted; every
				// other column, and any exception, yields false.
				try {
					if (null == element) {
						return false;
					} else if (Property.Promote.name().equals(property)) {
						if (checkable && !(element instanceof PromotedMergingItem)) {
							// The table has checkboxes enabled and this element is not a forcibly promoted one
							return true;
						}
					} else if (Property.ExistingElements.name().equals(property)) {
						AbstractMergingItem inputData = (AbstractMergingItem) element;
						return inputData.isPromoted();
					}
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
				return false;
			}

			@Override
			public Object getValue(Object element, String property) {
				try {
					if (null == element) {
						return null;
					} else {
						AbstractMergingItem inputData = (AbstractMergingItem) element;
						if (Property.Promote.name().equals(property)) {
							return inputData.isPromoted();
						} else if (Property.ExistingElements.name().equals(property)) {
							// Gives the combo index of the current target: with names [A, B] and
							// target B the result is 1; a target not in the list gives indexOf -1,
							// clamped to 0.
							return Math.max(ArrayUtils.indexOf(inputData.availableNames, inputData.getTargetElementName()), 0);
						}
					}
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
				return null;
			}

			@Override
			public void modify(Object element, String property, Object value) {
				try {
					try {
						// modify receives the TableItem rather than the element, so the merging
						// item is read from its data.
						TableItem tableItem = (TableItem) element;
						AbstractMergingItem inputData = (AbstractMergingItem) tableItem.getData();
						if (Property.Promote.name().equals(property)) {
							// Rechecks editability, so a forced item or a non-checkable table
							// rejects the toggle and the error is logged.
							Preconditions.checkState(canModify(inputData, property));
							inputData.setPromoted((Boolean) value);
						} else {
							// Any property other than Promote is treated as a target choice, which
							// needs a promoted item.
							Preconditions.checkArgument(inputData.isPromoted(), "Cannot set a target element");
							// A combo value of -1, meaning no choice, is clamped to 0 and picks
							// the first available name.
							int index = Math.max((Integer) value, 0);
							inputData.setTargetElementName(inputData.availableNames[index]);
						}
					} finally {
						// Refresh runs in finally so the table redraws even when the update
						// throws; the outer catch then logs the error.
						tableViewer.refresh();
					}
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}

		});

		// The label provider needs the viewer, so it is created only now and then cached.
		tableViewer.setLabelProvider(getLabelProvider());
		tableViewer.setContentProvider(new ArrayContentProvider());
		// Re-applies the stored input now that the viewer exists; a null list becomes an empty
		// one.
		setInput(fInput);
	}

	private static final void setVirtualToolTip(Table table) {
		new VirtualToolTipFactory(new VirtualToolTipFactory.ToolTipProvider() {

			@Override
			public Object getSubject(Control ctrl, Point pt) {
				Table table = (Table) ctrl;
				// Converts the point to table coordinates and forces x to 0, so the hit test finds
				// the row whichever column the pointer is over.
				pt = table.toControl(0, pt.y);
				pt.x = 0;
				return table.getItem(pt);
			}

			@Override
			public String getToolTip(Object subject, Point pt) {
				TableItem tableItem = (TableItem) subject;
				if (null == tableItem || null == pt) {
					return null;
				}
				pt = tableItem.getParent().toControl(pt.x, pt.y);
				// A tooltip shows only while the pointer is inside that row's advisor column cell.
				if (!tableItem.getBounds(Property.AdvisorElements.ordinal()).contains(pt)) {
					return null;
				}
				AbstractMergingItem inputData = (AbstractMergingItem) tableItem.getData();
				// An empty warning becomes null, so no tooltip is shown.
				return Strings.emptyToNull(inputData.getWarningMessage());
			}

			@Override
			public Point getShellLocation(Point pt, Object subject) {
				// Places the tooltip 18 pixels below the pointer.
				return new Point(pt.x, pt.y + 18);
			}

		}).stopOnMove(true).apply(table);
	}

	private void selectAll(boolean select) {
		try {
			// An exception stops the loop at that item and is logged, but the refresh below still
			// runs.
			for (AbstractMergingItem inputData : fInput) {
				promote(inputData, select);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		tableViewer.refresh();
	}

	private static void promote(AbstractMergingItem inputData, boolean promote) {
		// A PromotedMergingItem always stays promoted: deselecting one that is already promoted
		// returns here, and any other case sets it to true.
		if (inputData.isPromoted() == promote) {
			return;
		} else if (inputData instanceof PromotedMergingItem) {
			inputData.setPromoted(true);
		} else {
			inputData.setPromoted(promote);
		}
	}

	/**
	 * Created on first use and cached, so every later call returns the same provider.
	 */
	private _LabelProvider getLabelProvider() {
		if (null == labelProvider) {
			labelProvider = createLabelProvider();
			Preconditions.checkNotNull(labelProvider);
		}
		return labelProvider;
	}

	protected _LabelProvider createLabelProvider() {
		return new _LabelProvider(tableViewer);
	}

	/**
	 * Supplies text, icons and colors per column, chosen by comparing the column index with
	 * Property ordinals.
	 */
	public static class _LabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
		private final TableViewer tableViewer;

		public _LabelProvider(TableViewer tableViewer) {
			super();
			this.tableViewer = tableViewer;
			Preconditions.checkNotNull(tableViewer);
		}

		@Override
		public final Image getImage(Object obj) {
			// Column 0 is the importing element, so the plain image is that element's icon.
			return getColumnImage(obj, 0);
		}

		@Override
		public Image getColumnImage(Object obj, int columnIndex) {
			AbstractMergingItem inputData = (AbstractMergingItem) obj;
			if (Property.ImportingElement.ordinal() == columnIndex) {
				return WebMLElementLabelProvider.INSTANCE.getImage(inputData.importingElement);

			} else if (Property.AdvisorElements.ordinal() == columnIndex) {
				if (!Strings.isNullOrEmpty(inputData.getWarningMessage())) {
					return CommonImage.WARNING.get();
				} else {
					return null;
				}
			} else if (Property.Promote.ordinal() == columnIndex) {
				// Uses the viewer's cell modifier, so it depends on fillTablePanel setting the
				// modifier before the label provider; non-editable promote cells get disabled
				// checkbox images.
				ICellModifier cellModifier = tableViewer.getCellModifier();
				boolean canBeModified = cellModifier.canModify(inputData, Property.Promote.name());
				if (inputData.isPromoted()) {
					if (canBeModified) {
						return MFImages.CHECKBOX_TRUE.get();
					} else {
						return MFImages.CHECKBOX_TRUE.getDisabled();
					}
				} else {
					if (canBeModified) {
						return MFImages.CHECKBOX_FALSE.get();
					} else {
						return MFImages.CHECKBOX_FALSE.getDisabled();
					}
				}
			}
			return null;
		}

		@Override
		public String getColumnText(Object obj, int columnIndex) {
			AbstractMergingItem inputData = (AbstractMergingItem) obj;
			if (Property.ImportingElement.ordinal() == columnIndex) {
				return WebMLElementLabelProvider.INSTANCE.getText(inputData.importingElement);

			} else if (Property.ExistingElements.ordinal() == columnIndex) {
				// An unpromoted row shows a blank target; a promoted row with no target shows
				// "(Keep separate)".
				if (inputData.isPromoted()) {
					String targetElementName = inputData.getTargetElementName();
					if (!Strings.isNullOrEmpty(targetElementName)) {
						return targetElementName;
					} else {
						return "(Keep separate)";
					}
				} else {
					return "";
				}
			}
			// Columns without text, such as Promote and the warning column, get null.
			return null;
		}

		@Override
		public Color getForeground(Object obj, int columnIndex) {
			AbstractMergingItem inputData = (AbstractMergingItem) obj;
			if (Property.ExistingElements.ordinal() == columnIndex) {
				if (inputData.isPromoted()) {
					String targetElementName = inputData.getTargetElementName();
					// Grays the "(Keep separate)" placeholder shown for promoted items without a
					// target.
					if (Strings.isNullOrEmpty(targetElementName)) {
						return ColorConstants.gray;
					}
				}
			}
			return null;
		}

		@Override
		public Color getBackground(Object obj, int columnIndex) {
			return null;
		}
	}

	/**
	 * A cell editor that shows an SWT check button, toggles it on mouse press and draws its own
	 * checkbox image over it.
	 */
	static final class _CheckboxCellEditor extends MFAbstractButtonCellEditor {
		public _CheckboxCellEditor(Composite parent) {
			super(parent);
		}

		@Override
		protected final int getButtonStyle() {
			return SWT.CHECK | SWT.CENTER;
		}

		@Override
		protected final Object doGetValue() {
			return getButton().getSelection();
		}

		@Override
		protected final void doSetValue(Object value) {
			// Only Boolean values are accepted, and the button must already exist.
			Preconditions.checkState(getButton() != null && value instanceof Boolean);
			getButton().setSelection((Boolean) value);
		}

		@Override
		protected final void buttonPressedByMouse() {
			// Reads the current state, marks the editor dirty, stores the opposite and then
			// signals that the press is finished.
			boolean selected = (Boolean) getValue();
			markDirty();
			doSetValue(!selected);
			fireButtonPressedFinished();
		}

		@Override
		protected final Control createControl(Composite parent) {
			Button btn = (Button) super.createControl(parent);
			btn.addPaintListener(createButtonPaintListener(btn));
			return btn;
		}

		protected PaintListener createButtonPaintListener(final Button btn) {
			return new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					if (btn == null || btn.isDisposed()) {
						return;
					}
					Point size = btn.getSize();
					// Fills an area 10 pixels larger than the button with its background to cover
					// the native drawing, then draws a dashed border 2 pixels smaller than the
					// button.
					Rectangle rect = new Rectangle(0, 0, size.x + 10, size.y + 10);
					gc.setBackground(btn.getBackground());
					gc.setForeground(btn.getBackground());
					gc.fillRectangle(rect);
					rect = new Rectangle(rect.x, rect.y, size.x - 2, size.y - 2);
					gc.setForeground(btn.getForeground());
					// Dash pattern of 2 pixels drawn, 2 pixels skipped.
					gc.setLineDash(new int[] {
							2,
							2
					});
					gc.drawRectangle(rect);
					// Picks the checked or unchecked image from the button's selection and draws
					// it at the top-left corner.
					Image img = btn.getSelection() ? MFImages.get(MFImages.Key.CHECKBOX_TRUE) : MFImages.CHECKBOX_FALSE
							.get();
					if (img != null) {
						gc.drawImage(img, rect.x, rect.y);
					}
				}
			};
		}
	}

	
			
}
