/*
 * Shows read-only statistics for a model in a resizable dialog with three tabs: overall element
 * counts, then view components and operations counted by type. The caller passes a map from
 * element class to its elements. The General tab counts each collection's size, while the other
 * two tabs take the IViewComponent or IOperation collection and group its members through
 * UnitHelper. Each tab builds a two-column TableViewer fed with ElementInfo rows, its own label
 * provider, and one of two shared comparators that header clicks switch between. Only an OK button
 * is offered and no selection result is computed.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * 
 * Dialog for description of model's statistics.
 * 
 *
 */
public class StatisticsDialog extends SelectionStatusDialog {
	
	/**
	 * Row model shared by all three tables. The General tab fills publicType and the type tabs
	 * fill unitTypeName and unitTypeLabel; which fields are set depends on the constructor, and
	 * each label provider reads only the fields its tab sets.
	 */
	private static final class ElementInfo {
		public Class<? extends IMFElement> publicType;
		public String unitTypeName;
		public String unitTypeLabel;
		public int count;
		
		private final ComponentsProjectType componentsProjectType;
		
		public ElementInfo(Class<? extends IMFElement> publicType, int count, ComponentsProjectType componentsProjectType) {
			this.publicType = publicType;
			this.count = count;
			this.componentsProjectType = componentsProjectType;
		}

		public ElementInfo(String unitTypeName, int count, String unitTypeLabel, ComponentsProjectType componentsProjectType) {
			this.count = count;
			this.unitTypeName = unitTypeName;
			// A null or empty label falls back to the type name, so the first column never shows
			// blank text for units counted by name only.
			this.unitTypeLabel = Strings.isNullOrEmpty(unitTypeLabel) ? unitTypeName : unitTypeLabel;
			this.componentsProjectType = componentsProjectType;
		}
	}

	/**
	 * Sorts rows by the clicked column and uses the other column as tie-breaker. Its only state is
	 * the column index, so one static pair of instances serves every table.
	 */
	private static final class TableViewerComparator extends ViewerComparator {
		
		private int colIndex;
		
		private TableViewerComparator(int colIndex) {
			this.colIndex = colIndex;
		}

		public int compare(Viewer viewer, Object e1, Object e2) {
			// Name column: case-insensitive names ascending, with equal names ordered by count.
			if (colIndex == 0) {
				int result = compareNames(viewer, e1, e2);
				
				if (result != 0) {
					return result;
				}
				
				return compareCounts(e1, e2);
			}
			
			// Count column: counts first, then names for rows with equal counts.
			int result = compareCounts(e1, e2);
			
			if (result != 0) {
				return result;
			}
			
			return compareNames(viewer, e1, e2);
		}

		private int compareNames(Viewer viewer, Object e1, Object e2) {
			// Names are read through the viewer's own label provider, so one comparator sorts both
			// the General table, whose text comes from publicType, and the type tables, whose text
			// comes from unitTypeLabel. The viewer must be a ContentViewer with an
			// ITableLabelProvider or the casts fail.
			ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer).getLabelProvider();
			String text1 = labelProvider.getColumnText(e1, 0);
			String text2 = labelProvider.getColumnText(e2, 0);
			return String.CASE_INSENSITIVE_ORDER.compare(text1, text2);
		}

