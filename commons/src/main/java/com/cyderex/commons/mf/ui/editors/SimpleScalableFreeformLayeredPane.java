package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.ScalableFreeformLayeredPane;

/** A named zoomable free-form pane (a layer that zooms with the diagram, see {@link MFScalableFreeformRootEditPart}). */
public class SimpleScalableFreeformLayeredPane extends ScalableFreeformLayeredPane {

	private final String name;

	public SimpleScalableFreeformLayeredPane(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
