package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.swt.widgets.Composite;

/**
 * The canvas of the graph viewers of the framework ({@link MFScrollingGraphicalViewer}): a Draw2d
 * figure canvas whose scroll bars the pages show or hide.
 */
public class MFFigureCanvas extends FigureCanvas {

	public MFFigureCanvas(Composite parent, LightweightSystem lws) {
		super(parent, lws);
	}
}
