/*
 * Wizard that exposes a component's output parameters through an output port definition. The
 * Context gathers the flows coming into the port definition, and for the chosen flow it gathers
 * the source's output parameters that are not hidden from coupling and not yet defined on the
 * port. buildPages asks for a flow only when the context has none, then asks for the parameters.
 * The resulting command turns off automatic coupling on that flow. For each chosen parameter it
 * adds a port definition parameter and a binding on the flow that targets that parameter,
 * recording every change so undo and redo can replay them.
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
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericOutputPortDefinition;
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

@SuppressWarnings("restriction")
public final class OutputPortDefinitionWizard
		extends
		AbstractPortDefinitionWizard<IGenericOutputPortDefinition<IGenericModuleDefinition<?>>, OutputPortDefinitionWizard.Context> {

	static final class Context
			extends
			AbstractPortDefinitionWizard.AbstractContext<IGenericOutputPortDefinition<IGenericModuleDefinition<?>>> {

		public Context(IGenericOutputPortDefinition<IGenericModuleDefinition<?>> portDefinition) {
			super(portDefinition);
		}

		/**
		 * Each incoming flow is paired with its logical source element, which later serves as the
		 * holder of the parameters to offer.
		 */
		@Override
		void computeFlowInfos(
				Set<AbstractPortDefinitionWizard.FlowInfo> flowInfos,
				IGenericOutputPortDefinition<IGenericModuleDefinition<?>> portDefinition) {
			for (IParameterFlow flow : Flows.getIncomingFlowsLogically(portDefinition)) {
				flowInfos.add(AbstractPortDefinitionWizard.FlowInfo.of(flow,
						flow.getSourceElementLogically()));
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		void computeParameterInfos(
				Set<AbstractPortDefinitionWizard.ParameterInfo> parameterInfos,
				IGenericOutputPortDefinition<IGenericModuleDefinition<?>> portDefinition,
				AbstractPortDefinitionWizard.FlowInfo flowInfo,
				String projectDir) {
			// Existing parameter names are collected first, so that labels already defined on the
			// port are not offered again.
			Collection<String> currentPortDefinitionParameterNames = Sets
					.newHashSet();
			for (IPortDefinitionParameter portDefinitionParameter : portDefinition
					.getPortDefinitionParameterList()) {
				currentPortDefinitionParameterNames.add(portDefinitionParameter
						.valueOf("@name")); //$NON-NLS-1$
			}
			try {
				// Outputs whose hideCoupling attribute is the string "true" are left out; a
				// missing attribute compares as an empty string and so is kept.
				for (Element p : Elements
						.selectElements(
								LinkHelper
										.getUnitOutputParameters(flowInfo.parameterHolder, projectDir),
								"OutputParameters/OutputParameter[string(@hideCoupling) != 'true']")) //$NON-NLS-1$
				{
					AbstractPortDefinitionWizard.ParameterInfo parameterInfo = AbstractPortDefinitionWizard.ParameterInfo
							.get(p);
					// A label is compared against @name because execute stores each chosen
					// parameter's label as that name.
					if (!currentPortDefinitionParameterNames
							.contains(parameterInfo.label)) {
						parameterInfos.add(parameterInfo);
					}
				}
			} catch (Throwable e) {
				// Any failure is only logged, so the set keeps whatever was added before it,
				// possibly nothing.
				Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			}
		}
	}

	public OutputPortDefinitionWizard(
			String title,
			IGenericOutputPortDefinition<IGenericModuleDefinition<?>> portDefinition) {
		super(title, portDefinition);
	}

	@Override
	protected Context buildContext(
			IGenericOutputPortDefinition<IGenericModuleDefinition<?>> portDefinition) {
		return new Context(portDefinition);
	}

	@Override
	protected List<? extends IWizardPage> buildPages() {
		List<IWizardPage> pages = Lists.newArrayList();
		// When the context already holds a flow, the flow selection page is skipped and the wizard
		// opens straight on parameter selection.
		if (getWizardContext().getFlowInfo() == null) {
			pages.add(new PortDefinitionFlowSelectionPage(this,
					"Component Selection", //$NON-NLS-1$
					"Select the source component.", //$NON-NLS-1$
					"Incoming Flow", //$NON-NLS-1$
					"Source Component")); //$NON-NLS-1$
		}
		pages.add(new PortDefinitionParametersSelectionPage(this,
				"Output Parameters Selection", //$NON-NLS-1$
				"Select the output parameters that will be exposed outside the definition and passed along to the original component.")); //$NON-NLS-1$
		// The page list is returned read-only.
		return Collections.unmodifiableList(pages);
	}

	@Override
	protected Command buildCommand(Context wizardContext) {
		return new _Command(wizardContext);
	}

	private static final class _Command extends SelectionCommand {

		/**
		 * This records every change made by execute, so undo and redo replay exactly those
		 * changes.
		 */
		private final RedoUndoOperations operations = new RedoUndoOperations();
		private final Context fWizardContext;

		public _Command(Context wizardContext) {
			// The root element is set before any operation runs, because each operation is
			// recorded against getRootElement().
			super("webml"); //$NON-NLS-1$
			setRootElement(wizardContext.getPortDefinition().getRootElement());
			fWizardContext = wizardContext;
		}

		@Override
		public boolean canExecute() {
			// Always executable: the wizard pages decide what is selected, and execute expects the
			// context to hold a flow by then.
			return true;
		}

		@Override
		public void execute() {
			// Clears the flow's automaticCoupling attribute, which now carries explicit bindings
			// instead.
			Operations
					.changeAttributeValue(
							fWizardContext.getFlowInfo().flow,
							"automaticCoupling", //$NON-NLS-1$
							null, operations, getRootElement());
			for (AbstractPortDefinitionWizard.ParameterInfo parameterInfo : fWizardContext
					.getParameterInfos()) {
				// The new parameter is created for the port definition, named after the label, and
				// then attached to it.
				MFElement portDefinitionParameter = WebMLElementHelper
						.createElement(
								IPortDefinitionParameter.class,
								fWizardContext.getPortDefinition(), true, false);
				portDefinitionParameter.setAttribute("name", parameterInfo.label); //$NON-NLS-1$
				Operations.addNode(portDefinitionParameter, fWizardContext
						.getPortDefinition(), null, false, operations,
						getRootElement());

				IParameterFlow flow = fWizardContext.getFlowInfo().flow;
				MFElement parameterBinding = WebMLElementHelper
						.createElement(IParameterBinding.class, flow, true,
								false);
				// The binding maps the source output's name to the @id of the port parameter just
				// created, so the two are linked by id, not by name.
				parameterBinding.setAttribute("source", parameterInfo.name); //$NON-NLS-1$
				parameterBinding.setAttribute("target", portDefinitionParameter //$NON-NLS-1$
						.valueOf("@id")); //$NON-NLS-1$
				Operations.addNode(parameterBinding, flow, null, false,
						operations, getRootElement());
			}
			// The session is closed after all the changes, so one wizard run forms a single batch.
			endOperationSession();
		}

		@Override
		public final void undo() {
			// Undo replays the recorded operations in reverse, and it also ends the session.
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
