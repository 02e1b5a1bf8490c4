/*
 * Builds the edit parts for the domain model graph editor, passing the root types and the node and
 * connection configurations straight to the WebML base factory. Each node edit part it creates
 * routes its connections with DomainModelManhattanConnectionRouter. Each connection edit part
 * checks whether its figure is an IManhattanConnection: if so, it uses the domain model bendpoint
 * policy and turns the stored bendpoints value into a ManhattanConstraint; if not, it keeps the
 * base behaviour.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.ManhattanConstraint;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;
import com.cyderex.ide.ui.editpolicies.DomainModelManhattanBendpointEditPolicy;

import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;

public final class DomainModelGraphEditorEditPartFactory extends WebMLGraphEditorEditPartFactory {

	public DomainModelGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		super(rootPublicTypes, nodeConfigs, connConfigs);
	}

	protected DefaultGraphicalNodeEditPart createGraphicalNodeEditPart(boolean canBeRoot,
			final IMFGraphNodeConfig nodeConfig) {
		return new DefaultGraphicalNodeEditPart(canBeRoot, nodeConfig) {
			protected ConnectionRouter createConnectionRouter() {
				return new DomainModelManhattanConnectionRouter();
			}
		};
	}

	protected DefaultGraphicalConnectionEditPart createGraphicalConnectionEditPart(final IMFGraphConnectionConfig connConfig) {
		return new DefaultGraphicalConnectionEditPart(connConfig) {

			@Override
			protected SelectionHandlesEditPolicy createBendpointEditPolicy(String bendpointsQName) {
				// The policy is chosen from the figure type at the moment the edit part builds its
				// policies.
				if (getConnectionFigure() instanceof IManhattanConnection) {
					return new DomainModelManhattanBendpointEditPolicy(bendpointsQName);
				} else {
					return super.createBendpointEditPolicy(bendpointsQName);
				}
			}

			@Override
			protected void refreshBendpoints(String value) {
				if (getConnectionFigure() instanceof IManhattanConnection) {
					ManhattanConstraint newConstraint = null;
					try {
						newConstraint = ManhattanConstraint.createManhattanConstraint(value);
					} catch (MFException e) {
						// A value that cannot be parsed ends the refresh here, so the figure keeps
						// whatever routing constraint it already had.
						return;
					}

					// Manhattan figures get the parsed constraint directly instead of the base
					// bendpoint handling.
					getConnectionFigure().setRoutingConstraint(newConstraint);

				} else {
					super.refreshBendpoints(value);
				}
			}
		};
	}

}
