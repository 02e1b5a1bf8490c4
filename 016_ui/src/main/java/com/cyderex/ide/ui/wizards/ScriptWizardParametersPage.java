/*
 * Supplies the data for the script wizard's parameter step. computeParameterNames collects the
 * names of the target unit's input parameters that are not marked hideCoupling.
 * getOutputParameters lists a source unit's output parameters, leaving out any that an existing
 * binding from that unit already maps to one of those inputs. Errors from LinkHelper open an
 * exception dialog and give an empty result.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The page of the wizard that lets coupling parameters to another module. 
 */
public final class ScriptWizardParametersPage extends AbstractParameterCollectorsWizardPage {

  protected ScriptWizardParametersPage(Map<String, Object> wizardContext) {
    super(wizardContext);
  }

  @Override
  protected Set<String> computeParameterNames(IPluginComponent unit) {
    Set<String> inputs = Sets.newHashSet();
    List<?> unitInputs = null;
    try {
      // Inputs whose hideCoupling attribute is "true" are left out, so they are never offered as
      // coupling targets.
      unitInputs = LinkHelper.getUnitInputParameters(unit, projectDir).selectNodes("InputParameters/InputParameter[string(@hideCoupling) != 'true']");
    } catch (Throwable e) {
      // After the dialog the method goes on with unitInputs still null and returns an empty set.
      ExceptionDialog.openException(getShell(), "Exception occurred", "Unable to computes the source input parameters", e);
    }
      if (unitInputs != null) {
          for (Object obj : unitInputs) {
              Element input = (Element) obj;
              String paramName = input.valueOf("@name");
              inputs.add(paramName);
          }
      }
    return Collections.unmodifiableSet(inputs);
  }

  @Override
  protected OutputParameter[] getOutputParameters(IPluginComponent contentUnit, IPluginComponent unit) {
    // A source output counts as already used only if a binding from this content unit to the
    // target has a non-blank source and target, is not passing, and targets a known parameter
    // name.
    Set<String> inputsAlreadyUsed = new HashSet<>();
    for (IMFElement flow : contentUnit.selectElements("*[string(@to) = '" + unit.valueOf("@id") + "']")) {
      if (flow instanceof IParameterFlow) {
        for (IParameterBinding parameterBinding : ((IParameterFlow)flow).getParameterBindingList()) {
          String src = parameterBinding.valueOf("@source");
          String tgx = parameterBinding.valueOf("@target");
          if (!StringUtils.isBlank(src) && !StringUtils.isBlank(tgx) && !"true".equals(parameterBinding.valueOf("@passing")) && parametersNames.contains(tgx)) {
            inputsAlreadyUsed.add(src);
          }
        }
      }
    }

    List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();
    Element unitOutputs = null;
    try {
      unitOutputs = LinkHelper.getUnitOutputParameters(contentUnit, projectDir);
    } catch (Throwable e) {
      ExceptionDialog.openException(getShell(), "Exception occurred", "Unable to computes the source output parameters", e);
      return new OutputParameter[0];
    }
    // The "//" path searches the whole document of the returned element, not only its children.
    List<Element> targetInputs = unitOutputs.selectNodes("//OutputParameter");
    for (Iterator<Element> iterator = targetInputs.iterator(); iterator.hasNext();) {
      Element output = iterator.next();
      if (inputsAlreadyUsed.contains(output.valueOf("@name"))) {
        continue;
      }

      outputParameters.add(new OutputParameter(contentUnit, output));
    }
    
    // Sorts by the OutputParameter natural ordering so the list order is stable for the page.
    Collections.sort(outputParameters);
    return outputParameters.toArray(new OutputParameter[0]);
  }

}