		private int compareCounts(Object e1, Object e2) {
			int count1 = ((ElementInfo) e1).count;
			int count2 = ((ElementInfo) e2).count;
			
			// Descending order: with counts 3 and 5 this returns +1, placing 5 before 3, so the
			// most frequent entries come first.
			return count1 < count2 ? +1 : count1 == count2 ? 0 : -1;
		}
		
	}

	/**
	 * Labels for the General tab; column 0 text and icon are derived from the element class, and
	 * any other column shows the count.
	 */
	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		
		public TableLabelProvider() {
		}

		public String getColumnText(Object element, int columnIndex) {
			ElementInfo info = (ElementInfo) element;
			Class<? extends IMFElement> publicType = info.publicType;
			
			if (columnIndex == 0) {
				return WebMLElementLabelProvider.getGenericText(publicType);
			}
			
			return Integer.toString(info.count);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				ElementInfo info = (ElementInfo) element;
				Class<? extends IMFElement> publicType = info.publicType;
				return WebMLElementLabelProvider.INSTANCE.getGenericImage(publicType);
			}
			return null;
		}

	}

	/**
	 * Labels for the two type tabs. Icons need the referenced projects and a components project
	 * type; rows without that type get no icon.
	 */
	private final static class UnitsTableLabelProvider extends LabelProvider implements ITableLabelProvider {
		
		private IProject[] referencedProjects;

		public UnitsTableLabelProvider(IProject[] referencedProjects) {
			this.referencedProjects = referencedProjects;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return ((ElementInfo)element).unitTypeLabel;
			}
			return Integer.toString(((ElementInfo)element).count);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				ElementInfo info = (ElementInfo) element;
				if (info.componentsProjectType == null) {
					return null;
				}
				
				return ComponentsImages.getByComponentTypeName(info.unitTypeName, referencedProjects, info.componentsProjectType);
			}
			
			return null;
		}
		
	}

	/**
	 * Input for every tab: each element class mapped to the model elements of that class. It is
	 * read while the tabs are built and is never modified here.
	 */
	private final Map<Class<? extends IMFElement>, Collection<? extends IMFElement>> elementsByClass;
	/**
	 * Index 0 sorts by name and index 1 by count; the header listeners index into this array by
	 * column number.
	 */
	private static final ViewerComparator[] TABLE_VIEWER_COMPARATORS = { new TableViewerComparator(0), new TableViewerComparator(1) };
	private final IProject[] referencedProjects;
	private final ComponentsProjectType supportedComponentsProjectType;

	public StatisticsDialog(Shell parent, Map<Class<? extends IMFElement>, Collection<? extends IMFElement>> elementsByClass, IProject[] referencedProjects, ComponentsProjectType supportedComponentsProjectType) {
		super(parent);
		this.referencedProjects = referencedProjects;
		this.elementsByClass = elementsByClass;
		setTitle("Statistics Details");
		// RESIZE is added so the tables, which grab all extra space, can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.supportedComponentsProjectType = supportedComponentsProjectType;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite selComponent = createSelectionComponent(area);
    	GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
    	selComponent.setLayoutData(gd);
	    
    	return area;
	}

	/**
	 * Only OK is created, so the button bar offers no Cancel; the dialog just displays data.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
	private Composite createSelectionComponent(Composite parent) {
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);
		
	    TabFolder tabFolder = new TabFolder(selComponent, SWT.NONE);
	    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    
	    // Tab order follows call order: General, then view components, then operations.
	    createGeneralItem(tabFolder);
	    createUnitItem(tabFolder, "View Components", true);
	    createUnitItem(tabFolder, "Operations", false);
	    
		// The help context id is a fixed prefix plus the simple class name, e.g.
		// com.cyderex.ide.ui.StatisticsDialog, so renaming the class changes the id.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(selComponent, "com.cyderex.ide.ui."+getClass().getSimpleName());
		
		return selComponent;
	}
	
	private void createGeneralItem(TabFolder tabFolder) {
		TabItem generalItem = new TabItem(tabFolder, SWT.NONE);
		generalItem.setText("General");
		
		Composite comp = DialogUtils.createComposite(tabFolder, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		comp.setLayoutData(gridData);
		comp.setLayout(new GridLayout(1, false));
	    
		DialogUtils.createLabel(comp, "", SWT.NONE);
	    Table table = DialogUtils.createTable(comp, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Size hints are given in characters so the table scales with the dialog font: about 50
		// characters wide and 20 rows high.
		gd.widthHint = convertWidthInCharsToPixels(50);
		gd.heightHint= convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText("Element");
		column.setWidth(convertWidthInCharsToPixels(30));
		column = new TableColumn(table, SWT.CENTER, 1);
		column.setText("Occurrences");
		column.setWidth(convertWidthInCharsToPixels(20));
		TableViewer viewer = new TableViewer(table);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// Each header gets a listener that swaps in the comparator for its column; the index is
		// copied into a final local for the anonymous class.
		for (int i = 0; i < 2; i++) {
			final int index = i;
			table.getColumn(i).addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					viewer.setComparator(TABLE_VIEWER_COMPARATORS[index]);
				}
			});
		}
		// Rows are sorted by name until a header is clicked.
		viewer.setComparator(TABLE_VIEWER_COMPARATORS[0]);
	    List<ElementInfo> elements = new ArrayList<ElementInfo>();
	    for (Map.Entry<Class<? extends IMFElement>, Collection<? extends IMFElement>> entry : elementsByClass.entrySet()) {
			// Only the collection size is used; the elements themselves are not inspected for this
			// tab.
			elements.add(new ElementInfo(entry.getKey(), entry.getValue().size(), supportedComponentsProjectType));
		}
	    viewer.setInput(elements);
	    
		generalItem.setControl(comp);
	}

	/**
	 * Builds one type tab: content true selects view components and the Component Type heading,
	 * false selects operations and the Operation Type heading.
	 */
	private void createUnitItem(TabFolder tabFolder, String name, boolean content) {
		TabItem unitsItem = new TabItem(tabFolder, SWT.NONE);
		unitsItem.setText(name);
		
		Composite comp = DialogUtils.createComposite(tabFolder, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		comp.setLayoutData(gridData);
		comp.setLayout(new GridLayout(1, false));
		
		DialogUtils.createLabel(comp, "", SWT.NONE);
		Table table = DialogUtils.createTable(comp, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = convertWidthInCharsToPixels(50);
		gd.heightHint= convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText(content ? "Component Type" : "Operation Type");
		column.setWidth(convertWidthInCharsToPixels(30));
		column = new TableColumn(table, SWT.CENTER, 1);
		column.setText("Occurrences");
		column.setWidth(convertWidthInCharsToPixels(20));
		TableViewer viewer = new TableViewer(table);
		viewer.setLabelProvider(new UnitsTableLabelProvider(referencedProjects));
		viewer.setContentProvider(new ArrayContentProvider());
		for (int i = 0; i < 2; i++) {
			final int index = i;
			table.getColumn(i).addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					viewer.setComparator(TABLE_VIEWER_COMPARATORS[index]);
				}
			});
		}
		viewer.setComparator(TABLE_VIEWER_COMPARATORS[0]);
		
		List<ElementInfo> infos = getUnitInfos(content);
		viewer.setInput(infos);
		
		unitsItem.setControl(comp);
	}
	
	/**
	 * Groups the units of one kind by type and returns one row per group. Units whose type
	 * UnitHelper resolves are keyed by that type; the rest are keyed by their name() value, so
	 * unresolved units sharing a name merge into one row. Example: units A1 and A2 of type A plus
	 * an unresolved unit named X give rows A:2 and X:1. When the map has no collection for the
	 * chosen class, the result is empty.
	 */
	private List<ElementInfo> getUnitInfos(boolean content) {
		Map<ITopPluginType, MutableInt> counts =  new HashMap<ITopPluginType, MutableInt>();
		
		Map<String, MutableInt> unknownCounts =  new HashMap<String, MutableInt>();
		
		Collection<? extends IMFElement> units = elementsByClass.get(content ? IViewComponent.class : IOperation.class);
		if (units != null) {
		    for (IMFElement unit : units) {
		    	ITopPluginType unitType = UnitHelper.getTopPluginType(unit, supportedComponentsProjectType);
		    	if (unitType != null) {
			    	MutableInt count = counts.get(unitType);
			    	if (count == null) {
			    		// MutableInt lets later hits increment the count in place without putting
			    		// the key again.
			    		counts.put(unitType, new MutableInt(1));
			    	} else {
			    		count.increment();
			    	}
		    	} else {
			    	MutableInt count = unknownCounts.get(unit.valueOf("name()"));
			    	if (count == null) {
			    		unknownCounts.put(unit.valueOf("name()"), new MutableInt(1));
			    	} else {
			    		count.increment();
			    	}		    		
		    	}
			}
		}
	    // Rows come out in hash map order; the viewer comparator sorts them afterwards.
	    List<ElementInfo> infos = new ArrayList<ElementInfo>(counts.size() + unknownCounts.size());
	    for (Map.Entry<ITopPluginType, MutableInt> count : counts.entrySet()) {
	    	infos.add(new ElementInfo(count.getKey().getName(), count.getValue().intValue(), count.getKey().getLabel(), supportedComponentsProjectType));
	    }

	    for (Map.Entry<String, MutableInt> count : unknownCounts.entrySet()) {
	    	// An empty label makes ElementInfo reuse the name as the displayed label.
	    	infos.add(new ElementInfo(count.getKey(), count.getValue().intValue(), "", supportedComponentsProjectType));
	    }
		return infos;
	}
	/**
	 * Nothing is selected in this dialog, so there is no result to compute.
	 */
	protected void computeResult() {
	}
	
}
