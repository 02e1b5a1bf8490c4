/*
 * Opens a wizard for adding a web view from a graph editor that sits inside a WebProjectEditor.
 * The action is enabled only when the selection resolves to a web project or web model and the
 * enterprise UI agrees. Subclasses supply the wizard through createWebViewWizard, and run shows it
 * in a WizardDialog on the active shell.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

abstract class AbstractAddWebViewAction extends LazySelectionAction
{
  public AbstractAddWebViewAction(MFGraphEditor part)
  {
    super(part);
  }
  
  @Override
  public void run()
  {
    WebProjectEditor webProjectEditor = getWebProjectEditor();
    // Returns without any dialog when there is no multi-editor or it exposes no CommandStack
    // adapter.
    if (webProjectEditor == null || webProjectEditor.getAdapter(CommandStack.class) == null)
      return;
    
    Shell shell = Workbenches.getActiveShell();
    IWizard wizard = createWebViewWizard(getWebProjectEditor());
    WizardDialog dialog = new WizardDialog(shell, wizard);
    dialog.create();
    dialog.open();
    
  }
  
  /**
   * gets the current WebProjectEditor or null if not applicable
   */
  protected final WebProjectEditor getWebProjectEditor()
  {
    // Throws ClassCastException if the part is not an MFGraphEditor or its multi-editor is of
    // another type.
    return (WebProjectEditor) ((MFGraphEditor) getWorkbenchPart()).getMultiEditor();
  }
  
  public abstract IWizard createWebViewWizard(WebProjectEditor editor);
  
  @Override
  protected boolean calculateEnabled()
  {
    IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
    if (!(model instanceof IWebProject || model instanceof IWebModel))
      return false;
    // The final decision is keyed on the concrete action class together with the selected model.
    return EnterpriseUI.getDefault().calculateEnabledAction(getClass(), model);
  }
}
