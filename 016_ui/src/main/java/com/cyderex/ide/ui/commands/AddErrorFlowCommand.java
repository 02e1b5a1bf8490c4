/*
 * Command and connection rules for error flows. The base parameter-flow command is set up for
 * IErrorFlow with no direct edit, no boundary-event type and nothing extra filled into the flow.
 * Start and completion checks call canConnect with the cardinality check on. canConnect requires
 * the OML realm, limits plugin components on either side to operations with suitable unit types,
 * and can cap a source at one outgoing error flow. It then applies the loop test.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.Realm;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISourceErrorFlowElement;
import com.cyderex.ide.model.ITargetErrorFlowElement;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class AddErrorFlowCommand
		extends
		AbstractAddParameterFlowCommand<IErrorFlow, ISourceErrorFlowElement, ITargetErrorFlowElement> {

	public AddErrorFlowCommand(String modelId) {
		super(IErrorFlow.class, false, modelId);
	}

	@Override
	/*package*/ boolean requireDirectEdit(final IMFElement newElement) {
		return false;
	}

	@Override
	/*package*/ Class<? extends IBoundaryEvent> getEventPublicType(
			@Nonnull final IBoundaryEventsContainer<?> sourceModel,
			@Nonnull final ITargetErrorFlowElement targetModel) {
		return null;
	}

	@Override
	/*package*/ void checkNewCreatedFlow(final IErrorFlow newFlow) {
		// These checks run only in debug mode. A failure throws IllegalArgumentException.
		if (MFDebugHelper.ENABLED) {
			Preconditions.checkArgument(newFlow instanceof IErrorFlow);
			final IParameterFlow flow = newFlow;
			Preconditions.checkArgument(flow.getSourceElement() instanceof ISourceErrorFlowElement);			
			Preconditions.checkArgument(flow.getTargetElement() instanceof ITargetErrorFlowElement);
		}
	}
	
	@Override
	protected void fillFlow(final MFElement newFlow){}

	@Override
	protected boolean doCanStart(IMFElement sourceModel) {
		return canConnect(sourceModel, null, true);
	}

	@Override
	protected boolean doCanComplete(IMFElement sourceModel,
			IMFElement targetModel) {
		return canConnect(sourceModel, targetModel, true);
	}

	public final static boolean canConnect(
			@Nonnull final IMFElement sourceModel,
			@Nullable final IMFElement targetModel,
			final boolean checkSourceCardinality) {
		if (sourceModel == null) {
			return false;
		}
		// An unsupported project type throws NullPointerException before any type check.
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin
				.getDefault().getFile(sourceModel.getRootElement()).getProject()));
		if (targetModel != null && !(targetModel instanceof ITargetErrorFlowElement)) {
			return false;
		}
		if (!(sourceModel instanceof ISourceErrorFlowElement)
				|| sourceModel == targetModel) {
			return false;
		}
		// The realm rule applies to every source, plugin or not.
		if (Realm.get(sourceModel) != Realm.OML) {
			// only elements that live in the OML can have outgoing
			// ErrorFlows
			return false;
		}
		// filterMaxCard decides whether a source may have only one outgoing error flow.
		boolean filterMaxCard = false;
		if (sourceModel instanceof IPluginComponent) {
			// Plugin components other than operations can never start an error flow.
			if ( !(sourceModel instanceof IOperation) ) {
				return false;
			}
			ITopPluginType unitType = UnitHelper.getTopPluginType(sourceModel, componentsProjectType);
			if (unitType == null) {
				return false;
			}
			if (!unitType.isErrorFlowSource()) {
				return false;
			} else {
				// Example: for an operation whose unit type allows only single error flows, with
				// the cardinality check on, filterMaxCard becomes true.
				if (!checkSourceCardinality){
					filterMaxCard = false;
				}
				else if (!unitType.isMultipleErrorFlowCardinality()) {
					filterMaxCard = true;
				}
				
			}
		} else {
			// Non-plugin sources are capped whenever the cardinality check is on, which is always
			// the case from doCanStart and doCanComplete.
			filterMaxCard = checkSourceCardinality;
		}
		if (filterMaxCard) {
			int count = ((ISourceErrorFlowElement) sourceModel)
					.getOutgoingErrorFlowList().size();
			// Example: a capped source with one existing outgoing error flow has a count of 1 and
			// is refused.
			if (count > 0) {
				return false;
			}
		}
		// With no target, passing the source checks is enough.
		if (targetModel == null) {
			return true;
		}
		// Plugin targets must be operations whose known unit type accepts error flows.
		if (targetModel instanceof IPluginComponent) {
			if ( !(targetModel instanceof IOperation) ) {
				return false;
			}
			ITopPluginType unitType = UnitHelper.getTopPluginType(targetModel, componentsProjectType);
			if (unitType == null) {
				return false;
			}
			if (!unitType.isErrorFlowTarget()) {
				return false;
			}
		}
		if (areLoop(sourceModel, targetModel)) {
			return false;
		}
		return true;
	}

}
