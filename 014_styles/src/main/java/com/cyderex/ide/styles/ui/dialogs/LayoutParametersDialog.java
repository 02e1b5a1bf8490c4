/*
 * A resizable dialog that shows a list of layout parameters and lets the user edit them in place.
 * Each parameter gets a row with an editor chosen by its type, a read-only "Current Value" text
 * and, for undeclared parameters, a toggle that marks it removed. Every edit writes straight into
 * the caller's LayoutParameterInfo objects and keeps currentParams, a list of values in the same
 * order, in step. Each edit then calls refresh, which recomputes the read-only texts from the
 * value, the inherited map or the parameter's default. setEditable has an effect only if called
 * before the dialog area is built, and computeResult produces nothing, so the outcome is the
 * mutated parameter objects.
 */
package com.cyderex.ide.styles.ui.dialogs;

import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.styles.core.LayoutParameterInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public final class LayoutParametersDialog extends SelectionStatusDialog {
    
    /**
     * The leading empty entry lets the user pick "no value", which makes the row fall back to an
     * inherited or default value in the Current Value column.
     */
    private static final String[]                    BOOLEAN_VALUES       = {"", "true", "false"};
    /**
     * Taken from the JFace font registry, which owns the font, so the dialog never disposes it.
     */
    private static final Font                        BOLD_FONT            = JFaceResources.getFontRegistry().getBold(
                                                                                  JFaceResources.DIALOG_FONT);

    /**
     * Maps each parameter to its editing control, either a Text or a CCombo2, so restoreDefaults
     * can clear the control that belongs to each parameter.
     */
    private final Map<LayoutParameterInfo, Control>  initialLayoutParamsMap = new HashMap<LayoutParameterInfo, Control>();

    /**
     * The caller's list, mutated in place by every edit. Its order defines the row index used by
     * currentParams, defaultTexts and refresh, so its size must not change after construction.
     */
    private final List<LayoutParameterInfo>          currentLayoutParams;

    /**
     * Keyed by parameter name. A non-empty entry is shown as the current value in place of the
     * declared default, depending on inheritParameters and on whether any other parameter has its
     * own value.
     */
    private final Map<String, String>                inheritedParams;

    /**
     * Holds one value per parameter, in list order. Edits remove the old value and refresh inserts
     * the new one at the parameter's index. It is searched for any non-empty entry to decide
     * whether inherited values are shown.
     */
    private final List<String>                       currentParams          = new ArrayList<String>();
    /**
     * The read-only Current Value text of each row, indexed like currentLayoutParams.
     */
    private final Text[]                             defaultTexts;
    /**
     * Maps each Current Value text to its parameter's declared default, which restoreDefaults
     * writes back.
     */
    private final Map<Text, String>                  defaultTextsBackMap    = new HashMap<Text, String>();

    private final IProject[]                         referencedProjects;

    /**
     * When true, every empty parameter shows its own non-empty inherited value. When false,
     * inherited values appear only while no parameter has a value of its own.
     */
    private final boolean                            inheritParameters;

    private final String natureIdFilter;

    /**
     * Read only while the controls are being built, so changing it later leaves existing controls
     * as they are.
     */
    private boolean isEditable = true;
    
    public LayoutParametersDialog(Shell parent, List<LayoutParameterInfo> currentLayoutParams,
            Map<String, String> inheritedParams, IProject[] referencedProjects, boolean inheritParameters,
            String natureIdFilter) {
        super(parent);
        this.inheritParameters = inheritParameters;
        setTitle("Layout Parameters");
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.inheritedParams = Collections.unmodifiableMap(inheritedParams);
        this.currentLayoutParams = currentLayoutParams;
        this.referencedProjects = referencedProjects;
        this.natureIdFilter = natureIdFilter;
        // Fills currentParams before any control exists, because building the rows already reads
        // it to fill the Current Value column.
        initParamValues();
        // Sized once from the list, so every later index into it assumes the parameter list keeps
        // this size.
        defaultTexts = new Text[currentLayoutParams.size()];
    }

    /**
     * Appends every parameter's current value to currentParams in list order. restoreDefaults
     * calls it only after clearing the list, so the list never holds duplicate copies.
     */
    private void initParamValues() {
        for (LayoutParameterInfo param : currentLayoutParams) {
            currentParams.add(param.getValue());
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Margins are zeroed so the scrolled parameter table and the separator can reach the
        // dialog edges.
        Composite area = (Composite) super.createDialogArea(parent);
        ((GridLayout) area.getLayout()).marginWidth = 0;
        ((GridLayout) area.getLayout()).marginHeight = 0;
        ((GridLayout) area.getLayout()).marginTop = 0;
        Composite selComponent = createSelectionComponent(area);
        selComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return area;
    }

    /**
     * Builds a two-column composite holding the scrolled parameter table. When there are
     * parameters, it also adds the Restore Defaults row and a separator, and it then attaches the
     * context help id.
     */
    private Composite createSelectionComponent(Composite parent) {
        Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        createParameterFields(composite);

        if (!currentLayoutParams.isEmpty()) {
            createRestoreButtonComp(composite);
        }

        // The help context id is "com.cyderex.ide.ui.LayoutParametersDialog".
        PlatformUI
                .getWorkbench()
                .getHelpSystem()
                .setHelp(composite,
                        new StringBuilder("com.cyderex.ide.ui.").append(getClass().getSimpleName()).toString());

        return composite;
    }

    /**
     * The button row and the separator each span both columns of the parent grid. The button is
     * disabled unless the dialog is editable at build time.
     */
    private void createRestoreButtonComp(Composite composite) {
        Composite group = new Composite(composite, SWT.NONE);
        GridLayout groupLayout = new GridLayout(1, false);
        groupLayout.marginHeight = 0;
        groupLayout.marginWidth = 0;
        groupLayout.marginRight = 8;
        group.setLayout(groupLayout);
        GridData groupGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        groupGridData.horizontalSpan = 2;
        group.setLayoutData(groupGridData);

        Button restoreBtn = new Button(group, SWT.PUSH);
        restoreBtn.setText("Restore Defaults");
        restoreBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                restoreDefaults();
            }
        });
        GridData restoreBtnGridData = new GridData(SWT.END, SWT.FILL, true, false);

        restoreBtn.setLayoutData(restoreBtnGridData);
        restoreBtn.setEnabled(isEditable);
        Label sepLabel = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData sepLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        sepLabelGridData.horizontalSpan = 2;
        sepLabel.setLayoutData(sepLabelGridData);
    }

    /**
     * Clears every parameter's value and its editor, refreshing each row as it goes. It then
     * rebuilds currentParams from the now-empty values, so any per-row insertions made during the
     * loop are discarded. Finally it sets each Current Value text to its declared default, which
     * overrides any inherited value the refreshes may have shown.
     */
    private void restoreDefaults() {
        for (final LayoutParameterInfo param : currentLayoutParams) {
            param.setValue("");
            Control ctrl = initialLayoutParamsMap.get(param);
            if (ctrl instanceof Text) {
                ((Text) ctrl).setText(param.getValue());
                refresh(param, true, null);
            } else if (ctrl instanceof CCombo2) {
                ((CCombo2) ctrl).setText(param.getValue());
                refresh(param, true, (CCombo2) ctrl);
            } else {
                // Every control stored by createParameterFields is a Text or a CCombo2, so this
                // only fails when a parameter has no stored control.
                Assert.isTrue(false, new StringBuilder("Unknown control: ").append(ctrl).toString());
            }
        }
        currentParams.clear();
        initParamValues();
        for (Text txt : defaultTextsBackMap.keySet()) {
            txt.setText(defaultTextsBackMap.get(txt));
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // With no parameters there is nothing to cancel, so only an OK button is shown. Otherwise
        // the superclass's standard buttons are used.
        if (currentLayoutParams.isEmpty()) {
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        } else {
            super.createButtonsForButtonBar(parent);
        }
    }

    /**
     * Lays out a five-column grid in every row: spacer, name, editor, Current Value text, and
     * either the remove toggle or an empty label. Each row must add exactly five cells, or later
     * rows shift into the wrong columns.
     */
    private void createParameterFields(Composite composite) {
        ScrolledComposite scrollComp = DialogUtils.createScrolledComposite(composite, SWT.V_SCROLL | SWT.H_SCROLL
                | SWT.BORDER);
        GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        groupGridData.horizontalSpan = 2;
        scrollComp.setLayoutData(groupGridData);
        Composite group = new Composite(scrollComp, SWT.NONE);
        GridLayout groupLayout = new GridLayout(5, false);
        groupLayout.marginTop = 5;
        groupLayout.marginHeight = 4;
        groupLayout.marginWidth = 4;
        group.setLayout(groupLayout);
        final List<LayoutParameterInfo> params = currentLayoutParams;
        if (!params.isEmpty()) {
            DialogUtils.createLabel(group, "", SWT.NONE);
            DialogUtils.createLabel(group, "Name", SWT.NONE).setFont(BOLD_FONT);
            DialogUtils.createLabel(group, "Value", SWT.NONE).setFont(BOLD_FONT);
            DialogUtils.createLabel(group, "Current Value", SWT.NONE).setFont(BOLD_FONT);
            DialogUtils.createLabel(group, "", SWT.NONE);
        } else {
            Label emptyLabel = new Label(group, SWT.CENTER);
            emptyLabel.setText("No available parameters for the selected layout template");
            GridData emptyGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
            emptyGridData.horizontalSpan = 5;
            emptyLabel.setLayoutData(emptyGridData);
        }

        // Only plain-text rows fill this array, so the remove toggle enables or disables the value
        // field for those rows alone.
        final Text[] unknownTexts = new Text[params.size()];
        int i = 0;
        for (final LayoutParameterInfo param : params) {
            Control ctrl = null;
            // Copied into a final local so the toggle listener of this row keeps its own index
            // after i moves on.
            final int unknownIndex = i;
            DialogUtils.createLabel(group, "", SWT.NONE);
            final Label nameLabel = DialogUtils.createLabel(group, param.getLabel(), SWT.NONE);
            nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            nameLabel.setToolTipText(param.getDescription());
            nameLabel.setEnabled(!param.isRemoved());
            switch (param.getType()) {
            case BOOLEAN: {
                final CCombo2 booleanCombo = CCombo2.createCCombo2(group, BOOLEAN_VALUES);
                booleanCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                booleanCombo.setText(param.getValue());
                setComboForegroundColor(booleanCombo);
                booleanCombo.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Removes the first entry equal to the old value. refresh then inserts the
                        // new value at this parameter's index.
                        currentParams.remove(param.getValue());
                        param.setValue(booleanCombo.getText());
                        refresh(param, true, booleanCombo);
                    }
                });
                booleanCombo.setEnabled(isEditable);
                ctrl = booleanCombo;
                break;
            }
            case ENUM: {
                List<String> enumValues = new ArrayList<String>();
                enumValues.add("");
                // The empty first item works as in BOOLEAN_VALUES: it lets the user clear the
                // value.
                enumValues.addAll(Arrays.asList(param.getValuesArray()));
                final CCombo2 enumCombo = CCombo2.createCCombo2(group,
                        enumValues.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
                enumCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                enumCombo.setText(param.getValue());
                setComboForegroundColor(enumCombo);
                enumCombo.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        currentParams.remove(param.getValue());
                        param.setValue(enumCombo.getText());
                        refresh(param, true, enumCombo);
                    }
                });
                enumCombo.setEnabled(isEditable);
                ctrl = enumCombo;
                break;
            }
            case FILE: {
                Composite fileComposite = DialogUtils.createComposite(group, SWT.NONE);
                fileComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                GridLayout fileLayout = new GridLayout(2, false);
                fileLayout.marginWidth = 0;
                fileLayout.marginHeight = 0;
                fileComposite.setLayout(fileLayout);
                final Text fileText = DialogUtils.createText(fileComposite);
                GridData fileGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
                fileGridData.widthHint = DialogUtils.convertWidthInCharsToPixels(fileText, 30);
                fileText.setLayoutData(fileGridData);
                fileText.setText(param.getValue());
                fileText.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        // The browse button sets the parameter itself before writing the field.
                        if (fileText.getText().equals(param.getValue())) {
                            return;
                        }
                        currentParams.remove(param.getValue());
                        param.setValue(fileText.getText());
                        refresh(param, true, null);
                    }
                });
                Button fileButton = new Button(fileComposite, SWT.PUSH);
                fileButton.setText("...");
                fileButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        LayoutResourceSelectionDialog resDialog = new LayoutResourceSelectionDialog(getShell(),
                                param.getValue(), natureIdFilter, referencedProjects);

                        if (resDialog.open() == Window.OK) {
                            Object[] paths = resDialog.getResult();
                            // A cancelled dialog or an empty result leaves the parameter
                            // unchanged. Only the first selected resource is used.
                            if (paths.length > 0) {
                                String path = paths[0].toString();
                                currentParams.remove(param.getValue());
                                param.setValue(path);
                                // The parameter already holds the path, so the modify listener
                                // returns early and this code does the single refresh.
                                fileText.setText(path);
                                refresh(param, true, null);
                            }
                        }
                    }
                });
                fileButton.setEnabled(isEditable);
                fileText.setEnabled(isEditable);
                ctrl = fileText;
                break;
            }
            case COLOR: {
                Composite colorComposite = DialogUtils.createComposite(group, SWT.NONE);
                colorComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                GridLayout colorLayout = new GridLayout(3, false);
                colorLayout.marginWidth = 0;
                colorLayout.marginHeight = 0;
                colorComposite.setLayout(colorLayout);
                final Text colorText = DialogUtils.createText(colorComposite);
                GridData colorGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
                colorGridData.widthHint = DialogUtils.convertWidthInCharsToPixels(colorText, 30);
                colorText.setLayoutData(colorGridData);
                colorText.setText(param.getValue());
                // An empty value previews the declared default colour. If that is blank too, the
                // swatch keeps the label's normal background.
                String colorCode = StringUtils.defaultIfEmpty(param.getValue(), param.getDefaultValue());
                final Label colorLabel = new Label(colorComposite, SWT.BORDER);
                colorLabel.setSize(16, 16);
                colorLabel.setText("    ");
                // Holds the swatch colour created by this dialog, disposed when replaced or when the
                // label is disposed.
                final Color[] swatchColor = new Color[1];
                colorLabel.addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        if (swatchColor[0] != null) {
                            swatchColor[0].dispose();
                        }
                    }
                });
                if (!StringUtils.isBlank(colorCode)) {
                    swatchColor[0] = new Color(getShell().getDisplay(), getRGB(colorCode));
                    colorLabel.setBackground(swatchColor[0]);
                }
                colorText.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        // Runs on every keystroke. Text that cannot be parsed still yields a
                        // colour, because getRGB falls back to the shell background.
                        String colorCode = StringUtils.defaultIfEmpty(colorText.getText(), param.getDefaultValue());
                        RGB rgb = getRGB(colorCode);
                        // The swatch colour was created by this dialog, so the old one is disposed
                        // once replaced.
                        Color oldColor = swatchColor[0];
                        swatchColor[0] = new Color(getShell().getDisplay(), rgb);
                        // The new colour is set before the old one is disposed, so the label never
                        // points at a disposed colour.
                        colorLabel.setBackground(swatchColor[0]);
                        if (oldColor != null) {
                            oldColor.dispose();
                        }
                        currentParams.remove(param.getValue());
                        param.setValue(colorText.getText());
                        refresh(param, true, null);
                    }
                });
                Button colorButton = new Button(colorComposite, SWT.PUSH);
                colorButton.setText("...");
                colorButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        String currentColor = colorText.getText();
                        ColorDialog colorDialog = new ColorDialog(getShell());
                        // The picker starts from the current text only when that is non-blank.
                        // Otherwise it opens with its own initial colour.
                        if (!StringUtils.isBlank(currentColor)) {
                            colorDialog.setRGB(getRGB(currentColor));
                        }
                        colorDialog.setText("Choose a Color");
                        RGB rgb = colorDialog.open();
                        if (rgb != null) {
                            // The output keeps the format already in the field: non-blank text
                            // without "#" gets "r,g,b", and anything else gets "#RRGGBB". Setting
                            // the text fires the modify listener, which stores the value and
                            // updates the swatch.
                            String lastValue = colorText.getText();
                            if (!StringUtils.isBlank(lastValue) && !lastValue.startsWith("#")) {
                                colorText.setText(new StringBuilder(String.valueOf(rgb.red)).append(",")
                                        .append(rgb.green).append(",").append(rgb.blue).toString());
                            } else {
                                // getRGB on a java.awt.Color built from three components always
                                // has an alpha byte of 0xFF, so the hex string has eight digits.
                                // substring(2) drops the alpha. For example, 255,128,0 gives
                                // "ffff8000", then "ff8000", and the field shows "#FF8000".
                                String color = Integer.toHexString(new java.awt.Color(rgb.red, rgb.green, rgb.blue)
                                        .getRGB());
                                colorText.setText(new StringBuilder("#").append(color.substring(2).toUpperCase())
                                        .toString());
                            }
                        }
                    }
                });
                colorButton.setEnabled(isEditable);
                colorText.setEnabled(isEditable);
                ctrl = colorText;
                break;
            }
            default: {
                final Text stringText = DialogUtils.createText(group);
                stringText.setText(param.getValue());
                stringText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                stringText.addModifyListener(new ModifyListener() {

                    public void modifyText(ModifyEvent e) {
                        currentParams.remove(param.getValue());
                        param.setValue(stringText.getText());
                        refresh(param, true, null);
                    }

                });
                stringText.setEnabled(!param.isRemoved());
                unknownTexts[i] = stringText;
                // This second call decides the final state: the field is enabled only if the
                // dialog is editable and the parameter is not removed.
                stringText.setEnabled(isEditable && !param.isRemoved());
                ctrl = stringText;
                break;
            }
            }
            Assert.isNotNull(ctrl);
            // Stored so restoreDefaults can find this row's editor.
            initialLayoutParamsMap.put(param, ctrl);
            final Text defaultText = DialogUtils.createText(group);
            // Uses the same rule as refresh. An empty parameter shows its inherited value only
            // while every initial value is empty, otherwise its declared default. A non-empty
            // parameter shows its own value.
            if (param.getValue().equals("")) {
                Object element = CollectionUtils.find(currentParams,
                        PredicateUtils.notPredicate(PredicateUtils.equalPredicate("")));
                if (element == null) {
                    String value = inheritedParams.get(param.getName());
                    if (value != null && !value.equals("")) {
                        defaultText.setText(value);
                    } else {
                        defaultText.setText(param.getDefaultValue());
                    }
                } else {
                    defaultText.setText(param.getDefaultValue());
                }
            } else {
                defaultText.setText(param.getValue());
            }
            defaultText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            defaultText.setEditable(false);
            defaultTexts[i] = defaultText;
            // Remembered for restoreDefaults, which writes the declared default back regardless of
            // any inherited value.
            defaultTextsBackMap.put(defaultText, param.getDefaultValue());

            // Only undeclared parameters can be removed. Declared ones get an empty label so the
            // row still fills five cells.
            if (!param.isDeclared()) {
                final Button deleteButton = new Button(group, SWT.TOGGLE);
                deleteButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_DELETE"));
                deleteButton.setToolTipText("Remove");
                if (param.isRemoved()) {
                    deleteButton.setSelection(true);
                    deleteButton.setImage(PlatformUI.getWorkbench().getSharedImages()
                            .getImage("IMG_TOOL_DELETE_DISABLED"));
                    deleteButton.setToolTipText("Restore");
                }
                deleteButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        boolean selected = deleteButton.getSelection();
                        if (selected) {
                            deleteButton.setImage(PlatformUI.getWorkbench().getSharedImages()
                                    .getImage("IMG_TOOL_DELETE_DISABLED"));
                            deleteButton.setToolTipText("Restore");
                        } else {
                            deleteButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_DELETE"));
                            deleteButton.setToolTipText("Remove");
                        }
                        // Marking a parameter removed changes only its removed flag and the
                        // enabled state of the name label (and the text field for plain rows). Its
                        // value stays as it was.
                        param.setRemoved(selected);
                        nameLabel.setEnabled(!selected);
                        if (unknownTexts[unknownIndex] != null) {
                            unknownTexts[unknownIndex].setEnabled(!selected);
                        }
                    }
                });
            } else {
                DialogUtils.createLabel(group, "", SWT.NONE);
            }
            i++;

        }

        // In inherit mode, refreshes every row once, without touching currentParams, so each empty
        // parameter shows its own inherited value when there is one.
        if (inheritParameters) {
            for (final LayoutParameterInfo param : params) {
                refresh(param, false, null);
            }
        }

        scrollComp.setContent(group);
        scrollComp.setExpandHorizontal(true);
        scrollComp.setExpandVertical(true);
        // The minimum size is computed after all rows exist, so the scrollbars appear once the
        // table is larger than the visible area.
        scrollComp.setMinSize(group.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Accepts "#RRGGBB" through java.awt.Color.decode, or "r,g,b", where any part that is not a
     * number counts as 0. For example, "#FF8000" gives 255,128,0 and "10,x,30" gives 10,0,30.
     * Null, fewer than three parts, a bad hex string or a component outside 0 to 255 all throw,
     * and the result is then the shell's background colour.
     */
    private RGB getRGB(String color) {
        try {
            if (color.startsWith("#")) {
                java.awt.Color awtColor = java.awt.Color.decode(new StringBuilder("0x").append(color.substring(1)).toString());
                return new RGB(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue());
            } 
            String[] values = StringUtils.split(color, ",");
            int red = NumberUtils.toInt(values[0]);
            int green = NumberUtils.toInt(values[1]);
            int blue = NumberUtils.toInt(values[2]);
            return new RGB(red, green, blue);
        } catch (Exception e) {
            return getShell().getBackground().getRGB();
        }
    }

    /**
     * When the combo reports no selected item (index -1), its text is drawn in the error colour.
     * Otherwise the foreground returns to the default.
     */
    private void setComboForegroundColor(CCombo2 combo) {
        if (combo.getSelectionIndex() == -1) {
            combo.setForeground(JFaceColors.getErrorText(combo.getDisplay()));
        } else {
            combo.setForeground(null);
        }
    }

    /**
     * Recomputes the Current Value column after a change to param. When useIndex is true, it
     * reinserts the parameter's value into currentParams at its list index, after the display has
     * been worked out. Callers that pass true must already have removed the old value, or the list
     * grows.
     */
    private void refresh(final LayoutParameterInfo param, boolean useIndex, CCombo2 combo) {
        if (combo != null) {
            setComboForegroundColor(combo);
        }
        // In non-inherit mode an empty value is a special case. If no other entry in currentParams
        // has a value, every row shows inherited-or-default. Otherwise this row shows its declared
        // default.
        if (param.getValue().equals("") && !inheritParameters) {
            Object element = CollectionUtils.find(currentParams,
                    PredicateUtils.notPredicate(PredicateUtils.equalPredicate("")));
            if (element == null) {
                refreshWithInherited();
            } else {
                refreshWithCurrents(param, param.getDefaultValue());
            }
        } else {
            refreshWithCurrents(param, param.getValue());
        }
        if (useIndex) {
            int currentIndex = currentLayoutParams.indexOf(param);
            currentParams.add(currentIndex, param.getValue());
        }
    }

    /**
     * Sets every Current Value text to its non-empty inherited value, or to its declared default
     * when there is none. It ignores the parameters' own values, because it is only reached when
     * all of them are empty.
     */
    private void refreshWithInherited() {
        int i = 0;
        for (final LayoutParameterInfo param : currentLayoutParams) {
            Text text = defaultTexts[i];
            if (text != null) {
                String value = inheritedParams.get(param.getName());
                if (value != null && !value.equals("")) {
                    text.setText(value);
                } else {
                    text.setText(param.getDefaultValue());
                }
            }
            i++;
        }
    }

    /**
     * Walks all rows by index. The changed row shows oldValue, or, if that is empty, its inherited
     * value (inherit mode only) or its default. Every other row shows its own value, or, if empty,
     * its inherited value in inherit mode, or its default.
     */
    private void refreshWithCurrents(final LayoutParameterInfo currentParam, String oldValue) {
        int i = 0;
        List<LayoutParameterInfo> params = currentLayoutParams;
        for (final LayoutParameterInfo param : params) {
            Text text = defaultTexts[i];
            // Rows are matched by identity, not equals, so only the parameter object that was just
            // edited takes oldValue.
            if (text == null || param == currentParam) {
                if ("".equals(oldValue)) {
                    if (param == currentParam && inheritParameters && !StringUtils.isEmpty(inheritedParams.get(param
                            .getName()))) {
                        text.setText(inheritedParams.get(param.getName()));
                    } else {
                        text.setText(param.getDefaultValue());
                    }
                } else {
                    text.setText(oldValue);
                }
            } else {
                String value = param.getValue();
                if (value.equals("")) {
                    if (inheritParameters && !StringUtils.isEmpty(inheritedParams.get(param.getName()))) {
                        text.setText(inheritedParams.get(param.getName()));
                    } else {
                        text.setText(param.getDefaultValue());
                    }
                } else {
                    text.setText(param.getValue());
                }
            }
            i++;
        }
    }
    @Override
    protected void computeResult() {
        // only for SelectionStatusDialog
    }

    /**
     * Affects only controls created after this call, so it must be called before the dialog is
     * opened.
     */
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }
    
}
