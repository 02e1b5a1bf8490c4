/*
 * Offers an action that finds model connections joining the same two elements and hands them to a
 * command that separates them in the graph editor. getConnections turns the selection into end
 * elements, gathers the associations, generalizations and parameter flows attached to them, and
 * groups these by end pair, keeping pairs with two or more. filter then takes one connection per
 * distinct bendpoint value out of each group, and _run executes the command on the part's command
 * stack. calculateEnabled uses the grouping without filter, so run may still find nothing to
 * change.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.SeparateOverlappingConnectionsCommand;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;

public final class SeparateOverlappingConnectionsAction extends
		LazySelectionAction {

	public SeparateOverlappingConnectionsAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		setText("Separate Overlapping Connections");
		setDescription(getText());
		setImageDescriptor(WebMLImages.SEPARATE_OVERLAPPING_CONNECTION.getDescriptor());
	}

	@Override
	@SuppressWarnings("unchecked")
	protected boolean calculateEnabled() {
		List<IMFElement> sel = SelectionHelper.getModelElements(getSelection(),
				false);
		if (sel == null || sel.isEmpty())
			return false;

		// With more than 100 selected elements the action is enabled without walking the
		// connections.
		if (sel.size() > 100)
			return true;
		Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> connections = getConnections(sel);
		if (connections == null || connections.isEmpty()) {
			return false;
		}
		return true;
	}

	
	@Override
	public void run() {
		// Shows the busy cursor during the whole operation; any Throwable is logged, not passed
		// on, and with debugging enabled an information dialog reports when nothing was done.
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			public void run() {
				try {
					boolean b = _run();
					if (MFDebugHelper.ENABLED && "".equals("")
							&& !b) {
						MessageDialog.openInformation(
								Workbenches.getActiveShell(),
								getText(),
								"No connections."
						);
					}
				} catch (Throwable exception) {
					Logs.logError(
							exception, 
							exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle()
					);
				}
			}
		});
	}

	public boolean _run() {
		List<IMFElement> sel = SelectionHelper.getModelElements(getSelection(),
				false);
		Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map = filter(
				getConnections(sel));
		if (map != null && !map.isEmpty()) {
			SeparateOverlappingConnectionsCommand cmd = new SeparateOverlappingConnectionsCommand(
					map, (MFGraphEditor) getWorkbenchPart());
			cmd.setLabel(getText());
			if (getWorkbenchPart() instanceof MFGraphEditor) {
				cmd.setEditor((MFGraphEditor) getWorkbenchPart());
			}
			// The command runs through the part's command stack, and its done state is returned to
			// run.
			getWorkbenchPart().getAdapter(CommandStack.class)
					.execute(cmd);
			return cmd.isDone();
		}
		return false;
	}

	private Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> getConnections(
			List<IMFElement> sel) {
		
		if (sel == null || sel.isEmpty())
			return null;

		Set<IMFElement> nodes = Sets.newHashSet();
		// Each selected connection is replaced by its end elements, both logical and physical for
		// a flow, and any other element is kept as a node itself; nulls from missing ends are
		// dropped afterwards.
		for (IMFElement elem : sel) {
			// A selected association role stands for its association, so that association's two
			// classes are used.
			if (elem instanceof IAssociationRole) {
				elem = elem.getParentElement();
			}
			if (elem instanceof IAssociation) {
				IAssociation rel = (IAssociation) elem;
				nodes.add(rel.getSourceDomainClass());
				nodes.add(rel.getTargetDomainClass());
			} else if (elem instanceof IGeneralization) {
				IGeneralization gen = (IGeneralization) elem;
				nodes.add(gen.getSuperDomainClass());
				nodes.add(gen.getParentElement());
			} else if (elem instanceof IParameterFlow) {
				IParameterFlow flow = (IParameterFlow) elem;
				nodes.add(flow.getTargetElement());
				nodes.add(flow.getSourceElement());
				nodes.add(flow.getSourceElementLogically());
				nodes.add(flow.getTargetElementLogically());
			} else {
				nodes.add(elem);
			}
		}
		nodes.remove(null);

		// get relationships
		Set<IAssociation> relationships = Sets.newHashSet();
		// get generalizations
		Set<IGeneralization> generalizations = Sets.newHashSet();
		// get flows
		Set<IParameterFlow> flows = Sets.newHashSet();
		// Domain classes bring in their incoming and outgoing associations, incoming
		// generalizations and own generalization; every other node brings in its physical and
		// logical flows in both directions. A connection reached from both of its ends is kept
		// once.
		for (IMFElement node : nodes) {
			if (node instanceof IDomainClass) {
				relationships.addAll(((IDomainClass) node)
						.getIncomingAssociationList());
				relationships.addAll(((IDomainClass) node)
						.getOutgoingAssociationList());
				generalizations.addAll(((IDomainClass) node)
						.getIncomingGeneralizationList());
				generalizations
						.add(((IDomainClass) node).getGeneralization());
			} else {
				flows
						.addAll(Flows.getIncomingFlowsPhysically(node));
				flows
						.addAll(Flows.getIncomingFlowsLogically(node));
				flows
						.addAll(Flows.getOutgoingFlowsLogically(node));
				flows
						.addAll(Flows.getOutgoingFlowsPhysically(node));
			}
		}
		relationships.remove(null);
		generalizations.remove(null);
		flows.remove(null);

		// calculate end points and store overlapped connections
		Map<UnmodifiablePair<IMFElement, IMFElement>, Integer> sizes = Maps
				.newHashMap();
		Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map = Maps
				.newHashMap();

		for (IAssociation conn : relationships) {
			IMFElement srcElem = conn.getSourceDomainClass();
			IMFElement tgxElem = conn.getTargetDomainClass();
			if (srcElem != null && tgxElem != null)
				fillMap(srcElem, tgxElem, conn, map, sizes);
		}
		for (IGeneralization conn : generalizations) {
			IMFElement srcElem = conn.getSuperDomainClass();
			IMFElement tgxElem = conn.getParentElement();
			if (srcElem != null && tgxElem != null)
				fillMap(srcElem, tgxElem, conn, map, sizes);
		}
		// Flows are grouped by their logical ends only, and a connection with a missing end is not
		// grouped at all.
		for (IMFElement conn : flows) {
			IParameterHolder srcElem = ((IParameterFlow) conn)
					.getSourceElementLogically();
			IParameterHolder tgxElem = ((IParameterFlow) conn)
					.getTargetElementLogically();
			if (srcElem != null && tgxElem != null)
				fillMap(srcElem, tgxElem, conn, map, sizes);
		}

		// remove non-overlapping connections
		for (Map.Entry<UnmodifiablePair<IMFElement, IMFElement>, Integer> entry : sizes
				.entrySet()) {
			// sizes holds each pair's final set size, so pairs with one connection are removed
			// from the map here.
			UnmodifiablePair<IMFElement, IMFElement> key = entry.getKey();
			Integer value = entry.getValue();
			if (value == null || value.intValue() <= 1) {
				map.remove(key);
			}
		}

		return map;
	}

	private static void fillMap(IMFElement srcElem, IMFElement tgxElem,
			IMFElement conn,
			Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map,
			Map<UnmodifiablePair<IMFElement, IMFElement>, Integer> sizes) {
		// The ends are ordered by id string so that A to B and B to A share one key: with ids "b1"
		// and "a2", "b1".compareTo("a2") is positive, the ends swap and the key becomes (a2, b1).
		String srcId = srcElem.valueOf("@id");
		String tgxId = tgxElem.valueOf("@id");
		if (srcId.compareTo(tgxId) > 0) {
			IMFElement tempElem = srcElem;
			srcElem = tgxElem;
			tgxElem = tempElem;
		}

		UnmodifiablePair<IMFElement, IMFElement> key = new UnmodifiablePair<IMFElement, IMFElement>(
				srcElem, tgxElem);
		Set<IMFElement> conns = map.get(key);
		if (conns == null) {
			conns = Sets.newHashSet();
			map.put(key, conns);
		}
		// sizes is rewritten after each addition, so it ends with the full size of the pair's set.
		conns.add(conn);
		sizes.put(key, conns.size());
	}

	private Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> filter(
			Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map) {
		if (map == null || map.isEmpty())
			return map;
		// Iterates over a copy of the entries because pairs may be removed from the map inside the
		// loop.
		for (Map.Entry<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> entry : new HashSet<Map.Entry<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>>>(
				map.entrySet())) {
			Map<String, Set<IMFElement>> connsByBendpoints = new HashMap<String, Set<IMFElement>>();
			Set<IMFElement> conns = entry.getValue();

			// Groups the pair's connections by their raw gr:bendpoints string.
			for (IMFElement conn : conns) {
				String bendpoints = conn.valueOf("@gr:bendpoints");
				Set<IMFElement> set = connsByBendpoints.get(bendpoints);
				if (set == null) {
					set = new HashSet<IMFElement>();
					connsByBendpoints.put(bendpoints, set);
				}
				set.add(conn);
			}
			// One connection per bendpoint value is removed from the set held in the map itself,
			// leaving only those sharing a value with another. Example: c1 and c2 with bendpoints
			// P and c3 with Q give groups P {c1, c2} and Q {c3}; one of c1 or c2 and also c3 are
			// removed, leaving one connection. A pair whose set becomes empty is removed.
			for (Set<IMFElement> set : connsByBendpoints.values()) {
				if (set.isEmpty())
					continue;
				IMFElement aConn = set.iterator().next();
				conns.remove(aConn);
				if (conns.isEmpty())
					map.remove(entry.getKey());
			}
		}
		return map;
	}

}
