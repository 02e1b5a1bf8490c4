/*
 * Details pages of a documentation master-details block that edit the selected validation element.
 * createContents builds a "Properties" section with a two-column grid and lets the subclass add
 * widgets; each widget is bound with a null element at first. On every selection change all
 * bindings are cleared and, when exactly one validation element is selected, rebound to it before
 * a refresh. Model events reach the widgets through doModelChanged. The factory picks the
 * input-description page for that type and the plain description page for every other type.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.components.core.model.validation.IDescription;
import com.cyderex.ide.components.core.model.validation.IInputDescription;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.ModelChangedEvent;
import com.cyderex.mf.ui.widgets.WidgetModelBinder;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

abstract class DocumentationDetailsFormPart<T extends IValidationElement>
        extends AbstractFormPart implements IDetailsPage {

    private Composite mainArea;

    /**
     * Created in createContents, so selection and model events must not arrive before the contents
     * exist.
     */
    private WidgetModelBinder binder;

    public DocumentationDetailsFormPart() {
    }

    /**
     * Unbinding comes first so widgets never stay attached to the previous element; an empty,
     * multiple or non-element selection leaves everything unbound, and refreshAll then updates the
     * widgets anyway.
     */
    public void selectionChanged(IFormPart part, ISelection selection) {
        binder.unbindAll();
        Object obj = Selections.getSingleElement(selection);
        if (obj instanceof IValidationElement) {
            binder.rebindAll((IValidationElement) obj);
        }
        binder.refreshAll();
    }

    /**
     * Forwards the editor's model events so bound widgets follow changes made outside this page.
     */
    void doModelChanged(ModelChangedEvent event) {
        binder.modelChanged(event);
    }

    public void createContents(Composite parent) {
        // The binder must exist before addProperties runs, since every add helper registers a
        // binding on it.
        binder = new WidgetModelBinder(isReadOnly());

        GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(parent);

        FormToolkit toolkit = getManagedForm().getToolkit();
        Section section = toolkit.createSection(parent, Section.TITLE_BAR);
        section.setText("Properties");
        GridDataFactory.fillDefaults().grab(true, true).applyTo(section);

        mainArea = toolkit.createComposite(section, SWT.NONE);
        section.marginWidth = 3;
        section.setClient(mainArea);

        toolkit.paintBordersFor(mainArea);

        GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2)
                .applyTo(mainArea);

        addProperties();
    }

    /**
     * The container is assumed to be a form page of a ValidationRuleEditor; the read-only flag is
     * taken from that editor when the binder is created.
     */
    private boolean isReadOnly() {
        ValidationRuleEditor editor = (ValidationRuleEditor) ((IFormPage) getManagedForm()
                .getContainer()).getEditor();
        return editor.isReadOnly();
    }

    /**
     * Only IInputDescription gets the name field; every other type gets a description page with
     * just a text viewer.
     */
    public static IDetailsPage newPage(Class<? extends IModelElement> type,
            DocumentationMasterDetailsBlock masterDetailsBlock) {
        if (type == IInputDescription.class) {
            return new InputDescriptionDetailsFormPart();
        }
        return new DescriptionDetailsFormPart();
    }

    protected abstract void addProperties();

    /**
     * Adds a label and a text in one grid row; the text grabs the horizontal space and the label
     * uses the form title colour.
     */
    protected final void addTextProperty(
            Class<? extends IModelProperty> prop, boolean mandatory) {
        Label label = getToolkit().createLabel(mainArea,
                getPropertyLabelText(prop, mandatory));
        label.setForeground(getToolkit().getColors().getColor(
                "org.eclipse.ui.forms.TITLE"));
        Text text = getToolkit().createText(mainArea, "");
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
                .applyTo(text);
        // Bound to no element yet; selectionChanged rebinds it to the selected element.
        binder.on(text).property(prop).bind(null);
    }

    /**
     * The viewer spans both grid columns and grabs all remaining space, edits an empty Document
     * and is bound to the text of the given type; the input-description page passes null for that
     * type.
     */
    protected final void addSourceViewer(
            Class<? extends IModelElement> textType) {
        Composite area = getToolkit().createComposite(getMainArea(),
                getToolkit().getBorderStyle());
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1)
                .applyTo(area);
        GridLayoutFactory.fillDefaults().applyTo(area);
        SourceViewer sourceViewer = new SourceViewer(area, null, null, false,
                SWT.V_SCROLL | SWT.H_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true)
                .applyTo(sourceViewer.getControl());
        IDocument document = new Document();
        sourceViewer.setDocument(document);
        sourceViewer.getTextWidget().setFont(JFaceResources.getTextFont());
        sourceViewer.configure(new TextSourceViewerConfiguration());
        sourceViewer.setEditable(true);

        binder.on(sourceViewer).textType(textType).bind(null);
    }

    /**
     * Label text is the phrase from camelCaseToPhrase of the property's simple name, then "*" when
     * mandatory, then ":"; for IInputDescription.Name with mandatory true it is that phrase for
     * "Name" followed by "*:".
     */
    protected final String getPropertyLabelText(
            Class<? extends IModelProperty> prop, boolean mandatory) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(Strings2.camelCaseToPhrase(prop.getSimpleName()));
        if (mandatory) {
            strBuilder.append('*');
        }
        strBuilder.append(':');
        return strBuilder.toString();
    }

    protected final FormToolkit getToolkit() {
        return getManagedForm().getToolkit();
    }

    protected final Composite getMainArea() {
        return mainArea;
    }

    /**
     * Page for any element without a dedicated page: a single source viewer bound to IDescription
     * text.
     */
    static class DescriptionDetailsFormPart extends
            DocumentationDetailsFormPart<IValidationElement> {

        @Override
        protected void addProperties() {
            addSourceViewer(IDescription.class);
        }
    }

    /**
     * Page for input descriptions: a mandatory name field above the source viewer.
     */
    static class InputDescriptionDetailsFormPart extends
            DocumentationDetailsFormPart<IInputDescription> {

        @Override
        protected void addProperties() {
            addTextProperty(IInputDescription.Name.class, true);
            addSourceViewer(null);
        }
    }
}
