/*
 * Builds the graph edit parts for the definitions diagram and switches them to Manhattan-style
 * routing. It keeps the inherited factory's handling of the type and config maps. Node parts route
 * their connections with WebMLManhattanConnectionRouter. Connection parts check at runtime whether
 * their figure is an IManhattanConnection. If it is, bendpoint editing and bendpoint refresh use a
 * ManhattanConstraint parsed from the stored value; if not, both fall back to the inherited
 * behaviour.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.ManhattanConstraint;
import com.cyderex.commons.mf.ui.editpolicies.ManhattanBendpointEditPolicy;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;

import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;

public final class DefinitionsGraphEditorEditPartFactory extends
		WebMLGraphEditorEditPartFactory {

	public DefinitionsGraphEditorEditPartFactory(
			Set<Class<? extends IMFElement>> rootPublicTypes,
			Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
			Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
		// All three maps go straight to the superclass, which does the type lookup; this class
		// only overrides the two hooks that create the parts.
		super(rootPublicTypes, nodeConfigs, connConfigs);
	}

	@Override
	protected DefaultGraphicalNodeEditPart createGraphicalNodeEditPart(
			boolean canBeRoot, IMFGraphNodeConfig nodeConfig) {
		return new DefaultGraphicalNodeEditPart(canBeRoot, nodeConfig) {

			@Override
			protected ConnectionRouter createConnectionRouter() {
				return new WebMLManhattanConnectionRouter();
			}

		};
	}

	@Override
	protected DefaultGraphicalConnectionEditPart createGraphicalConnectionEditPart(
			IMFGraphConnectionConfig connConfig) {
		return new DefaultGraphicalConnectionEditPart(connConfig) {

			@Override
			protected SelectionHandlesEditPolicy createBendpointEditPolicy(
					String bendpointsQName) {
				// The policy follows the figure type, so a connection whose figure is not
				// Manhattan keeps the default bendpoint handles.
				if (getConnectionFigure() instanceof IManhattanConnection) {
					return new ManhattanBendpointEditPolicy(bendpointsQName);
				} else {
					return super.createBendpointEditPolicy(bendpointsQName);
				}
			}

			@Override
			protected void refreshBendpoints(String value) {
				if (getConnectionFigure() instanceof IManhattanConnection) {
					ManhattanConstraint newConstraint = null;
					try {
						// A value that cannot be parsed throws MFException, and the method then
						// returns without touching the figure, so its previous routing constraint
						// stays in place.
						newConstraint = ManhattanConstraint.createManhattanConstraint(value);
					} catch (MFException e) {
						return;
					}
					getConnectionFigure().setRoutingConstraint(newConstraint);				
				} else {
					super.refreshBendpoints(value);
				}
			}
		};
	}
}
