/*
 * Draws a port definition as a diagram node, with a title row holding a default marker and the
 * name, a fixed 50x50 image box next to a stretching filler, and a column of parameter labels
 * below. Whether the subclass is an input port figure mirrors the layout: input ports put the
 * filler left of the image and right-align everything, output ports do the reverse.
 * updateWebFigure refreshes both title labels from the model and rebuilds the parameter labels. It
 * does so by asking LinkHelper for the unit's coupling parameters and matching them by id against
 * the port's explicit parameters.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionPortDefinition;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

abstract class AbstractPortDefinitionFigure<E extends IPortDefinition<?>>
		extends AbstractWebMLNodeGridableFigure<E> implements IPortDefinitionFigure {

	/**
	 * One parameter row: its id, the text shown, and the matching explicit parameter, or null when
	 * the row is implicit. A HashSet of these drops rows equal in all three fields, and sorting
	 * orders rows by label alone, ignoring case, so "alpha" comes before "Beta".
	 */
	private static final class ParamInfo implements Comparable<ParamInfo> {

		private final String id;
		private final String label;
		private final IPortDefinitionParameter parameter;

		private ParamInfo(String id, String label, @Nullable IPortDefinitionParameter parameter) {
			this.id = id;
			// The id must be non-null and non-empty, else IllegalArgumentException. A null or
			// empty label falls back to the id, so ("p1", null, x) shows "p1".
			Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
			this.label = !Strings.isNullOrEmpty(label) ? label : id;
			this.parameter = parameter;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof ParamInfo) {
				ParamInfo other = (ParamInfo) obj;
				return Objects.equal(id, other.id) &&
						Objects.equal(label, other.label) &&
						Objects.equal(parameter, other.parameter);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(id, label, parameter);
		}

		@Override
		public int compareTo(ParamInfo o) {
			return label.compareToIgnoreCase(o.label);
		}

		private static ParamInfo of(String id, String label, IPortDefinitionParameter parameter) {
			return new ParamInfo(id, label, parameter);
		}
	}

	/**
	 * Insets in draw2d order top, left, bottom, right: 2, 28, 0, 31 pixels around the parameter
	 * list.
	 */
	private static final MarginBorder PARAMETERS_FIGURE_BORDER = new MarginBorder(2, 28, 0, 31);
	private static final MarginBorder TITLE_FIGURE_BORDER = new MarginBorder(0, 0, 0, 27);
	private static final Font EXPLICIT_PARAMETERS_FONT = FontHelper.BASE_FONT;
	private static final Font IMPLICIT_PARAMETERS_FONT = FontHelper.ITALIC_FONT;
	/**
	 * Used twice: as the height hint of the title row and as the floor for the parameter list's
	 * preferred height.
	 */
	private static final int MIN_TITLE_FIGURE_HEIGHT = 20;
	private final Image fImage;
	private final Label nameLabel;
	private final Label defaultLabel;
	private final Figure parametersFigure;
	private final Figure imageFigure;
	/**
	 * Evaluated once, when instance fields are initialized after super(), and then fixes the
	 * mirrored layout and the text padding.
	 */
	private final boolean isInput = this instanceof IInputPortDefinitionFigure;

	public AbstractPortDefinitionFigure(Image image) {
		super(ColorConstants.white);
		setOpaque(false);
		Preconditions.checkState(this instanceof IPortDefinitionFigure);
		this.fImage = Preconditions.checkNotNull(image);

		// Two columns, filled in three rows: the title spanning both, then the image and the
		// filler in add order, then the parameter list spanning both.
		GridLayout mainLayout = new GridLayout(2, false);
		mainLayout.horizontalSpacing = 0;
		mainLayout.verticalSpacing = 0;
		mainLayout.marginWidth = 0;
		mainLayout.marginHeight = 0;
		setLayoutManager(mainLayout);

		int columns;
		Figure indentingFigure;
		// Input titles get a third, leading column whose filler grabs spare width and pushes the
		// marker and name to the right; output titles use two columns.
		if (isInput) {
			columns = 3;
			indentingFigure = new Figure();
			indentingFigure.setOpaque(false);
			indentingFigure.setLayoutManager(new ToolbarLayout());
		} else {
			columns = 2;
			indentingFigure = null;
		}

		defaultLabel = new Label() {

			@Override
			public void paint(Graphics graphics) {
				super.paint(graphics);
				if (IGridableFigure.DEBUG) {
					// Debug outline; cropping one pixel off the right and bottom keeps the drawn
					// rectangle inside the bounds.
					graphics.drawRectangle(getBounds().getCropped(new Insets(0, 0, 1, 1)));
				}
			}
		};
		defaultLabel.setForegroundColor(ColorConstants.black);
		defaultLabel.setFont(FontHelper.BASE_FONT);

		nameLabel = new Label() {

			@Override
			public void paint(Graphics graphics) {
				super.paint(graphics);
				if (IGridableFigure.DEBUG) {
					graphics.drawRectangle(getBounds().getCropped(new Insets(0, 0, 1, 1)));
				}
			}
		};
		nameLabel.setForegroundColor(ColorConstants.black);
		nameLabel.setFont(getTitleFont());

		IFigure titleFigure = new Figure() {

			@Override
			public void paint(Graphics graphics) {
				super.paint(graphics);
				if (IGridableFigure.DEBUG) {
					graphics.drawRectangle(getBounds().getCropped(new Insets(0, 0, 1, 1)));
				}
			}
		};
		titleFigure.setOpaque(false);
		titleFigure.setBorder(TITLE_FIGURE_BORDER);
		GridLayout titleFigureLayout = new GridLayout(columns, false);
		titleFigureLayout.horizontalSpacing = 0;
		titleFigureLayout.verticalSpacing = 0;
		titleFigureLayout.marginWidth = 0;
		titleFigureLayout.marginHeight = 0;
		titleFigure.setLayoutManager(titleFigureLayout);
		if (indentingFigure != null) {
			titleFigure.add(indentingFigure);
			GridData indentingFigureGridData = new GridData();
			indentingFigureGridData.horizontalAlignment = SWT.FILL;
			indentingFigureGridData.grabExcessHorizontalSpace = true;
			titleFigureLayout.setConstraint(indentingFigure, indentingFigureGridData);
		}
		titleFigure.add(defaultLabel);
		titleFigure.add(nameLabel);
		GridData defaultLabelGridData = new GridData();
		defaultLabelGridData.horizontalAlignment = SWT.CENTER;
		// A fixed width hint keeps the marker column the same size whether it shows "[D]" or
		// nothing, so names stay aligned.
		defaultLabelGridData.widthHint = 25;
		defaultLabelGridData.verticalAlignment = SWT.FILL;
		defaultLabelGridData.grabExcessVerticalSpace = true;
		titleFigureLayout.setConstraint(defaultLabel, defaultLabelGridData);
		GridData nameLabelGridData = new GridData();
		nameLabelGridData.horizontalAlignment = SWT.BEGINNING;
		if (!isInput) {
			nameLabelGridData.horizontalIndent = 4;
		}
		nameLabelGridData.verticalAlignment = SWT.FILL;
		nameLabelGridData.grabExcessVerticalSpace = true;
		titleFigureLayout.setConstraint(nameLabel, nameLabelGridData);

		add(titleFigure);
		GridData titleFigureGridData = new GridData();
		titleFigureGridData.horizontalSpan = mainLayout.numColumns;
		titleFigureGridData.horizontalAlignment = SWT.FILL;
		titleFigureGridData.verticalAlignment = SWT.FILL;
		titleFigureGridData.grabExcessHorizontalSpace = true;
		titleFigureGridData.grabExcessVerticalSpace = false;
		titleFigureGridData.heightHint = MIN_TITLE_FIGURE_HEIGHT;
		mainLayout.setConstraint(titleFigure, titleFigureGridData);

		Figure imageSideFigure = new Figure() {

			@Override
			public void paint(Graphics graphics) {
				super.paint(graphics);
				if (IGridableFigure.DEBUG) {
					graphics.drawRectangle(getBounds().getCropped(new Insets(0, 0, 1, 1)));
				}
			}
		};
		imageSideFigure.setLayoutManager(new ToolbarLayout());
		// Always prefers 50x50 whatever hints it is given, so the image cell does not follow the
		// image's size.
		imageFigure = new Figure() {

			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				return new Dimension(50, 50);
			}

			@Override
			public void paint(Graphics graphics) {
				final Rectangle rect = getBounds().getCopy();

				graphics.setForegroundColor(WebMLFigureConstants.UNIT_FG_COLOR);
				graphics.setBackgroundColor(ColorConstants.white);
				graphics.fillRectangle(rect);
				graphics.drawImage(fImage, rect.getLocation());
				graphics.setLineWidth(0);
				// Shrinking by one pixel keeps the outline's right and bottom edges inside the
				// filled area.
				rect.width -= 1;
				rect.height -= 1;
				graphics.drawRectangle(rect);

				if (IGridableFigure.DEBUG) {
					graphics.drawRectangle(getBounds().getCropped(new Insets(0, 0, 1, 1)));
				}
			}
		};
		GridLayout imageFigureLayout = new GridLayout();
		imageFigureLayout.horizontalSpacing = 0;
		imageFigureLayout.verticalSpacing = 0;
		imageFigureLayout.marginWidth = 0;
		imageFigureLayout.marginHeight = 0;
		imageFigure.setLayoutManager(imageFigureLayout);
		// Add order decides the grid column, so input ports show filler then image, and output
		// ports image then filler.
		if (isInput) {
			add(imageSideFigure);
			add(imageFigure);
		} else {
			add(imageFigure);
			add(imageSideFigure);
		}
		GridData imageSideGridData = new GridData();
		imageSideGridData.horizontalAlignment = SWT.FILL;
		// Only the filler grabs extra width; the image keeps its 50-pixel preferred width.
		imageSideGridData.grabExcessHorizontalSpace = true;
		mainLayout.setConstraint(imageSideFigure, imageSideGridData);
		GridData imageFigureGridData = new GridData();
		imageFigureGridData.horizontalAlignment = SWT.FILL;
		imageFigureGridData.verticalAlignment = SWT.FILL;
		imageFigureGridData.grabExcessHorizontalSpace = false;
		imageFigureGridData.grabExcessVerticalSpace = false;
		mainLayout.setConstraint(imageFigure, imageFigureGridData);

		parametersFigure = new Figure() {

			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				final Dimension dim = super.getPreferredSize(wHint, hHint);
				// Keeps the area at least 20 pixels tall even when it holds no labels.
				dim.height = Math.max(dim.height, MIN_TITLE_FIGURE_HEIGHT);
				return dim;
			}

			@Override
			public void paint(Graphics graphics) {
				super.paint(graphics);
				if (IGridableFigure.DEBUG) {
					graphics.drawRectangle(getBounds().getCropped(new Insets(0, 0, 1, 1)));
				}
			}
		};
		ToolbarLayout parametersLayout = new ToolbarLayout(false);
		// In a vertical ToolbarLayout the minor axis is horizontal, so input labels are
		// right-aligned and output labels left-aligned.
		if (isInput) {
			parametersLayout.setMinorAlignment(ToolbarLayout.ALIGN_BOTTOMRIGHT);
		} else {
			parametersLayout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		}
		parametersFigure.setLayoutManager(parametersLayout);
		parametersLayout.setSpacing(2);
		parametersFigure.setBorder(PARAMETERS_FIGURE_BORDER);
		add(parametersFigure);
		GridData parametersFigureGridData = new GridData();
		parametersFigureGridData.horizontalSpan = mainLayout.numColumns;
		parametersFigureGridData.horizontalAlignment = SWT.FILL;
		parametersFigureGridData.verticalAlignment = SWT.FILL;
		parametersFigureGridData.grabExcessHorizontalSpace = true;
		parametersFigureGridData.grabExcessVerticalSpace = true;
		mainLayout.setConstraint(parametersFigure, parametersFigureGridData);

	}

	@Override
	protected LayoutManager createContentPanelLayoutManager() {
		return new XYLayout();
	}

	private Figure getNameLabel() {
		return nameLabel;
	}

	/**
	 * Border and selection painting target only the image box, not the whole node.
	 */
	@Override
	public IFigure getFigureForBorder() {
		return imageFigure;
	}

	@Override
	public void paintFigureBorder(Graphics graphics) {
		// The line is at least 2 pixels wide, and the bounds shrink by one so the right and bottom
		// edges fall inside the image box.
		graphics.setLineWidth(Math.max(graphics.getLineWidth(), 2));
		final PrecisionRectangle bounds = new PrecisionRectangle(getFigureForBorder().getBounds());
		bounds.width -= 1;
		bounds.height -= 1;
		graphics.drawRectangle(bounds);
	}

	@Override
	protected void updateWebFigure(E portDefinition, MFScrollingGraphicalViewer editPartViewer) {
		// Input ports of an action definition show no name. Every other port shows its provider
		// text followed by three spaces of padding.
		if (isInput && portDefinition.getParentGenericModuleDefinition() instanceof IActionDefinition) {
			nameLabel.setText("");
		} else {
			nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(portDefinition) + "   ");
		}
		// "[D]" appears only for action ports flagged as default; any other port clears the
		// marker.
		if (portDefinition instanceof IActionPortDefinition
				&& ((IActionPortDefinition) portDefinition).isDefault()) {
			defaultLabel.setText("[D]");
		} else {
			defaultLabel.setText("");
		}
		// Rebuilt from scratch on every update, so stale labels never accumulate.
		parametersFigure.removeAll();
		// Explicit parameters keyed by their @id; if two share an id, the later one wins.
		Map<String, IPortDefinitionParameter> explicitParameters = Maps.newHashMap();
		for (IPortDefinitionParameter p : portDefinition.getPortDefinitionParameterList()) {
			explicitParameters.put(p.valueOf("@id"), p);
		}
		List<ParamInfo> paramInfoList = Lists.newArrayList();
		try {
			// The project directory is the folder holding the model file on disk. With no file the
			// list stays empty, and explicit parameters are not shown either, since only rows from
			// the query appear.
			IFile modelFile = MFPlugin.getDefault().getFile(portDefinition.getRootElement());
			String projectDir = modelFile != null
					? modelFile.getLocation().toFile().getParentFile().getAbsolutePath()
					: null;
			List<Element> result;
			if (projectDir == null) {
				result = Collections.emptyList();
			} else if (isInput) {
				result = Elements.selectElements(
						LinkHelper.getUnitOutputParameters(portDefinition, projectDir),
						"OutputParameters/OutputParameter[string(@hideCoupling) != 'true']");
			} else {
				result = Elements.selectElements(
						LinkHelper.getUnitInputParameters(portDefinition, projectDir),
						"InputParameters/InputParameter[string(@hideCoupling) != 'true']");
			}
			Set<ParamInfo> set = Sets.newHashSet();
			for (Element p : result) {
				String name = p.attributeValue("name");
				// Rows flagged hideFigure="true" are skipped. Otherwise an explicit parameter's
				// provider text wins over the element's label attribute, which in turn falls back
				// to the name inside ParamInfo.
				if (!"true".equals(p.attributeValue("hideFigure"))) {
					IPortDefinitionParameter parameter = explicitParameters.get(name);
					String label;
					if (parameter != null) {
						label = WebMLElementLabelProvider.INSTANCE.getText(parameter);
					} else {
						label = p.attributeValue("label");
					}
					set.add(ParamInfo.of(name, label, parameter));
				}
			}
			// Copied only after the whole loop succeeds, so an element without a name makes
			// ParamInfo throw and leaves the list empty rather than partial.
			paramInfoList.addAll(set);
			Collections.sort(paramInfoList);
		} catch (Throwable e) {
			Logs.logWarning(e, WRCorePlugin.getDefault().getBundle());
		}
		for (ParamInfo paramInfo : paramInfoList) {
			String label;
			// Three spaces pad the side facing away from the alignment edge, e.g. input "   id"
			// and output "id   ".
			if (isInput) {
				label = "   " + paramInfo.label;
			} else {
				label = paramInfo.label + "   ";
			}
			Font font;
			// Explicit parameters use the base font; implicit ones, present only in the unit's
			// parameter list, use italic.
			if (paramInfo.parameter != null) {
				font = EXPLICIT_PARAMETERS_FONT;
			} else {
				font = IMPLICIT_PARAMETERS_FONT;
			}
			Label parameterLabel = new Label(label);
			parameterLabel.setFont(font);
			parametersFigure.add(parameterLabel);
		}
		repaint();
	}

	/**
	 * The content area occupies no grid squares; size comes from the grid layout and the 180-pixel
	 * minimum width.
	 */
	@Override
	protected final int getContentFigureHorizontalSquares() {
		return 0;
	}

	@Override
	protected final int getContentFigureVerticalSquares() {
		return 0;
	}

	@Override
	public final Dimension getPreferredSize(int wHint, int hHint) {
		final Dimension dim = super.getPreferredSize(wHint, hHint);
		// The width never drops below 180 pixels, e.g. a preferred 120x70 becomes 180x70; the
		// height is unchanged.
		dim.width = Math.max(dim.width, 180);
		return dim;
	}

	protected final Point getDirectEditAbsoluteLocation() {
		// Works on a copy so translating to absolute coordinates does not move the label itself.
		final Point loc = getNameLabel().getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

	@Override
	protected final void paintFigure(Graphics graphics) {
		// Nothing else is painted here; the children and the non-opaque setup supply all visuals.
		if (IGridableFigure.DEBUG) {
			graphics.drawRectangle(getBounds().getCropped(new Insets(0, 0, 1, 1)));
		}
	}

	protected ConnectionAnchor[] createManhattanConnectionAnchor() {
		final PortDefinitionManhattanConnectionAnchor.ManhattanNodeAnchors anchors = new PortDefinitionManhattanConnectionAnchor.ManhattanNodeAnchors(
				this,
				getManhattanRaysProvider());
		// Order matters to callers: index 0 is the source anchor, index 1 the target anchor.
		return new ConnectionAnchor[] { anchors.sourceAnchor, anchors.targetAnchor };
	}
}
