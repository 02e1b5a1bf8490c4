/*
 * Editor page listing the LinkedResource children of the layout root element in a table, one row
 * per element showing its path attribute. A single button removes all of those elements, marks the
 * page dirty and reloads the table. refresh can be called from any thread and re-reads the XML,
 * then enables the button only when rows remain. As a marker target, the page activates itself and
 * selects the row whose path equals the marker's resourcePath attribute.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.mf.ui.editors.FormEditors;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.ide.IGotoMarker;

public class LinkedResourcesPage extends LayoutConfigurationEditorPage implements IGotoMarker {

	public LinkedResourcesPage(LayoutConfigurationEditor editor, boolean readOnly) {
		super(editor, "linkedResources", "Old Resources", readOnly);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.setText("Old Resources");
		// Order matters: fillBody creates the viewer, adjustValues then gives it input, and
		// adjustEnabledStates reads the resulting row count.
		fillBody(managedForm, toolkit);
		adjustValues();
		adjustEnabledStates();
	}

	private void fillBody(final IManagedForm managedForm, FormToolkit toolkit) {
		final Composite body = managedForm.getForm().getBody();
		FormEditors.setGridLayout(body, 2);
		createResourcesSection(body, toolkit);
	}

	private void createResourcesSection(Composite body, FormToolkit toolkit) {
		final Section section = toolkit.createSection(body, Section.TITLE_BAR);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 2;
		data.verticalSpan = 2;
		section.setLayoutData(data);
		section.setText("Resources");			
		final Composite client = toolkit.createComposite(section);
		section.setClient(client);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		client.setLayout(new GridLayout(2, false) );
		// MULTI and FULL_SELECTION allow several whole rows to be selected at once.
		final Table table = toolkit.createTable(client, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
		table.setFont(JFaceResources.getDialogFont());
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Create viewer.
		viewer = new TableViewer(table);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// Recomputes the button state on every selection change; the state itself depends only on
		// the row count.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent e) {						
				adjustEnabledStates();
			}				
		});
		
		// Create buttons.
		final Composite buttonsComp = toolkit.createComposite(client);		
		buttonsComp.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));		
		buttonsComp.setLayout(new GridLayout(1, true));
		removeButton = toolkit.createButton(buttonsComp, "Clear All Resources", SWT.NONE);
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		removeButton.setFont(client.getFont());
		removeButton.setEnabled(true);
		removeButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeAllResources();
			}
		});
	}

	private void adjustEnabledStates() {		
		
		// The viewer stays null until createFormContent has run, so a refresh before then does
		// nothing.
		if (viewer == null) {
			return;
		}		
		
		Table table = viewer.getTable();
		int itemCount = table.getItemCount();			
		// Example: after removing all resources the input list is empty, itemCount is 0 and the
		// button is disabled.
		removeButton.setEnabled(itemCount > 0);
	}

	@SuppressWarnings("unchecked")
	private void adjustValues() {
		
		if (viewer != null) {
			// The input is the live list of LinkedResource child elements, so each row object is a
			// dom4j Element.
			viewer.setInput(getLayoutElement().elements("LinkedResource"));
		}
	}

	@Override
	public void refresh() {
		// syncExec runs on the UI thread and blocks the caller until the table is rebuilt, so
		// callers on other threads see the updated state.
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				adjustValues();
				adjustEnabledStates();				
			}
		});
	}

	private void removeAllResources() {
		// Only Element entries are removed; any other object in the list is skipped.
		List<?> resources = getLayoutElement().elements("LinkedResource");
		for (Object obj : resources) {					
			if (obj instanceof Element) {
				getLayoutElement().remove((Element) obj);
			}
		}
		
	    // The page is marked dirty before refresh, so the editor is notified even though the table
	    // becomes empty.
	    setDirty();
		refresh();
	}

	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		public TableLabelProvider() {
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Every column shows the same text; an element without a path attribute shows as an
			// empty string.
			return ((Element) element).attributeValue("path", "");
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	@Override
	public void gotoMarker(IMarker marker) {
		// The page is activated before the search, so it becomes visible even when no row matches.
		getEditor().setActivePage(getId());
		String resourcePath = marker.getAttribute("resourcePath", null);
		if (resourcePath != null) {
			// Look up the resource by comparing its path attribute directly.
			Element resource = null;
			for (Object obj : getLayoutElement().elements("LinkedResource")) {
				// The match is an exact string comparison and the first matching element wins.
				if (obj instanceof Element && resourcePath.equals(((Element) obj).attributeValue("path"))) {
					resource = (Element) obj;
					break;
				}
			}
			if (resource != null) {
				// Passing true also scrolls the table so the selected row is visible.
				viewer.setSelection(new StructuredSelection(resource), true);
			}
		}		
	}

	private TableViewer viewer;
	private Button removeButton;

}
