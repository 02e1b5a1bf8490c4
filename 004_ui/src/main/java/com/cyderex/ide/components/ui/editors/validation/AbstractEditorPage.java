/*
 * Base for the form pages of the validation rule editor. Construction creates a widget-model
 * binder, read-only when the editor is, and subscribes the page to changes of the rule's document;
 * dispose unsubscribes it. Building the form is fixed: heading and title, then the subclass fills
 * the body and binds widgets through the helpers, and finally every binding is refreshed so
 * widgets show the model's current values.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.google.common.base.Function;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.mf.core.IModelChangedListener;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.ui.widgets.WidgetModelBinder;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.ide.IGotoMarker;

abstract class AbstractEditorPage extends FormPage implements IGotoMarker,
        IModelChangedListener {

    private String formTitle;

    /**
     * Collects every binding made through addBoundPropertyText and addBoundPropertyLabel so they
     * can be refreshed together.
     */
    private WidgetModelBinder binder;

    /**
     * The single title serves as both tab label and form heading.
     */
    public AbstractEditorPage(FormEditor editor, String title) {
        this(editor, title, title);
    }

    public AbstractEditorPage(FormEditor editor, String tabTitle,
            String formTitle) {
        // The tab title is passed as both page id and tab label.
        super(editor, tabTitle, tabTitle);
        this.formTitle = formTitle;
        this.binder = new WidgetModelBinder(isReadOnly());
        // getEditor already returns the editor here because super has stored it; the listener must
        // be removed again in dispose.
        getValidationRule().getDocument().addModelChangedListener(this);
    }

    protected final FormToolkit getToolkit() {
        return getEditor().getToolkit();
    }

    protected final WidgetModelBinder getBinder() {
        return binder;
    }

    /**
     * Final so subclasses cannot skip the refresh: bindings created in fillBody are only populated
     * by the refreshAll call that follows.
     */
    @Override
    protected final void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);

        managedForm.getToolkit().decorateFormHeading(
                managedForm.getForm().getForm());
        ScrolledForm form = managedForm.getForm();
        form.setText(formTitle);

        fillBody(managedForm.getForm().getBody());

        getBinder().refreshAll();
    }

    protected abstract void fillBody(Composite parent);

    /**
     * Subclasses receive the id of a global action to run on their own widgets.
     */
    protected abstract void performGlobalAction(String id);

    public void gotoMarker(IMarker marker) {
    }

    protected final Composite createClientComposite(Section section, int numCols) {
        Composite comp = createComposite(section, numCols);
        section.setClient(comp);
        return comp;
    }

    protected final Composite createComposite(Composite parent, int numCols) {
        Composite client = getToolkit().createComposite(parent);
        TableWrapLayout layout = new TableWrapLayout();
        // When the toolkit paints borders itself (border style not SWT.NULL) no side margin is
        // added; otherwise 2 pixels are left on each side, room for the borders drawn by
        // paintBordersFor.
        layout.leftMargin = layout.rightMargin = (getToolkit().getBorderStyle() != SWT.NULL) ? 0
                : 2;
        layout.numColumns = numCols;
        client.setLayout(layout);
        getToolkit().paintBordersFor(client);
        return client;
    }

    protected final void addPropertyLabel(String text, Composite parent) {
        Label label = getToolkit().createLabel(parent, text);
        label.setForeground(getToolkit().getColors().getColor(
                "org.eclipse.ui.forms.TITLE"));
    }

    /**
     * Creates an editable text that fills the row and binds it to one property of elem; edits
     * follow the binder's read-only mode.
     */
    protected final void addBoundPropertyText(IModelElement elem,
            Class<? extends IModelProperty> prop, Composite parent) {
        Text labelText = getToolkit().createText(parent, "");
        labelText.setLayoutData(new TableWrapData(
                TableWrapData.FILL_GRAB));
        getBinder().on(labelText).property(prop).bind(elem);
    }

    /**
     * The label's text comes from function applied to elem rather than from a property, and the
     * label is disabled so it reads as derived output.
     */
    protected final void addBoundPropertyLabel(IModelElement elem,
            Function<IModelElement, String> function, Composite parent) {
        Label label = getToolkit().createLabel(parent, "");
        label.setLayoutData(new TableWrapData(
                TableWrapData.FILL_GRAB));
        label.setEnabled(false);
        getBinder().on(label).function(function).bind(elem);
    }

    /**
     * Assumes the hosting editor is a ValidationRuleEditor; any other editor makes this cast, and
     * so the constructor, fail.
     */
    protected final IValidationRule getValidationRule() {
        ValidationRuleEditor editor = (ValidationRuleEditor) getEditor();
        return editor.getValidationRule();
    }

    protected final boolean isReadOnly() {
        ValidationRuleEditor editor = (ValidationRuleEditor) getEditor();
        return editor.isReadOnly();
    }

    /**
     * Unsubscribes from the same document subscribed to in the constructor.
     */
    @Override
    public void dispose() {
        super.dispose();
        getValidationRule().getDocument().removeModelChangedListener(this);
    }
}
