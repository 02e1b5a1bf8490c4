/*
 * Base for the layout formatters: performLayout runs the subclass's doLayout only when
 * canBeApplied accepts the element. getNode and getEdge build each Node and Edge on first request
 * from the element's figure in the open editor and cache it in the maps given to the constructor,
 * so formatters sharing those maps move the same objects.
 */
package com.cyderex.ide.ui.formatter;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebModel;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.ui.IEditorPart;

abstract class AbstractElementFormatter {

	/**
	 * Orders elements by their name attribute, ignoring case.
	 */
	protected static final Comparator<IMFElement> NAME_COMPARATOR = new Comparator<IMFElement>() {
		public int compare(IMFElement o1, IMFElement o2) {
			return o1.valueOf("@name").compareToIgnoreCase(o2.valueOf("@name"));
		}
	};

	private Map<IMFElement, Node> nodeMap;
	private Map<IMFElement, Edge> connectionMap;
	protected LinkProcessor linkProcessor;

    public AbstractElementFormatter(Map<IMFElement, Node> NodeMap, Map<IMFElement, Edge> connectionMap) {
	    this.nodeMap = NodeMap;
	    this.connectionMap = connectionMap;
	    linkProcessor = new LinkProcessor(this);
    }

	public void performLayout(IMFElement element) {
		try{
			if (canBeApplied(element))
				doLayout(element);
		}
		catch(Exception e){
			// mute error
		}
	}

	protected abstract void doLayout(IMFElement element);

	public Node getNode(IMFElement element) {
		if(nodeMap.containsKey(element))
			return nodeMap.get(element);
		Node node = new Node(element, getFigure(element));
		nodeMap.put(element, node);
		return node;
	}

	public Edge getEdge(IMFElement element) {
		if(connectionMap.containsKey(element)) {
			return connectionMap.get(element);
		}

		// Ends are resolved only for parameter flows (parent element to target element) and
		// associations (source domain class to target domain class).
		IMFElement source = null;
		IMFElement target = null;
		if (element instanceof IParameterFlow) {
			source = element.getParentElement();
			target = ((IParameterFlow) element).getTargetElement();
		} else if (element instanceof IAssociation) {
			source = ((IAssociation) element).getSourceDomainClass();
			target = ((IAssociation) element).getTargetDomainClass();
		}
		Edge edge = new Edge(getNode(source), getNode(target), element, getFigure(element));
		connectionMap.put(element, edge);
		return edge;
	}

	protected IFigure getFigure(IMFElement element) {
		// Takes the first editor open on the element's root and reads the figure of the edit part
		// registered for the element in that editor's viewer.
		IEditorPart editor = MFUIPlugin.getDefault().getWorkingEditors(element.getRootElement()).iterator().next();
		EditPartViewer editPartViewer = editor.getAdapter(EditPartViewer.class);
		GraphicalEditPart editPart = ((GraphicalEditPart) editPartViewer.getEditPartRegistry().get(element));
		return editPart.getFigure();
	}

	protected void removeNegativeCoordinates(Set<IMFElement> elements) {
		// Both minimums start at zero, so nodes shift only if some left or top edge is negative; a
		// node at x 10 with width 40 gives minX -10, and every node in the set moves 10 to the
		// right.
		int minX = 0;
		int minY = 0;
		for (IMFElement elem : elements) {
			Node node = getNode(elem);
			minX = Math.min(minX, node.x - node.width/2);
			minY = Math.min(minY, node.y - node.height/2);
		}
		for (IMFElement elem : elements) {
			if(minX < 0)
				getNode(elem).x += -minX;
			if(minY < 0)
				getNode(elem).y += -minY;
		}
	}

	protected static List<IActionFlow> getIncomingOperationFlows(IOperation operation) {
		List<IActionFlow> links = Lists.newArrayList();
		links.addAll(operation.getIncomingSuccessFlowList());
		links.addAll(operation.getIncomingErrorFlowList());
		return links;
	}

 	public boolean canBeApplied(IMFElement element) {
	    // Top-level models are excluded unless a subclass overrides this check.
	    if (element instanceof IWebModel || element instanceof IModuleView || element instanceof IDomainModel)
			return false;
	    return true;
    }

 }
