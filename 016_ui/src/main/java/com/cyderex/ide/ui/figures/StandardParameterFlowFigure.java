/*
 * Draws a parameter flow as a colored connection line that carries small decorations, and defines
 * hooks for the concrete flow kinds that extend it. The constructor attaches three parts to the
 * line: an icon slot near the source end, an icon slot near the target end and a code label. It
 * then applies the flow color. updateFigure reads the model element's attributes to refresh those
 * parts and the optional info figure, and then hands over to doUpdateFigure. Further methods build
 * the binding tooltip, paint the line as a selection border, copy the line with its source arrow
 * at a zoom, and delegate bookmark placement to a debug-location manager.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Objects;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.figures.DefaultCommentToolTipFigure;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.IPolylineConnectionFigure;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ParametersLabels;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionEndpointLocator;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * The Class StandardParameterFlowFigure.
 *
 * @param <F> the generic type
 */
abstract class StandardParameterFlowFigure<F extends IParameterFlow> extends AbstractWebMLPolylineConnectionFigure<F>
		implements MFDebugLocationLayer.IMFDebugLocationFigureManager, ISelfBordableFigure, IParameterFlowFigure<F> {
	/**
	 * Symbol drawn on the line; updateFigure hides it when the flow uses automatic coupling.
	 */
	private ParameterSymbolFigure parameterSymbol;

	/**
	 * When non-null, updateFigure clears this figure and refills it with the flow name and one
	 * sorted line per parameter binding.
	 */
	private IFigure infoFig;

	/** The code label. */
	private Label codeLabel;

	/** The custom descriptor indicator label. */
	private Label customDescrLabel;

	/** The window indicator label. */
	private Label windowLabel;

	/** Sign figure located near the parameter flow source figure. */
	protected Figure signFigure;

	/** Sign figure located near the parameter flow target figure. */
	private Figure targetSignFigure;


	/**
	 * Instantiates a standard parameter flow figure.
	 *
	 * @param color the flow color
	 */
	protected StandardParameterFlowFigure(Color color) {
		// The source and target slots both sit 15 units along the line from their ends. The code
		// label sits 8 units from the source end and 1 unit to one side, so it stays clear of the
		// source-side icons.
		parameterSymbol = ParameterSymbolFigure.setSymbol(this);
		ConnectionEndpointLocator linkEndpointLocator = new ConnectionEndpointLocator(this, false);
		linkEndpointLocator.setUDistance(15);
		signFigure = new Figure();
		FlowLayout signLayout = new FlowLayout(true);
		signLayout.setMajorSpacing(0);
		signLayout.setMinorSpacing(0);
		signFigure.setLayoutManager(signLayout);
		customDescrLabel = new Label();
		signFigure.add(customDescrLabel);
		// Each slot is a child of the connection placed by a locator, so it follows the line's end
		// when the line is rerouted.
		add(signFigure, linkEndpointLocator);
		ConnectionEndpointLocator targetEndpointLocator = new ConnectionEndpointLocator(this, true);
		targetEndpointLocator.setUDistance(15);
		targetSignFigure = new Figure();
		FlowLayout targetSignLayout = new FlowLayout(true);
		targetSignLayout.setMajorSpacing(0);
		targetSignLayout.setMinorSpacing(0);
		targetSignFigure.setLayoutManager(targetSignLayout);
		windowLabel = new Label();
		targetSignFigure.add(windowLabel);
		add(targetSignFigure, targetEndpointLocator);
		ConnectionEndpointLocator codeEndpointLocator = new ConnectionEndpointLocator(this, false);
		codeEndpointLocator.setUDistance(8);
		codeEndpointLocator.setVDistance(-1);
		codeLabel = new Label();
		add(codeLabel, codeEndpointLocator);
		// Called after all parts exist, so the first color is applied to a fully built figure.
		setFlowColor(color);
	}

	/**
	 * Last color applied; it lets setFlowColor skip restyling when the same color (or null twice)
	 * is passed again.
	 */
	private Color fFlowColor = null;
	protected final void setFlowColor(Color color) {
		// Guava's Objects.equal treats two nulls as equal and does not throw on a null argument.
		if (Objects.equal(fFlowColor, color)) {
			return;
		}
		fFlowColor = color;
		this.setUnselectedColor(color);
		// The target arrow takes the unselected color just set, so the arrow and the line always
		// match.
		FigureHelper.setTargetArrow(this, this.getUnselectedColor(), this.getUnselectedColor());
		this.setLineStyle(SWT.LINE_SOLID);
		this.setForegroundColor(this.getUnselectedColor());
		// A flow is drawn with an arrow at the target only; any source decoration is dropped.
		this.setSourceDecoration(null);
	}
	
	public void dispose() {
	}

	/**
	 * Children such as the icon slots are added straight to the connection itself.
	 */
	public final IFigure getContentPane() {
		return this;
	}

	/**
	 * Yields null when the target decoration is absent or is not a PolygonDecoration;
	 * getSourceArrow follows the same rule for the source end.
	 */
	public final PolygonDecoration getTargetArrow() {
		RotatableDecoration endArrow = getTargetDecoration();
		if (endArrow instanceof PolygonDecoration) {
			return (PolygonDecoration) endArrow;
		}
		return null;
	}

	public final PolygonDecoration getSourceArrow() {
		RotatableDecoration startArrow = getSourceDecoration();
		if (startArrow instanceof PolygonDecoration) {
			return (PolygonDecoration) startArrow;
		}
		return null;
	}

	/**
	 * Fill custom comment content.
	 */
	public final void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
		// The header label comes first, then at most 20 binding lines, then an optional trailer
		// line.
		contentFigure.setLayoutManager(new ToolbarLayout());
		Label headerLabel = new Label();
		headerLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
		headerLabel.setTextPlacement(PositionConstants.EAST);
		headerLabel.setLabelAlignment(PositionConstants.LEFT);
		headerLabel.setForegroundColor(ColorConstants.darkBlue);
		IParameterFlow flow = (IParameterFlow) model;
		// Automatic coupling takes precedence over the binding count when the header text is
		// chosen.
		boolean automaticCoupling = Boolean.valueOf(flow.valueOf("@automaticCoupling"));
		List<IParameterBinding> parameterBindings = flow.getParameterBindingList();
		// Sorting happens before the cap is applied, so the lines shown are the first ones in
		// comparator order.
		Collections.sort(parameterBindings, WebMLTreeChildrenComparator.INSTANCE);
		if (automaticCoupling) {
			headerLabel.setText("Automatic Binding");
		} else if (parameterBindings.isEmpty()) {
			headerLabel.setText("No Parameter Bindings");
		} else if (parameterBindings.size() == 1) {
			headerLabel.setText("1 Parameter Binding");
		} else {
			headerLabel.setText(parameterBindings.size() + " Parameter Bindings");
		}
		contentFigure.add(headerLabel);
		headerLabel.setBorder(BorderProvider.getMarginBorder(2));
		int cnt = parameterBindings.size();
		// Lists of 22 or more are cut to 20 shown lines plus a trailer. For example, 25 bindings
		// show 20 lines and then "... and other 5 parameters". A list of 21 shows all 21 lines
		// with no trailer, so a trailer never stands in for a single line.
		boolean exced = cnt >= 22;
		if (cnt > 0) {
			if (exced) {
				cnt = 20;
			}
			int i = 0;
			// Any failure, whether in the project lookup or in a label, is logged and ends the
			// loop. Labels already added stay in place.
			try {
				IProject project = MFPlugin.getDefault().getFile(flow.getRootElement()).getProject();
				ParametersLabels parametersLabels = ParametersLabels.get(flow, project);
				for (IParameterBinding parameterBinding : parameterBindings) {
					// The i++ counts each binding before the check, so exactly cnt labels are
					// created.
					if (i++ >= cnt) {
						break;
					}
					Label parameterBindingLabel = new Label();
					parameterBindingLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
					parameterBindingLabel.setTextPlacement(PositionConstants.EAST);
					parameterBindingLabel.setLabelAlignment(PositionConstants.LEFT);
					parameterBindingLabel.setForegroundColor(ColorConstants.darkBlue);
					String label = WebMLElementLabelProvider.ParameterBindingProvider.computeLabel(parameterBinding,
							parametersLabels, project);
					parameterBindingLabel.setText(label);
					contentFigure.add(parameterBindingLabel);
				}
			} catch (Exception e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
		// Added even when the loop above failed part way, because the decision rests only on the
		// list size.
		if (exced) {
			Label parameterBindingLabel = new Label();
			parameterBindingLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
			parameterBindingLabel.setTextPlacement(PositionConstants.EAST);
			parameterBindingLabel.setLabelAlignment(PositionConstants.LEFT);
			parameterBindingLabel.setForegroundColor(ColorConstants.darkBlue);
			parameterBindingLabel.setText("... and other " + (parameterBindings.size() - cnt) + " parameters");
			contentFigure.add(parameterBindingLabel);
		}
	}

	public final void updateFigure(IMFElement model, GraphicalViewer editPartViewer) {
		F flow = (F) model;
		// A flow with no source element is left completely untouched, including its icons and
		// labels.
		IMFElement parentElem = flow.getSourceElement();
		if (parentElem == null)
			return;
		computeMustBeHidden(flow, editPartViewer);
		if (infoFig != null && flow != null) {
			((Figure)infoFig).removeAll();
			Label nameLabel = new Label();
			infoFig.add(nameLabel);
			nameLabel.setLabelAlignment(PositionConstants.CENTER);
			nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(flow));
			List<String> list = new ArrayList<String>();
			// Each binding becomes "name   [source/value/binding - target/PASS./variable]". Every
			// id lookup sits in its own try block, so when resolving fails the raw attribute text
			// stays in that slot.
			for (IMFElement parameterBinding : flow.selectElements("ParameterBinding")) {
				String sourceName = parameterBinding.valueOf("@source");
				try {
					IMFElement elem = flow.getElementById(sourceName);
					sourceName = WebMLElementLabelProvider.INSTANCE.getText(elem.getParentElement()) + '.'
							+ WebMLElementLabelProvider.INSTANCE.getText(elem);
				} catch (Throwable e) {
				}
				String sourceValue = parameterBinding.valueOf("@sourceValue");
				try {
					boolean blank = "true".equals(parameterBinding.valueOf("@blank"));
					// A blank value shows as '' only when @blank is "true" and otherwise as
					// nothing. A value such as abc shows as 'abc'.
					sourceValue = StringUtils.isBlank(sourceValue)
							? (blank ? "\'\'" : "")
							: ("\'" + sourceValue + "\'");
				} catch (Throwable e) {
				}
				String sourceBinding = parameterBinding.valueOf("@sourceParameterBinding");
				try {
					sourceBinding = WebMLElementLabelProvider.INSTANCE
							.getText(flow.getElementById(sourceBinding));
				} catch (Throwable e) {
				}
				String sourceText = sourceName + '/' + sourceValue + '/' + sourceBinding;
				String targetName = parameterBinding.valueOf("@target");
				try {
					IMFElement elem = flow.getElementById(targetName);
					targetName = WebMLElementLabelProvider.INSTANCE.getText(elem.getParentElement()) + '.'
							+ WebMLElementLabelProvider.INSTANCE.getText(elem);
				} catch (Throwable e) {
				}
				String passingPrefix = "";
				try {
					if ("true".equals(parameterBinding.valueOf("@passing"))) {
						passingPrefix = "PASS.";
					}
				} catch (Throwable e) {
				}
				String targetVariableName = parameterBinding.valueOf("@targetVariable");
				try {
					targetVariableName = WebMLElementLabelProvider.INSTANCE
							.getText(flow.getElementById(targetVariableName));
				} catch (Throwable e) {
				}
				String targetText = targetName + '/' + passingPrefix + '/' + targetVariableName;
				list.add(WebMLElementLabelProvider.INSTANCE.getText(parameterBinding) + "   [" + sourceText + " - "
						+ targetText + "]");
			}
			// Lines are ordered by their full text, which begins with the binding's own label.
			Collections.sort(list);
			for (String text : list) {
				Label parameterBindingLabel = new Label();
				parameterBindingLabel.setTextPlacement(PositionConstants.EAST);
				parameterBindingLabel.setLabelAlignment(PositionConstants.LEFT);
				parameterBindingLabel.setForegroundColor(ColorConstants.darkBlue);
				parameterBindingLabel.setText(text);
				infoFig.add(parameterBindingLabel);
			}
		}
		parameterSymbol.show(!"true".equals(flow.valueOf("@automaticCoupling")));
		String code = flow.valueOf("@code");
		String codeRef = flow.valueOf("@codeRef");
		// A non-blank @codeRef overrides @code. It shows the label of the referenced element, or
		// the raw reference when no element has that id.
		if (!StringUtils.isBlank(codeRef)) {
			IMFElement codeRefElem = flow.getElementById(codeRef);
			if (codeRefElem != null) {
				code = WebMLElementLabelProvider.INSTANCE.getText(codeRefElem);
			} else {
				code = codeRef;
			}
		}
		if (!StringUtils.isWhitespace(code)) {
			codeLabel.setLabelAlignment(PositionConstants.CENTER);
			codeLabel.setText(code);
		} else {
			codeLabel.setText("");
		}
		if (flow.useCustomDescriptor()) {
			customDescrLabel.setLabelAlignment(PositionConstants.CENTER);
			customDescrLabel.setIcon(WebMLImages.CUSTOM_DESCRIPTOR.get());
		} else {
			customDescrLabel.setIcon(null);
		}
		// The window icon appears only for a window target that is not intra-page and has
		// @ajaxOpenWindow set to "true". @ajaxReplaceWindow then picks the replace icon over the
		// open icon.
		if (LinkHelper.isWindowTarget(flow) &&
			!LinkHelper.isIntraPage(flow) &&
			"true".equals(flow.valueOf("@ajaxOpenWindow"))) {
			windowLabel.setLabelAlignment(PositionConstants.CENTER);
			if ("true".equals(flow.valueOf("@ajaxReplaceWindow"))) {
				windowLabel.setIcon(WebMLImages.REPLACE_WINDOW.get());
			} else {
				windowLabel.setIcon(WebMLImages.OPEN_WINDOW.get());
			}
		} else {
			windowLabel.setIcon(null);
		}
		// The subclass hook runs last, so it sees the common decorations already refreshed.
		doUpdateFigure(flow, editPartViewer);
	}

	protected abstract void doUpdateFigure(F flow, EditPartViewer editPartViewer);

	@Override
	protected void doUpdate() {
	}

	/**
	 * A polygon that ignores the reference point, so it stays at exactly the points it is given.
	 * getBorderFigure uses it to keep its copied source arrow in place.
	 */
	protected static final class _PolygonDecoration extends Polygon implements RotatableDecoration {

		@Override
		public void setReferencePoint(Point referencePoint) {
			// the reference point is ignored
		}
	}

	public final void paintFigureBorder(Graphics graphics) {
		// The figure's own line width is temporarily set to the graphics' width so the line
		// strokes at the border width. The finally block puts the old width back even if painting
		// throws.
		graphics.pushState();
		float width = graphics.getLineWidth();
		float oldWidth = getLineWidth();
		try {
			if (getLocalForegroundColor() != null) {
				graphics.setForegroundColor(getLocalForegroundColor());
			}
			this.setLineWidth((int) width);
			paintFigure(graphics);
			// Resets the graphics changes made by paintFigure before the children paint.
			graphics.restoreState();
			paintClientArea(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();
			this.setLineWidth((int) oldWidth);
		}
	}

	public final PolylineConnection getBorderFigure(double zoom) {
		PolylineConnection lineFigure = super.getBorderFigure(zoom);
		PointList sourceArrowTempPoints = new PointList();
		PointList sourceArrowPoints = null;
		if (this instanceof IPolylineConnectionFigure) {
			PolygonDecoration sourceArrow = ((IPolylineConnectionFigure) this).getSourceArrow();
			if (sourceArrow != null) {
				sourceArrowPoints = sourceArrow.getPoints();
			}
			// At zoom 2, an arrow point (10, 4) becomes (20, 8). At zoom 1 the points are copied
			// unscaled.
			if (zoom != 1d) {
				if (sourceArrowPoints != null) {
					for (int i = 0; i < sourceArrowPoints.size(); i++) {
						PrecisionPoint point = new PrecisionPoint(sourceArrowPoints.getPoint(i));
						point.performScale(zoom);
						sourceArrowTempPoints.addPoint(point);
					}
				}
			} else {
				if (sourceArrowPoints != null) {
					sourceArrowTempPoints.addAll(sourceArrowPoints);
				}
			}
		}
		// The copy gets a source decoration only when this figure has a polygon source arrow. Its
		// fill, outline and width match the copied line.
		if (sourceArrowTempPoints.size() > 0) {
			_PolygonDecoration sourceArrow = new _PolygonDecoration();
			sourceArrow.setFill(true);
			sourceArrow.setForegroundColor(lineFigure.getForegroundColor());
			sourceArrow.setBackgroundColor(lineFigure.getForegroundColor());
			sourceArrow.setPoints(sourceArrowTempPoints);
			sourceArrow.setLineWidth(lineFigure.getLineWidth());
			lineFigure.setSourceDecoration(sourceArrow);
		}
		return lineFigure;
	}

	public final List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(GraphicalEditPart child,
			MFScrollingGraphicalViewer viewer) {
		return breakpointFigureManager.createMFBookmarkFigures(child, viewer);
	}

	public final int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		// The index comes from the manager alone; the bookmark figure passed in is not consulted.
		return breakpointFigureManager.getBookmarkIndex();
	}

	public final void relocateBookmarkFigure(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure, MFScrollingGraphicalViewer viewer, boolean  horizontalBarVisible,
			boolean verticalBarVisible) {
		// The scrollbar visibility flags are not passed on to the manager.
		breakpointFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);
	}

	/**
	 * Built with this figure as owner when the instance is created, before the constructor body
	 * runs.
	 */
	private final DebugLocationFigureManager breakpointFigureManager = new DebugLocationFigureManager(this);

	public final boolean hasAutomaticPlacing() {
		return false;
	}

}
