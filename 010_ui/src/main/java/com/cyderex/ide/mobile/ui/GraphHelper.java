/*
 * Lays out packages, domain classes, associations and generalizations with draw2d's
 * CompoundDirectedGraphLayout. Packages become subgraphs, and classes become nodes sized by
 * attribute count and nested in their package's subgraph. Associations and generalizations become
 * edges. Start positions come from "@gr:x"/"@gr:y" attributes. performLayout fills nodeMap and
 * edgeMap, and the getLocation and getPoints queries read them, so they return defaults until it
 * has run. After layout, each package's members are shifted so that their coordinates are relative
 * to that package's top-left member.
 */
package com.cyderex.ide.mobile.ui;

import com.cyderex.commons.mf.IMFElement;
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
	 * Only IPackage, IDomainClass, IAssociation and IGeneralization entries are used; other
	 * elements are ignored.
	 */
	private Set<IMFElement> elementSet;
	private Map<IMFElement, Node> nodeMap;
	private Map<IMFElement, Edge> edgeMap;
	/**
	 * Fallback start coordinates for elements directly under an IDomainModel whose gr attributes
	 * are missing or unparsable.
	 */
	private Point baseLocation;

	public GraphHelper(Set<IMFElement> elementSet, Point baseLocation) {
		this.elementSet = elementSet;
		this.nodeMap = new HashMap<IMFElement, Node>();
		this.edgeMap = new HashMap<IMFElement, Edge>();
		this.baseLocation = baseLocation;
	}

	public final void performLayout() {
		CompoundDirectedGraph graph = new CompoundDirectedGraph();

		// Package nodes creation
		Set<Subgraph> pkgGraphs = new HashSet<Subgraph>();
		for (IMFElement element : this.elementSet) {
			if (element instanceof IPackage) {
				Subgraph pkgNode = new Subgraph(element);
				pkgNode.innerPadding = new Insets(5, 5, 5, 5);
				pkgNode.setPadding(new Insets(10, 10, 10, 10));
				this.nodeMap.put(element, pkgNode);
				pkgGraphs.add(pkgNode);
				graph.nodes.add(pkgNode);
			}
		}

		// Package nodes parenting
		for (Subgraph subGraph : pkgGraphs) {
			IMFElement element = (IMFElement) subGraph.data;
			if (element.getParentElement() instanceof IPackage) {
				Subgraph parentNode = (Subgraph) nodeMap.get(element.getParentElement());
				if (parentNode != null) {
					parentNode.addMember(subGraph);
					subGraph.setParent(parentNode);
				}
			}
			this.updateBaseLocation(subGraph, element);
		}

		// DomainClass nodes creation
		for (IMFElement element : this.elementSet) {
			if (element instanceof IDomainClass) {
				Node domainClassNode = new Node(element);
				this.updateBaseLocation(domainClassNode, element);
				domainClassNode.width = 200;
				// 30 plus 25 per attribute, e.g. 3 attributes give a height of 105.
				domainClassNode.height = 30 + 25 * ((IDomainClass) element).getAttributeList().size();
				domainClassNode.setPadding(new Insets(5, 5, 5, 5));

				// Domain Class nodes parenting
				if (element.getParentElement() instanceof IPackage) {
					Subgraph pkgNode = (Subgraph) this.nodeMap.get(element.getParentElement());
					if (pkgNode != null) {
						pkgNode.addMember(domainClassNode);
						domainClassNode.setParent(pkgNode);
					}
				}

				graph.nodes.add(domainClassNode);
				this.nodeMap.put(element, domainClassNode);
			}
		}

		// Edges are built only after every node exists; an association is skipped when it is a
		// self-loop or when either end is absent from the set.
		for (IMFElement element : this.elementSet) {
			// Association edges creation
			if (element instanceof IAssociation) {
				IAssociation association = (IAssociation) element;
				IDomainClass sourceDomainClass = association.getSourceDomainClass();
				IDomainClass targetDomainClass = association.getTargetDomainClass();
				Node sourceNode = this.nodeMap.get(sourceDomainClass);
				Node targetNode = this.nodeMap.get(targetDomainClass);
				if (sourceNode != null && targetNode != null && sourceNode != targetNode) {
					Edge edge = new Edge(sourceNode, targetNode);
					graph.edges.add(edge);
					this.edgeMap.put(association, edge);
				}
			}
			// Generalization edges creation
			else if (element instanceof IGeneralization) {
				IGeneralization gen = (IGeneralization) element;
				// The generalization's parent element is taken as the subclass, so each edge runs
				// from subclass to superclass.
				IDomainClass subDomainClass = (IDomainClass) gen.getParentElement();
				IDomainClass superDomainClass = gen.getSuperDomainClass();
				Node sourceNode = this.nodeMap.get(subDomainClass);
				Node targetNode = this.nodeMap.get(superDomainClass);
				if ((sourceNode != null) && (targetNode != null)) {
					Edge edge = new Edge(sourceNode, targetNode);
					edge.weight = 1;
					graph.edges.add(edge);
					this.edgeMap.put(gen, edge);
				}
			}
		}

		// Graph generation and relocation
		graph.setDefaultPadding(new Insets(10, 10, 10, 10));
		graph.setDirection(29);

		CompoundDirectedGraphLayout layout = new CompoundDirectedGraphLayout();
		layout.visit(graph);
		// Translates members so the package's smallest x and y become 0, e.g. members at (120,80)
		// and (340,60) give top-left (120,60), leaving them at (0,20) and (220,0).
		for (Subgraph subGraph : pkgGraphs) {
			Point topLeftPoint = this.getTopLeftPoint(subGraph);
			if (null == topLeftPoint)
				continue;
			for (Iterator<?> iterator = subGraph.members.iterator(); iterator.hasNext();) {
				Node node = (Node) iterator.next();
				node.x -= topLeftPoint.x;
				node.y -= topLeftPoint.y;
			}
		}
	}

	/**
	 * Minimum x and y over members whose data is an IMFElement; it returns null when there are
	 * none or the minimum is negative, so that package is not shifted.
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
		if (x == Integer.MAX_VALUE || y == Integer.MAX_VALUE || x < 0 || y < 0)
			return null;
		return new Point(x, y);
	}

	/**
	 * Any exception while parsing, such as a missing or non-numeric value, falls back to
	 * baseLocation for top-level elements and to 0 otherwise; x and y fall back independently.
	 */
	private void updateBaseLocation(Node node, IMFElement element) {
		try {
			node.x = Integer.parseInt(element.valueOf("@gr:x"));
		} catch (Exception e) {
			if (element.getParentElement() instanceof IDomainModel)
				node.x = this.baseLocation.x;
			else
				node.x = 0;
		}
		try {
			node.y = Integer.parseInt(element.valueOf("@gr:y"));
		} catch (Exception e) {
			if (element.getParentElement() instanceof IDomainModel)
				node.y = this.baseLocation.y;
			else
				node.y = 0;
		}
	}

	/**
	 * Returns (100,100) for a class that performLayout did not place.
	 */
	public Point getLocation(IDomainClass domainClass) {
		Node node = this.nodeMap.get(domainClass);
		if (null == node)
			return new Point(100, 100);
		return new Point(node.x, node.y);
	}

	public Point getLocation(IPackage pkg) {
		Node node = this.nodeMap.get(pkg);
		if (null == node)
			return new Point(100, 100);
		return new Point(node.x, node.y);
	}

	/**
	 * Returns an empty PointList when no edge was made, for example for a self-association or
	 * before performLayout.
	 */
	public PointList getPoints(IAssociation association) {
		Edge edge = this.edgeMap.get(association);
		if (null != edge)
			return edge.getPoints();
		return new PointList();
	}
}
