/*
 * Reconnects the target end of a flow connector and removes model data that the new target cannot
 * keep. Before the move, handlePreReconnect collects three things: the connector's non-passing
 * parameter bindings whose target variable is not available at the new target, and the custom link
 * propagations on the old top-level page that name the connector when the page changes. It also
 * collects the old target's outgoing flows whose codeRef is the connector id, and clears those
 * codeRefs at once. handlePostReconnect deletes the collected bindings and propagations, and
 * queues derived enabled bindings for deletion. handleUndoing puts all three back and
 * handleRedoing removes them again, so the shared lists hold data only after handlePreReconnect
 * has run.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractReconnectTargetCommand;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.ParameterBindingUpdateStrategy;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.ReconnectRequest;

abstract class AbstractWebMLReconnectTargetCommand extends
		AbstractReconnectTargetCommand {

	/**
	 * Final, so subclasses only supply doIsInvalidTarget, whose result is returned unchanged.
	 */
	@Override
	protected final boolean isInvalidTarget() {
		if (doIsInvalidTarget()) {
			return true;
		}
		return false;
	}

	protected abstract boolean doIsInvalidTarget();

	public AbstractWebMLReconnectTargetCommand(ReconnectRequest request) {
		super(request, "webml");
	}

	/**
	 * Reverses the removals. Propagations return to the old target's top-level page, bindings
	 * return under the connector, and each recorded flow gets the connector id back as its
	 * codeRef.
	 */
	@Override
	protected final void handleUndoing(IMFElement connector) {
		for (ICustomLinkPropagations customLinkPropagations : customLinkPropagationsToRemove) {
			addChild(customLinkPropagations, topLevelPage, null);
		}
		for (IParameterBinding parameter : parameterBindingsToRemove) {
			addChild(parameter, connector, null);
		}
		for (IParameterFlow link : refCodeLinks) {
			setAttribute(link, "codeRef", connector.valueOf("@id"));
		}
	}

	@Override
	protected final void handleRedoing(IMFElement connector) {
		for (IParameterBinding parameter : parameterBindingsToRemove) {
			delete(parameter);
		}
		for (ICustomLinkPropagations customLinkPropagations : customLinkPropagationsToRemove) {
			delete(customLinkPropagations);
		}
		for (IParameterFlow link : refCodeLinks) {
			setAttribute(link, "codeRef", null);
		}
	}

	/**
	 * Bendpoints are computed only when the connector has none stored (null or empty). Otherwise
	 * null is returned, and also on any Throwable, which is logged. The int values from
	 * WebMLConnectionHelper are joined with commas, so {10, 20, 30, 40} becomes "10,20,30,40".
	 */
	@Override
	protected final String computeNewBendpoints(IMFElement connector) {
		if (Strings.isNullOrEmpty(connector.valueOf("@gr:bendpoints"))) {
			try {
				ReconnectRequest request = getRequest();
				GraphicalEditPart sourceGraphicalEditPart = (GraphicalEditPart) request
						.getConnectionEditPart().getSource();
				GraphicalEditPart targetGraphicalEditPart = (GraphicalEditPart) request
						.getTarget();
				int[] bendpointValues = WebMLConnectionHelper
						.computeBendpoints(sourceGraphicalEditPart,
								targetGraphicalEditPart, null);
				return bendpointValues == null ? null : StringUtils.join(
						ArrayUtils.toObject(bendpointValues), ",");
			} catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
		return null;
	}

	/**
	 * Bindings to drop after reconnect; the list is replaced on every pre-reconnect and reused by
	 * undo and redo.
	 */
	private List<IParameterBinding> parameterBindingsToRemove = new ArrayList<IParameterBinding>();

	private List<ICustomLinkPropagations> customLinkPropagationsToRemove = new ArrayList<ICustomLinkPropagations>();

	/**
	 * Flows whose codeRef pointed at the connector and was cleared in pre-reconnect; undo sets it
	 * back.
	 */
	private final List<IParameterFlow> refCodeLinks = Lists.newArrayList();

	/**
	 * Top-level page of the old target; undo re-adds the removed propagations here.
	 */
	private IGenericPanelLike topLevelPage;

	@Override
	protected final void handlePreReconnect(IMFElement connector,
			IMFElement newTarget) {
		parameterBindingsToRemove = getParameterBindingsToRemove(connector,
				newTarget);
		// Both ends are looked up by id in the connector's document. If either is missing, only
		// the binding list is filled and codeRefs are left alone.
		IMFElement newTg = connector.getElementById(getNewTargetId());
		IMFElement oldTg = connector.getElementById(getOldTargetId());
		customLinkPropagationsToRemove = new ArrayList<ICustomLinkPropagations>();
		if (newTg != null && oldTg != null) {
			IGenericPanelLike newPage = WebModelHelper
					.getTopLevelGenericPanelLike(newTg);
			topLevelPage = WebModelHelper.getTopLevelGenericPanelLike(oldTg);
			// Propagations are removed only when the connector leaves its old top-level page,
			// matched by navigatedLink equal to the connector id.
			if (topLevelPage != null && !topLevelPage.equals(newPage)) {
				for (IMFElement elem : topLevelPage
						.selectElements("CustomLinkPropagations[@navigatedLink = '"
								+ connector.valueOf("@id") + "']")) {
					customLinkPropagationsToRemove
							.add((ICustomLinkPropagations) elem);
				}
			}
			// Throws NullPointerException when the project of the connector's file has no
			// supported components type.
			ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(
					ComponentsProjectType.getSupportedType(MFPlugin
							.getDefault().getFile(
									connector.getRootElement())
							.getProject()));
			ITopPluginType unitType = UnitHelper.getTopPluginType(oldTg, componentsProjectType);
			// codeRef handling applies only to plugin types that use success or error flow codes
			// as id references.
			if (unitType == null ||
					(!unitType.useSuccessFlowCodesAsIdRefs() && !unitType.useErrorFlowCodesAsIdRefs())) {
				return;
			}
			String connectorId = connector.valueOf("@id");
			for (IParameterFlow flow : Flows.getOutgoingFlowsPhysically(oldTg)) {
				// Cleared now rather than after reconnect, and recorded so that undo can restore
				// it.
				if (flow.valueOf("@codeRef").equals(connectorId)) {
					refCodeLinks.add(flow);
					setAttribute(flow, "codeRef", null);
				}
			}
		}
	}

	/**
	 * Runs the deletions collected before the move, then registers work with the updater: enabled
	 * derived bindings are marked for deletion and the connector for post-update.
	 */
	@Override
	protected final void handlePostReconnect(IMFElement connector,
			MFUpdater updater) {
		final MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		for (IParameterBinding parameter : parameterBindingsToRemove) {
			delete(parameter);
		}
		for (ICustomLinkPropagations customLinkPropagations : customLinkPropagationsToRemove) {
			delete(customLinkPropagations);
		}
		// drops the enabled bindings that derive from this flow's bindings
		for (IParameterBinding parameterBinding : ((IParameterFlow) connector)
				.getParameterBindingList()) {
			String parameterBindingId = parameterBinding.valueOf("@id");
			// The key lookup finds bindings whose source binding has this id; a null or empty
			// result skips this binding.
			List<IMFElement> list = connector
					.selectElements("key('parameterBindingsBySourceParameterBinding','"
							+ parameterBindingId + "')");
			if (list != null && !list.isEmpty()) {
				for (IMFElement linkPar : list) {
					if (ParameterBindingUpdateStrategy.isEnable(linkPar)) {
						updater.prepareToDelete(linkPar, getClass(), debugInfo);
					}
				}
			}
		}
		updater.prepareToPostUpdate(connector, getClass(), debugInfo);
	}

	/**
	 * Bindings with passing set to "true" are kept. Others are dropped unless their targetVariable
	 * is the id of a variable available at the new target. Example: with available ids {v1, v2},
	 * non-passing bindings to v1 and v3 plus a passing one to v3 yield only the non-passing v3
	 * binding.
	 */
	private static final List<IParameterBinding> getParameterBindingsToRemove(
			IMFElement connector, IMFElement newTarget) {
		Collection<String> availableVarIds = new HashSet<String>();
		for (IVariable var : WebModelHelper.getAvailableVariables(newTarget,
				false)) {
			availableVarIds.add(var.valueOf("@id"));
		}
		IParameterFlow flow = (IParameterFlow) connector;
		List<IParameterBinding> list = Lists.newArrayList();
		for (IParameterBinding linkPar : flow.getParameterBindingList()) {
			if (!"true".equals(linkPar.valueOf("@passing"))) {
				String varId = linkPar.valueOf("@targetVariable");
				if (availableVarIds == null || !availableVarIds.contains(varId)) {
					list.add(linkPar);
				}
			}
		}
		return list;
	}

	/**
	 * A module with a single input port is connected through that port.
	 */
	@Override
	protected IMFElement getConnectorTarget() {
		// Modules with zero or several input ports, and all other elements, are returned as the
		// base class gives them.
		IMFElement target = super.getConnectorTarget();
		if (target instanceof IModule) {
			List<IInputPort> inputPorts = ((IModule) target)
					.getInputPortList();
			if (inputPorts.size() == 1) {
				return inputPorts.iterator().next();
			}
		}
		return target;
	}

}
