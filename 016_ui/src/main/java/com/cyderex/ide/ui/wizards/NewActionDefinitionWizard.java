/*
 * Adds an action definition under a given parent element open in an editor. addPages seeds the
 * single page with a default name computed from the parent's root element. performFinish reads the
 * chosen name and type back and runs an add command on the editor's command stack, so the addition
 * sits on that stack like other editor edits. The constructor refuses projects without the
 * business modeling nature.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddActionDefinitionWithTypeCommand;
import com.cyderex.ide.ui.commands.TypedActionDefinitionCreatorProvider;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;

public final class NewActionDefinitionWizard extends AbstractSelectionWizard {
  private final MFMultiEditor fEditor;
  private final IMFElement fParent;
  private NewActionDefinitionWizardPage mainPage;
  
  public NewActionDefinitionWizard(IMFElement parent, MFMultiEditor editor) {
    // A null parent or editor throws NullPointerException right away, before any other setup.
    this.fParent =  Preconditions.checkNotNull(parent);
    this.fEditor =  Preconditions.checkNotNull(editor);
    setWindowTitle("New Action Definition");
    setDefaultPageImageDescriptor(WebMLImages.ADD_ACTION_DEFINTION_WIZBAN.getDescriptor());
    // Throws IllegalArgumentException for a project without the nature, so callers should check
    // isAvailableForProject before constructing.
    Preconditions.checkArgument(isAvailableForProject(editor.getModelFile().getProject()));
  }

  @Override
  public void addPages() {
    // The default name depends on the whole model, not just the parent element.
    IMFRootElement rootElement = this.fParent.getRootElement();
    String name = TypedActionDefinitionCreatorProvider.computeDefaultName(rootElement);
    this.mainPage = new NewActionDefinitionWizardPage(name);
    addPage(this.mainPage);
  }
  
  @Override
  public boolean performFinish() {
    Map<String, Object> values = this.mainPage.getValues();
    // The page guarantees a non-null type; the name comes from the text field.
    IActionDefinition.ActionDefinitionType type = (IActionDefinition.ActionDefinitionType) values.get("type");
    String name = (String)values.get("name");
    AddActionDefinitionWithTypeCommand cmd = 
        new AddActionDefinitionWithTypeCommand(type, name, false, this.fEditor, this.fParent);
    // Running through the editor's command stack rather than calling cmd directly keeps the change
    // in the editor's undo history.
    CommandStack commandStack = (CommandStack) this.fEditor.getAdapter(CommandStack.class);
    commandStack.execute(cmd);
    // Always closes the wizard once the command has been handed to the stack.
    return true;
  }
  
  public static boolean isAvailableForProject(IProject project) {
    return ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature");
  }
}
