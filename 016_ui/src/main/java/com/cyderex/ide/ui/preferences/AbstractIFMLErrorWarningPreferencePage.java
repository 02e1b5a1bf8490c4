package com.cyderex.ide.ui.preferences;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.mf.ui.validation.IProblemInfo.IType;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The Class AbstractIFMLErrorWarningPreferencePage.
 */
abstract class AbstractIFMLErrorWarningPreferencePage extends
		PreferencePage implements IWorkbenchPreferencePage {

	/** The Constant PROPERTY_NAMES. */
	private static final String[] PROPERTY_NAMES = { "Error/Warning",
			"Severity" };

	/** The Constant SEVERITIES. */
	private static List<String> SEVERITIES;
	static {
		// Items keep Severity.values() order, so a combo index equals the ordinal used by getValue
		// and modify. Reordering this list breaks that mapping. Labels come from toString(), while
		// the store uses name().
		SEVERITIES = Lists.newArrayList();
		for (Severity type : Severity.values()) {
			SEVERITIES.add(type.toString());
		}
	}
	/** The types info. */
	private final SetMultimap<IProblemTypeGroup, WarningTypeInfo> typesInfo = HashMultimap
			.create();

	/** The viewers. */
	private TableViewer[] viewers;

	/** The tab map. */
	private final HashMap<IProblemTypeGroup, Integer> tabMap = Maps
			.newHashMap();

	/** The f preference store. */
	private ScopedPreferenceStore fPreferenceStore;

	/**
	 * Instantiates a new error warning preference page.
	 */
	@SuppressWarnings("deprecation")
	public AbstractIFMLErrorWarningPreferencePage() {
		setPreferenceStore(Preconditions.checkNotNull(createPreferenceStore()));
	}

	/**
	 * Creates the preference store.
	 * 
	 * @return the i preference store
	 */
	private IPreferenceStore createPreferenceStore() {
		if (fPreferenceStore == null) {
			// The node is named after the concrete subclass, so each subclass keeps its own
			// severities. The store is created once and reused afterwards.
			fPreferenceStore = new ScopedPreferenceStore(new InstanceScope(),
					getClass().getName());
		}
		return fPreferenceStore;
	}
	
	protected abstract Set<IType> getProblemTypes();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse
	 * .swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {

		Set<IType> problemTypes = getProblemTypes();
		// A null set is logged as an error and an empty one as a warning.
		if (problemTypes==null) {
			Logs.logError("Missing problem types", WRUIPlugin.getDefault().getBundle());
			problemTypes = Collections.emptySet();
		} else if (problemTypes==null || problemTypes.isEmpty()) {
			Logs.logWarning("Empty problem types", WRUIPlugin.getDefault().getBundle());
		}
		
		// Remove duplicate keys
		Map<String, IType> keys= Maps.newHashMap();
		for (IType type : problemTypes) {
			// A key may repeat only as the identical object, which is kept once. A different
			// object with a repeated key fails with IllegalArgumentException.
			if (keys.containsKey(type.getKey())) {
				// Problems with the same key must be the same object.
				Preconditions.checkArgument(keys.get(type.getKey())==type);
			}
			else {
				keys.put(type.getKey(), type);
			}
		}
		
		//select warning types
		for (IType type : keys.values()) {
			// One entry per distinct key, grouped for the tabs. The initial severity is the stored
			// one or else the type's default.
			typesInfo.put(type.getGroup(), new WarningTypeInfo(type,
					getPreferenceSeverity(type, getPreferenceStore())));
		}

		// One tab and one table viewer per distinct group.
		final int GRUP_NUMBER = typesInfo.keySet().size();
		viewers = new TableViewer[GRUP_NUMBER];

		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);

		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.heightHint = convertHeightInCharsToPixels(5);

		composite.setLayoutData(gd);

		// Tab folder containing the viewers by group
		TabFolder tabFolder = new TabFolder(composite, SWT.NONE);

		// This GridData is the one already set on the composite, so the new hint of 30 character
		// heights applies to both controls.
		gd.heightHint = convertHeightInCharsToPixels(30);
		tabFolder.setLayoutData(gd);

		int i = 0;
		TabItem[] tabItems = new TabItem[GRUP_NUMBER];

		List<IProblemTypeGroup> typesByGroup= new ArrayList<IProblemTypeGroup>(GRUP_NUMBER);
		for (IProblemTypeGroup g : typesInfo.keySet()) {
			typesByGroup.add(g);
		}
		// A null comparator means natural ordering, so every IProblemTypeGroup must be Comparable
		// or this throws ClassCastException. Tabs appear in that order.
		Collections.sort(typesByGroup, null);
		// For all groups...
		for (IProblemTypeGroup key : typesByGroup) {
			// ...create a tab and a table
			// table linked to the tab item
			TabItem tableItem = new TabItem(tabFolder, SWT.NONE, i);
			// tab has as text the group name
			tableItem.setText(key.getName());
			// i is both the tab position and the index into viewers. tabMap records it so
			// performDefaults can find each group's viewer.
			tabItems[i] = tableItem;
			// create the table
			createTable(tabFolder, tabItems[i], typesInfo.get(key), i);
			// associate the right table index to the group in the map
			tabMap.put(key, i);
			i++;

		}
		
		// The help context id is the plugin prefix followed by the concrete page's simple class
		// name.
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.cyderex.ide.ui."+ getClass().getSimpleName());
		
		return composite;
	}

	private void createTable(final TabFolder tabFolder, TabItem item,
			Set<WarningTypeInfo> problemGroup, final int viewerIndex) {

		// create the table
		final Table table = new Table(tabFolder, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = convertWidthInCharsToPixels(85);
		gd.heightHint = convertHeightInCharsToPixels(6);
		table.setLayoutData(gd);

		TableColumn column;

		// type column
		column = new TableColumn(table, SWT.LEFT, 0);
		column.setText(PROPERTY_NAMES[0]);
		column.setWidth(convertWidthInCharsToPixels(60));
		table.showColumn(column);

		// severity column
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText(PROPERTY_NAMES[1]);
		column.setWidth(convertWidthInCharsToPixels(25));
		table.showColumn(column);

		final TableViewer viewer = new TableViewer(table);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		viewers[viewerIndex] = viewer;

		item.setControl(table);
		GridLayout l = new GridLayout(1, false);
		table.setLayout(l);

		TextCellEditor textEditor = new TextCellEditor(table);

		MFComboBoxCellEditor comboSeverity = new MFComboBoxCellEditor(table,
				SEVERITIES.toArray(new String[SEVERITIES.size()]), 8);

		// Editors must follow column order. The text editor on the first column is never activated
		// because canModify rejects that property.
		CellEditor[] cellEditors = new CellEditor[2];
		cellEditors[0] = textEditor;
		cellEditors[1] = comboSeverity;

		// These names tie each column to the property argument the cell modifier receives.
		viewer.setColumnProperties(PROPERTY_NAMES);
		viewer.setCellEditors(cellEditors);
		viewer.setCellModifier(new ICellModifier() {
			/**
			 * Modifies an element.
			 */
			public void modify(Object element, String property, Object value) {
				// canModify allows only the Severity column, so any other property here throws
				// IllegalArgumentException.
				Preconditions.checkArgument(PROPERTY_NAMES[1].equals(property));
				// In modify, JFace passes the table item rather than the model element, so the
				// WarningTypeInfo is read from its data. getValue receives the element itself.
				TableItem item = (TableItem) element;
				Object data = item.getData();
				WarningTypeInfo problem = (WarningTypeInfo) data;

				Integer newSeverityIndex = (Integer) value;
				// The combo items follow Severity.values() order, so the selected index is the
				// enum ordinal. The index must lie between zero and the number of severities minus
				// one.
				problem.setSeverity(Severity.values()[newSeverityIndex]);

				viewer.refresh(data);
			}

			/**
			 * Returns the value for the property of the given element.
			 * 
			 * @param element
			 *            the Preference line
			 * @param property
			 *            the property that the value is requested for
			 * @return the ordinal of the element's severity
			 */
			public Object getValue(Object element, String property) {
				WarningTypeInfo problem = (WarningTypeInfo) element;

				Preconditions.checkArgument(PROPERTY_NAMES[1].equals(property));

				return problem.getSeverity().ordinal();
			}

			/**
			 * Returns whether the property of the given element can be
			 * modified.
			 * 
			 * @param element
			 *            the Warning Type
			 * @param property
			 *            the property to check
			 * @return <code>true</code> if the given property can be modified,
			 *         and <code>false</code> otherwise
			 */
			public boolean canModify(Object element, String property) {
				return PROPERTY_NAMES[1].equals(property);
			}
		});

		viewer.setSorter(new ViewerSorter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse
			 * .jface.viewers.Viewer, java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(Viewer v, Object e1, Object e2) {
				// Rows are ordered by the first column's text, the type's toString(), ignoring
				// case.
				ITableLabelProvider labelProvider = (ITableLabelProvider) ((TableViewer) v)
						.getLabelProvider();
				String s1 = labelProvider.getColumnText(e1, 0);
				String s2 = labelProvider.getColumnText(e2, 0);
				return s1.compareToIgnoreCase(s2);
			}
		});
		
		// input WarningTypeInfo
		viewer.setInput(problemGroup);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// save the values for all groups
		for (IProblemTypeGroup key : typesInfo.keySet()) {
			for (WarningTypeInfo wti : typesInfo.get(key))
				getPreferenceStore().setValue(wti.getType().getKey(),
						wti.getSeverity().name());
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.DialogPage#performApply()
	 */
	@Override
	public void performApply() {
		// Apply writes the same values as OK.
		performOk();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	public void performDefaults() {
		// for all groups
		for (IProblemTypeGroup key : typesInfo.keySet()) {
			for (WarningTypeInfo wti : typesInfo.get(key)) {
				String severityValue = getPreferenceStore().getDefaultString(
						wti.getType().getKey());
				Severity severity= null;
				try {
					// A missing default, or one that is not a Severity constant name, makes
					// valueOf throw. The type's own default severity is then used and written back
					// instead.
					severity= Severity.valueOf(severityValue);
				} catch (IllegalArgumentException e) {
					// Not valid severity
					severity= wti.getType().getDefaultSeverity();
					severityValue= severity.name();
				}
				wti.setSeverity(severity);
				// Defaults go to the store immediately, not only when OK is pressed.
				getPreferenceStore().setValue(wti.getType().getKey(),
						severityValue);
			}
			// Resetting the input makes the viewer show the reset severities.
			viewers[tabMap.get(key)].setInput(typesInfo.get(key));
		}
	}

	/**
	 * Gets the severity from the preference, or default
	 * 
	 * @param type
	 *            the type
	 * @param preferenceStore
	 *            the preference store
	 * @return the preference severity
	 */
	private static Severity getPreferenceSeverity(IType type,
			IPreferenceStore preferenceStore) {
		String key = type.getKey();
		String v = preferenceStore.getString(key);
		try {
			// A missing or unrecognised stored value falls back to the type's default severity.
			return Severity.valueOf(v);
		} catch (IllegalArgumentException e) {
			return type.getDefaultSeverity();
		}
	}


	/**
	 * The Class TableLabelProvider extends a LabelProvider, providing labels
	 * for the warning type and severity columns
	 */
	private static final class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		/*
		 * @see ITableLabelProvider#getColumnText
		 */
		public String getColumnText(Object element, int columnIndex) {
			WarningTypeInfo wti = (WarningTypeInfo) element;

			String text = null;
			if (columnIndex == 0) {
				text = wti.getType().toString();
			} else {
				text = wti.getSeverity().toString();
			}

			return text;
		}

		/*
		 * @see ITableLabelProvider#getColumnImage
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * Warning combination information
	 */
	private static final class WarningTypeInfo {
		/** The type. */
		private final IType type;
		/** The severity. */
		private Severity severity;

		/**
		 * Instantiates a new warning type info.
		 * 
		 * @param type
		 *            the type
		 * @param severity
		 *            the severity
		 */
		public WarningTypeInfo(IType type, Severity severity) {
			this.type = type;
			setSeverity(severity);
		}

		/**
		 * Returns the type.
		 * 
		 * @return IType
		 */
		public IType getType() {
			return type;
		}

		/**
		 * Returns the severity.
		 * 
		 * @return Severity
		 */
		public Severity getSeverity() {
			return severity;
		}

		/**
		 * Sets the severity.
		 * 
		 * @param severity
		 *            The severity to set
		 */
		public void setSeverity(Severity severity) {
			this.severity = severity;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return type.getKey() + ":" + severity;
		}
	}

}
