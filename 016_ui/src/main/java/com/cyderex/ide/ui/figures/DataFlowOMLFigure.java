/*
 * Draws a dashed data-flow connection for a diagram editor and keeps its end decorations in step
 * with the flow model. The constructor attaches three children near the ends of the line: a
 * descriptor icon label at the source end, a window icon label at the target end and a code text
 * label close to the source end. updateManhattanPolylineConnection reads the model and sets the
 * alpha state, the parameter symbol, the code text and the two icons, and paint then applies that
 * alpha state around the inherited painting. fillCustomCommentContent builds the tooltip list of
 * parameter bindings, getBorderFigure rebuilds the source arrow at a given zoom, and bookmark
 * calls go to a debug location manager.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Objects;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.DefaultCommentToolTipFigure;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.IBendpointConnection;
import com.cyderex.commons.mf.ui.figures.IPolylineConnectionFigure;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IDataFlow;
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
import org.eclipse.swt.graphics.Color;

@SuppressWarnings("restriction")
public final class DataFlowOMLFigure extends AbstractWebMLManhattanPolylineConnectionFigure<IDataFlow>
		implements MFDebugLocationLayer.IMFDebugLocationFigureManager, ISelfBordableFigure,
		IParameterFlowFigure<IDataFlow>, IBendpointConnection, IAlphaFigure {

	/**
	 * Created by computeMustBeHidden during a model update and null until then; paint skips the
	 * alpha adjustment while it is null.
	 */
	private IAlphaFigure.AlphaFigureInfoState alphaFigureInfoState;

	/**
	 * Last color passed to setFlowColor, kept so that a repeat call with an equal color returns
	 * before touching the line.
	 */
	private Color fFlowColor = null;
	/**
	 * The symbol returned by ParameterSymbolFigure.setSymbol, kept so that model updates can show
	 * or hide it.
	 */
	private ParameterSymbolFigure parameterSymbol;
	private IFigure infoFig;
	/**
	 * Holds the resolved code or codeRef text, placed 8 units along the line from the source end
	 * with a side offset of -1.
	 */
	private Label codeLabel;
	/**
	 * Icon-only label inside signFigure, set when the flow uses a custom descriptor.
	 */
	private Label customDescrLabel;
	/**
	 * Icon-only label inside targetSignFigure, set for flows that open or replace a window.
	 */
	private Label windowLabel;
	/**
	 * Holder 15 units from the source end, using a flow layout with zero spacing so that its
	 * labels sit side by side.
	 */
	protected Figure signFigure;
	private Figure targetSignFigure;
	/**
	 * Built with this figure and answers every bookmark call below.
	 */
	private final DebugLocationFigureManager breakpointFigureManager = new DebugLocationFigureManager(this);

	public DataFlowOMLFigure() {
		super();
		this.parameterSymbol = ParameterSymbolFigure.setSymbol(this);
		
		ConnectionEndpointLocator linkEndpointLocator = null;
		// false selects the source end of the connection. Each child gets a new locator instance
		// because a locator places only one figure.
		linkEndpointLocator = new ConnectionEndpointLocator(this, false);
		linkEndpointLocator.setUDistance(15);
		this.signFigure = new Figure();
		FlowLayout signLayout = new FlowLayout(true);
		signLayout.setMajorSpacing(0);
		signLayout.setMinorSpacing(0);
		this.signFigure.setLayoutManager(signLayout);
		customDescrLabel = new Label();
		this.signFigure.add(customDescrLabel);
		this.add(this.signFigure, linkEndpointLocator);

		// true selects the target end, so the window icon sits 15 units before the arrow head.
		linkEndpointLocator = new ConnectionEndpointLocator(this, true);
		linkEndpointLocator.setUDistance(15);
		this.targetSignFigure = new Figure();
		FlowLayout targetSignLayout = new FlowLayout(true);
		targetSignLayout.setMajorSpacing(0);
		targetSignLayout.setMinorSpacing(0);
		this.targetSignFigure.setLayoutManager(targetSignLayout);
		this.windowLabel = new Label();
		this.targetSignFigure.add(this.windowLabel);
		this.add(this.targetSignFigure, linkEndpointLocator);

		linkEndpointLocator = new ConnectionEndpointLocator(this, false);
		linkEndpointLocator.setUDistance(8);
		linkEndpointLocator.setVDistance(-1);
		this.codeLabel = new Label();
		this.add(this.codeLabel, linkEndpointLocator);
		// setFlowColor forces a solid line style, so the dash pattern and the custom style must be
		// set after it or the line would draw solid.
		setFlowColor(DataFlowFigure.COLOR);
		setLineDash(DASHES_AS_FLOAT);
		setLineStyle(Graphics.LINE_CUSTOM);
	}

	/**
	 * Hands the model and the shared label provider to the helper, which installs the element's
	 * comment as this figure's tooltip.
	 */
	public final void initToolTip(IMFElement model) {
		CommentableFigureHelper.setCommentAsToolTip(this, model,
				WebMLElementLabelProvider.INSTANCE);
	}

	/**
	 * Delegates to the shared comment provider; only the root element is passed on.
	 */
	public final String getCommentXPath(IMFRootElement root) {
		return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

	@Override
	public final void paint(Graphics graphics) {
		// The doUpdate hook runs on every paint, before the graphics state is saved.
		doUpdate();
		// The alpha state may change graphics settings. Pushing here, then restoring and popping
		// in the finally block, keeps those changes from reaching later figures even when painting
		// throws.
		graphics.pushState();
		try {
			if (alphaFigureInfoState != null) {
				alphaFigureInfoState.updateFigureGraphics(this, graphics);
			}
			super.paint(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	/**
	 * Replaces any earlier state on each update, so the translucency follows the latest model and
	 * viewer.
	 */
	private final void computeMustBeHidden(IMFElement model, EditPartViewer editPartViewer) {
		alphaFigureInfoState = IAlphaFigure.AlphaFigureInfoState.create(model, editPartViewer);
	}
	

	/**
	 * Hook called as the last step of updateManhattanPolylineConnection; it is empty here.
	 */
	protected void doUpdateFigure(IDataFlow flow, EditPartViewer editPartViewer) {
		// Override me!
	}	

	/**
	 * Applies one color to the line, its foreground and its target arrow, switches the line to
	 * solid and drops any source decoration.
	 */
	@SuppressWarnings("deprecation")
	protected final void setFlowColor(Color color) {
		// Guava's equal treats two nulls as equal, so passing the current color again, including
		// null, changes nothing.
		if (Objects.equal(fFlowColor, color)) {
			return;
		}
		fFlowColor = color;
		this.setUnselectedColor(color);
		// The target arrow takes the new color for both outline and fill, matching the line.
		FigureHelper.setTargetArrow(this, getUnselectedColor(), getUnselectedColor());
		this.setLineStyle(Graphics.LINE_SOLID);
		this.setForegroundColor(getUnselectedColor());
		this.setSourceDecoration(null);

	}

	public void dispose() {
		// Nothing to do here
	}

	/**
	 * End labels are added to the connection itself, so the figure acts as its own content pane.
	 */
	public final IFigure getContentPane() {
		return this;
	}

	@Override
	public final PolygonDecoration getTargetArrow() {
		// Returns the decoration only when it is a polygon; any other decoration, or none, yields
		// null.
		RotatableDecoration endArrow = getTargetDecoration();
		if (endArrow != null && endArrow instanceof PolygonDecoration) {
			return (PolygonDecoration) getTargetDecoration();
		} else {
			return null;
		}
	}

	@Override
	public final PolygonDecoration getSourceArrow() {
		// Applies the same rule as getTargetArrow to the source end.
		RotatableDecoration startArrow = getSourceDecoration();
		if (startArrow != null && startArrow instanceof PolygonDecoration) {
			return (PolygonDecoration) startArrow;
		} else {
			return null;
		}
	}

	/**
	 * Builds the tooltip body as a vertical stack: a header with the binding count, then one line
	 * per binding. Very long lists are capped and end with a summary line.
	 */
	public final void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
		contentFigure.setLayoutManager(new ToolbarLayout());
		// Header label
		Label headerLabel = new Label();
		headerLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
		headerLabel.setTextPlacement(PositionConstants.EAST);
		headerLabel.setLabelAlignment(PositionConstants.LEFT);
		headerLabel.setForegroundColor(ColorConstants.darkBlue);
		IParameterFlow flow = ((IParameterFlow) model);
		// Boolean.valueOf is true only for the text "true", ignoring letter case; a missing or
		// other value means manual bindings.
		boolean automaticCoupling = Boolean.valueOf(flow.valueOf("@automaticCoupling"));
		List<IParameterBinding> parameterBindings = flow.getParameterBindingList();
		// Sorts the returned list in place before counting and labelling, so the lines follow the
		// comparator's order.
		Collections.sort(parameterBindings, WebMLTreeChildrenComparator.INSTANCE);
		// The automatic header takes priority even when bindings exist, and the bindings are still
		// listed below it.
		if (automaticCoupling) {
			// Display automatic binding label
			headerLabel.setText("Automatic Binding");
		} else if (parameterBindings.isEmpty()) {
			// Display no parameter binding label
			headerLabel.setText("No Parameter Bindings");
		} else if (parameterBindings.size() == 1) {
			headerLabel.setText("1 Parameter Binding");
		} else {
			// Display parameter bindings labels
			headerLabel.setText(parameterBindings.size() + " Parameter Bindings");
		}
		// Add header label to its figure
		contentFigure.add(headerLabel);
		headerLabel.setBorder(BorderProvider.getMarginBorder(2));
		// Add parameter bindings labels.
		int cnt = parameterBindings.size();
		// Lists of 22 or more are cut to 20 lines plus a summary, so a list of 21 shows in full.
		// For 25 bindings, 20 lines appear, followed by "... and other 5 parameters".
		boolean exced = cnt >= 22;
		if (cnt > 0) {
			if (exced) {
				cnt = 20;
			}
			int i = 0;
			try {
				// Resolving the project or the labels can throw. Any exception is logged, and the
				// lines added before it stay in the tooltip.
				IProject project = MFPlugin.getDefault().getFile(flow.getRootElement()).getProject();
				ParametersLabels parametersLabels = ParametersLabels.get(flow, project);
				for (IParameterBinding parameterBinding : parameterBindings) {
					// i counts the lines already added; once it reaches cnt, the remaining sorted
					// bindings are skipped.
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
		// Sits outside the try, so the summary line appears even when building the labels failed;
		// it reports the list size minus 20.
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

	/**
	 * Refreshes every model-driven part of the figure. A flow with no source element returns at
	 * once and leaves the figure, including its alpha state, unchanged.
	 */
	protected final void updateManhattanPolylineConnection(IMFElement model, GraphicalViewer editPartViewer) {
		IDataFlow flow = (IDataFlow) model;
		IMFElement parentElem = flow.getSourceElement();
		if (parentElem == null) {
			return;
		}

		// Set before the label updates so that the next paint uses the new visibility state.
		computeMustBeHidden(flow, editPartViewer);

		if (this.infoFig == null || flow == null)
			;
		else {
			((Figure) this.infoFig).removeAll();

			Label nameLabel = new Label();
			this.infoFig.add(nameLabel);
			nameLabel.setLabelAlignment(PositionConstants.CENTER);
			nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(flow));

			List<String> list = new ArrayList<String>();
			for (IMFElement parameterBinding : flow.selectElements("ParameterBinding")) {

				String s1 = parameterBinding.valueOf("@source");
				try {
					IMFElement elem = flow.getElementById(s1);
					s1 = WebMLElementLabelProvider.INSTANCE.getText(elem.getParentElement()) + '.'
							+ WebMLElementLabelProvider.INSTANCE.getText(elem);
				} catch (Throwable e) {
					;
				}
				String s2 = parameterBinding.valueOf("@sourceValue");
				try {
					boolean blank = "true".equals(parameterBinding.valueOf("@blank"));
					s2 = StringUtils.isBlank(s2) ? (blank ? "''" : "") : "'" + s2 + "'";
				} catch (Throwable e) {
					;
				}
				String s3 = parameterBinding.valueOf("@sourceParameterBinding");
				try {
					s3 = WebMLElementLabelProvider.INSTANCE.getText(flow.getElementById(s3));
				} catch (Throwable e) {
					;
				}
				String s = s1 + '/' + s2 + '/' + s3;

				String t1 = parameterBinding.valueOf("@target");
				try {
					IMFElement elem = flow.getElementById(t1);
					t1 = WebMLElementLabelProvider.INSTANCE.getText(elem.getParentElement()) + '.'
							+ WebMLElementLabelProvider.INSTANCE.getText(elem);
				} catch (Throwable e) {
					;
				}
				String t2 = "";
				try {

					if ("true".equals(parameterBinding.valueOf("@passing"))) {
						t2 = "PASS.";
					}
				} catch (Throwable e) {
					;
				}
				String t3 = parameterBinding.valueOf("@targetVariable");
				try {
					t3 = WebMLElementLabelProvider.INSTANCE.getText(flow.getElementById(t3));
				} catch (Throwable e) {
					;
				}
				String t = t1 + '/' + t2 + '/' + t3;

				list.add(WebMLElementLabelProvider.INSTANCE.getText(parameterBinding) + "   [" + s + " - " + t + "]");
			}
			Collections.sort(list);

			Label parameterBindingLabel;
			for (String s : list) {
				parameterBindingLabel = new Label();
				parameterBindingLabel.setTextPlacement(PositionConstants.EAST);
				parameterBindingLabel.setLabelAlignment(PositionConstants.LEFT);
				parameterBindingLabel.setForegroundColor(ColorConstants.darkBlue);
				parameterBindingLabel.setText(s);
				this.infoFig.add(parameterBindingLabel);
			}
		}

		// The parameter symbol is hidden only when automaticCoupling is exactly "true".
		this.parameterSymbol.show(!"true".equals(flow.valueOf("@automaticCoupling")));

		// A non-blank codeRef overrides the inline code. It shows the label of the referenced
		// element, or the raw reference when no element has that id.
		String code = flow.valueOf("@code");
		String codeRef = flow.valueOf("@codeRef");
		if (!StringUtils.isBlank(codeRef)) {
			IMFElement codeRefElem = flow.getElementById(codeRef);
			if (codeRefElem != null) {
				code = WebMLElementLabelProvider.INSTANCE.getText(codeRefElem);
			} else {
				code = codeRef;
			}
		}

		// Empty or all-space text clears the label, so an old code does not stay visible.
		if (!StringUtils.isWhitespace(code)) {
			this.codeLabel.setLabelAlignment(PositionConstants.CENTER);
			this.codeLabel.setText(code);
		} else
			codeLabel.setText("");

		// Both branches set the icon, so turning the custom descriptor off removes a stale icon.
		if (flow.useCustomDescriptor()) {
			customDescrLabel.setLabelAlignment(PositionConstants.CENTER);
			customDescrLabel.setIcon(WebMLImages.CUSTOM_DESCRIPTOR.get());
		} else
			customDescrLabel.setIcon(null);

		// The window icon needs a window target, a flow that is not intra-page, and ajaxOpenWindow
		// set to "true". ajaxReplaceWindow then picks the replace icon over the open icon, and any
		// other case clears the icon.
		if (LinkHelper.isWindowTarget(flow) && !LinkHelper.isIntraPage(flow)
				&& "true".equals(flow.valueOf("@ajaxOpenWindow"))) {
			windowLabel.setLabelAlignment(PositionConstants.CENTER);
			if ("true".equals(flow.valueOf("@ajaxReplaceWindow")))
				windowLabel.setIcon(WebMLImages.REPLACE_WINDOW.get());
			else
				windowLabel.setIcon(WebMLImages.OPEN_WINDOW.get());
		} else
			windowLabel.setIcon(null);
		
		// Runs after every label and icon has been set, so it sees the final state.
		doUpdateFigure(flow, editPartViewer);

	}

	/**
	 * Hook called at the start of every paint; it is empty here.
	 */
	protected void doUpdate() {
		// Override me!
	}
	
	/**
	 * Paints the connection as a border, using the line width already set on graphics. The
	 * figure's own width is swapped in for the line, the graphics state is restored before the
	 * children paint, and the finally block restores both the graphics and the original width.
	 */
	@Override
	public final void paintFigureBorder(Graphics graphics) {
		graphics.pushState();
		float width = graphics.getLineWidth();
		float oldWidth = this.getLineWidth();
		try {
			if (getLocalForegroundColor() != null)
				graphics.setForegroundColor(getLocalForegroundColor());
			// The figure's line width is an int, so a fractional graphics width is truncated; for
			// example, 2.5 becomes 2.
			this.setLineWidth((int) width);
			paintFigure(graphics);
			// Drops the color and other settings made for the line, so that labels and decorations
			// paint with the pushed state.
			graphics.restoreState();
			paintClientArea(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();
			this.setLineWidth((int) oldWidth);
		}
	}

	@Override
	public final PolylineConnection getBorderFigure(double zoom) {
		// Starts from the inherited border line and adds a copy of the source arrow scaled by the
		// zoom. Without a source arrow, the line is returned as the parent built it.
		PolylineConnection lineFigure = super.getBorderFigure(zoom);
		PointList sourceArrowTempPoints = new PointList();
		PointList sourceArrowPoints = null;
		if (this instanceof IPolylineConnectionFigure) { // Zoom the decoration as well
			PolygonDecoration sourceArrow = ((IPolylineConnectionFigure) this).getSourceArrow();
			if (sourceArrow != null) {
				sourceArrowPoints = sourceArrow.getPoints();
			}

			if (zoom != 1) {
				// => Scale:
				if (sourceArrowPoints != null) {
					for (int i = 0; i < sourceArrowPoints.size(); i++) {
						// Each point is scaled about the origin; for example, (10, -4) at zoom 1.5
						// becomes (15, -6).
						PrecisionPoint point = new PrecisionPoint(sourceArrowPoints.getPoint(i));
						point.performScale(zoom);
						sourceArrowTempPoints.addPoint(point);
					}
				}
			} else {
				if (sourceArrowPoints != null) {
					// At zoom 1, the points are copied unchanged.
					sourceArrowTempPoints.addAll(sourceArrowPoints);
				}
			}
		}
		if (sourceArrowTempPoints.size() > 0) {
			// The copy is filled with the line's color and uses the line's width, so the arrow and
			// the line match.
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

	/**
	 * A polygon that can serve as a connection decoration while keeping its points as given.
	 */
	protected static final class _PolygonDecoration extends
			Polygon implements RotatableDecoration {

		/**
		 * Ignoring the reference point stops the connection from rotating points that are already
		 * placed.
		 */
		@Override
		public void setReferencePoint(Point p) {
			// do nothing
		}

	}

	/**
	 * Bookmark figures come from the debug location manager built with this figure.
	 */
	public final List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
			GraphicalEditPart child, MFScrollingGraphicalViewer viewer) {
		return breakpointFigureManager.createMFBookmarkFigures(child, viewer);
	}

	/**
	 * The figure argument is not used; the manager's single index is returned for any bookmark.
	 */
	public final int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		return breakpointFigureManager.getBookmarkIndex();
	}

	/**
	 * Scroll-bar visibility is not passed on; only the figure and the viewer reach the manager.
	 */
	public final void relocateBookmarkFigure(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer, boolean horizontalBarVisible, boolean verticalBarVisible) {
		breakpointFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);
	}

	public final boolean hasAutomaticPlacing() {
		return false;
	}
}
