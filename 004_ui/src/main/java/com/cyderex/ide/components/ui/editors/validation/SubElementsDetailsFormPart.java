/*
 * Builds the "Properties" details pages that a master/details form shows for the selected
 * validation rule element. A static table maps each element interface to a nested page class, and
 * newPage instantiates the matching class by reflection. createContents lays out a titled section
 * with a two-column grid, creates the widget-to-model binder, and then lets the subclass add its
 * rows through the protected helpers. Each helper creates its widgets and binds them to a model
 * property through that binder. After that, selectionChanged rebinds every widget to the newly
 * selected element and doModelChanged passes model events on, so both need createContents to have
 * run first.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.google.common.base.Function;
import com.google.common.base.Suppliers;
import com.google.common.collect.ComputationException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.components.core.model.validation.IAttributeProperty;
import com.cyderex.ide.components.core.model.validation.IAttributesProperty;
import com.cyderex.ide.components.core.model.validation.IBooleanProperty;
import com.cyderex.ide.components.core.model.validation.ICompanionProperty;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.components.core.model.validation.IDatabaseProperty;
import com.cyderex.ide.components.core.model.validation.IDomainClassProperty;
import com.cyderex.ide.components.core.model.validation.IEnabledCondition;
import com.cyderex.ide.components.core.model.validation.IEnumItem;
import com.cyderex.ide.components.core.model.validation.IEnumProperty;
import com.cyderex.ide.components.core.model.validation.IFileProperty;
import com.cyderex.ide.components.core.model.validation.IFloatProperty;
import com.cyderex.ide.components.core.model.validation.IIntegerProperty;
import com.cyderex.ide.components.core.model.validation.IListProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IProposalsScript;
import com.cyderex.ide.components.core.model.validation.IStoredProcedureProperty;
import com.cyderex.ide.components.core.model.validation.IStringProperty;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.ISubElementReference;
import com.cyderex.ide.components.core.model.validation.ITextProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.ide.components.core.model.validation.IXsdProviderProperty;
import com.cyderex.ide.components.core.model.validation.IXsdTypeProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.ModelChangedEvent;
import com.cyderex.mf.ui.widgets.WidgetModelBinder;

import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

abstract class SubElementsDetailsFormPart<T extends IValidationElement> extends
        AbstractFormPart implements IDetailsPage {

    /**
     * Maps a model element to the text the shared ComponentsViewers label provider shows for it.
     * As a single-constant enum, one stateless instance is shared by every page's read-only label
     * row.
     */
    private static enum LabelNormalizeFunction implements
            Function<IModelElement, String> {
        INSTANCE;

        @Override
        public String apply(IModelElement input) {
            return ComponentsViewers.LABEL_PROVIDER.getText(input);
        }

    }

    /**
     * Registry from element interface to the details page class that edits it. It is filled only
     * by the static initializer below, and newPage reads it with an exact-key get, so a type that
     * is not registered here gets no page.
     */
    private static final Map<Class<? extends IValidationElement>, Class<? extends SubElementsDetailsFormPart<? extends IValidationElement>>> FORM_PARTS = Maps
            .newHashMap();

    static {
        // Every class registered here must have an accessible no-argument constructor, because
        // newPage creates pages with Class.newInstance.
        FORM_PARTS.put(IAttributeProperty.class,
                AttributeDetailsFormPart.class);
        FORM_PARTS.put(IAttributesProperty.class,
                AttributesDetailsFormPart.class);
        FORM_PARTS
                .put(IBooleanProperty.class, BooleanDetailsFormPart.class);
        FORM_PARTS.put(ICompanionProperty.class,
                CompanionDetailsFormPart.class);
        FORM_PARTS.put(IDatabaseProperty.class,
                DatabaseDetailsFormPart.class);
        FORM_PARTS.put(IEnabledCondition.class,
                EnabledConditionDetailsFormPart.class);
        FORM_PARTS.put(IDomainClassProperty.class,
                DomainClassDetailsFormPart.class);
        FORM_PARTS.put(IEnumItem.class, EnumItemDetailsFormPart.class);
        FORM_PARTS.put(IEnumProperty.class, EnumDetailsFormPart.class);
        FORM_PARTS.put(IFileProperty.class, FileDetailsFormPart.class);
        FORM_PARTS.put(IFloatProperty.class, FloatDetailsFormPart.class);
        FORM_PARTS.put(IIntegerProperty.class,
                IntegerDetailsFormPart.class);
        FORM_PARTS.put(IListProperty.class, ListDetailsFormPart.class);
        FORM_PARTS.put(IOrderingProperty.class,
                OrderingDetailsFormPart.class);
        FORM_PARTS.put(IProposalsScript.class,
                ProposalsScriptDetailsFormPart.class);
        FORM_PARTS.put(IConditionalExpression.class,
                ConditionalExpressionDetailsFormPart.class);
        FORM_PARTS.put(IStoredProcedureProperty.class,
                StoredProcedureDetailsFormPart.class);
        FORM_PARTS.put(IStringProperty.class,
                StringDetailsFormPart.class);
        FORM_PARTS.put(ISubElement.class,
                SubElementDetailsFormPart.class);
        FORM_PARTS.put(ISubElementReference.class,
                SubElementReferenceDetailsFormPart.class);
        FORM_PARTS.put(ITextProperty.class,
                TextDetailsFormPart.class);
        FORM_PARTS.put(IXsdProviderProperty.class,
                XsdProviderDetailsFormPart.class);
        FORM_PARTS.put(IXsdTypeProperty.class,
                XsdTypeDetailsFormPart.class);
    }

    /**
     * The binder is unbound first so that widgets stop writing into the previously selected
     * element. It is rebound only when the selection yields an IValidationElement. A null, empty
     * or non-validation selection leaves the widgets unbound, and refreshAll still runs so they
     * are refreshed against the binder's new state.
     */
    @Override
    public void selectionChanged(IFormPart part, ISelection selection) {
        binder.unbindAll();
        Object obj = Selections.getSingleElement(selection);
        if (obj instanceof IValidationElement) {
            binder.rebindAll((IValidationElement) obj);
        }
        binder.refreshAll();
    }

    /**
     * Forwards a model change to the binder so bound widgets can pick up the new values. The
     * binder field is null until createContents runs, so calling this earlier throws a
     * NullPointerException.
     */
    void doModelChanged(ModelChangedEvent event) {
        binder.modelChanged(event);
    }

    /**
     * Called once by the forms framework to build the page. The binder must be created before
     * addProperties, because every add helper binds its widget through it.
     */
    @Override
    public void createContents(Composite parent) {
        // The read-only flag is read from the editor only here, so the binder keeps whatever state
        // the editor had when the page was created.
        binder = new WidgetModelBinder(isReadOnly());
        GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(parent);

        FormToolkit toolkit = getManagedForm().getToolkit();
        Section section = toolkit.createSection(parent, Section.TITLE_BAR);
        section.setText("Properties");
        GridDataFactory.fillDefaults().grab(true, true).applyTo(section);
        section.marginWidth = 3;

        // mainArea has to exist before addProperties runs, since every helper creates its widgets
        // inside it.
        mainArea = toolkit.createComposite(section, SWT.NONE);
        section.setClient(mainArea);
        // Lets the form toolkit paint its flat borders around the text-style children created in
        // this composite.
        toolkit.paintBordersFor(mainArea);
        
        // Two columns hold one row per property: the label cell on the left and the control on the
        // right. Every helper therefore adds exactly two cells, or one cell spanning both columns,
        // to keep the rows aligned.
        GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2)
                .applyTo(mainArea);

        addProperties();
    }

	/**
	 * Assumes the managed form's container is an IFormPage whose editor is a ValidationRuleEditor.
	 * Hosting the page anywhere else makes these casts throw ClassCastException.
	 */
	private boolean isReadOnly() {
		ValidationRuleEditor editor = (ValidationRuleEditor) ((IFormPage)getManagedForm().getContainer()).getEditor();
        return editor.isReadOnly();
	}
    
    /**
     * Looks up the page class for the exact element type and returns a new, not yet initialized
     * instance. For example, IStringProperty.class yields a StringDetailsFormPart. An unregistered
     * type returns null, which the caller must handle. Both reflective failures are rethrown as
     * the unchecked ComputationException.
     */
    public static IDetailsPage newPage(
            Class<? extends IModelElement> type,
            SubElementsMasterDetailsBlock masterDetailsBlock) {
        Class<? extends SubElementsDetailsFormPart<?>> cl = FORM_PARTS
                .get(type);
        if (cl != null) {
            try {
                SubElementsDetailsFormPart<?> page = cl.newInstance();
                return page;
            } catch (InstantiationException e) {
                throw new ComputationException(e);
            } catch (IllegalAccessException e) {
                throw new ComputationException(e);
            }
        }
        return null;
    }

    /**
     * Composite that holds all property rows; it is assigned in createContents and exposed to
     * subclasses through getMainArea.
     */
    private Composite mainArea;

    /**
     * Binder that connects each created widget to its model property; it is created in
     * createContents and retargeted on every selection change.
     */
    private WidgetModelBinder binder;

    /**
     * Called exactly once from createContents, after the binder and mainArea exist. The order of
     * the helper calls here is the top-to-bottom order of the rows on the page.
     */
    protected abstract void addProperties();

    /**
     * Adds a labelled text field that fills the right column horizontally and is bound to the
     * given property. When mandatory is true, the label gets an asterisk before its colon.
     */
    protected final void addTextProperty(Class<? extends IModelProperty> prop,
            boolean mandatory) {
        Label label = getToolkit().createLabel(mainArea,
                getPropertyLabelText(prop, mandatory));
        // Colours the label with the form's title colour, matching the other property labels.
        label.setForeground(getToolkit().getColors().getColor(
                 IFormColors.TITLE));
        Text text = getToolkit().createText(mainArea, "");
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
                false).applyTo(text);
        binder.on(text).property(prop).bind(null);
    }

    /**
     * Adds a labelled checkbox bound to the given property. The stored value "true" shows as
     * checked, while "false" or an empty value shows as unchecked. The button grabs horizontal
     * space but, unlike the text fields, is not stretched to fill it.
     */
    protected final void addCheckboxProperty(
            Class<? extends IModelProperty> prop) {
        Label label = getToolkit().createLabel(mainArea,
                getPropertyLabelText(prop, false));
        label.setForeground(getToolkit().getColors().getColor(
                 IFormColors.TITLE));
        Button button = getToolkit().createButton(mainArea, "",
                SWT.CHECK);
        GridDataFactory.swtDefaults().grab(true, false).applyTo(button);
        // The label is never marked mandatory, so a checkbox row never shows an asterisk.
        binder.onCheckbox(button).property(prop).trueValues(new String[] { "true" })
                .falseValues(new String[] { "false", "" }).bind(null);
    }

    /**
     * Adds a labelled read-only combo, so the user can only pick one of the given values. The
     * choices are copied into a list once, and Suppliers.ofInstance hands back that same list
     * every time the binder asks. Passing no values gives an empty list.
     */
    protected final void addComboProperty(Class<? extends IModelProperty> prop,
            String... values) {
        Label label = getToolkit().createLabel(mainArea,
                getPropertyLabelText(prop, false));
        label.setForeground(getToolkit().getColors().getColor(
                 IFormColors.TITLE));
        Combo combo = new Combo(mainArea, SWT.READ_ONLY);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
                false).applyTo(combo);
        binder.on(combo).property(prop)
                .valuesSupplier(Suppliers.ofInstance(Lists.newArrayList(values)))
                .bind(null);
    }

    /**
     * Adds a read-only row whose text the function computes from the bound element. The first
     * label is an empty spacer that keeps the two-column grid aligned. Both labels are disabled,
     * so they appear greyed out.
     */
    protected final void addLabelProperty(Function<IModelElement, String> function) {
        Label label = getToolkit().createLabel(mainArea, "");
        label.setEnabled(false);
        label = getToolkit().createLabel(mainArea, "");
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
                false).applyTo(label);
        label.setEnabled(false);
        binder.on(label).function(function).bind(null);
    }

    /**
     * Adds an editable text viewer in a bordered composite that spans both grid columns and grabs
     * the remaining vertical space. It is intended for pages whose only content is script text.
     */
    protected final void addSourceViewer() {
        Composite area = getToolkit().createComposite(getMainArea(),
                getToolkit().getBorderStyle());
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(area);
        GridLayoutFactory.fillDefaults().applyTo(area);

        // Passing null for both rulers creates the viewer with no vertical or overview ruler, only
        // the scrollable text area.
        SourceViewer sourceViewer = new SourceViewer(area, null, null, false,
                SWT.V_SCROLL | SWT.H_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(sourceViewer.getControl());
        // A fresh, empty document is attached here; its content comes from the binder once an
        // element is bound.
        IDocument document = new Document();
        sourceViewer.setDocument(document);
        // Uses the workbench text font so the content shows in the editor font rather than the
        // form's font.
        sourceViewer.getTextWidget().setFont(JFaceResources.getTextFont());
        sourceViewer.configure(new TextSourceViewerConfiguration());
        sourceViewer.setEditable(true);
        // Unlike the other helpers, this binding names no property; the binder alone decides what
        // the viewer shows and writes.
        binder.on(sourceViewer).bind(null);
    }

    /**
     * Derives the label from the property class's simple name. For example, AttributeName with
     * mandatory true gives the phrase that Strings2.camelCaseToPhrase makes from "AttributeName",
     * followed by "*:". With mandatory false, only ":" is appended.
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

    /**
     * Fetched through the managed form on each call, so it works only after the framework has set
     * the managed form on this part.
     */
    protected final FormToolkit getToolkit() {
        return getManagedForm().getToolkit();
    }

    protected final Composite getMainArea() {
        return mainArea;
    }

    /**
     * Rows from top to bottom: two required text fields, a checkbox, an optional label text, and a
     * greyed row that shows the element's current display label.
     */
    static class AttributeDetailsFormPart extends
            SubElementsDetailsFormPart<IAttributeProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(IAttributeProperty.AttributeName.class, true);
            addTextProperty(IAttributeProperty.ClassIdExpr.class, true);
            addCheckboxProperty(IAttributeProperty.IncludeDerived.class);
            addTextProperty(IAttributeProperty.Label.class,
                    false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class AttributesDetailsFormPart extends
            SubElementsDetailsFormPart<IAttributesProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IAttributesProperty.AttributeName.class, true);
            addTextProperty(
                    IAttributesProperty.ClassIdExpr.class,
                    true);
            addCheckboxProperty(IAttributesProperty.IncludeDerived.class);
            addTextProperty(
                    IAttributesProperty.Label.class,
                    false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class BooleanDetailsFormPart extends
            SubElementsDetailsFormPart<IBooleanProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IBooleanProperty.AttributeName.class, true);
            addTextProperty(
                    IBooleanProperty.DefaultValue.class, false);
            addTextProperty(
                    IBooleanProperty.Label.class, false);
            // Like most pages, this one ends with the read-only display label so that it sits as
            // the bottom row.
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class DatabaseDetailsFormPart extends
            SubElementsDetailsFormPart<IDatabaseProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IDatabaseProperty.AttributeName.class, true);
            addTextProperty(
                    IDatabaseProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    /**
     * Holds only the source viewer, so this page has no label column and no display-label row.
     */
    static class EnabledConditionDetailsFormPart extends
            SubElementsDetailsFormPart<IEnabledCondition> {

        @Override
        protected void addProperties() {
            addSourceViewer();
        }

    }

    static class DomainClassDetailsFormPart extends
            SubElementsDetailsFormPart<IDomainClassProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IDomainClassProperty.AttributeName.class,
                    true);
            addCheckboxProperty(IDomainClassProperty.IncludeDerived.class);
            addCheckboxProperty(IDomainClassProperty.Removable.class);
            addTextProperty(
                    IDomainClassProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class EnumDetailsFormPart extends
            SubElementsDetailsFormPart<IEnumProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IEnumProperty.AttributeName.class, true);
            addTextProperty(
                    IEnumProperty.DefaultValue.class, false);
            addTextProperty(
                    IEnumProperty.EmptyInheritedLabel.class,
                    false);
            addTextProperty(
                    IEnumProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    /**
     * Edits one enum item through a required value and an optional label.
     */
    static class EnumItemDetailsFormPart extends
            SubElementsDetailsFormPart<IEnumProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(IEnumItem.Value.class, true);
            addTextProperty(IEnumItem.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class CompanionDetailsFormPart extends
            SubElementsDetailsFormPart<ICompanionProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    ICompanionProperty.AttributeName.class,
                    true);
            addTextProperty(
                    ICompanionProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class FileDetailsFormPart extends
            SubElementsDetailsFormPart<IFileProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IFileProperty.AttributeName.class, true);
            addTextProperty(
                    IFileProperty.Extension.class, false);
            addTextProperty(
                    IFileProperty.DefaultValue.class, false);
            addTextProperty(
                    IFileProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class FloatDetailsFormPart extends
            SubElementsDetailsFormPart<IFloatProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IFloatProperty.AttributeName.class, true);
            addTextProperty(
                    IFloatProperty.DefaultValue.class, false);
            addTextProperty(
                    IFloatProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class IntegerDetailsFormPart extends
            SubElementsDetailsFormPart<IIntegerProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IIntegerProperty.AttributeName.class,
                    true);
            addTextProperty(
                    IIntegerProperty.DefaultValue.class,
                    false);
            addTextProperty(
                    IIntegerProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class ListDetailsFormPart extends
            SubElementsDetailsFormPart<IListProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IListProperty.ElementName.class, true);
            addTextProperty(
                    IListProperty.AttributeName.class, true);
            addTextProperty(IListProperty.Label.class,
                    false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class OrderingDetailsFormPart extends
            SubElementsDetailsFormPart<IOrderingProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IOrderingProperty.AttributeName.class,
                    true);
            addTextProperty(
                    IOrderingProperty.ElementsExpr.class,
                    true);
            addTextProperty(
                    IOrderingProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    /**
     * Uses the same single source-viewer layout as the enabled-condition page.
     */
    static class ProposalsScriptDetailsFormPart extends
            SubElementsDetailsFormPart<IEnabledCondition> {

        @Override
        protected void addProperties() {
            addSourceViewer();
        }

    }

    /**
     * The two checkboxes sit between the required expressions and the optional label text.
     */
    static class ConditionalExpressionDetailsFormPart
            extends
            SubElementsDetailsFormPart<IConditionalExpression> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IConditionalExpression.ElementName.class,
                    true);
            addTextProperty(
                    IConditionalExpression.ClassIdExpr.class,
                    true);
            addCheckboxProperty(IConditionalExpression.DefaultPolicy.class);
            addCheckboxProperty(IConditionalExpression.Automatic.class);
            addTextProperty(
                    IConditionalExpression.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class StoredProcedureDetailsFormPart extends
            SubElementsDetailsFormPart<IStoredProcedureProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IStoredProcedureProperty.AttributeName.class,
                    true);
            addTextProperty(
                    IStoredProcedureProperty.DatabaseIdExpr.class,
                    true);
            addTextProperty(
                    IStoredProcedureProperty.Label.class,
                    false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    static class StringDetailsFormPart extends
            SubElementsDetailsFormPart<IStringProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IStringProperty.AttributeName.class, true);
            addTextProperty(
                    IStringProperty.DefaultValue.class, false);
            addTextProperty(
                    IStringProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    /**
     * Mixes sub-element properties with validation-container prefix and label properties on one
     * page.
     */
    static class SubElementDetailsFormPart extends
            SubElementsDetailsFormPart<ISubElement> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    ISubElement.ElementName.class, true);
            addTextProperty(
                    IValidationContainer.IdPrefix.class, false);
            addTextProperty(
                    IValidationContainer.NamePrefix.class,
                    false);
            // Cardinality can be set only to "1" or "many", because the combo is read-only.
            addComboProperty(
                    ISubElement.MaxCard.class, "1", "many");
            addTextProperty(
                    IValidationContainer.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    /**
     * Has a single required text row and no display-label row.
     */
    static class SubElementReferenceDetailsFormPart extends
            SubElementsDetailsFormPart<ISubElement> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    ISubElementReference.ElementName.class, true);
        }

    }

    static class TextDetailsFormPart extends
            SubElementsDetailsFormPart<ITextProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    ITextProperty.ElementName.class, true);
            addTextProperty(
                    ITextProperty.DefaultValue.class, false);
            // The content type is limited to "text" or "script" through a read-only combo.
            addComboProperty(
                    ITextProperty.ContentType.class, "text",
                    "script");
            addTextProperty(
                    ITextProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    /**
     * The label row here is bound through the IAttributeProperty.Label property class.
     */
    static class XsdProviderDetailsFormPart extends
            SubElementsDetailsFormPart<IXsdProviderProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IXsdProviderProperty.AttributeName.class,
                    true);
            addTextProperty(
                    IAttributeProperty.Label.class, false);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

    /**
     * Unlike the other pages, the three checkboxes come after the label text, just above the
     * display-label row.
     */
    static class XsdTypeDetailsFormPart extends
            SubElementsDetailsFormPart<IXsdTypeProperty> {

        @Override
        protected void addProperties() {
            addTextProperty(
                    IXsdTypeProperty.AttributeName.class,
                    true);
            addTextProperty(
                    IXsdTypeProperty.XsdProviderIdExpr.class,
                    true);
            addTextProperty(
                    IXsdTypeProperty.Label.class, false);
            addCheckboxProperty(IXsdTypeProperty.IncludeElements.class);
            addCheckboxProperty(IXsdTypeProperty.IncludeComplexTypes.class);
            addCheckboxProperty(IXsdTypeProperty.IncludeSimpleTypes.class);
            addLabelProperty(LabelNormalizeFunction.INSTANCE);
        }

    }

}
