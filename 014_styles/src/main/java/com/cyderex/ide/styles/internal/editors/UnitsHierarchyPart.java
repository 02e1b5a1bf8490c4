/*
 * Lists in a table every unit type, across all unit projects, that is content and can place a
 * layout unit, and serves as the master of the master-details form. Each row is backed by that
 * type's UnitConfiguration element from the editor's layout element, or by a new element with no
 * parent when none exists yet. Selection changes are forwarded to the managed form, which passes
 * them on to the details page; the label provider shows the type's label and icon in column 0 and,
 * in the other columns, an icon for each configured key.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The Class UnitsHierarchyPart provides a form part for use in a master page.
 */
public class UnitsHierarchyPart extends SectionPart {

	private TableViewer viewer;

	private LayoutConfigurationEditorPage editorPage;

	/**
	 * Instantiates a new units hierarchy part.
	 * 
	 * @param parent the parent
	 * @param toolkit the toolkit
	 * @param editorPage the editor page
	 */
	public UnitsHierarchyPart(Composite parent, FormToolkit toolkit, LayoutConfigurationEditorPage editorPage) {
		super(parent, toolkit, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE);
		this.editorPage = editorPage;
		getSection().setText("Units");
		Composite client = createClientComposite(getSection(), 2, toolkit);
		final Table table = toolkit.createTable(client,
				SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		table.setFont(JFaceResources.getDialogFont());
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// The width covers the 35-character name column plus 80 pixels for the five 16-pixel icon
		// columns.
		gd.widthHint = DialogUtils
				.convertWidthInCharsToPixels(table, 35) + 80;
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(table, 20); 
		table.setLayoutData(gd);
		TableColumn col = new TableColumn(table, SWT.LEFT, 0);
		col.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 35));
		// Icon column n (1 to 5) shows the key at position n-1 of UnitConfigurationKey.values(),
		// as getColumnImage reads it.
		for (int i = 0; i < 5; i++) {
			col = new TableColumn(table, (i == 0 ? SWT.LEFT : SWT.CENTER), i + 1);
			col.setWidth(16);
		}
		viewer = new TableViewer(table);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// The default comparator sorts rows by their label text, which getText takes from column
		// 0.
		viewer.setComparator(new ViewerComparator());
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
			 */
			public void selectionChanged(SelectionChangedEvent e) {
				// Forwarding to the managed form lets the details page receive the selected
				// configuration element.
				getManagedForm().fireSelectionChanged(
						UnitsHierarchyPart.this, e.getSelection());
			}
		});
	}

	/**
	 * Gets the viewer.
	 * 
	 * @return the viewer
	 */
	public TableViewer getViewer() {
		return viewer;
	}
	
	/**
	 * Creates the client composite.
	 * 
	 * @param section the section
	 * @param numCols the num cols
	 * @param toolkit the toolkit
	 * @return the composite
	 */
	protected final Composite createClientComposite(Section section, int numCols, FormToolkit toolkit) {
		Composite client = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 4;
		layout.numColumns = numCols;
		client.setLayout(layout);
		section.setClient(client);
		toolkit.paintBordersFor(client);
		return client;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.SectionPart#refresh()
	 */
	@Override
	public void refresh() {
		super.refresh();
		// The input is rebuilt on every refresh, so rows for types without a stored configuration
		// get new placeholder elements each time.
		viewer.setInput(getUnitConfigurations());
	}

	private List<Element> getUnitConfigurations() {
		final Element layoutElem = editorPage.getLayoutElement();
		final List<Element> elems = new ArrayList<Element>();
		Set<String> unitNames = new HashSet<String>();
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(null)) {
			for (IUnitType unitType : unitProject.getUnitTypes()) {
				if (unitType.isContent() && unitType.canPlaceLayoutUnit()) {
					final String unitName = unitType.getName();
					// A type name found in several projects produces only one row, taken from its
					// first occurrence.
					if (!unitNames.contains(unitName)) {
						unitNames.add(unitName);
						Element unitConfElem = (Element)layoutElem.selectSingleNode("UnitConfiguration[@unitType = '" + unitName + "']");
						if (unitConfElem != null) {
							elems.add(unitConfElem);
						} else {
							// The placeholder is not added to the layout element; the details page
							// attaches it once a first value is set.
							elems.add(DocumentHelper.createElement("UnitConfiguration")
									.addAttribute("unitType", unitName));
						}
					}
				}
			}
		}
		return elems;
	}

	/**
	 * The Class TableLabelProvider.
	 */
	private static final class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		public TableLabelProvider() {
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
		 */
		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang
		 * .Object, int)
		 */
		public String getColumnText(Object element, int columnIndex) {
			// Only the first column has text; the other columns show icons only.
			if (columnIndex > 0) {
				return null;
			}
			final Element unitConf = (Element) element;
			final String unitTypeName = unitConf
					.attributeValue("unitType", ""); //$NON-NLS-1$
			final IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(
					unitTypeName, null);
			// A name that no longer resolves to a unit type is shown as is.
			if (unitType == null) {
				return unitTypeName;
			}
			return unitType.getLabel();
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.
		 * lang.Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			final Element unitConf = (Element) element;
			final String unitTypeName = unitConf.attributeValue("unitType");
			switch (columnIndex) {
			case 0:
				return UnitsImages.getByUnitTypeName(unitTypeName, null);
			default:
				// A key with a non-empty path shows its image key's icon; an empty path leaves the
				// cell blank.
				final String value = getLayoutPath(unitConf, UnitConfigurationKey.values()[columnIndex - 1]);
				if (!value.equals("")) {
					return StylesImages.get(UnitConfigurationKey.values()[columnIndex - 1].getImageKey());
				}
			}
			return null;
		}

		/**
		 * A missing attribute is returned as "", so callers can compare against "" without a null
		 * check.
		 */
		private String getLayoutPath(Element unitConf, UnitConfigurationKey unitConfKey) {
			return unitConf.attributeValue(unitConfKey.getAttributeName(), ""); //$NON-NLS-1$
		}
	}

}
