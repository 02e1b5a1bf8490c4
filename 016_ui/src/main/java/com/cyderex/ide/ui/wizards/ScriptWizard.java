/*
 * Turns the output parameters chosen in the wizard into parameter bindings on data flows that
 * enter the current unit, all inside one undoable command. The parameters page fills the wizard
 * context with the chosen outputs and the unit's existing input names. performFinish reads them,
 * picks a unique input name for each output, and binds it. createFixScriptCommand then adds
 * matching "#input" or "#output" lines to the unit's script, either inline or in its script file.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.units.CompositeMFCommand;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;

/**
 * A wizard to add parameters from other units to the data flow entering in the selected unit.
 */
public final class ScriptWizard extends AbstractParameterCollectorWizard {

  private final String title;
  
  public ScriptWizard(String title, IMFElement page) {
    super(page);
    this.title = title;
  }

  @Override
  protected String getTitle() {
    return title;
  }
  
  @Override
  protected AbstractParameterCollectorsWizardPage createPage(Map<String, Object> wizardContext) {
    return new ScriptWizardParametersPage(wizardContext);
  }

  /**
   * Returns true whether or not it changes anything, so the wizard always closes; the binding and
   * script updates run only if the unit has an edit domain.
   */
  @Override
  public boolean performFinish() {
    MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
    @SuppressWarnings("unchecked")
    List<AbstractParameterCollectorsWizardPage.OutputParameter> parameters = (List<AbstractParameterCollectorsWizardPage.OutputParameter>) getWizardContext().get("outputParameters");
    if (parameters == null || parameters.isEmpty()) {
      return true;
    }

    CompositeMFCommand cmd = new CompositeMFCommand(getUnit().getRootElement());
    // Labels that occur more than once among the chosen outputs go in conflictingLabels, so that
    // each such output gets its unit's name as a prefix.
    Set<String> conflictingLabels = new HashSet<String>();
    Set<String> labels = new HashSet<String>();
    for (AbstractParameterCollectorsWizardPage.OutputParameter param : parameters) {
      String label = param.label;
      if (labels.contains(label)) {
        conflictingLabels.add(label);
      } else {
        labels.add(label);
      }
    }
    @SuppressWarnings("unchecked")
    Set<String> parametersNames = (Set<String>) getWizardContext().get("parametersNames");
    String tgxPrefix = getUnit().valueOf("@id") + '.';
    List<String> newParamNames = Lists.newArrayList();
    for (AbstractParameterCollectorsWizardPage.OutputParameter param : parameters) {
      String label = param.label;
      String unitName = param.pluginComponent.valueOf("@name").replace(' ', '_');
      boolean isConflicting = conflictingLabels.contains(label);
      // A label also conflicts when the unit already has an input with the same qualified name.
      // For example, with unit id "u1" and label "oid", the name checked is "u1.oid".
      if (!isConflicting && parametersNames.contains(tgxPrefix + label)) {
        isConflicting = true;
      }
      // For example, label "oid" from a unit named "Order List" that conflicts becomes
      // "Order_List_oid"; a label that does not conflict stays "oid".
      String paramName = (isConflicting ? unitName + "_" : "") + label;
      IDataFlow flow = getDataFlow(param.pluginComponent);
      // Reuses the flow from the source component if there is one; otherwise it creates one with
      // automatic coupling off so that only the explicit bindings below apply.
      if (flow == null) {
        flow = (IDataFlow) cmd.addElement(IDataFlow.class, param.pluginComponent, debugInfo);
        setAttributeValue(flow, "name", unitName + " Data Flow");
        setAttributeValue(flow, "automaticCoupling", "false");
        setAttributeValue(flow, "to", getUnit().valueOf("@id"));
      } else if (flow.valueOf("@automaticCoupling").equals("true")) {
        cmd.setAttributeValue(flow, "automaticCoupling", "false");
      }
      String target = tgxPrefix + paramName;
      IParameterBinding linkPar = (IParameterBinding) cmd.addElement(IParameterBinding.class, flow, debugInfo);
      setAttributeValue(linkPar, "name", paramName + '_' + label);
      setAttributeValue(linkPar, "source", param.name);
      setAttributeValue(linkPar, "target", target);
      // Two outputs with the same label from units whose names give the same prefix would get the
      // same input name; this check throws IllegalStateException then, before anything is
      // executed.
      Preconditions.checkState(!newParamNames.contains(paramName),
          "Input %s already registered", paramName);
      newParamNames.add(paramName);
    }
    Command command = null;
    Command fixScriptCommand = createFixScriptCommand(getUnit(), newParamNames, true);
    if (fixScriptCommand != null) {
      CompoundCommand compoundCommand = new CompoundCommand();
      compoundCommand.add(cmd);
      compoundCommand.add(fixScriptCommand);
      command = compoundCommand;
    } else {
      command = cmd;
    }
    MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(getUnit());
    if (editDomain != null) {
      editDomain.getCommandStack().execute(command);
    }
    return true;
  }

