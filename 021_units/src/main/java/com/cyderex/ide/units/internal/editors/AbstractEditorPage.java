/*
 * Base form page for plugin element editors. When initialized, it caches the editor's document
 * root element and plugin type. It tracks a per-page dirty flag, offers table-wrap layout helpers
 * for section contents, and handles problem markers by resolving their XPath to an element.
 * Subclasses supply refresh and, to take part in marker navigation, the XPaths they handle and how
 * to reveal an element. getRootElement and getType return null until initialize has run.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.ide.IGotoMarker;

public abstract class AbstractEditorPage extends FormPage implements IGotoMarker {
	private Element fRootDocElement;
	private ITopPluginType<?, ?, ?> fType;
	/**
	 * Set by setDirty and cleared only by resetDirty; the page never clears it on its own.
	 */
	private boolean dirty;
	private boolean readOnly;
	
	public AbstractEditorPage(AbstractPluginElementFormEditor<?> editor, String id, String title, boolean readOnly) {
		super(editor, id, title);
		this.readOnly = readOnly;
	}
	
	@Override
	public final AbstractPluginElementFormEditor<?> getEditor() {
		// The cast relies on the page being attached to an AbstractPluginElementFormEditor, as the
		// constructor requires.
		return (AbstractPluginElementFormEditor<?>) super.getEditor();
	}
	
	@Override
	public final void initialize(FormEditor editor) {
		// super.initialize must run first so the page is bound to the editor. The root element
		// reference is captured once here, so later reads see this same element object.
		super.initialize(editor);
		fRootDocElement = ((AbstractPluginElementFormEditor<?>) editor).getDocument().getRootElement();
		fType = ((AbstractPluginElementFormEditor<?>) editor).getType();
	}
	
	protected final ComponentsProjectType getComponentsProjectType() {
		return getEditor().getComponentsProjectType();
	}
	
	protected final Element getRootElement() {
		return fRootDocElement;
	}
	
	protected final ITopPluginType<?, ?, ?> getType() {
		return fType;
	}
	
	public final boolean isReadOnly() {
		return readOnly;
	}
	
	public final void setDirty() {
		// The editor is notified only on the clean-to-dirty transition, so repeated edits fire one
		// editorDirtyStateChanged until resetDirty is called.
		if (!dirty) {
			dirty = true;
			getEditor().editorDirtyStateChanged();
		}
	}
	
	public final void resetDirty() {
		// Unlike setDirty, this sends no notification to the editor.
		dirty = false;
	}
	
	public final boolean isDirty() {
		return dirty;
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		managedForm.getToolkit().decorateFormHeading(managedForm.getForm().getForm());
	}
	
	protected final Composite createClientComposite(Section section, int numCols, FormToolkit toolkit) {
		Composite client = toolkit.createComposite(section);
		TableWrapLayout layout = new TableWrapLayout();
		// Margins are 0 when the toolkit uses native borders and 2 when its border style is
		// SWT.NULL and it paints borders itself.
		layout.leftMargin = layout.rightMargin = toolkit.getBorderStyle() != SWT.NULL ? 0 : 2;
		layout.numColumns = numCols;
		client.setLayout(layout);
		section.setClient(client);
		toolkit.paintBordersFor(client);
		return client;
	}
	
	protected final void setFillGrabTableLayoutData(Control control, int colspan) {
		// FILL_GRAB fills the cell and takes extra horizontal space; the next two helpers only
		// fill or use defaults, all with the given column span.
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = colspan;
		control.setLayoutData(td);
	}
	
	protected final void setFillTableLayoutData(Control control, int colspan) {
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
		td.colspan = colspan;
		control.setLayoutData(td);
	}
	
	protected final void setTableLayoutData(Control control, int colspan) {
		TableWrapData td = new TableWrapData();
		td.colspan = colspan;
		control.setLayoutData(td);
	}
	
	protected final void refreshEditorPages() {
		getEditor().refreshPages();
	}
	
	public abstract void refresh();
	
	@Override
	public final void gotoMarker(IMarker marker) {
		// The marker's fragment attribute holds an XPath; markers without one are ignored by every
		// page.
		String xpath = marker.getAttribute("fragment", null);
		if (xpath != null) {
			Element element = null;
			String[] acceptedXPaths = getRelevantXPaths();
			if (acceptedXPaths != null) {
				for (String acceptedXPath : acceptedXPaths) {
					// A page takes the marker only if the XPath ends with one of its relevant
					// paths; the full XPath is then evaluated from the root and the loop stops at
					// the first accepted suffix.
					if (xpath.endsWith(acceptedXPath)) {
						element = (Element) (getRootElement()).selectSingleNode(xpath);
						break;
					}
				}
			}
			// If no suffix matched or the XPath selected nothing, the active page stays as it is.
			if (element != null) {
				getEditor().setActivePage(getId());
				reveal(element, marker);
			}
		}
	}
	
	/**
	 * The default null means the page accepts no markers.
	 */
	protected String[] getRelevantXPaths() {
		return null;
	}
	
	protected void reveal(Element element, IMarker marker) {
	}
}
