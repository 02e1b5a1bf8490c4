/*
 * Shows a read-only summary of the component to import (name, version, author) and decides whether
 * the wizard may finish. It keeps no data of its own. Each time it becomes visible, it copies the
 * values the first page stored in the shared wizard context map into non-editable fields, then
 * checks the name against the target project. Page completion is set only by that check, so the
 * page stays incomplete until it has been shown at least once.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;

public class WR5ImportUnitSummaryWizardPage extends WizardPage {

  private StringFieldEditor nameEditor;
  private StringFieldEditor versionEditor;
  private StringFieldEditor authorEditor;
  /**
   * Map shared with the wizard and the first page. This page only reads the keys "unitName",
   * "version", "author" and "project".
   */
  private Map<String, Object> wizardContext;

  public WR5ImportUnitSummaryWizardPage(String pageName, IStructuredSelection selection,
      Map<String, Object> wizardContext) {
    super(pageName);
    this.wizardContext = wizardContext;
    setTitle("Import CydeRex Component");
    setDescription("Summary of the CydeRex component");
    setPageComplete(false);
    setErrorMessage(null);
  }

  public void createControl(Composite parent) {
    initializeDialogUnits(parent);
    Composite topLevel = new Composite(parent, SWT.NONE);
    topLevel.setLayout(new GridLayout());
    topLevel.setLayoutData(new GridData(GridData.FILL_BOTH));
    topLevel.setFont(parent.getFont());
    Group summary = new Group(topLevel, SWT.NONE);
    summary.setText("Summary");
    summary.setLayout(new GridLayout());
    summary.setLayoutData(new GridData(GridData.FILL_BOTH));
    nameEditor = new StringFieldEditor("unitName", "Component Name: ",
        summary);
    // Display-only, because the values come from the archive and not from the user.
    nameEditor.getTextControl(summary).setEditable(false);
    versionEditor = new StringFieldEditor("version", "Version: ",
        summary);
    versionEditor.getTextControl(summary).setEditable(false);
    authorEditor = new StringFieldEditor("author", "Author: ",
        summary);
    authorEditor.getTextControl(summary).setEditable(false);
    setErrorMessage(null);
    setMessage(null);
    setControl(topLevel);
    PlatformUI
        .getWorkbench()
        .getHelpSystem()
        .setHelp(topLevel,
            "com.cyderex.ide.units." + getClass().getSimpleName());
  }

  @Override
  public void setVisible(boolean visible) {
    // Refreshes on every show rather than in createControl, because the first page can refill the
    // context with another archive or project after these controls exist. Missing keys show as
    // empty text, since defaultIfEmpty turns null into "".
    if (visible) {
      String unitName = StringUtils.defaultIfEmpty(
          (String) wizardContext.get("unitName"), "");
      nameEditor.setStringValue(unitName);
      versionEditor.setStringValue(StringUtils.defaultIfEmpty(
          (String) wizardContext.get("version"), ""));
      authorEditor.setStringValue(StringUtils.defaultIfEmpty(
          (String) wizardContext.get("author"), ""));
      validateUnit((IProject)wizardContext.get("project"), unitName);
    }
    super.setVisible(visible);
  }
  
  /**
   * Sets the error message and page completion together. A non-empty name that is not a legal
   * folder name is rejected first. Then, when a project is known, an existing component of that
   * name blocks the import only if its type is not a workspace type. Every other outcome,
   * including an empty name, clears the error and completes the page.
   */
  private void validateUnit(IProject targetProject, String unitName) {
    if (unitName != null && unitName.length() > 0 && !isValidUnitName(unitName)) {
      setErrorMessage("The component name " + unitName
          + " is not valid.");
      setPageComplete(false);
      return;
    }
    if (targetProject != null && unitName != null) {
      ComponentsProjectType type = ComponentsProjectType.getSupportedType(targetProject);
      IUnitProject unitProject = UnitsPlugin
          .getUnitModel(type).getUnitProject(
              targetProject.getName(), null);
      ITopPluginType unitType = unitProject.getPluginModel()
          .getTopPluginType(unitName, null);
      if (unitType != null && !unitType.isWorkspaceType()) {
        setErrorMessage("The component with name " + unitName
            + " cannot be imported. Plugin components cannot be overwritten.");
        setPageComplete(false);
        return;        
      }
    }
    setErrorMessage(null);
    setPageComplete(true);
  }

  /**
   * A legal name is one path segment with no backslash and is neither "." nor "..". For example,
   * Motor passes, while a/b, a\b and .. fail.
   */
  private static boolean isValidUnitName(String unitName) {
    return Path.ROOT.isValidSegment(unitName) && unitName.indexOf('\\') < 0
        && !".".equals(unitName) && !"..".equals(unitName);
  }

}
