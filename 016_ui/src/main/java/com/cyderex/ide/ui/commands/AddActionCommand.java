/*
 * Palette command that adds an Action into an action container, optionally tied to an action flow
 * chosen through setFlow. Any change of drop location clears that flow. After creation, if no flow
 * is set, it may add a success flow from the parent action definition's input port definition to
 * the new action. This happens only when the definition holds at most one plugin component and one
 * action, and the port definition is missing or has no outgoing success flow.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.core.DefinitionTypes;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionContainer;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.ISourceDataFlowElement;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITargetDataFlowElement;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.model.ITargetSuccessFlowElement;

import org.eclipse.draw2d.geometry.Point;

/**
 * <p>
 * Command for the <em>Action</em> palette tool.
 * </p>
 */
public final class AddActionCommand extends
		AbstractAddGenericModuleDefinitionReferenceCommand<IAction> {

	public static final boolean ENABLE_10025 = false;
	
	/**
	 * Holds only an action flow whose logical source is a source data flow element and whose
	 * target is a target data flow element.
	 */
	private IParameterFlow fFlow;

	public AddActionCommand(String modelId) {
		super(IAction.class, DefinitionTypes.ActionType.class);
		// Resetting on every move keeps a flow chosen at an earlier location from being reused.
		addLocationListener(new LazySelectionAction.ILocationListener() {
			@Override
			public void locationChanged(Point oldLocation, Point newLocation) {
				setFlow(null);
			}
		});
	}

	@Override
	protected boolean doCanAddTo(IMFElement targetModel) {
		return targetModel instanceof IActionContainer;
	}

	public IParameterFlow getFlow() {
		return fFlow;
	}
	
	/**
	 * Clears the stored flow first, so a rejected or null flow leaves none; returns true only when
	 * the flow is stored.
	 */
	public boolean setFlow(IParameterFlow flow) {
		fFlow = null;
		if (!(flow instanceof IActionFlow)) {
			return false;
		}
		IParameterHolder srcFlow = flow.getSourceElementLogically();
		ITargetParameterFlowElement tgxFlow = flow.getTargetElement();
		if (srcFlow instanceof ISourceDataFlowElement && tgxFlow instanceof ITargetDataFlowElement) {
			fFlow = flow;
			return true;
		}
		return false;
	}

	@Override
	protected void executePostOperations(IAction element, IMFElement parent,
			RedoUndoOperations operations, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo, IMFRootElement rootElement) {
		fillSupplementaryOperations(element, fFlow, operations,
				getRootElement(), getClass(), debugInfo);
	}

	private static void fillSupplementaryOperations(IAction action,
			IParameterFlow flow, RedoUndoOperations operations,
			IMFRootElement rootElement, Class<?> sourceClass,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		action.valueOf("@id");
		IMFElement parent = action.getParentElementLogically();
		// The supplementary success flow is only considered when no flow was chosen.
		if (flow == null) {
			if (parent instanceof IActionDefinition) {
				IActionDefinition actionDefinition = (IActionDefinition) parent;
				// Example: a definition with one action and no plugin components qualifies; a
				// second action makes the size 2 and the flow is skipped.
				if (actionDefinition.getPluginComponentList().size() <= 1
						&& actionDefinition.getActionList().size() <= 1) {
					IInputPortDefinition inputPortDefinition = actionDefinition
							.getInputPortDefinition();
					if (inputPortDefinition == null
							|| inputPortDefinition.getOutgoingSuccessFlowList()
									.isEmpty()) {
						if (action instanceof ITargetSuccessFlowElement) {
							AbstractAddParameterFlowCommand.addFlow(
									ISuccessFlow.class, inputPortDefinition,
									action, rootElement, operations);
						}
					}
				}
			}
		}
	}

}
