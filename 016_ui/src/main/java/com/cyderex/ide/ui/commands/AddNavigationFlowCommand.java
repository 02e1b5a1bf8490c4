/*
 * Decides where a navigation flow may start and end, and which boundary event a source needs.
 * doCanStart and doCanComplete both delegate to canConnect, the first with no target yet. For
 * event containers, canConnect relies on computeDefaultBoundaryEventPublicType, which
 * getEventPublicType also returns for the flow being created.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.Realm;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISourceNavigationFlowElement;
import com.cyderex.ide.model.ITargetNavigationFlowElement;
import com.cyderex.ide.model.IThrowingEvent;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebComponent;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class AddNavigationFlowCommand
		extends
		AbstractAddParameterFlowCommand<INavigationFlow, ISourceNavigationFlowElement, ITargetNavigationFlowElement> {

	public AddNavigationFlowCommand(String modelId) {
		super(INavigationFlow.class, false, modelId);
	}

	@Override
	boolean requireDirectEdit(IMFElement event) {
		// Only select, submit and back events get direct editing after creation; every other event
		// returns false.
		if (event instanceof IOnSelectEvent || event instanceof IOnSubmitEvent
				|| event instanceof IBackEvent) {
			return true;
		}
		return false;
	}

	@Override
	Class<? extends IBoundaryEvent> getEventPublicType(@Nonnull IBoundaryEventsContainer<?> sourceModel,
			@Nonnull ITargetNavigationFlowElement targetModel) {
		return computeDefaultBoundaryEventPublicType(sourceModel, targetModel);
	}

	/**
	 * Chooses the event type. A view component aimed at a set-context event gets onload, a screen
	 * gets a back event, and anything else gets onselect. Null means no usable event, and the
	 * caller then refuses the connection.
	 */
	static Class<? extends IBoundaryEvent> computeDefaultBoundaryEventPublicType(@Nonnull IBoundaryEventsContainer<?> sourceModel,
			@Nullable ITargetNavigationFlowElement targetModel) {
		Class<? extends IBoundaryEvent> eventPublicType;
		if (sourceModel instanceof IViewComponent
				&& targetModel instanceof ISetContextEvent) {
			eventPublicType = IOnLoadEvent.class;
		} else if (sourceModel instanceof IScreen) {
			// The back event is chosen only when the lookup answers exactly FALSE; a TRUE or a
			// null answer both return null.
			if (!Boolean.FALSE.equals(AddBackEventCommand.alreadyPlacedBackEvent(sourceModel)))
				return null;
			eventPublicType = IBackEvent.class;
		} else {
			eventPublicType = IOnSelectEvent.class;
		}
		// A chosen type is still rejected when the source does not support that event kind.
		if (!WebModelHelper.supportEvent(sourceModel, eventPublicType)) {
			return null;
		}
		return eventPublicType;
	}

	@Override
	void checkNewCreatedFlow(INavigationFlow newFlow) {
		// The checks run only in debug mode; a failed check throws IllegalArgumentException.
		if (MFDebugHelper.ENABLED) {
			Preconditions.checkArgument(newFlow instanceof INavigationFlow);
			IParameterFlow flow = newFlow;
			Preconditions.checkArgument(flow.getSourceElement() instanceof ISourceNavigationFlowElement);
			Preconditions.checkArgument(flow.getTargetElement() instanceof ITargetNavigationFlowElement);
		}
	}
	
	@Override
	protected void fillFlow(MFElement newFlow) {
	}

	@Override
	protected boolean doCanStart(IMFElement sourceModel) {
		// With a null target only the source-side rules apply, since canConnect returns true
		// before the target checks.
		return canConnect(sourceModel, null, true);
	}

	@Override
	protected boolean doCanComplete(IMFElement sourceModel,
			IMFElement targetModel) {
		return canConnect(sourceModel, targetModel, true);
	}
	
	/**
	 * Rules are checked in order, and each failure returns false. They cover a null source, an
	 * unsupported target type, a non-IFML realm, blocked input port definitions, plugin components
	 * that cannot be placed and non-top-level target pages. Then either the event-container rules
	 * or the source flow element rules apply; any other source is refused.
	 */
	public final static boolean canConnect(@Nonnull IMFElement sourceModel, @Nullable IMFElement targetModel,
			boolean checkSourceCardinality){
		if ( sourceModel == null){
			return false;
		}
		// This is resolved before any rule, so a source whose project has no supported components
		// type throws NullPointerException even if a later rule would refuse it.
		ComponentsProjectType componentsProjectType =
			Preconditions.checkNotNull(
				ComponentsProjectType.getSupportedType(
				MFPlugin.getDefault().getFile(sourceModel.getRootElement()).getProject()));
		if ( targetModel != null && !(targetModel instanceof ITargetNavigationFlowElement)){
			return false;
		}
		if ( Realm.get(sourceModel) != Realm.IFML) {
			return false;
		}
		// An input port definition may start a flow only inside a hybrid module with no content
		// page. Content modules are refused, and other module kinds are logged but let through.
		if ( sourceModel instanceof IInputPortDefinition){
			IGenericModuleDefinition<?> genericModuleDefinition = ((IInputPortDefinition)sourceModel).getParentGenericModuleDefinition();
			if (genericModuleDefinition instanceof IContentModuleDefinition){
				return false;
			}
			if ( genericModuleDefinition instanceof IHybridModuleDefinition){
				if ( ((IHybridModuleDefinition)genericModuleDefinition).getContentPage()!=null){
					return false;
				}
			} else {
				Logs.logError("Unexpected module " + genericModuleDefinition);
			}
		}
		// A plugin component source needs a known top plugin type that can place layout
		// components.
		if (sourceModel instanceof IPluginComponent) {
			IComponentType unitType = (IComponentType) UnitHelper.getTopPluginType(
				sourceModel, componentsProjectType);
			// check if source is a supported unit
			if (unitType == null) {
				return false;
			}
			if (!unitType.canPlaceLayoutComponent()) {
				return false;
			}
		}
		if (targetModel instanceof IPage && !((IPage) targetModel).isTopLevel()) {
			return false;
		}
		// Event containers other than actions are judged only by whether a default boundary event
		// type exists for them and the target.
		if (sourceModel instanceof IBoundaryEventsContainer
				&& !(sourceModel instanceof IAction)) {
			Class<? extends IBoundaryEvent> eventPublicType = computeDefaultBoundaryEventPublicType(
					(IBoundaryEventsContainer<?>) sourceModel,
					(ITargetNavigationFlowElement) targetModel);
			if (eventPublicType == null) {
				return false;
			}
		} else if (sourceModel instanceof ISourceNavigationFlowElement) {
			if (sourceModel == targetModel) {
				return false;
			}
			if (sourceModel instanceof IJumpEvent
					&& !((IJumpEvent) sourceModel).isForward()) {
				return false;
			}
			if (sourceModel instanceof IActionEvent) {
				IAction action = ((IActionEvent) sourceModel).getParentAction();
				if (action == null) {
					return false;
				}
				if (IWebComponent.Usage.CHAIN != action.getUsage()) {
					return false;
				}
			}
			// When cardinality is checked, a source that already has an outgoing navigation flow
			// cannot start another; both overrides pass true.
			if (checkSourceCardinality
					&& !((ISourceNavigationFlowElement) sourceModel)
							.getOutgoingNavigationFlowList().isEmpty()) {
				return false;
			}
			// By precedence, the condition reads as content module, or hybrid module with a
			// content page. Such a port is refused when its definition has no incoming navigation
			// flow; a null definition skips this check.
			if ( sourceModel instanceof IOutputPort){
				IOutputPort port = (IOutputPort) sourceModel;
				IOutputPortDefinition portDefinition = port.getDefinition();
				IModuleDefinition<?> moduleDefinition = (IModuleDefinition<?>) port.getParentGenericModuleDefinitionReference().getDefinition();
				if (moduleDefinition instanceof IContentModuleDefinition
						|| moduleDefinition instanceof IHybridModuleDefinition
								&& ((IHybridModuleDefinition) moduleDefinition).getContentPage()!=null){
					if (portDefinition!=null && portDefinition.getIncomingNavigationFlowList().isEmpty() ) {
						return false;
					}						
				}
			}
			// The remaining checks need a target, so a start-only query succeeds here.
			if (targetModel == null) {
				return true;
			}
			// Plugin component and plugin event targets need a known top plugin type that accepts
			// navigation flows.
			if ((targetModel instanceof IPluginComponent || targetModel instanceof IPluginEvent)) {
				ITopPluginType<?, ?, ?> type = UnitHelper.getTopPluginType(targetModel, componentsProjectType);
				if (type == null) {
					return false;
				}
				if(!type.isNavigationFlowTarget()){
					return false;
				}
			}
			if (areLoop(sourceModel, targetModel)) {
				return false;
			}
			if (sourceModel instanceof IThrowingEvent
					&& targetModel instanceof IThrowingEvent) {
				return false;
			}
			if ( WebModelHelper.isActionToAction(sourceModel, targetModel)){
				return false;
			}
			// An onload event may lead only to a set-context event, matching the onload choice
			// made in computeDefaultBoundaryEventPublicType.
			if (sourceModel instanceof IOnLoadEvent
					&& !(targetModel instanceof ISetContextEvent)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	};

}
