/*
 * Lays out a set of diagram elements and records the result as one undoable command. For each
 * element every formatter runs twice over shared node and edge maps; the resulting node positions
 * and edge bendpoints are then written to the model's graphics attributes, and the maps are
 * cleared before the next element. Each attribute change is executed at once and kept as a redo
 * and undo operation pair, and all pairs are put on the editor's command stack together at the
 * end.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.CompositeCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.DefaultEditDomain;

/**
 * This class is the Entry Point for formatter API
 */
public final class FormatterManager {

	/**
	 * Shared with every formatter below, so each one moves the nodes and edges the others already
	 * built.
	 */
	private Map<IMFElement, Node> nodeMap = new HashMap<IMFElement, Node>();

	private Map<IMFElement, Edge> connectionMap = new HashMap<IMFElement, Edge>();

	private List<AbstractElementFormatter> formatters = new ArrayList<AbstractElementFormatter>();
	{
		// Formatters run in this list order in each of the two passes.
		formatters.add(new ModuleViewFormatter(nodeMap, connectionMap));
		formatters.add(new ServiceViewFormatter(nodeMap, connectionMap));
		formatters.add(new PageFormatter(nodeMap, connectionMap));
		formatters.add(new OperationsFormatter(nodeMap, connectionMap));
		formatters.add(new LinkFormatter(nodeMap, connectionMap));
		formatters.add(new DomainModelFormatter(nodeMap, connectionMap));
	}

	/**
	 * Instances come only from processElements, one per call.
	 */
	private FormatterManager() {}

	private void processElement(IMFElement element) {
		for (Iterator<AbstractElementFormatter> iterator = formatters.iterator(); iterator.hasNext();)
			iterator.next().performLayout(element);
		for (Iterator<AbstractElementFormatter> iterator = formatters.iterator(); iterator.hasNext();)
			iterator.next().performLayout(element);// second pass over all formatters
	}

	private void reset() {
		nodeMap.clear();
		connectionMap.clear();
	}

	public static void processElements(Collection<IMFElement> elements) {
		FormatterManager mf = new FormatterManager();
		List<IMFOperation> redoOps = new ArrayList<IMFOperation>();
		List<IMFOperation> undoOps = new ArrayList<IMFOperation>();
		// The collection must not be empty; its first element supplies the root for the command
		// and the edit domain.
		IMFElement first = elements.iterator().next();
		for (IMFElement element : elements) {
			mf.processElement(element);
			for (Iterator<IMFElement> iterator = mf.nodeMap.keySet().iterator(); iterator.hasNext();) {
				IMFElement elem = iterator.next();
				setCoordinates(elem, mf.nodeMap.get(elem), redoOps, undoOps);
			}
			for (Iterator<Map.Entry<IMFElement, Edge>> iterator = mf.connectionMap.entrySet().iterator(); iterator
			        .hasNext();) {
				Map.Entry<IMFElement, Edge> entry = iterator.next();
				setBendPoints(entry.getKey(), entry.getValue(), redoOps, undoOps);
			}
			// Clearing the caches makes the next element start from newly built nodes and edges
			// instead of this element's results.
			mf.reset();
		}
		CompositeCommand cmd = new CompositeCommand(first.getRootElement());
		cmd.addRedoOperations(redoOps);
		cmd.addUndoOperations(undoOps);
		DefaultEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(first);
		// Without an edit domain the attribute changes stay applied but no command is put on the
		// stack.
		if (editDomain != null)
			editDomain.getCommandStack().execute(cmd);
	}

	private static void setCoordinates(IMFElement element, Node node, List<IMFOperation> redoOps,
	        List<IMFOperation> undoOps) {
		IMFRootElement root = element.getRootElement();
		// Nodes hold centre points while the model stores the top-left corner: x 120 with width 80
		// is saved as 80.
		int x = node.x - node.width/2;
		int y = node.y - node.height/2;
		String oldXValue = element.valueOf("@gr:x");
		// Compared as strings, so an unchanged coordinate adds no operation.
		if (!oldXValue.equals(Integer.toString(x))) {
			SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, "gr:x", Integer
			        .toString(x), root);
			SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, "gr:x",
			        oldXValue, root);
			redoOps.add(redoSetAttr);
			undoOps.add(undoSetAttr);
			redoSetAttr.execute();
		}
		String oldYValue = element.valueOf("@gr:y");
		if (!oldYValue.equals(Integer.toString(y))) {
			SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, "gr:y", Integer
			        .toString(y), root);
			SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, "gr:y",
			        oldYValue, root);
			redoOps.add(redoSetAttr);
			undoOps.add(undoSetAttr);
			redoSetAttr.execute();
		}
	}

	private static void setBendPoints(IMFElement element, Edge edge, List<IMFOperation> redoOps,
	        List<IMFOperation> undoOps) {
		IMFRootElement root = element.getRootElement();
		List<Edge.Bendpoint> bendpoints = edge.getBendpoints();
		String oldValue = element.valueOf("@gr:bendpoints");
		// Stays null when the edge has no bendpoints; otherwise each bendpoint's text is joined
		// with semicolons.
		String newValue = null;
		if (bendpoints != null && !bendpoints.isEmpty()) {
			List<String> values = new ArrayList<String>();
			for (Edge.Bendpoint bendpoint : bendpoints)
				values.add(bendpoint.toString());
			newValue = StringUtils.join(values, ";");
		}
		// Unlike coordinates, a bendpoint operation pair is recorded for every cached edge even
		// when the value is unchanged.
		SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, "gr:bendpoints",
		        newValue, root);
		SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, "gr:bendpoints",
		        oldValue, root);
		redoOps.add(redoSetAttr);
		undoOps.add(undoSetAttr);
		redoSetAttr.execute();
	}
}
