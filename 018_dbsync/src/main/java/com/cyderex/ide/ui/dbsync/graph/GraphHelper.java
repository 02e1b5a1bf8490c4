/*
 * Lays out domain classes and the links between them with draw2d's DirectedGraphLayout.
 * performLayout makes one node per domain class in the set, then one edge per association or
 * generalization whose two classes are both in the set, and runs the layout. The node and edge
 * maps stay filled afterwards, so getLocation and getPoints return laid-out positions only after
 * performLayout has run. Before that, getLocation returns (100, 100) and getPoints returns an
 * empty list.
 */
package com.cyderex.ide.ui.dbsync.graph;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.graph.DirectedGraph;
import org.eclipse.draw2d.graph.DirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;

public class GraphHelper {

	private Set<IMFElement> elementSet;
	private Map<IDomainClass,Node> nodeMap;
	private Map<IMFElement,Edge> edgeMap;
	private Point baseLocation;

	public GraphHelper(Set<IMFElement> elementSet,Point baseLocation){
		this.elementSet = elementSet;
		this.nodeMap = new HashMap<IDomainClass,Node>();
		this.edgeMap = new HashMap<IMFElement,Edge>();
		this.baseLocation = baseLocation;
	}

	public final void performLayout(){
		DirectedGraph graph = new DirectedGraph();
		for(IMFElement element: elementSet){
			if(element instanceof IDomainClass){
				IDomainClass entity = (IDomainClass)element;
				Node node = new Node();
				// A missing or unparsable stored coordinate falls back to the base location,
				// separately for x and y.
				try{
					node.x = Integer.parseInt(entity.valueOf("@gr:x"));
				}catch (Exception e) {
					node.x = baseLocation.x;
				}
				try{
					node.y = Integer.parseInt(entity.valueOf("@gr:y"));
				}catch (Exception e) {
					node.y = baseLocation.y;
				}
				node.width =  150;
				// Height grows with the attribute count: for example, 4 attributes give 30 + 25 ×
				// 4 = 130.
				node.height =  30 + 25 * entity.getAttributeList().size(); 
				node.setPadding(FigureHelper.getUniformInsets(20));
				graph.nodes.add(node);
				nodeMap.put(entity,node);
			}
		}

		// Edges are built in a second pass, so every class node already exists when its links are
		// resolved.
		for(IMFElement element: elementSet){
			if(element instanceof IAssociation){
				IAssociation rel = (IAssociation)element;
				IDomainClass sourceEntity = rel.getSourceDomainClass();
				IDomainClass targetEntity = rel.getTargetDomainClass();
				Node sourceNode = nodeMap.get(sourceEntity);
				Node targetNode = nodeMap.get(targetEntity);
				// Associations from a class to itself are skipped and get no edge.
				if(sourceNode!=null && targetNode !=null && sourceNode!=targetNode){
					Edge edge = new Edge(sourceNode, targetNode);
					// Associations are given weight 2 and generalizations weight 1.
					edge.weight = 2;
					graph.edges.add(edge);
					edgeMap.put(rel,edge);
				}
			}else if(element instanceof IGeneralization){
				IGeneralization gen = (IGeneralization)element;
				// The generalization's parent element is the subclass, so the edge runs from
				// subclass to superclass.
				IDomainClass subEntity = (IDomainClass)gen.getParentElement();
				IDomainClass superEntity = gen.getSuperDomainClass();
				Node sourceNode = nodeMap.get(subEntity);
				Node targetNode = nodeMap.get(superEntity);
				if(sourceNode!=null && targetNode !=null){
					Edge edge = new Edge(sourceNode, targetNode);
					edge.weight = 1;
					graph.edges.add(edge);
					edgeMap.put(gen,edge);
				}
			}
		}

		DirectedGraphLayout dg = new DirectedGraphLayout();
		// The layout writes node positions and edge bend points in place, where getLocation and
		// getPoints read them.
		dg.visit(graph);

	}

	public Point getLocation(IDomainClass entity){
		Node node = nodeMap.get(entity);
		if(node == null){
			return new Point(100, 100);
		}
		return new Point(node.x, node.y);
	}


	public PointList getPoints(IMFElement element){
		Edge edge = edgeMap.get(element);
		if(edge!=null){
			return edge.getPoints();
		}
		return new PointList();
	}
}
