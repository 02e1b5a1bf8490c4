/*
 * Wizard that exposes input parameters of a module's target component through an input port
 * definition. Its context lists the port's logical outgoing flows and, for a chosen flow, the
 * coupling-visible input parameters of the flow's target that are not yet exposed by the port. The
 * pages pick the flow (unless one is already known) and then the parameters. The command clears
 * the flow's automatic coupling flag and, for each chosen parameter, adds a port definition
 * parameter plus a binding from it to the target's parameter, recording every change so that undo
 * and redo can replay it.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IGenericInputPortDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPortDefinitionParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.wizard.IWizardPage;

public final class InputPortDefinitionWizard
		extends AbstractPortDefinitionWizard<IGenericInputPortDefinition<IGenericModuleDefinition<?>>, InputPortDefinitionWizard.Context> {

	static final class Context
			extends AbstractPortDefinitionWizard.AbstractContext<IGenericInputPortDefinition<IGenericModuleDefinition<?>>> {

		public Context(IGenericInputPortDefinition<IGenericModuleDefinition<?>> portDefinition) {
			super(portDefinition);
		}

		@Override
		void computeFlowInfos(Set<FlowInfo> flowInfos,
				IGenericInputPortDefinition<IGenericModuleDefinition<?>> portDefinition) {
			// Each logical outgoing flow of the port is paired with its logical target element,
			// which becomes the parameter holder used later.
			for (IParameterFlow flow : Flows.getOutgoingFlowsLogically(portDefinition)) {
				flowInfos.add(FlowInfo.of(flow, flow.getTargetElementLogically()));
			}
		}

		@Override
		void computeParameterInfos(Set<ParameterInfo> parameterInfos,
				IGenericInputPortDefinition<IGenericModuleDefinition<?>> portDefinition,
				FlowInfo flowInfo,
				String projectDir) {
			// Collects the names already exposed by the port, so that parameters already exposed
			// are not offered again.
			Collection<String> currentPortDefinitionParameterNames = Sets.newHashSet();
			for (IPortDefinitionParameter portDefinitionParameter : portDefinition.getPortDefinitionParameterList()) {
				currentPortDefinitionParameterNames.add(portDefinitionParameter.valueOf("@name"));
			}
			try {
				// Reads the input parameters of the flow's target from the project files, dropping
				// those whose hideCoupling attribute is the string 'true'.
				List<Element> unitInputParameters = Elements.selectElements(
						LinkHelper.getUnitInputParameters(flowInfo.parameterHolder, projectDir),
						"InputParameters/InputParameter[string(@hideCoupling) != 'true']");
				for (Element inputParameter : unitInputParameters) {
					ParameterInfo parameterInfo = ParameterInfo.get(inputParameter);
					// Compares the parameter's label with existing port parameter names because
					// execute names each new port parameter after that label.
					if (!currentPortDefinitionParameterNames.contains(parameterInfo.label)) {
						parameterInfos.add(parameterInfo);
					}
				}
			} catch (Throwable e) {
				// Any failure while reading parameters is logged only, leaving the set with
				// whatever was added before the error.
				Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			}
		}
	}

	public InputPortDefinitionWizard(String title,
			IGenericInputPortDefinition<IGenericModuleDefinition<?>> portDefinition) {
		super(title, portDefinition);
	}

	@Override
	protected Context buildContext(IGenericInputPortDefinition<IGenericModuleDefinition<?>> portDefinition) {
		return new Context(portDefinition);
	}

	@Override
	protected List<? extends IWizardPage> buildPages() {
		List<IWizardPage> pages = Lists.newArrayList();
		// The flow selection page appears only when the context has no flow yet; otherwise the
		// wizard shows just the parameter page.
		if (getWizardContext().getFlowInfo() == null) {
			pages.add(new PortDefinitionFlowSelectionPage(this, "Component Selection",
					"Select the target component.", "Outgoing Flow", "Target Component"));
		}
		pages.add(new PortDefinitionParametersSelectionPage(this, "Input Parameters Selection",
				"Select the input parameters that will be exposed outside the definition and passed along to the original component."));
		return Collections.unmodifiableList(pages);
	}

	@Override
	protected Command buildCommand(Context wizardContext) {
		return new _Command(wizardContext);
	}

	private static final class _Command extends SelectionCommand {

		/**
		 * Records each model change made in execute so that undo and redo replay exactly that
		 * sequence.
		 */
		private final RedoUndoOperations operations = new RedoUndoOperations();

		private final Context fWizardContext;

		public _Command(Context wizardContext) {
			super("webml");

			setRootElement(wizardContext.getPortDefinition().getRootElement());

			fWizardContext = wizardContext;
		}

		@Override
		public boolean canExecute() {
			return true;
		}

		@Override
		public void execute() {
			// Sets the flow's automaticCoupling attribute to null before adding the explicit
			// bindings, recorded like the later changes.
			Operations.changeAttributeValue(fWizardContext.getFlowInfo().flow, "automaticCoupling", null,
					operations, getRootElement());
			for (ParameterInfo parameterInfo : fWizardContext.getParameterInfos()) {
				// One new port parameter per chosen parameter, named after its label.
				MFElement portDefinitionParameter = WebMLElementHelper.createElement(IPortDefinitionParameter.class,
						fWizardContext.getPortDefinition(), true, false);
				portDefinitionParameter.setAttribute("name", parameterInfo.label);
				Operations.addNode(portDefinitionParameter, fWizardContext.getPortDefinition(), null, false, operations,
						getRootElement());
				IParameterFlow flow = fWizardContext.getFlowInfo().flow;
				MFElement parameterBinding = WebMLElementHelper.createElement(IParameterBinding.class, flow, true,
						false);
				// The binding links the new port parameter, by its id, to the chosen parameter's
				// name on the target component.
				parameterBinding.setAttribute("source", portDefinitionParameter.valueOf("@id"));
				parameterBinding.setAttribute("target", parameterInfo.name);
				Operations.addNode(parameterBinding, flow, null, false, operations, getRootElement());
			}
			// Closes the operation session after the edits; undo and redo do the same after
			// replaying.
			endOperationSession();
		}

		@Override
		public final void undo() {
			operations.executeUndoOperations();
			endOperationSession();
		}

		@Override
		public final void redo() {
			operations.executeRedoOperations();
			endOperationSession();
		}

	}

}
