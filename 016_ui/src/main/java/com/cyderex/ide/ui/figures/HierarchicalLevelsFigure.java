/*
 * Draws a unit as a white, outlined box listing its nested sub-units as indented labels, one line
 * per sub-unit. Each update throws away the previous content pane, builds a new one and, when both
 * configured property values are present, walks the model recursively from the unit. At each
 * level, getLevels selects the child sub-units and puts them in the order given by the order
 * attribute, and process adds a label for each one and then descends into it with a deeper indent.
 * Any error during the walk is logged rather than thrown, so the labels added before it stay
 * visible.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class HierarchicalLevelsFigure extends Figure implements SubComponentFigureFactory.ISubUnitFigure {

	/**
	 * Indentation added for each nested level.
	 */
	private static final int GAP = 9;

	/**
	 * Rebuilt on each update; it holds every level label, so it must exist before process runs.
	 */
	private IFigure pane;

	/**
	 * Read from the "attributeName" property; if it is null or empty, update leaves the pane
	 * empty.
	 */
	private final String orderAttrName;

	private final String elementsExpr;

	public HierarchicalLevelsFigure(final IPluginProperty unitProperty) {
		this.orderAttrName = unitProperty.get("attributeName");
		this.elementsExpr = unitProperty.get("elementsExpr");
		// A vertical stack with no spacing; its only child is the pane, centred horizontally.
		final ToolbarLayout layout = new ToolbarLayout(false);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		layout.setSpacing(0);
		setLayoutManager(layout);
	}

	@Override
	public IFigure getContentPane() {
		return this;
	}

	@Override
	public final void paint(final Graphics graphics) {
		// The caller's colours are restored in the finally block so that figures painted later do
		// not inherit this figure's colours.
		final Color fgColor = graphics.getForegroundColor();
		final Color bgColor = graphics.getBackgroundColor();
		try {
			final Rectangle rect = getBounds().getCopy();
			graphics.setForegroundColor(WebMLFigureConstants.UNIT_FG_COLOR);
			graphics.setBackgroundColor(ColorConstants.white);
			graphics.fillRectangle(rect);
			// The outline is shrunk by one pixel so that its right and bottom edges fall inside
			// the bounds.
			rect.width--;
			rect.height--;
			graphics.drawRectangle(rect);
			// Children are painted after the fill, so they appear on top of the white background.
			super.paint(graphics);
		} finally {
			graphics.setForegroundColor(fgColor);
			graphics.setBackgroundColor(bgColor);
		}
	}

	@Override
	public void update(IMFElement model, GraphicalViewer editPartViewer) {
		final IPluginComponent<?> unit = (IPluginComponent<?>) model;
		// Clearing first stops repeated updates from stacking old panes.
		removeAll();
		pane = new Figure();
		final ToolbarLayout layout = new ToolbarLayout(false);
		// Left alignment makes the per-level left insets line up as visible indentation.
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		layout.setSpacing(0);
		pane.setLayoutManager(layout);
		this.add(pane);
		if (Strings.isNullOrEmpty(orderAttrName)
				|| Strings.isNullOrEmpty(elementsExpr)) {
			return;
		}
		try {
			process(unit, 0);
		} catch (final Throwable e) {
			Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
		}
	}

	/*
	 * Children listed in the order attribute come first, in that order; the
	 * remaining ones follow.
	 */
	private final List<ISubUnit> getLevels(IMFElement model) {
		final List<ISubUnit> orderedChildren = Lists.newArrayList();
		final List<ISubUnit> children = Lists.newArrayList();
		for (final IMFElement child : model.selectElements(elementsExpr)) {
			if (child instanceof ISubUnit) {
				children.add((ISubUnit) child);
			}
		}
		// Ids listed in the attribute that are not selected children are skipped; an id listed
		// twice counts once, because the child is removed after its first match. For example,
		// children a, b, c with the attribute "c a" give c, a, b.
		for (final String id : Splitter.on(' ').split(
				model.valueOf("@" + orderAttrName))) {
			IMFElement child = model.getElementById(id);
			if (children.contains(child)) {
				orderedChildren.add((ISubUnit) child);
				children.remove(child);
			}
		}
		orderedChildren.addAll(children);
		return orderedChildren;
	}

	private final void process(final IMFElement model, final int indent) {
		final List<ISubUnit> levels = getLevels(model);
		if (levels != null && !levels.isEmpty()) {
			for (final ISubUnit level : levels) {
				// String concatenation turns a null label text into "null", so abbreviate always
				// gets a non-null value.
				final String text = getLevelText(level) + "";
				final Image image = WebMLElementLabelProvider.INSTANCE
						.getImage(level);
				// Only the left inset varies, so for example depth 2 gives a left inset of 18.
				final Insets insets = new Insets(0, indent, 0, 0);
				// Text longer than 40 characters is cut with an ellipsis; the trailing space
				// separates the text from the label edge.
				final Label label = new Label(StringUtils.abbreviate(text, 40)
						+ " ", image) {
					public Insets getInsets() {
						return insets;
					}
				};
				label.setForegroundColor(SubComponentFigureFactory.PropertyFigure.SUB_UNIT_FG_COLOR);
				label.setFont(FontHelper.CONTENT_FIGURE_FONT);
				pane.add(label);
				// The recursion stops at sub-units whose selection finds no children.
				process(level, indent + GAP);
			}
		}

	}

	private static final String getLevelText(final ISubUnit level) {
		return WebMLElementLabelProvider.INSTANCE.getText(level);
	}

	@Override
	public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		return false;
	}

	@Override
	public void dispose() {
	}

	@Override
	public final IFigure getFigureForBorder() {
		return this;
	}

}