  /**
   * For an inline script it returns a command that updates ScriptText and clears the "script"
   * attribute; it returns null if no line is added. If the inline script is empty but
   * WebContent/<script> exists in the model's project, it writes that file directly, not through a
   * command, and returns null. On a read or write failure it logs and returns
   * UnexecutableCommand.INSTANCE.
   */
  public static final Command createFixScriptCommand(IPluginComponent<?> unit, List<String> newParamNames, boolean inputFlag) {
    String oldScript = unit.valueOf("string(ScriptText)");
    String scriptFileName = unit.valueOf("@script");
    if (Strings.isNullOrEmpty(oldScript)) {
      IFile scriptFile = null;
      IFile modelFile = MFPlugin.getDefault().getFile(unit.getRootElement());
      if (modelFile != null) {
        IProject project = modelFile.getProject();
        scriptFile = project.getFile("WebContent" + File.separatorChar + scriptFileName);
      }
      if (scriptFile != null && scriptFile.isAccessible()) {
        try {
          oldScript = Workspaces.asCharSource(scriptFile).read();
          String newScript = computeNewScript(oldScript, newParamNames, inputFlag);
          if (!newScript.equals(oldScript)) {
            Workspaces.writeFile(scriptFile, ByteSource.wrap(newScript.getBytes()), null);
          }
        } catch (Throwable e) {
          Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
          return UnexecutableCommand.INSTANCE;
        }
        return null;
      }
    }
    // This is also reached when the inline script is empty and no script file can be reached. The
    // new lines then form the start of the new inline script.
    String newScript = computeNewScript(oldScript, newParamNames, inputFlag);
    if (!newScript.equals(oldScript)) {
      CompoundCommand compoundCommand = new CompoundCommand();
      compoundCommand.add(new UpdateTextPropertyCommand((IMFElement) unit, newScript, "ScriptText", IUnitSubElement.class, false));
      if (!Strings.isNullOrEmpty(scriptFileName)) {
        compoundCommand.add(new CompositeMFCommand(unit.getRootElement()).setAttributeValue(unit, "script", null));
      }
      return compoundCommand;
    }
    return null;
  }

  /**
   * Adds "header + name" for each new name not already present as a trimmed line, directly after
   * the last line that starts with the header, or at the top if there is none. For example,
   * "#input a\nbody" with names [a, b] gives "#input a\n#input b\nbody".
   */
  private static String computeNewScript(String oldScript, List<String> newParamNames, boolean inputFlag) {
    String header = inputFlag ? "#input " : "#output ";
    List<String> missingLines = Lists.newArrayList();
    for (String newParamName : newParamNames) {
      missingLines.add(header + newParamName);
    }
    List<String> lines = Lists.newArrayList(Splitter.on('\n').split(oldScript));
    List<String> newLines = Lists.newArrayList();
    List<String> trimmedLines = Lists.newArrayList();
    int lastInputLine = -1;
    int row = 0;
    for (String line : lines) {
      newLines.add(line);
      trimmedLines.add(line.trim());
      if (line.trim().startsWith(header)) {
        lastInputLine = row;
      }
      ++row;
    }
    for (Iterator<String> i = missingLines.iterator(); i.hasNext(); ) {
      String missingLine = i.next();
      if (trimmedLines.contains(missingLine)) {
        i.remove();
      }
    }
    newLines.addAll(lastInputLine + 1, missingLines);
    return Joiner.on('\n').join(newLines);
  }
}
