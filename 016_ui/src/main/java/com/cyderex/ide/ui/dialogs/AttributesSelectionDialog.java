/*
 * Shows a checkable list of navigated attributes and lets the user reorder, import, delete and set
 * aggregates for them. The dialog keeps checked rows at the top and sorts the rest, using a
 * comparator whose mode is read from a shared preference key that the header toggle writes. When
 * an ExtraAttributesProvider is given, the table gains Aggregate and Delete columns edited through
 * cell editors, and an Import button opens a tree picker fed by that provider. The provider builds
 * its tree lazily from a master entity, caching children per node; updateTableInput resets it
 * after every reorder so the picker follows the current order.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.FontProvider;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.NavigationHelper.Aggregate;
import com.cyderex.ide.core.NavigationHelper.INavigatedAttributeInfo;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfo;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfoContainer;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class AttributesSelectionDialog extends CheckedListSelectionDialog<NavigatedAttributeInfo> {

	/**
	 * Declaration order must match the editors array and the column properties set in
	 * createDialogArea; name() is the cell-modifier property key and label is the header text.
	 */
	private enum PropertyColumn {
		ATTRIBUTES("Attribute"), AGGREGATE("Aggregate"), DELETE("");

		public final String label;

		private PropertyColumn(String label) {
			this.label = label;
		}
	}

	/**
	 * Preference key for the alphabetic toggle, written by updateTableInput and read by the toggle
	 * at creation and by internalComparator on every comparison.
	 */
	public static final String ALPHABETIC_ORDER_SELECTION_DIALOG = "ALPHABETIC_ORDER_SELECTION_DIALOG";

	private final ExtraAttributesProvider extraAttributesProvider;
	private final IDomainClass entityOfAttributesToDerive;
	/**
	 * The list given at construction, passed unchanged to the Derive handler; it is not the
	 * table's current input after imports or deletes.
	 */
	private final List<NavigatedAttributeInfo> dialogInput;
	private final NavigatedAttributeLabelProvider navigatedAttributeLabelProvider;
	/**
	 * Null when sorting is disabled; updateTableInput checks for that before touching it.
	 */
	private Button changeOrderBtn;

	public AttributesSelectionDialog(Shell parent, List<NavigatedAttributeInfo> dialogInput,
			ExtraAttributesProvider extraAttributesProvider, IDomainClass entityOfAttributesToDerive,
			boolean enableSorting) {
		super(parent, dialogInput, WebMLElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH + 6, enableSorting);
		this.dialogInput = dialogInput;
		this.extraAttributesProvider = extraAttributesProvider;
		this.entityOfAttributesToDerive = entityOfAttributesToDerive;
		// Shows the aggregate inside the first column only when there is no extra provider,
		// because only then is there no separate Aggregate column.
		navigatedAttributeLabelProvider = new NavigatedAttributeLabelProvider(this.extraAttributesProvider == null, enableSorting);
		super.setLabelProvider(navigatedAttributeLabelProvider);
	}

	/**
	 * Passes the provider straight to the superclass; sorting in updateTableInput still uses the
	 * comparator of the provider built in the constructor.
	 */
	@Deprecated
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		super.setLabelProvider(labelProvider);
	}

	/**
	 * Orders first by entity id string, then by position within the entity; for the same entity,
	 * indexes 2 and 5 give -3, so index 2 sorts first.
	 */
	public static final int compareNaturalNavigatedAttributeOrder(NavigatedAttributeInfo navAttr1, NavigatedAttributeInfo navAttr2) {
		String entityId1 = navAttr1.entityId;
		String entityId2 = navAttr2.entityId;

		if (entityId1.equals(entityId2) == false) {
			return entityId1.compareTo(entityId2);
		} else {
			return (navAttr1.index - navAttr2.index);
		}
	}

	/**
	 * Rebuilds the table order as checked rows first, then unchecked rows sorted by
	 * internalComparator, and restores the checks afterwards.
	 */
	private void updateTableInput() {
		if (changeOrderBtn != null) {
			boolean alphabeticOrder = changeOrderBtn.getSelection();
			// Stored before sorting, because internalComparator reads this preference on each
			// comparison rather than taking the mode as a parameter.
			WRUIPlugin.getDefault().getPreferenceStore().setValue(ALPHABETIC_ORDER_SELECTION_DIALOG, alphabeticOrder);
		}
		CheckboxTableViewer viewer = getViewer();
		List<NavigatedAttributeInfo> checkedElems = new ArrayList<NavigatedAttributeInfo>();
		for (Object obj : viewer.getCheckedElements()) {
			checkedElems.add((NavigatedAttributeInfo) obj);
		}
		List<NavigatedAttributeInfo> newElems = new ArrayList<NavigatedAttributeInfo>(checkedElems);
		List<NavigatedAttributeInfo> noCheckedElems = new ArrayList<NavigatedAttributeInfo>((List<NavigatedAttributeInfo>) viewer.getInput());

		// With sorting enabled, checked rows keep the order getCheckedElements returned; otherwise
		// they are sorted too.
		if (enableSorting == false) {
			try {
				Collections.sort(newElems, navigatedAttributeLabelProvider.internalComparator);
			} catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), MFPlugin.getDefault().getBundle());
			}
		}

		// Removing the checked rows from a full input copy leaves the unchecked ones; e.g. input
		// [A,B,C,D] with checks [C,A] and sorting enabled gives [C,A] followed by the sorted
		// [B,D].
		noCheckedElems.removeAll(newElems);

		try {
			Collections.sort(noCheckedElems, navigatedAttributeLabelProvider.internalComparator);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), MFPlugin.getDefault().getBundle());
		}

		newElems.addAll(noCheckedElems);
		setInputElements(newElems);

		// The saved checks are applied again to the new input so a reorder never changes which
		// rows are chosen.
		if (checkedElems.isEmpty() == false) {
			viewer.setCheckedElements(checkedElems.toArray());
		}
		if (extraAttributesProvider != null) {
			// Clears the import tree cache so its children are sorted again under the current
			// order.
			extraAttributesProvider.reset();
		}
		if (changeOrderBtn != null) {
			// The tooltip names the order a click would switch to, not the one shown now.
			if (changeOrderBtn.getSelection()) {
				changeOrderBtn.setToolTipText("Natural Order");
			} else {
				changeOrderBtn.setToolTipText("Alphabetic Order");
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control area = super.createDialogArea(parent);

		// Columns and cell editors are added only with an extra provider; without one the table
		// stays a single-column checked list.
		if (extraAttributesProvider != null) {
			CheckboxTableViewer viewer = getViewer();
			final Table table = viewer.getTable();
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			final TableColumn attributesTableColumn = new TableColumn(table, SWT.NONE);
			attributesTableColumn.setText(PropertyColumn.ATTRIBUTES.label);
			attributesTableColumn.setResizable(true);
			attributesTableColumn.setMoveable(false);
			attributesTableColumn.setWidth(convertWidthInCharsToPixels(SortAttributesSelectionDialog.PROPERTY_COLUMN_WIDTH[0]));
			final TableColumn aggregateTableColumn = new TableColumn(table, SWT.NONE);
			aggregateTableColumn.setText(PropertyColumn.AGGREGATE.label);
			aggregateTableColumn.setResizable(true);
			aggregateTableColumn.setMoveable(false);
			aggregateTableColumn.setWidth(convertWidthInCharsToPixels(32));
			TableColumn deleteTableColumn = new TableColumn(table, SWT.NONE);
			deleteTableColumn.setText(PropertyColumn.DELETE.label);
			deleteTableColumn.setResizable(true);
			deleteTableColumn.setMoveable(false);
			deleteTableColumn.setWidth(convertWidthInCharsToPixels(4));

			GridData gdOld = (GridData) table.getLayoutData();
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			// Widens the table to fit all three columns; the height hint is kept from the layout
			// data the superclass set.
			gd.widthHint = attributesTableColumn.getWidth() + aggregateTableColumn.getWidth() + deleteTableColumn.getWidth();
			gd.heightHint = gdOld.heightHint;
			table.setLayoutData(gd);

			CellEditor[] editors = new CellEditor[PropertyColumn.values().length];
			// Slot order follows PropertyColumn: attribute, aggregate, delete.
			editors[0] = null;// Attribute Field is not editable
			editors[1] = new MFComboBoxCellEditor(table, new String[0], SWT.READ_ONLY, true) {

				// Returns the row only when exactly one NavigatedAttributeInfo is selected;
				// otherwise null, which makes the combo fall back to an empty list.
				protected final NavigatedAttributeInfo getSelectedNavigatedAttributeInfo() {
					IStructuredSelection structuredSelection = (IStructuredSelection) viewer.getSelection();
					if (structuredSelection != null && structuredSelection.size() == 1) {
						Object obj = structuredSelection.getFirstElement();
						if ((obj instanceof NavigatedAttributeInfo) == false) {
							return null;
						}
						return (NavigatedAttributeInfo) obj;
					}
					return null;
				}

				private Aggregate[] getAvailableAggregates() {
					NavigatedAttributeInfo navAttr = getSelectedNavigatedAttributeInfo();
					if (navAttr != null) {
						return navAttr.availableAggregates;
					}
					return NavigationHelper.AGGREGATE_TYPE_NONE;// return default
																// empty array
				}

				// Items are rebuilt on every activation because each row has its own
				// availableAggregates; combo index i then matches availableAggregates[i], which
				// getValue and modify rely on.
				public void activate() {
					Aggregate[] availableAggregates = getAvailableAggregates();
					String[] items = new String[availableAggregates.length];
					for (int i = 0; i < availableAggregates.length; i++) {
						items[i] = availableAggregates[i].label;
					}
					setItems(items);
					super.activate();
				};
			};
			editors[2] = new CheckboxCellEditor(table);
			viewer.setColumnProperties(new String[] { PropertyColumn.ATTRIBUTES.name(), PropertyColumn.AGGREGATE.name(), PropertyColumn.DELETE.name() });
			viewer.setCellEditors(editors);
			viewer.setCellModifier(new ICellModifier() {

				public boolean canModify(Object element, String property) {
					if ((element instanceof NavigatedAttributeInfo) == false) {
						return false;
					}
					NavigatedAttributeInfo info = (NavigatedAttributeInfo) element;
					if (PropertyColumn.DELETE.name().equals(property)) {
						return canBeDelete(info);
					}
					// Aggregate editing is allowed only for rows that offer at least one
					// aggregate; Delete is allowed only for imported rows.
					if (PropertyColumn.AGGREGATE.name().equals(property) && info.availableAggregates != null && info.availableAggregates.length>0 ) {
						return true;
					}
					return false;
				}

				public Object getValue(Object element, String property) {
					if (element instanceof NavigatedAttributeInfo) {
						NavigatedAttributeInfo info = (NavigatedAttributeInfo) element;
						// Gives the combo an index into availableAggregates, using the default
						// aggregate when none is set; ArrayUtils.indexOf yields -1 if the
						// aggregate is not in the array.
						if (PropertyColumn.AGGREGATE.name().equals(property)) {
							Aggregate aggregate = info.getAggregate();
							if (aggregate == null) {
								aggregate = info.getDefaultAggregate();
							}
							return ArrayUtils.indexOf(info.availableAggregates, aggregate);
						}
						// The checkbox editor always starts checked, so any toggle reaches modify
						// as a delete request.
						if (PropertyColumn.DELETE.name().equals(property)) {
							return true;
						}
					}
					return "";
				}

				public void modify(Object element, String property, Object value) {
					// JFace passes the TableItem here rather than the model element, so the row
					// object is taken from its data.
					TableItem tableItem = (TableItem) element;
					Object data = tableItem.getData();
					if ((data instanceof NavigatedAttributeInfo) == false) {
						return;
					}
					NavigatedAttributeInfo info = (NavigatedAttributeInfo) data;
					if (PropertyColumn.DELETE.name().equals(property)) {
						if (canModify(info, property) == false) {
							return;
						}
						// The row is removed from a copy of the input and the copy set as new
						// input, leaving the viewer's current list untouched.
						List<NavigatedAttributeInfo> newInput = new ArrayList<NavigationHelper.NavigatedAttributeInfo>((List<NavigatedAttributeInfo>) viewer.getInput());
						newInput.remove(info);
						setInputElements(newInput);
					}
					else if (PropertyColumn.AGGREGATE.name().equals(property)) {
						try {
							Integer newIndex = (Integer) value;
							Aggregate aggregate;
							// An index outside the array, such as -1 when the combo has no choice,
							// falls back to the default aggregate.
							if (newIndex >= 0 && newIndex < (info.availableAggregates).length) {
								aggregate = info.availableAggregates[newIndex];
							} else {
								aggregate = info.getDefaultAggregate();
							}
							info.setAggregate(aggregate);
						} catch (Throwable exception) {
							Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
						}
					}
					// Refreshes the row so the Aggregate column and any first-column aggregate
					// text show the new value.
					viewer.refresh(data);
				}
			});
		}

		// Runs whether or not the columns were added: it applies the initial ordering and fills
		// the provider's roots through reset.
		updateTableInput();

		return area;
	}

	protected int computeTableStyle() {
		// Adds full-row selection so a click in any column selects the row, which the combo editor
		// reads through the viewer selection.
		return super.computeTableStyle() | SWT.FULL_SELECTION;
	}

	/**
	 * Puts the description label and the order toggle side by side in a two-column grid; without
	 * sorting the label spans both columns and no toggle is created.
	 */
	protected void fillHeaderComposite(Composite parent) {
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);
		Label label = DialogUtils.createLabel(parent, getDescription(), SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		if (enableSorting) {

			changeOrderBtn = DialogUtils.createToggleButton(parent, StringUtils.EMPTY);
			// Starts in the last stored state so the order persists between dialog openings.
			changeOrderBtn.setSelection(WRUIPlugin.getDefault().getPreferenceStore()
					.getBoolean(ALPHABETIC_ORDER_SELECTION_DIALOG));
			changeOrderBtn.setImage(MFImages.get(MFImages.Key.ALPHABETIC_SORT));
			changeOrderBtn.setLayoutData(new GridData());
			changeOrderBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					updateTableInput();
				}
			});
		} else {
			changeOrderBtn = null;
			gd.horizontalSpan = gl.numColumns;
		}
		label.setLayoutData(gd);
	}

	/**
	 * Adds Import only when a provider exists and Derive only when an entity to derive from was
	 * given.
	 */
	protected void addExtraButtons(Composite buttonComposite) {
		if (extraAttributesProvider != null) {
			Button importAttributeButton = DialogUtils.createButton(buttonComposite, "Import...");
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = SWT.BEGINNING;
			importAttributeButton.setLayoutData(gd);
			importAttributeButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					importAttribute();
				}
			});
			// Enabled through the provider's hasChildren on its root object.
			importAttributeButton.setEnabled(extraAttributesProvider.hasChildren(extraAttributesProvider.getRoot()));
		}
		if (entityOfAttributesToDerive != null) {
			Button deriveAttributeButton = DialogUtils.createButton(buttonComposite, "Derive...");
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = SWT.BEGINNING;
			deriveAttributeButton.setLayoutData(gd);
			deriveAttributeButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try {
						runDeriveAttributeButton(entityOfAttributesToDerive, dialogInput);
					} catch (Throwable exception) {
						Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
					}
				}
			});
			deriveAttributeButton.setEnabled(true);
		}
	}

	protected void runDeriveAttributeButton(IDomainClass entityOfAttributesToDerive, List<NavigatedAttributeInfo> dialogInput) {
		throw new RuntimeException("Unimplemented method");
	}

	/**
	 * Appends the picked copies to the end of the current input without sorting and checks them
	 * alongside the rows already checked; cancel or an empty pick changes nothing.
	 */
	private void importAttribute() {
		List<NavigatedAttributeInfo> navAttrs = getNavigatedAttribute(getShell(), extraAttributesProvider, true);
		if (navAttrs == null || navAttrs.isEmpty()) {
			return;
		}
		List<NavigatedAttributeInfo> newElems = new ArrayList<NavigatedAttributeInfo>(getInputElements());
		newElems.addAll(navAttrs);
		setInputElements(newElems);
		List<NavigatedAttributeInfo> newCheckedElements = new ArrayList<NavigatedAttributeInfo>(getCheckedElements());
		newCheckedElements.addAll(navAttrs);
		setCheckedElements(newCheckedElements);
	}

	/**
	 * Opens the tree picker over the provider's roots and returns the picked attributes, or null
	 * when there is no provider, the dialog is cancelled or nothing usable was picked.
	 */
	public static List<NavigatedAttributeInfo> getNavigatedAttribute(Shell shell, ExtraAttributesProvider extraAttributesProvider, boolean multiSelection) {
		if (extraAttributesProvider == null) {
			return null;
		}

		NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(shell, "Import Attribute",
				"Choose an attribute:", NavigatedTreeAttributeLabelProvider.INSTANCE, extraAttributesProvider,
				extraAttributesProvider.getRoot(), null, multiSelection);
		selDialog.setHelpContextId("com.cyderex.ide.ui.ImportAttributeSelectionDialog");
		selDialog.setWidthChars(100);
		selDialog.setAutoExpandLevel(false);
		selDialog.setEnableComparator(false);
		// OK is accepted only for a non-empty selection in which every item is a
		// NavigatedAttributeInfo, so container nodes cannot be picked alone.
		selDialog.setSelectionValidation(new Predicate() {
			public boolean evaluate(Object object) {
				if (object instanceof IStructuredSelection) {
					IStructuredSelection sSel = (IStructuredSelection) object;
					if (sSel != null && sSel.size() > 0) {
						for (Object obj : sSel.toArray()) {
							if ((obj instanceof NavigatedAttributeInfo) == false) {
								return false;
							}
						}
						return true;
					}
				}
				return false;
			}
		});
		if (selDialog.open() == Dialog.OK) {
			Object[] res = selDialog.getResult();
			if (res != null && res.length > 0) {
				List<NavigatedAttributeInfo> infoList = new ArrayList<NavigatedAttributeInfo>();
				for (Object obj : res) {
					if ((obj instanceof NavigatedAttributeInfo) == false) {
						continue;
					}
					NavigatedAttributeInfo navigatedAttributeInfo = (NavigatedAttributeInfo) obj;
					// Each pick is replaced by getCopy rather than returning the tree's own node.
					navigatedAttributeInfo = navigatedAttributeInfo.getCopy();
					infoList.add(navigatedAttributeInfo);
				}
				if (!infoList.isEmpty()) {
					return infoList;
				}
			}
		}
		return null;
	}

	/**
	 * Tree content for the import picker, where the roots list itself is the root object, compared
	 * by identity in getChildren and hasChildren.
	 */
	public static final class ExtraAttributesProvider implements ITreeContentProvider {

		/**
		 * Empty until reset is called; the constructor does not fill it.
		 */
		private final List<INavigatedAttributeInfo> roots = new ArrayList<INavigatedAttributeInfo>();
		/**
		 * Cache of computed children per parent node, cleared by reset and dispose.
		 */
		private final Map<Object, Object[]> childrenMap = new HashMap<Object, Object[]>();
		private final Comparator<INavigatedAttributeInfo> childrenComparator;
		private final IDomainClass masterEntity;
		private final boolean includeDerived;
		private final boolean filterOutNonBindableAttributes;
		private final boolean enabledImportExtraAttributes;
		private final boolean supportAggregates;

		public ExtraAttributesProvider(IDomainClass masterEntity, boolean includeDerived,
				boolean filterOutNonBindableAttributes, boolean enabledImportExtraAttributes, boolean enableSorting, boolean supportAggregates) {
			// Only the comparator of this temporary label provider is kept; its first argument is
			// the inverse of enabledImportExtraAttributes.
			this.childrenComparator = new NavigatedAttributeLabelProvider(!enabledImportExtraAttributes, enableSorting).internalComparator;
			this.masterEntity = masterEntity;
			this.includeDerived = includeDerived;
			this.enabledImportExtraAttributes = enabledImportExtraAttributes;
			this.filterOutNonBindableAttributes = filterOutNonBindableAttributes;
			this.supportAggregates = supportAggregates;
		}

		/**
		 * Rebuilds the top level from the master entity's attribute container and sorts it; the
		 * per-node cache is dropped so children are computed again.
		 */
		public void reset() {
			roots.clear();
			childrenMap.clear();
			List<INavigatedAttributeInfo> children = NavigatedAttributeInfo.getNavigatedAttributeInfoContainer(masterEntity,  includeDerived, enabledImportExtraAttributes, true,filterOutNonBindableAttributes).getChildren();
			roots.addAll(children);
			Collections.sort(roots, childrenComparator);
		}

		public Object getRoot() {
			return roots;
		}

		/**
		 * Computes children on first request and caches them per node; the root list returns its
		 * roots as an array, and any other element gives null.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement == getRoot()) {
				return roots.toArray();
			}
			if (parentElement instanceof INavigatedAttributeInfo) {
				INavigatedAttributeInfo n = (INavigatedAttributeInfo) parentElement;
				Object[] children = childrenMap.get(n);
				if (children == null) {
					List<INavigatedAttributeInfo> childrenList = Lists.newArrayList();
					Set<String> usedIds = Sets.newHashSet();	// Keep track of the ids already computed
					for (INavigatedAttributeInfo navigatedAttributeInfo : n.getChildren()) {
						// Remove duplicates
						String id = navigatedAttributeInfo.getId();
						// Keeps only the first child for each id; ids [a, b, a] give children [a,
						// b].
						if (usedIds.contains(id)) {
							continue;
						}
						
						// Skip multi-valued associations when aggregates are not supported
						if (!supportAggregates) {
							IMFElement element = navigatedAttributeInfo.getElement();
							// An association role whose maxCard is N is multi-valued, and without
							// aggregate support it is left out of the tree.
							if (element instanceof IAssociationRole && "N".equals(element.valueOf("@maxCard"))) {
								continue;
							}
						}
						childrenList.add(navigatedAttributeInfo);
						usedIds.add(id);
					}
					// Sorted after de-duplication, so the cached array is already in comparator
					// order.
					Collections.sort(childrenList, childrenComparator);	// Sort the list without duplications
					children = childrenList.toArray();
					childrenMap.put(n, children);
					return children;
				}
				return children;
			}
			return null;
		}

		public Object getParent(Object element) {
			// Top-level nodes report the roots list as parent so the tree can walk back to its
			// root.
			if (roots.contains(element)) {
				return getRoot();
			}
			if (element instanceof INavigatedAttributeInfo) {
				return ((INavigatedAttributeInfo) element).getParent();
			}
			return null;
		}

		/**
		 * Only the root and container nodes are expandable; NavigatedAttributeInfo leaves never
		 * show an expand arrow.
		 */
		public boolean hasChildren(Object element) {
			if (element == getRoot() || element instanceof NavigatedAttributeInfoContainer) {
				return true;
			}
			return false;
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
			childrenMap.clear();
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

	}

	/**
	 * Only imported rows may be removed from the table; null yields false.
	 */
	private static final boolean canBeDelete(NavigatedAttributeInfo navAttrInfo) {
		if (navAttrInfo != null && navAttrInfo.isImported()) {
			return true;
		}

		return false;
	}

	/**
	 * Label, icon and font source for the table rows, and owner of the comparator used to order
	 * both the table and the import tree.
	 */
	public static class NavigatedAttributeLabelProvider extends LabelProvider implements ITableLabelProvider, ITableFontProvider {

		private final boolean showAggregateFunctionInFirstColumn;
		final boolean enableSorting;

		public NavigatedAttributeLabelProvider(boolean showAggregateFunctionInFirstColumn, boolean enableSorting) {
			this.showAggregateFunctionInFirstColumn = showAggregateFunctionInFirstColumn;
			this.enableSorting = enableSorting;
		}

		/**
		 * Compares two NavigatedAttributeInfo rows by text, case-insensitively, when the
		 * alphabetic preference is on or sorting is off, and by natural order otherwise. For other
		 * node types, attributes come before non-attributes, then ties are broken by this
		 * provider's text, case-insensitively.
		 */
		public final Comparator<INavigatedAttributeInfo> internalComparator = new Comparator<INavigatedAttributeInfo>() {

			public int compare(INavigatedAttributeInfo navAttr1, INavigatedAttributeInfo navAttr2) {
				if ((navAttr1 instanceof NavigatedAttributeInfo) && (navAttr2 instanceof NavigatedAttributeInfo)) {
					NavigatedAttributeInfo navAttr1b = (NavigatedAttributeInfo) navAttr1;
					NavigatedAttributeInfo navAttr2b = (NavigatedAttributeInfo) navAttr2;
					// Read on every call, so toggling the preference changes the next sort without
					// rebuilding the comparator.
					boolean alphabeticOrder = WRUIPlugin.getDefault().getPreferenceStore()
							.getBoolean(ALPHABETIC_ORDER_SELECTION_DIALOG);

					if (alphabeticOrder || enableSorting == false) {
						return navAttr1b.text.compareToIgnoreCase(navAttr2b.text);
					} else {
						return compareNaturalNavigatedAttributeOrder(navAttr1b, navAttr2b);
					}

				} else {
					boolean isAttr1 = navAttr1.getElement() instanceof IAttribute;
					boolean isAttr2 = navAttr2.getElement() instanceof IAttribute;
					if (isAttr1 != isAttr2) {
						return isAttr1 ? -1 : 1;
					}
					return String.CASE_INSENSITIVE_ORDER.compare(getText(navAttr1), getText(navAttr2));
				}
			}

		};

		public Font getFont(Object element, int columnIndex) {
			if (!(element instanceof INavigatedAttributeInfo)) {
				return null;
			}
			if (columnIndex == 0) {
				INavigatedAttributeInfo n = (INavigatedAttributeInfo) element;
				// Imported rows are drawn italic in the first column to set them apart from the
				// entity's own attributes.
				if (n.isImported()) {
					return FontProvider.fromJFace(JFaceFont.DEFAULT_FONT).italic().get();
				}
			}
			return null;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return NavigatedTreeAttributeLabelProvider.INSTANCE.getImage(element);
			}

			// The delete icon appears only on rows that canBeDelete accepts, matching when the
			// Delete cell modifier allows editing.
			if (columnIndex == 2) {
				boolean canBeDeleted = canBeDelete((NavigatedAttributeInfo) element);
				if (canBeDeleted) {
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE);
				}
				return null;
			}

			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof INavigatedAttributeInfo)) {
				return null;
			}
			INavigatedAttributeInfo n = (INavigatedAttributeInfo) element;
			IWebMLElement elem = n.getElement();
			if (elem == null) {
				return null;
			}
			if (columnIndex == 0) {
				// When the first column must carry the aggregate, text T with an aggregate
				// labelled L is shown as L(T); without an aggregate it stays T.
				String text = WebMLElementLabelProvider.getIdRefsValueAsFullText(elem.getRootElement(), n.getId());
				if (showAggregateFunctionInFirstColumn && n instanceof NavigatedAttributeInfo) {
					NavigatedAttributeInfo info = (NavigatedAttributeInfo) n;
					Aggregate aggregate = info.getAggregate();
					if (aggregate != null) {
						text = new StringBuilder(String.valueOf(aggregate.label)).append('(').append(text).append(')').toString();
					}
				}
				return text;
			}
			// Column 1 shows the aggregate label, or an empty string when no aggregate is set.
			if (columnIndex == 1 && n instanceof NavigatedAttributeInfo) {
				NavigatedAttributeInfo info = (NavigatedAttributeInfo) n;
				Aggregate aggr = info.getAggregate();
				if (aggr == null) {
					return StringUtils.EMPTY;
				}
				return aggr.label;
			}
			return null;
		}

	}
	
	/**
	 * Shared singleton that labels tree nodes by delegating to WebMLElementLabelProvider for the
	 * model element each node wraps; the table's first column uses it for icons too.
	 */
	public static class NavigatedTreeAttributeLabelProvider extends LabelProvider {

		public static final NavigatedTreeAttributeLabelProvider INSTANCE = new NavigatedTreeAttributeLabelProvider();

		public Image getImage(Object element) {
			if (element instanceof INavigatedAttributeInfo) {
				INavigatedAttributeInfo n = (INavigatedAttributeInfo) element;
				return WebMLElementLabelProvider.INSTANCE.getImage(n.getElement());
			}
			return super.getImage(element);
		}

		public String getText(Object element) {
			if (element instanceof INavigatedAttributeInfo) {
				INavigatedAttributeInfo n = (INavigatedAttributeInfo) element;
				return WebMLElementLabelProvider.INSTANCE.getText(n.getElement());
			}
			return super.getText(element);
		}

	}
}
