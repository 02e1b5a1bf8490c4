/*
 * Command and connection rules for data flows between model elements. The base parameter-flow
 * command is set up for IDataFlow with no direct edit, no boundary-event type and nothing extra
 * filled into the flow. Both the start check and the completion check go through the static
 * canConnect. canConnect rejects pairs by element type, by each side's plugin unit type, by jump
 * direction, by realm and by loops.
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
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISourceDataFlowElement;
import com.cyderex.ide.model.ITargetDataFlowElement;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class AddDataFlowCommand
		extends
		AbstractAddParameterFlowCommand<IDataFlow, ISourceDataFlowElement, ITargetDataFlowElement> {

	public AddDataFlowCommand(String modelId) {
		super(IDataFlow.class, false, modelId);
	}

	@Override
	/*package*/ boolean requireDirectEdit(final IMFElement newElement) {
		return false;
	}

	@Override
	/*package*/ Class<? extends IBoundaryEvent> getEventPublicType(
			@Nonnull final IBoundaryEventsContainer<?> sourceModel,
			@Nonnull final ITargetDataFlowElement targetModel) {
		return null;
	}

	@Override
	/*package*/ void checkNewCreatedFlow(final IDataFlow newFlow) {
		// These checks run only in debug mode. A failure throws IllegalArgumentException from
		// Preconditions.
		if (MFDebugHelper.ENABLED) {
			Preconditions.checkArgument(newFlow instanceof IDataFlow);
			final IParameterFlow flow = newFlow;
			Preconditions.checkArgument(flow.getSourceElement() instanceof ISourceDataFlowElement);			
			Preconditions.checkArgument(flow.getTargetElement() instanceof ITargetDataFlowElement);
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

	/**
	 * A null target means a connection is only being started, so only the source is judged. For
	 * example, a set-context event outside the OML realm is refused even when a valid target is
	 * given.
	 */
	public final static boolean canConnect(
			@Nonnull final IMFElement sourceModel,
			@Nullable final IMFElement targetModel,
			final boolean checkSourceCardinality) {
		// A null source returns false here even though the parameter is marked non-null.
		if (sourceModel == null) {
			return false;
		}
		// The project type is looked up before any type check. An unsupported project throws
		// NullPointerException even for pairs that later checks would reject.
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin
				.getDefault().getFile(sourceModel.getRootElement()).getProject()));
		if (targetModel != null && !(targetModel instanceof ITargetDataFlowElement)) {
			return false;
		}
		// Besides the type check, a connection from an element to itself is refused.
		if (!(sourceModel instanceof ISourceDataFlowElement)
				|| sourceModel == targetModel) {
			return false;
		}
		// A plugin component may be a source only if its top plugin type is known and marked as a
		// data flow source.
		if (sourceModel instanceof IPluginComponent) {
			ITopPluginType unitType = UnitHelper.getTopPluginType(sourceModel, componentsProjectType);
			if (unitType == null) {
				return false;
			}
			if (!unitType.isDataFlowSource()) {
				return false;
			}
		}
		// Jump events may start a data flow only when they are forward jumps.
		if (sourceModel instanceof IJumpEvent && ! ((IJumpEvent) sourceModel).isForward()){
			return false;
		}
		if (sourceModel instanceof ISetContextEvent
				&& Realm.get(sourceModel) != Realm.OML) {
			// ISetContextEvent outside the OML realm cannot have outgoing
			// DataFlow links
			return false;
		}
		// With no target, passing every source check is enough.
		if (targetModel == null) {
			return true;
		}
		// A plugin component target needs a known top plugin type marked as a data flow target.
		if (targetModel instanceof IPluginComponent) {
			ITopPluginType unitType = UnitHelper.getTopPluginType(targetModel, componentsProjectType);
			if (unitType == null) {
				return false;
			}
			if (!unitType.isDataFlowTarget()) {
				return false;
			}
		}
		// The inherited loop test gets the final say after all type checks pass.
		if (areLoop(sourceModel, targetModel)) {
			return false;
		}
		return true;
	}

}
