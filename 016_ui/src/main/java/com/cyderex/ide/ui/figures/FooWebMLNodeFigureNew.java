/*
 * A node figure built with a null argument that declares zero title-left icons and does nothing
 * when updated.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.gef.GraphicalViewer;

public final class FooWebMLNodeFigureNew extends
		AbstractWebMLNodeGridableFigure2<IWebMLElement> implements
		ISurroundingFigure {

	public FooWebMLNodeFigureNew() {
		super(null);
	}

	@Override
	protected int getTitleLeftIconsCount() {
		return 0;
	}

	@Override
	protected void doUpdateFigure(IWebMLElement model,
			GraphicalViewer editPartViewer) {
	}

}
