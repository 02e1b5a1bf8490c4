package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

import com.cyderex.commons.mf.IMFElement;

/**
 * The edit part of a model element in a graph: the diagram (a free-form layer) for the input
 * element, a labelled box placed at its gr:x/gr:y for the others. Children are the child
 * elements that have a node configuration.
 */
public class DefaultGraphicalNodeEditPart extends AbstractGraphicalEditPart {

	private final MFGraphEditorEditPartFactory factory;

	private final boolean diagram;

	public DefaultGraphicalNodeEditPart(MFGraphEditorEditPartFactory factory, boolean diagram) {
		this.factory = factory;
		this.diagram = diagram;
	}

	public IMFElement getMFElement() {
		return (IMFElement) getModel();
	}

	@Override
	protected IFigure createFigure() {
		if (diagram) {
			FreeformLayer layer = new FreeformLayer();
			layer.setLayoutManager(new FreeformLayout());
			return layer;
		}
		Label label = new Label();
		label.setBorder(new LineBorder(ColorConstants.gray));
		label.setOpaque(true);
		label.setBackgroundColor(ColorConstants.white);
		return label;
	}

	@Override
	protected void createEditPolicies() {
	}

	@Override
	protected List<?> getModelChildren() {
		List<IMFElement> children = new ArrayList<IMFElement>();
		if (!(getModel() instanceof IMFElement)) {
			return children;
		}
		for (IMFElement child : getMFElement().selectElements("*")) {
			if (factory.getNodeConfig(child) != null) {
				children.add(child);
			}
		}
		return children;
	}

	@Override
	protected void refreshVisuals() {
		if (diagram || !(getModel() instanceof IMFElement)) {
			return;
		}
		IMFElement element = getMFElement();
		((Label) getFigure()).setText(element.valueOf("@name"));
		Rectangle bounds = new Rectangle(parse(element.valueOf("@gr:x")), parse(element.valueOf("@gr:y")), -1, -1);
		if (getParent() instanceof GraphicalEditPart) {
			((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), bounds);
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		for (Object child : getChildren()) {
			((AbstractGraphicalEditPart) child).refresh();
		}
	}

	private static int parse(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
