/*
 * Lists the output parameters of a source component that can still be bound to collector
 * parameters of a target component. computeParameterNames collects the target's collector
 * parameter names. getOutputParameters first finds which source outputs are already bound to those
 * collectors through parameter flows. It then reads the source's output parameters and drops the
 * bound ones, along with any whose qualified label is already among the base page's parameter
 * names. The rest are returned sorted.
 */
package com.cyderex.ide.ui.wizards;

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
 * Single page that lists the source output parameters not yet bound to a
 * collector parameter.
 * 
 */
@Deprecated
public final class ParameterCollectorWizardParametersPage extends
		AbstractParameterCollectorsWizardPage {

	protected ParameterCollectorWizardParametersPage(
			Map<String, Object> wizardContext) {
		super(wizardContext);
	}

	/**
	 * Returns a set, so collectors with the same name count once.
	 */
	protected Set<String> computeParameterNames(IPluginComponent unit) {
		Set<String> collectorParametersNames = new HashSet<String>();
		@SuppressWarnings("unchecked")
		List<IMFElement> collectorParams = unit
				.selectElements("CollectorParameter"); //$NON-NLS-1$
		for (Iterator<IMFElement> iterator = collectorParams.iterator(); iterator
				.hasNext();) {
			collectorParametersNames.add(iterator.next().valueOf("@name")); //$NON-NLS-1$
		}
		return collectorParametersNames;
	}

	protected OutputParameter[] getOutputParameters(IPluginComponent contentUnit,
			IPluginComponent unit) {
		Set<String> inputsAlreadyUsed = new HashSet<String>();
		// Selects the children of the source whose @to equals the target's @id, meaning the flows
		// that lead into the target.
		@SuppressWarnings("unchecked")
		List<IMFElement> flows = contentUnit
				.selectElements("*[string(@to) = '" + unit.valueOf("@id") + "']"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (Iterator<IMFElement> iterator = flows.iterator(); iterator.hasNext();) {
			IMFElement flow = iterator.next();
			if (flow instanceof IParameterFlow) {
				for (Iterator<IParameterBinding> iterator2 = ((IParameterFlow) flow)
						.getParameterBindingList().iterator(); iterator2
						.hasNext();) {
					IParameterBinding parameterBinding = iterator2.next();
					String src = parameterBinding.valueOf("@source"); //$NON-NLS-1$
					String tgx = parameterBinding.valueOf("@target"); //$NON-NLS-1$
					// A binding counts as used only when both of its ends are set, it is neither
					// passing nor keyword, and its target id names a collector parameter of the
					// target.
					if (StringUtils.isBlank(src) || StringUtils.isBlank(tgx)
							|| "true".equals(parameterBinding //$NON-NLS-1$
									.valueOf("@passing")) //$NON-NLS-1$
							|| "true".equals(parameterBinding //$NON-NLS-1$
									.valueOf("@keyword")) //$NON-NLS-1$
							|| unit.selectSingleElement("CollectorParameter[string(@id) ='" //$NON-NLS-1$
									+ tgx + "']") == null) { //$NON-NLS-1$
						continue;
					}
					// Sources are recorded by name, so one bound output hides every output with
					// that name.
					inputsAlreadyUsed.add(src);
				}
			}
		}
		List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();
		Element unitOutputs = null;
		try {
			unitOutputs = LinkHelper.getUnitOutputParameters(contentUnit,
					projectDir);
		} catch (Throwable e) {
			// If the outputs cannot be computed, the user sees the error and the page offers
			// nothing.
			ExceptionDialog
					.openException(
							getShell(),
							"Exception occurred", //$NON-NLS-1$
							"Unable to computes the source output parameters", e); //$NON-NLS-1$
			return new OutputParameter[0];
		}
		// For example, a source named "Products" with an output labelled "Price" gives the key
		// "Products.Price".
		String unitPrefix = new StringBuilder().append(
				contentUnit.valueOf("@name")).append(".").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		@SuppressWarnings("unchecked")
		List<Element> targetInputs = unitOutputs.selectNodes("//OutputParameter"); //$NON-NLS-1$
		for (Iterator<Element> iterator = targetInputs.iterator(); iterator
				.hasNext();) {
			Element output = iterator.next();
			// Because && binds tighter than ||, the name check is skipped when parametersNames is
			// null, and a bound output is dropped either way.
			if (inputsAlreadyUsed.contains(output.valueOf("@name")) || parametersNames != null //$NON-NLS-1$
					&& parametersNames.contains(new StringBuilder().append(
							unitPrefix).append(output.valueOf("@label")).toString())) //$NON-NLS-1$
				continue;
			outputParameters.add(new OutputParameter(contentUnit, output));
		}
		// Sorting relies on the ordering that OutputParameter defines.
		Collections.sort(outputParameters);
		return outputParameters.toArray(new OutputParameter[0]);
	}

}
