/*
 * Collects a name and an action definition type for a new action definition. The static block maps
 * each type label to its enum constant and keeps the labels in declaration order for the combo.
 * getValues reads the name through DialogUtils and turns the combo text back into a type via that
 * map, so createControl must have run first. The page is always complete and does not validate the
 * name.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IActionDefinition;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public final class NewActionDefinitionWizardPage extends WizardPage {

  /**
   * ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so every type
   * label must be distinct or class initialization fails.
   */
  private static final Map<String, IActionDefinition.ActionDefinitionType> ACTION_DEFINITION_TYPE_BY_LABEL;
  private static final String[] TYPES;

  static {
    List<String> list = Lists.newArrayList();
    ImmutableMap.Builder<String, IActionDefinition.ActionDefinitionType> builder = ImmutableMap.builder();
    for (IActionDefinition.ActionDefinitionType type : IActionDefinition.ActionDefinitionType.values()) {
      builder.put(type.label, type);
      list.add(type.label);
    }
    ACTION_DEFINITION_TYPE_BY_LABEL = builder.build();
    // Same order as values(), so combo indices follow enum declaration order.
    TYPES = list.toArray(new String[0]);
  }
  
  private Text nameText;
  /**
   * Initial name shown in the field, fully selected.
   */
  private String actionDefName;
  private CCombo2 typeCombo;

  /**
   * The type preselected in the combo.
   */
  private final IActionDefinition.ActionDefinitionType predefined = IActionDefinition.ActionDefinitionType.GENERIC;
  
  public NewActionDefinitionWizardPage(String actionDefName) {
    super(NewActionDefinitionWizardPage.class.getName());
    setTitle("Action Definition");
    setDescription("Create a new action definition in the project.");
    this.actionDefName = actionDefName;
  }

  public Map<String, Object> getValues() {
    Map<String, Object> values = Maps.newHashMap();
    DialogUtils.putStringValue(this.nameText, "name", values);
    // The combo is read-only, so its text is always one of the labels; checkNotNull throws if a
    // label has no mapped type.
    values.put("type", Preconditions.checkNotNull(ACTION_DEFINITION_TYPE_BY_LABEL.get(this.typeCombo.getText())));
    return values;
  }
  
  @Override
  public void createControl(Composite parent) {
    initializeDialogUnits(parent);
    Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
    topLevel.setLayout(new GridLayout());
    topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

    Composite generalArea = DialogUtils.createComposite(topLevel, SWT.NONE);
    generalArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    GridLayout generalGridLayout = new GridLayout(2, false);
    generalGridLayout.marginWidth = 0;
    generalGridLayout.marginHeight = 0;
    generalArea.setLayout(generalGridLayout);

    this.nameText = DialogUtils.createStringField(generalArea, "Name:");
    this.nameText.setText(this.actionDefName);
    // Selecting the whole default name lets the user's first keystroke replace it.
    this.nameText.setSelection(0, nameText.getText().length());
    
    Label typeLabel = new Label(generalArea, SWT.NONE);
    typeLabel.setText("Type:");
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(false, false).applyTo(typeLabel);
    this.typeCombo = CCombo2.createCCombo2(generalArea, TYPES);
    // Non-editable so free text can never bypass the label-to-type map.
    this.typeCombo.setEditable(false);
    // Finds the GENERIC label among TYPES; checkState throws IllegalStateException if it is
    // missing.
    int index = ArrayUtils.indexOf(TYPES, this.predefined.label);
    Preconditions.checkState(index >= 0);
    this.typeCombo.select(index);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).applyTo(this.typeCombo);

    // No validation is done, so even an empty name leaves the page complete.
    setPageComplete(true);
    setErrorMessage(null);
    setMessage(null);
    setControl(topLevel);
    // The help context id is the prefix plus this class's simple name,
    // "com.cyderex.ide.ui.NewActionDefinitionWizardPage".
    PlatformUI.getWorkbench().getHelpSystem()
        .setHelp(topLevel, "com.cyderex.ide.ui." + this.getClass().getSimpleName());
  }
}
