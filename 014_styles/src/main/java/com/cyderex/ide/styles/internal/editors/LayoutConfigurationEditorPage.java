/*
 * Base for the pages of a layout-configuration form editor. On initialize it caches three things
 * from the owning editor: the layout document's root element, the style project, and the
 * components project type derived from that project's nature. It also keeps a per-page dirty flag.
 * Subclasses build their forms with the table-wrap helpers and implement refresh to reload widgets
 * from the shared root element. The cached getters return null until initialize has run.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;

import org.dom4j.Element;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

abstract class LayoutConfigurationEditorPage extends FormPage {

	public LayoutConfigurationEditorPage(LayoutConfigurationEditor editor, String id, String title, boolean readOnly) {
		super(editor, id, title);
		this.readOnly = readOnly;
	}

	@Override
	public final LayoutConfigurationEditor getEditor() {
		return (LayoutConfigurationEditor) super.getEditor();
	}

	@Override
	public void initialize(FormEditor editor) {
		// The parent initialize must run first so that getEditor returns the editor these fields
		// are read from.
		super.initialize(editor);
		
        // Load layout root element.
		layoutElem = getEditor().getLayoutDocument().getRootElement();
		
		// Load style project. 
		styleProject = getEditor().getStyleProject();
		
		// Get components project type. 
		componentsProjectType = ComponentsProjectType.getSupportedType(styleProject.getNatureId());
		// An unsupported nature is only logged, so getComponentsProjectType can return null to
		// subclasses afterwards.
		if (componentsProjectType == null) {
			Logs.logError("Missing components projec type", StylesPlugin.getDefault().getBundle());
		}
	}

	protected final Element getLayoutElement() {
		return layoutElem;
	}

	protected final IStyleProject getStyleProject() {
		return styleProject;
	}

	protected final ComponentsProjectType getComponentsProjectType() {
		return componentsProjectType;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Tells the editor only on the clean-to-dirty transition, so repeated edits fire
	 * editorDirtyStateChanged once until resetDirty is called.
	 */
	protected final void setDirty() {
		if (!dirty) {
			dirty = true;
			getEditor().editorDirtyStateChanged();
		}
	}

	/**
	 * Clears the flag without calling editorDirtyStateChanged; the next setDirty will notify the
	 * editor again.
	 */
	public final void resetDirty() {
		dirty = false;
	}

	public final boolean isDirty() {
		return dirty;
	}

	/**
	 * Subclasses reload their widgets from the layout element here.
	 */
	public abstract void refresh();

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		FormToolkit toolkit = managedForm.getToolkit();
		// Gives the form heading the toolkit's decorated look; subclasses that override must call
		// this first.
		toolkit.decorateFormHeading(managedForm.getForm().getForm());
	}

	/**
	 * Creates a table-wrap composite with 2-pixel side margins and numCols columns, and installs
	 * it as the section's client.
	 */
	protected final Composite createClientComposite(Section section, int numCols, FormToolkit toolkit) {
		Composite client = toolkit.createComposite(section);
		TableWrapLayout layout = new TableWrapLayout();
		layout.rightMargin = 2;
		layout.leftMargin = 2;
		layout.numColumns = numCols;
		client.setLayout(layout);
		section.setClient(client);
		// Lets the toolkit draw flat borders around bordered children added to this client later.
		toolkit.paintBordersFor(client);
		return client;
	}

	/**
	 * Each helper replaces the control's layout data; colspan is how many of the parent's
	 * table-wrap columns the control covers.
	 */
	protected final void setFillGrabTableLayoutData(Control control, int colspan) {
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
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

	private Element layoutElem;
	private IStyleProject styleProject;
	private ComponentsProjectType componentsProjectType;
	private boolean dirty;
	private boolean readOnly;

}
