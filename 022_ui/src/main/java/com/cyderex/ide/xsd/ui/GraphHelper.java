/*
 * Computes automatic diagram positions for domain-model elements using draw2d's compound directed
 * graph layout. performLayout turns packages into subgraphs nested under their parent package,
 * domain classes into nodes sized by attribute count, and associations and generalizations into
 * edges. It then runs the layout and shifts each package's members to coordinates relative to that
 * package's top-left member. getLocation and getPoints read the node and edge maps that
 * performLayout fills, so it must run first; before that, every lookup returns its default.
 */
package com.cyderex.ide.xsd.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.graph.CompoundDirectedGraph;
import org.eclipse.draw2d.graph.CompoundDirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.draw2d.graph.Subgraph;

public class GraphHelper {
	/**
	 * Keyed by the association or generalization element; getPoints reads it to return the routed
	 * points.
	 */
	private Map<IMFElement, Edge> edgeMap;
	private Set<IMFElement> elementSet;	
	private Map<IMFElement, Node> nodeMap;
	/**
	 * Fallback position for elements directly under the domain model whose stored coordinates are
	 * missing or unparsable.
	 */
	private Point baseLocation;

	public GraphHelper(final Set<IMFElement> elementSet, final Point baseLocation) {
		this.elementSet = elementSet;
		this.nodeMap = new HashMap<IMFElement, Node>();
		this.edgeMap = new HashMap<IMFElement, Edge>();
		this.baseLocation = baseLocation;
	}

	public final void performLayout() {
		CompoundDirectedGraph graph = new CompoundDirectedGraph();
		Set<Subgraph> pkgGraphs = new HashSet<Subgraph>();
		/* Packages */
		for (IMFElement element : elementSet) {
			if (element instanceof IPackage) {
				Subgraph pkgNode= new Subgraph(element);
				pkgNode.innerPadding = new Insets(5, 5, 5, 5);
				pkgNode.setPadding(new Insets(10, 10, 10, 10));
				nodeMap.put(element, pkgNode);
				pkgGraphs.add(pkgNode);
				graph.nodes.add(pkgNode);
			}
		}
		// Second pass over the packages: a child package can be visited before its parent, so
		// nesting waits until every package subgraph exists.
		for (Iterator<Subgraph> iterator = pkgGraphs.iterator(); iterator
				.hasNext();) {
			Subgraph subGraph = iterator.next();
			IMFElement element = (IMFElement) subGraph.data;
			if (element.getParentElement() instanceof IPackage) {
				Subgraph parentNode = (Subgraph) nodeMap.get(element.getParentElement());
				if (parentNode != null) {
					parentNode.addMember(subGraph);
					subGraph.setParent(parentNode);
				}
			}
			updateBaseLocation(subGraph, element);
		}
		/* Entities */
		for (IMFElement element : elementSet) {
			if (element instanceof IDomainClass) {
				Node entityNode = new Node(element);
				updateBaseLocation(entityNode, element);
				entityNode.width = 200;
				// Height grows with attribute count; for example, a class with 3 attributes gets
				// 30 + 25 * 3 = 105.
				entityNode.height = 30 + 25 * ((IDomainClass) element).getAttributeList().size();
				entityNode.setPadding(new Insets(5, 5, 5, 5));
				if (element.getParentElement() instanceof IPackage) {
					Subgraph pkgNode = (Subgraph) nodeMap.get(element.getParentElement());
					if (pkgNode != null) {
						pkgNode.addMember(entityNode);
						entityNode.setParent(pkgNode);
					}
				}
				graph.nodes.add(entityNode);
				nodeMap.put(element, entityNode);
			}
		}
		
		/* Associations */
		Set<Pair<IDomainClass, IDomainClass>> pairs = new HashSet<Pair<IDomainClass, IDomainClass>>();
		for (IMFElement element : elementSet) {
			if (element instanceof IAssociation) {
				IAssociation rel = (IAssociation) element;
				IDomainClass sourceEntity = rel.getSourceDomainClass();
				IDomainClass targetEntity  = rel.getTargetDomainClass();
				Node sourceNode = nodeMap.get(sourceEntity);
				Node targetNode = nodeMap.get(targetEntity);
				if (sourceNode != null && targetNode != null) {
					// An association from a class to itself gets no edge, so getPoints returns an
					// empty list for it.
					if (sourceNode != targetNode) {
						Pair<IDomainClass, IDomainClass> pair = new Pair<IDomainClass, IDomainClass>(sourceEntity, targetEntity);
						org.eclipse.draw2d.graph.Edge edge = new org.eclipse.draw2d.graph.Edge(sourceNode, targetNode);
						graph.edges.add(edge);
						edgeMap.put(rel, edge);
						pairs.add(pair);
					}
				}
			} else {
				if (element instanceof IGeneralization) {
					IGeneralization gen = (IGeneralization) element;
					// Assumes the generalization is owned by its subclass; the cast throws
					// ClassCastException otherwise.
					IDomainClass subEntity = (IDomainClass) gen.getParentElement();
					IDomainClass superEntity = gen.getSuperDomainClass();
					Node sourceNode = nodeMap.get(subEntity);
					Node targetNode = nodeMap.get(superEntity);
					if (sourceNode != null && targetNode != null) {
						Edge edge = new Edge(sourceNode, targetNode);
						edge.weight = 1;
						graph.edges.add(edge);
						edgeMap.put(gen, edge);
					}
				}
			}
		}
		graph.setDefaultPadding(new Insets(10, 10, 10, 10));
		graph.setDirection(PositionConstants.NSEW);
		CompoundDirectedGraphLayout layout = new CompoundDirectedGraphLayout();
		layout.visit(graph);
		// Converts member positions to offsets from the package's top-left member; packages with
		// no usable corner keep absolute coordinates.
		for (Iterator<Subgraph> iterator = pkgGraphs.iterator(); iterator.hasNext();) {
			Subgraph subGraph = iterator.next();
			Point topLeftPoint = getTopLeftPoint(subGraph);
			if (topLeftPoint != null) {
				for (Iterator<?> iterator2 = subGraph.members.iterator(); iterator2.hasNext();) {
					Node node = (Node) iterator2.next();
					node.x -= topLeftPoint.x;
					node.y -= topLeftPoint.y;
				}
			}
		}
	}

