package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.IFigure;

/**
 * The layout state of one connection: its end nodes and the bendpoints read from gr:bendpoints
 * (entries separated by ';').
 */
class Edge {

	final Node source;

	final Node target;

	final IMFElement element;

	final IFigure figure;

	private final List<Bendpoint> bendpoints = new ArrayList<Bendpoint>();

	Edge(Node source, Node target, IMFElement element, IFigure figure) {
		this.source = source;
		this.target = target;
		this.element = element;
		this.figure = figure;
		for (String value : StringUtils.split(element.valueOf("@gr:bendpoints"), ';')) {
			if (StringUtils.isNotBlank(value)) {
				bendpoints.add(new Bendpoint(value.trim()));
			}
		}
	}

	List<Bendpoint> getBendpoints() {
		return bendpoints;
	}

	/** One bendpoint, kept in the text form it is stored in. */
	static final class Bendpoint {

		private final String value;

		Bendpoint(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
