/*
 * Shows, for the page selected in the propagation editor, a table that pairs each incoming flow
 * with the link sequence it propagates, and lets the user change that pairing. pageChanged
 * rebuilds all state from the page. It reads the propagations map from the page's custom link
 * propagations, builds the rows from two fixed pseudo-flows plus the flows found by
 * getIncomingLinks, and fills the parallel seqIds/seqNames arrays that back the combo box.
 * Choosing a combo entry maps its index back through seqIds, runs an
 * UpdateCustomLinkPropagationsCommand on the current page's command stack, then relabels the row.
 * The hyperlink switches the propagation part to the link-sequence form part.
 */
package com.cyderex.ide.ui.propagation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.commands.UpdateCustomLinkPropagationsCommand;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form Part to define link sequence propagations
 */
public final class SequenceAssociationFormPart extends
		AbstractPropagationFormPart implements IPropagationFormPart {

	/**
	 * Serve both as column headers and as the viewer's column properties, so the cell modifier
	 * recognizes the editable column by comparing against the second entry.
	 */
	private static final String[] TABLE_PROPERTY_NAMES = new String[]{ "Navigated Flow", "Flow Sequence" };
	
	/**
	 * Maps navigated flow id to link sequence id, as stored on the page; rebuilt on each page
	 * change and used only to seed the rows.
	 */
	private Map<String, String> propagations = Maps.newHashMap();
	/**
	 * Parallel to seqNames: combo index i selects seqIds[i]. Once a page is loaded, index 0 holds
	 * the empty entry that stands for no sequence.
	 */
	private String[] seqIds = ArrayUtils.EMPTY_STRING_ARRAY;
	private String[] seqNames = ArrayUtils.EMPTY_STRING_ARRAY;
	/**
	 * Lets the label provider turn a row's sequence id into a display name; the empty id is never
	 * put in, so it shows blank.
	 */
	private Map<String, String> seqNamesById = Maps.newHashMap();

	private Composite container;
	private TableViewer tableViewer;
	
	public SequenceAssociationFormPart(ManagedForm mform,
			PropagationPart propagationPart) {
		super(mform, propagationPart);

		FormToolkit toolkit = mform.getToolkit();
		
		// The outer composite, not the section, is what getControl hands to the caller.
		container = toolkit.createComposite(mform.getForm().getBody());
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);
		
		Section section = toolkit.createSection(container, Section.EXPANDED | Section.TITLE_BAR );
		section.setText("Sequence Associations");

		GridData gd = new GridData();
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = true;
		section.setLayoutData(gd);
		
		Composite client = createGridComposite(section, 1, toolkit);
		
		Hyperlink sequencesLink = toolkit.createHyperlink(client, "Edit Sequences", SWT.NONE);
		sequencesLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Asks the base part to bring forward the form part registered under this id.
				showFormPart("LINK_SEQUENCE");
			}
		});
		
		Table table = new Table(client, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL);
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(table, 90);
		table.setLayoutData(gd);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText(TABLE_PROPERTY_NAMES[0]);
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 50));
		
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText(TABLE_PROPERTY_NAMES[1]);
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 40));
	
		tableViewer = new TableViewer(table);	
		
		CellEditor[] editors = new CellEditor[2];
		editors[0] = new TextCellEditor(table);
		// Starts with no items; pageChanged sets them to seqNames for each page.
		editors[1] = new MFComboBoxCellEditor(table, ArrayUtils.EMPTY_STRING_ARRAY, SWT.READ_ONLY);

		tableViewer.setColumnProperties(TABLE_PROPERTY_NAMES);
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				// Only the sequence column is editable; the flow column's text editor is never
				// activated.
				return TABLE_PROPERTY_NAMES[1].equals(property);
			}
			@Override
			public Object getValue(Object element, String property) {
				LinkSequenceAssociation association = (LinkSequenceAssociation) element;
				// The combo works by index, so the stored id is looked up in seqIds; an id not in
				// the array gives -1 and the combo shows no selection.
				return ArrayUtils.indexOf(seqIds, association.getSequenceId());
			}
			@Override
			public void modify(Object element, String property, Object value) {
				// JFace hands modify the TableItem rather than the model element, so the
				// association is fetched from the item's data.
				TableItem tableItem = (TableItem) element;
				LinkSequenceAssociation association = (LinkSequenceAssociation) tableItem.getData();
				int index = (Integer) value;
				// Guards against -1, which the combo reports when nothing was chosen. Picking
				// index 0 sends the empty id, which clears the association.
				if (index >=0 && index < seqIds.length) {
					String seqId = seqIds[index];
					UpdateCustomLinkPropagationsCommand cmd =
						new UpdateCustomLinkPropagationsCommand(
							association.getFlowId(), 
							seqId, 
							association.getPage());
					// The change goes through the command stack of the current page's edit domain;
					// the association object itself is not changed here, so the refresh relabels
					// the row from whatever its getters now return.
					MFUIPlugin.getDefault().getEditDomain(getCurrentPage()).getCommandStack().execute(cmd);
					
					tableViewer.refresh(association);
				}
			}
		});
		
		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.setContentProvider(new ArrayContentProvider());
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.propagation.AbstractPropagationFormPart#getId()
	 */
	@Override
	public String getId() {
		return  "SEQUENCE_ASSOCIATION";
	}

	
	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.propagation.AbstractPropagationFormPart#getTitle()
	 */
	@Override
	public String getTitle() {
		return  "Sequence Associations";
	}


	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.propagation.AbstractPropagationFormPart#getControl()
	 */
	@Override
	public Composite getControl() {
		return container;
	}


	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.propagation.AbstractPropagationFormPart#pageChanged(com.cyderex.ide.model.IGenericPage)
	 */
	@Override
	protected void pageChanged(IGenericPage page) {
		if (page != null) {
			// Cleared rather than reallocated, so entries from the previous page cannot leak into
			// the lookups below.
			propagations.clear();
			for (ICustomLinkPropagations propagation : page.getCustomLinkPropagations()) {
				propagations.put(propagation.valueOf("@navigatedLink"), propagation.valueOf("@linkSequence"));
			}
			
			List<IParameterFlow> flows = getIncomingLinks(page);
			List<LinkSequenceAssociation> associations = new ArrayList<LinkSequenceAssociation>(flows.size() + 2);
			// Two pseudo-flows always lead the table, looked up under their literal keys; a
			// missing key gives a null sequence id, which shows as blank.
			associations.add(new LinkSequenceAssociation("#default#", propagations.get("#default#"), page));
			associations.add(new LinkSequenceAssociation("#nc-links#", propagations.get("#nc-links#"), page));
			
			for (IParameterFlow flow : flows) {
				// Real flows are keyed by their @id attribute, matching the @navigatedLink values
				// read above.
				associations.add(new LinkSequenceAssociation(flow, propagations.get(flow.valueOf("@id")), page));
			}
			List<ILinkSequence> sequences = page.getLinkSequenceList();
			// Sorting before filling the arrays fixes the combo order; with three sequences both
			// arrays get length 4, entries 1 to 3 following the sorted list.
			Collections.sort(sequences, WebMLTreeChildrenComparator.INSTANCE);

			seqIds = new String[sequences.size() + 1];
			seqNames = new String[sequences.size() + 1];
			seqNamesById = new HashMap<String, String>(sequences.size() + 1);
			
			// The leading empty entry lets the user pick no sequence.
			seqIds[0] = "";
			seqNames[0] = "";
			
			for (int i=0; i<sequences.size(); i++) {
				String id = sequences.get(i).valueOf("@id");
				String name = sequences.get(i).valueOf("@name");
				seqIds[i+1] = id;
				seqNames[i+1] = name;
				seqNamesById.put(id, name);
			}
			
			// Rows and combo items are set in the same pass, so the indexes returned by getValue
			// match the combo's entries.
			tableViewer.setInput(associations);
			((ComboBoxCellEditor)tableViewer.getCellEditors()[1]).setItems(seqNames);
			
		} else {
			// A null page empties the table but leaves the arrays from the last page in place.
			tableViewer.setInput(null);
		}

	}

	
	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.propagation.AbstractPropagationFormPart#setFocus()
	 */
	@Override
	public void setFocus() {
		tableViewer.getTable().setFocus();
	}


	/* (non-Javadoc)
	 * @see com.cyderex.ide.ui.propagation.IPropagationFormPart#dispose()
	 */
	@Override
	public void dispose() {
		;
	}
	
	private List<IParameterFlow> getIncomingLinks(IGenericPage page) {
		// No page or no root element yields an empty list, so the table then shows only the two
		// pseudo-flows.
		if (page == null || page.getRootElement() == null) {
			return Collections.emptyList();
		}

		List<IParameterFlow> allFlows = Lists.newArrayList();
		Collection<IViewComponent> viewComponents = WebModelHelper.getAllViewComponents(page);
		
		List<IParameterFlow> navigationFlows = Lists.newArrayList();
		for (IMFElement elem : page.getElementsByQualifiedName("NavigationFlow")) {
			INavigationFlow flow = (INavigationFlow)elem;
			// Only flows whose target is one of the page's view components count as incoming.
			if (viewComponents.contains(flow.getTargetElement())) {
				navigationFlows.add(flow);
			}
		}
		// Each flow kind is sorted on its own and appended in turn, so the table lists navigation
		// flows, then success flows, then error flows.
		Collections.sort(navigationFlows, WebMLTreeChildrenComparator.INSTANCE);
		allFlows.addAll(navigationFlows);

		List<ISuccessFlow> successFlows = Lists.newArrayList();
		for (IMFElement elem : page.getElementsByQualifiedName("SuccessFlow")) {
			ISuccessFlow flow = (ISuccessFlow)elem;
			if (viewComponents.contains(flow.getTargetElement())) {
				successFlows.add(flow);
			}
		}
		Collections.sort(successFlows, WebMLTreeChildrenComparator.INSTANCE);
		allFlows.addAll(successFlows);

		List<IErrorFlow> errorFlows = Lists.newArrayList();
		for (IMFElement elem : page.getElementsByQualifiedName("ErrorFlow")) {
			IErrorFlow flow = (IErrorFlow)elem;
			if (viewComponents.contains(flow.getTargetElement())) {
				errorFlows.add(flow);
			}
		}
		Collections.sort(errorFlows, WebMLTreeChildrenComparator.INSTANCE);
		allFlows.addAll(errorFlows);
		
		return allFlows;
	}

	/**
	 * Column 0 shows the flow's name and image; column 1 shows the mapped sequence name, resolved
	 * through seqNamesById.
	 */
	private final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		public TableLabelProvider() {
		}

		public String getColumnText(Object element, int columnIndex) {
			LinkSequenceAssociation association = (LinkSequenceAssociation)element;
			if (columnIndex == 0) {
				return association.getFlowName();
			} else {
				// defaultString turns a missing name into "" for empty, unknown or null sequence
				// ids.
				return StringUtils.defaultString(seqNamesById.get(association.getSequenceId()));
			}
		}
		
		public Image getColumnImage(Object element, int columnIndex) {
			LinkSequenceAssociation association = (LinkSequenceAssociation)element;
			if (columnIndex == 0) {
				return association.getImage();
			} else {
				return null;
			}
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Selection listeners go straight to the table viewer, whose elements are the
		// LinkSequenceAssociation rows.
		tableViewer.addSelectionChangedListener(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		tableViewer.removeSelectionChangedListener(listener);
	}
	
}
