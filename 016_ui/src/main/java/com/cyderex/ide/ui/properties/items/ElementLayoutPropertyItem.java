/*
 * Shows a read-only combo for choosing a layout for a model element, plus three links: layout
 * parameters, show or edit the template, and conditional layouts. Callers set the element with
 * setModel and, optionally, setUnitType, then fill the combo with setItems. Choosing an entry
 * writes the "layout:" attribute through the property section. Both edit dialogs work on lists
 * built from the model and compare the result with a copy made beforehand, so a command reaches
 * the section only when something changed. refreshButtons swaps the link icons to show whether
 * parameters or conditional layouts are already stored.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.editors.LayoutTemplateEditor;
import com.cyderex.ide.styles.ui.dialogs.LayoutParametersDialog;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.SetConditionalLayoutsCommand;
import com.cyderex.ide.ui.commands.UpdateLayoutParametersCommand;
import com.cyderex.ide.ui.dialogs.ConditionalLayoutInfo;
import com.cyderex.ide.ui.dialogs.ConditionalLayoutsDialog;
import com.cyderex.ide.ui.dialogs.OtherLayoutItemChooser;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.query.AbstractLayoutModelExplorer;
import com.cyderex.model.query.layout.LayoutInfo;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class ElementLayoutPropertyItem
extends AbstractMFPropertyItem {
    /**
     * Attribute written when an entry is chosen: "layout:" followed by the type's attribute name.
     */
    private final String layoutAttributeName;
    public final Type type;
    /**
     * Values matching the combo labels by position, set by setItems, so the combo's selection
     * index picks the value to store.
     */
    private String[] values;
    /**
     * Element being edited; setModel replaces a web project with its web model, so reads and
     * writes target the model element.
     */
    private IMFElement model;
    /**
     * Style-project nature of the element's project, passed as a filter when openLayoutTemplate
     * looks layouts up.
     */
    private String styleNatureId;
    private String unitTypeName;

    public ElementLayoutPropertyItem(Type type, int externalEditorsCount) {
        super(String.valueOf(type.label) + " Layout", externalEditorsCount);
        this.layoutAttributeName = "layout:" + type.attributeName;
        this.type = type;
        // createImageHyperlink fills slots 0 to 2, so fewer than three editors is logged as an
        // error, but construction still goes on.
        if (externalEditorsCount < 3) {
            Logs.logError("Wrong external editors count.", WRUIPlugin.getDefault().getBundle());
        }
    }

    /**
     * Mobile projects always inherit parameters. Other projects inherit only when the web model's
     * "layout:inheritParameters" attribute is exactly "true", so a missing value or any other text
     * gives false.
     */
    public static final boolean computeInheritParametersValue(IMFElement element) {
        IWebProject layoutProject = ((IWebMLElement)element).getWebProject();
        ComponentsProjectType layoutProjectType = ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(layoutProject).getProject());
        if (ComponentsProjectType.MOBILE == layoutProjectType) {
            return true;
        }
        return "true".equals(layoutProject.getWebModel().valueOf("@layout:inheritParameters"));
    }

    /**
     * Does nothing: the item's state comes from setModel, setUnitType, setItems and
     * refreshButtons.
     */
    @Override
    @Deprecated
    public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
    }

    public final void setModel(IMFElement model) {
        this.model = model;
        if (this.model instanceof IWebProject) {
            this.model = ((IWebProject)this.model).getWebModel();
        }
        // The nature is looked up from the root of the argument as passed, and a null model clears
        // it.
        this.styleNatureId = model == null ? null : CydeRexNatures.getSupportedStyleProjectNature(MFPlugin.getDefault().getFile(model.getRootElement()).getProject());
    }

    /**
     * A null unit type clears the name, which makes editLayoutParameters use the parent-layout
     * lookup that takes no unit type.
     */
    public final void setUnitType(ITopPluginType unitType) {
        if (unitType != null) {
            this.unitTypeName = unitType.getName();
        } else {
            this.unitTypeName = null;
        }
    }

    public String getUnitTypeName() {
        return this.unitTypeName;
    }

    /**
     * Valid only after createPropertyControl has created the combo, because the cast relies on
     * that control.
     */
    public final CCombo2 getComboControl() {
        return (CCombo2)this.ctrl;
    }

    public void setItems(String[] comboValues, String[] comboLabels, String currentValue, String inheritedValue) {
        // Checked before the nulls become empty strings. When both values are null the placeholder
        // is "<Different Values>"; when both are empty strings it is "<Undefined>".
        boolean different = currentValue == null && inheritedValue == null;
        currentValue = StringUtils.defaultString(currentValue);
        inheritedValue = StringUtils.defaultString(inheritedValue);
        this.values = comboValues;
        String errorStatus = null;
        CCombo2 combo = this.getComboControl();
        combo.setItems(comboLabels);
        if (!currentValue.equals("")) {
            combo.setText(currentValue);
            int index = ArrayUtils.indexOf(comboValues, currentValue);
            // A stored value that is not among the offered values is drawn in the error colour and
            // reported as "<label> layout not found".
            if (index == -1) {
                combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
                errorStatus = String.valueOf(this.type.label) + " layout not found";
            } else {
                combo.setTextForeground(combo.getForeground());
            }
        } else if (!inheritedValue.equals("")) {
            // The inherited value is shown with a trailing space, which openLayoutTemplate removes
            // with trim before looking the layout up.
            combo.setText(String.valueOf(inheritedValue) + ' ');
            int index = ArrayUtils.indexOf(comboValues, inheritedValue);
            if (index == -1) {
                // When the inherited value is not offered, the text is reset without the space and
                // drawn in the inherited-error colour.
                combo.setText(inheritedValue);
                combo.setTextForeground(ComboPropertyItem.INHERITED_ERROR_COLOR);
                errorStatus = "Inherited " + WordUtils.uncapitalize(this.type.label) + " layout not found";
            } else {
                combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            }
        } else {
            combo.setText(different ? "<Different Values>" : "<Undefined>");
            combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        }
        // A null status clears any earlier error, so hasError always reflects the latest setItems
        // call.
        this.setErrorStatus(errorStatus);
    }

    /**
     * True while the shown layout (own or inherited) is not found.
     */
    public boolean hasError() {
        return getErrorStatus() != null;
    }

    private void editLayoutParameters(Shell shell, final MFPropertySection propSection) {
        String inheritedLayoutPath;
        LayoutInfo inheritedLayout;
        IMFRootElement root = this.model.getRootElement();
        AbstractLayoutModelExplorer<?> explorer = new WRContext(root).getExplorer().layoutModel();
        // The layout path currently in effect for this element becomes the inherited path stored
        // in layoutInfo.
        inheritedLayoutPath = explorer.getLayout(((MFElement)this.model).getDOMElement(), this.type.type).getPath();
        IProject project = MFPlugin.getDefault().getFile(root).getProject();
        String natureIdFilter = CydeRexNatures.getSupportedStyleProjectNature(project);
        // Picks stored parameters whose type equals the lower-case constant name; for example,
        // constant FIELD matches type = 'field'.
        List<ILayoutParameter> storedParams = this.model.selectElements("layout:LayoutParameter[@type = '" + StringUtils.lowerCase(this.type.name()) + "']");
        List<Pair<String, String>> paramNamesValues = Lists.newArrayList();
        for (ILayoutParameter param : storedParams) {
            paramNamesValues.add(new Pair(param.valueOf("@name"), param.valueOf("@value")));
        }
        ElementLayoutInfo layoutInfo = new ElementLayoutInfo(this.type, this.unitTypeName, paramNamesValues);
        IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(this.model.getRootElement());
        layoutInfo.setLayoutPath(this.model.valueOf('@' + this.layoutAttributeName), inheritedLayoutPath, this.styleNatureId, referencedProjects);
        // The dialog receives layoutInfo's parameter list. Comparing against this copy afterwards
        // skips the command when nothing was changed.
        ElementLayoutInfo oldLayoutInfo = new ElementLayoutInfo(layoutInfo);
        IWebMLElement parent = (IWebMLElement)this.model.getParentElement();
        // Values the parent hands down come from the parent's layout. When a unit type is set, the
        // lookup is narrowed to that unit type.
        if (this.unitTypeName == null) {
            inheritedLayout = explorer.getLayout(((MFElement)parent).getDOMElement(), this.type.type);
        } else {
            inheritedLayout = explorer.getLayout(((MFElement)parent).getDOMElement(), this.type.type, this.unitTypeName);
        }
        Map<String, String> inheritedParams = inheritedLayout.getParameters();
        // The inherit default is computed for the parent element, not for this element.
        LayoutParametersDialog dialog = new LayoutParametersDialog(shell, layoutInfo.getLayoutParameters(), inheritedParams, referencedProjects, ElementLayoutPropertyItem.computeInheritParametersValue(parent), natureIdFilter);
        // The attribute name is empty because the command object carries the whole parameter
        // change.
        if (dialog.open() == Window.OK && !layoutInfo.equals(oldLayoutInfo)) {
            propSection.valueChanged("", new UpdateLayoutParametersCommand(this.model, layoutInfo), "Change Layout Parameters");
        }
    }

    private void editConditionalLayouts(Shell parentShell, MFPropertySection propSection) {
        List<ConditionalLayoutInfo> conditionalLayoutInfoList = Lists.newArrayList();
        List<ConditionalLayoutInfo> oldLayouts = Lists.newArrayList();
        // Selects children named "layout:Conditional" plus the capitalised attribute name. Each
        // child's attribute holds a layout, and its text holds the condition.
        List<IWebMLElement> conditionalIElementLayouts = this.model.selectElements("layout:Conditional" + StringUtils.capitalize(this.type.attributeName));
        for (IWebMLElement conditionalIElementLayout : conditionalIElementLayouts) {
            String layVal = conditionalIElementLayout.valueOf("@" + this.type.attributeName);
            String condition = conditionalIElementLayout.getText();
            ConditionalLayoutInfo oldLayout = new ConditionalLayoutInfo(layVal, condition);
            conditionalLayoutInfoList.add(oldLayout);
            // A separate copy goes into oldLayouts, so edits the dialog makes to the entries it
            // was given do not alter the baseline.
            ConditionalLayoutInfo oldConditionalLayoutInfo = new ConditionalLayoutInfo(oldLayout);
            oldLayouts.add(oldConditionalLayoutInfo);
        }
        ConditionalLayoutsDialog defDialog = new ConditionalLayoutsDialog(parentShell, conditionalLayoutInfoList, this.type, this.model);
        if (defDialog.open() == Window.OK) {
            List<ConditionalLayoutInfo> newLayouts = defDialog.getConditionalLayoutInfoList();
            // List equality is order-sensitive, so only reordering the same entries still counts
            // as a change.
            if (!newLayouts.equals(oldLayouts)) {
                propSection.valueChanged("", new SetConditionalLayoutsCommand(this.model, newLayouts, this.type), "Change " + this.getLabelText());
            }
        }
    }

    /**
     * Opens the template of the layout named in the combo text; nothing happens when no layout is
     * found.
     */
    private void openLayoutTemplate() {
        CCombo2 combo = this.getComboControl();
        // Component layouts are looked up by the qualified name of the referenced view component,
        // and a missing reference does nothing.
        if (this.type.equals(Type.COMPONENT)) {
            IViewComponent viewComponent = ((ILayoutComponent)this.model).getReferenceElement();
            if (viewComponent != null) {
                IElementLayout elemLayout = StylesPlugin.getStyleModel().getUnitLayout(viewComponent.getQualifiedName(), StringUtils.trim(combo.getText()), this.styleNatureId, null);
                if (elemLayout != null) {
                    LayoutTemplateEditor.openTemplate(elemLayout);
                }
            }
        } else {
            IElementLayout elemLayout = StylesPlugin.getStyleModel().getElementLayout(StringUtils.trim(combo.getText()), this.type, this.styleNatureId, null);
            if (elemLayout != null) {
                LayoutTemplateEditor.openTemplate(elemLayout);
            }
        }
    }

    @Override
    protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
        ImageHyperlink conditionalLayoutLink;
        // Slot 0 is parameters, slot 1 is show/edit and slot 2 is conditional layouts;
        // refreshButtons swaps the images of slots 0 and 2 by the same indices.
        if (index == 0) {
            final ImageHyperlink paramsLink = this.createImageHyperlink(parent, propSection, "Layout Parameters", StylesImages.get(StylesImages.Key.PARAMETER), null);
            paramsLink.addHyperlinkListener(new HyperlinkAdapter(){

                @Override
                public void linkActivated(HyperlinkEvent e) {
                    editLayoutParameters(paramsLink.getShell(), propSection);
                }
            });
            return paramsLink;
        }
        if (index == 1) {
            ImageHyperlink editLink = this.createImageHyperlink(parent, propSection, "Show/Edit", MFImages.get(MFImages.Key.EDIT), null);
            editLink.addHyperlinkListener(new HyperlinkAdapter(){

                @Override
                public void linkActivated(HyperlinkEvent e) {
                    ElementLayoutPropertyItem.this.openLayoutTemplate();
                }
            });
            return editLink;
        }
        // Slot 2 exists only for the attribute, field and event types; other types get null here.
        if (index == 2 && (this.type.equals(Type.ATTRIBUTE) || this.type.equals(Type.FIELD) || this.type.equals(Type.EVENT))) {
            Image image = WebMLImages.CONDITIONAL.get();
            conditionalLayoutLink = this.createImageHyperlink(parent, propSection, "Conditional Layouts", image, null);
            conditionalLayoutLink.addHyperlinkListener(new HyperlinkAdapter(){

                @Override
                public void linkActivated(HyperlinkEvent e) {
                    ElementLayoutPropertyItem.this.editConditionalLayouts(conditionalLayoutLink.getShell(), propSection);
                }
            });
            return conditionalLayoutLink;
        }
        return null;
    }

    @Override
    protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
        // Read-only, so the user can only pick listed entries and cannot type a value.
        CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY, propSection.getWidgetFactory());
        combo.setVisibleItemCount(10);
        combo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        final CCombo2 combo2 = combo;
        SelectionListener comboListener = new SelectionAdapter(){

            @Override
            public void widgetSelected(SelectionEvent event) {
                String chosenValue;
                int index = combo2.getSelectionIndex();
                chosenValue = null;
                // A selection index of -1, or an index past the values array, does nothing at all.
                if (index >= 0 && index < ElementLayoutPropertyItem.this.values.length) {
                    chosenValue = ElementLayoutPropertyItem.this.values[index];
                    // The "Others..." entry opens a chooser. On success, the chosen layout's style
                    // project is included in the web project before the value is written.
                    if ("Others...".equals(chosenValue)) {
                        IMFElement element = propSection.getSingleModel();
                        OtherLayoutItemChooser.LayoutItemInfo info = OtherLayoutItemChooser.chooseElementLayout(ElementLayoutPropertyItem.this.type, (IWebMLElement)element, ElementLayoutPropertyItem.this.getLabelText());
                        if (info == null) {
                            chosenValue = null;
                        } else {
                            chosenValue = info.chosenValue;
                            IStyleProject styleProject = info.styleProject;
                            IWebProject webProject = (IWebProject)element.getRootElement();
                            OtherLayoutItemChooser.includeStyleProject(styleProject, webProject);
                        }
                    }
                    if (chosenValue != null) {
                        propSection.valueChanged(ElementLayoutPropertyItem.this.layoutAttributeName, chosenValue, "Change " + ElementLayoutPropertyItem.this.getLabelText());
                    } else {
                        // Runs when the chooser was cancelled, redrawing the combo from the model
                        // so it no longer shows "Others...".
                        propSection.refresh();
                    }
                }
            }
        };
        combo2.addSelectionListener(comboListener);
        return combo2;
    }

    /**
     * Returns true on the first element with a match for xPath. A blank path, or a null or empty
     * list, gives false.
     */
    static final boolean isDefine(List<IMFElement> models, String xPath) {
        if (!StringUtils.isBlank(xPath) && models != null && !models.isEmpty()) {
            for (IMFElement element : models) {
                if (element.selectSingleElement(xPath) == null) continue;
                return true;
            }
            return false;
        }
        return false;
    }

    public final void refreshButtons(List<IMFElement> models) {
        String xPath = "layout:LayoutParameter[@type = '" + this.type.name().toLowerCase() + "']";
        // The same parameter query as editLayoutParameters decides between the plain and the
        // "defined" parameter icon.
        if (ElementLayoutPropertyItem.isDefine(models, xPath)) {
            this.setHyperlinkImage(0, StylesImages.get(StylesImages.Key.DEFINED_PARAMETER));
        } else {
            this.setHyperlinkImage(0, StylesImages.get(StylesImages.Key.PARAMETER));
        }
        // These are the element names editConditionalLayouts builds for the three types that have
        // slot 2; other types leave slot 2 untouched.
        String tag = null;
        if (this.type.equals(Type.ATTRIBUTE)) {
            tag = "layout:ConditionalAttributeLayout";
        } else if (this.type.equals(Type.FIELD)) {
            tag = "layout:ConditionalFieldLayout";
        } else if (this.type.equals(Type.EVENT)) {
            tag = "layout:ConditionalEventLayout";
        }
        if (tag != null) {
            if (ElementLayoutPropertyItem.isDefine(models, tag)) {
                this.setHyperlinkImage(2, WebMLImages.DEFINED_CONDITIONAL.get());
            } else {
                this.setHyperlinkImage(2, WebMLImages.CONDITIONAL.get());
            }
        }
        // Links stay disabled until a model has been set, because every link action reads
        // this.model.
        this.setEnabledBtns(this.isEnabled() && this.model != null);
    }
}