	/**
	 * Returns the smallest x and smallest y over the members, or null when there are no members or
	 * either minimum is negative; for example, members at (40,60) and (20,90) give (20,60).
	 */
	private Point getTopLeftPoint(Subgraph subGraph) {
		int x = Integer.MAX_VALUE;
		int y = Integer.MAX_VALUE;
		for (Iterator<?> iterator = subGraph.members.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if (node.data instanceof IMFElement) {
				x = Math.min(x, node.x);
				y = Math.min(y, node.y);
			}
		}
		if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE) {
			if (x >= 0 && y >= 0) {
				return new Point(x, y);
			}
		}
		return null;
	}

	/**
	 * Reads the stored gr:x and gr:y attributes, handling each coordinate separately. A missing or
	 * non-numeric value makes parsing fail, and the coordinate then falls back to baseLocation for
	 * elements directly under the domain model and to 0 for all others.
	 */
	private void updateBaseLocation(Node node, IMFElement element) {
		try {
			node.x = Integer.parseInt(element.valueOf("@gr:x"));
		} catch (Exception e) {
			if (element.getParentElement() instanceof IDomainModel) {
				node.x = baseLocation.x;
			} else {
				node.x = 0;
			}
		}
		try {
			node.y = Integer.parseInt(element.valueOf("@gr:y"));
		} catch (Exception e) {
			if (element.getParentElement() instanceof IDomainModel) {
				node.y = baseLocation.y;
			} else {
				node.y = 0;
			}
		}
	}
	
	public Point getLocation(final IDomainClass entity) {
		Node node = nodeMap.get(entity);
		if (node == null) {
			// Entities not in the node map, including any requested before performLayout, default
			// to (100, 100).
			return new Point(100, 100);
		}
		return new Point(node.x, node.y);
	}
	
	public Point getLocation(final IPackage pkg) {
		Node node = nodeMap.get(pkg);
		if (node == null) {
			return new Point(100, 100);
		}
		return new Point(node.x, node.y);
	}	

	public PointList getPoints(final IAssociation relationship) {
		Edge edge = edgeMap.get(relationship);
		if (edge != null) {
			// Returns the points the layout computed for this edge.
			return edge.getPoints();
		}
		return new PointList();
	}
}
