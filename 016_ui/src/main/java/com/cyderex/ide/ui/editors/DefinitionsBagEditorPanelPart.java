/*
 * Lists the top-level definitions and packages of a definitions bag in the definitions editor, in
 * one of two modes chosen at construction: modules or actions. The mode picks the breadcrumb
 * wording, the empty-container wording and the add buttons offered. The package action goes to the
 * superclass in both modes. Inputs that are not definitions bags show no rows.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.AddActionDefinitionAction;
import com.cyderex.ide.ui.actions.AddContentModuleDefinitionAction;
import com.cyderex.ide.ui.actions.AddHybridModuleDefinitionAction;
import com.cyderex.ide.ui.actions.AddModuleViewAsPackageAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

final class DefinitionsBagEditorPanelPart extends
    AbstractDefinitionsEditorPanelPartWithList {

  private static final Class<?>[] ACTION_CLASSES_FOR_MODULES =
      { AddContentModuleDefinitionAction.class,
          AddHybridModuleDefinitionAction.class };

  private static final Class<?>[] ACTION_CLASSES_FOR_ACTIONS =
      { AddActionDefinitionAction.class };

  /**
   * True selects module mode and false selects action mode; the mode is fixed for the life of the
   * panel.
   */
  private final boolean fModulesFilter;

  @SuppressWarnings("unchecked")
  DefinitionsBagEditorPanelPart(
      DefinitionsEditorPagePart definitionsEditorPagePart,
      boolean modulesFilter) {
    super(definitionsEditorPagePart,
        (Class<? extends LazySelectionAction>) (Class) AddModuleViewAsPackageAction.class);
    fModulesFilter = modulesFilter;
  }

  @Override
  protected String getFirstBreadcrumbMessageLabel(
      IMFElement graphEditorInputElement) {
    // For example, in module mode with a container labelled "Project", this reads "Top-level
    // Module Definitions and Packages currently in the Project container."
    return new StringBuilder("Top-level ").append(fModulesFilter ? "Module"
        : "Action").append(" Definitions and Packages currently in the ").append(
        WebMLElementLabelProvider.INSTANCE.getText(graphEditorInputElement)).append(
        " container.").toString();
  }

  @Override
  protected String getEmptyMessageLabel(IMFElement graphEditorInputElement) {
    return new StringBuilder("The ").append(
        WebMLElementLabelProvider.INSTANCE.getText(graphEditorInputElement)).append(
        " container is empty. ").append(
        "Use the buttons on the right to add ").append(
        fModulesFilter ? "a Module" : "an Action").append(
        " Definition or a Package.").toString();
  }

  @Override
  Class<?>[] getAddActionClasses() {
    // Module mode offers content and hybrid module definitions; action mode offers only action
    // definitions.
    if (fModulesFilter) {
      return ACTION_CLASSES_FOR_MODULES;
    } else {
      return ACTION_CLASSES_FOR_ACTIONS;
    }
  }

  @Override
  protected IMFElement[] getTableElements(IWebMLElement inputElement) {
    if (inputElement instanceof IDefinitionsBag) {
      return ((IDefinitionsBag) inputElement).getGraphGenericModularizationElementList().toArray(
          EMPTY_CHILDREN);
    } else {
      return EMPTY_CHILDREN;
    }
  }

}
