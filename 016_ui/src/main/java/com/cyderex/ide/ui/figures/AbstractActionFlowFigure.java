/*
 * Draws an action flow as a Manhattan polyline connection with decorations. These are a parameter
 * symbol, a sign near the source holding the custom-descriptor icon, a sign near the target
 * holding the window icon, an inline code label and a CodeFlowFigure.
 * updateManhattanPolylineConnection refreshes all of these from the model, recomputes the alpha
 * state that paint later applies, and finally calls the subclass hook doUpdateFigure. The figure
 * also fills a tooltip listing the parameter bindings and builds a border copy whose source arrow
 * is scaled by zoom. Debug bookmark handling is passed to a DebugLocationFigureManager.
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
import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.DefaultCommentToolTipFigure;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.IBendpointConnection;
import com.cyderex.commons.mf.ui.figures.IPolylineConnectionFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IActionFlow;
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
import org.eclipse.draw2d.AncestorListener;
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
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public abstract class AbstractActionFlowFigure<F extends IActionFlow>
    extends AbstractWebMLManhattanPolylineConnectionFigure<F>
    implements MFDebugLocationLayer.IMFDebugLocationFigureManager,
    ISelfBordableFigure,
    IParameterFlowFigure<F>,
    IBendpointConnection,
    IAlphaFigure {

  /**
   * Parameter symbol placed on this connection. It is shown only when automatic coupling is not
   * exactly "true".
   */
  private ParameterSymbolFigure parameterSymbol;
  private IFigure infoFig;
  /**
   * Installed once in the constructor, disposed when an ancestor is removed, and given the code
   * text on each update.
   */
  private final CodeFlowFigure fCodeFlowFigure;
  private Label codeLabel;
  private Label customDescrLabel;
  private Label windowLabel;
  protected Figure signFigure;
  private Figure targetSignFigure;
  
  /**
   * The three bookmark methods at the end of the class delegate to this manager.
   */
  private final DebugLocationFigureManager breakpointFigureManager =
      new DebugLocationFigureManager(this);
  /**
   * Last colour applied by setFlowColor. It starts as null, so a first call with null changes
   * nothing.
   */
  private Color fFlowColor = null;
  /**
   * Replaced on each model update and read by paint. While it is null, painting is unchanged.
   */
  private AlphaFigureInfoState alphaFigureInfoState;
  
  protected AbstractActionFlowFigure(Color color) {
    this.parameterSymbol = ParameterSymbolFigure.setSymbol(this);

    // With isEnd false, the locator pins this sign near the source end, 15 units from the
    // endpoint. The zero-spacing FlowLayout keeps the icon label tight.
    ConnectionEndpointLocator signEndpointLocator = new ConnectionEndpointLocator(this, false);
    signEndpointLocator.setUDistance(15);
    signFigure = new Figure();
    FlowLayout signLayout = new FlowLayout(true);
    signLayout.setMajorSpacing(0);
    signLayout.setMinorSpacing(0);

    this.signFigure.setLayoutManager(signLayout);
    this.customDescrLabel = new Label();
    this.signFigure.add(customDescrLabel);
    this.add(signFigure, signEndpointLocator);

    // Same layout as the source sign, but isEnd true places it near the target end.
    ConnectionEndpointLocator targetSignEndpointLocator = new ConnectionEndpointLocator(this, true);
    targetSignEndpointLocator.setUDistance(15);
    this.targetSignFigure = new Figure();
    FlowLayout targetSignLayout = new FlowLayout(true);
    targetSignLayout.setMajorSpacing(0);
    targetSignLayout.setMinorSpacing(0);
    this.targetSignFigure.setLayoutManager(targetSignLayout);
    this.windowLabel = new Label();
    this.targetSignFigure.add(windowLabel);
    this.add(targetSignFigure, targetSignEndpointLocator);

    // The code label sits 8 units from the source end, directly on the line, because the V
    // distance is 0.
    fCodeFlowFigure = CodeFlowFigure.install(this);
    ConnectionEndpointLocator codeEndpointLocator = new ConnectionEndpointLocator(this, false);
    codeEndpointLocator.setUDistance(8);
    codeEndpointLocator.setVDistance(0);
    // Under the Manhattan router this label paints nothing and reports a size of 0x0, so it takes
    // no room. Under any other router it behaves as a plain label.
    this.codeLabel = new Label() {
      @Override
      public void paint(Graphics graphics) {
        if (getConnectionRouter() instanceof MFManhattanConnectionRouter) {
          return;
        }
        super.paint(graphics);
      }

      @Override
      public Dimension getPreferredSize(int wHint, int hHint) {
        if (getConnectionRouter() instanceof MFManhattanConnectionRouter) {
          return new Dimension(0, 0);
        }
        return super.getPreferredSize(wHint, hHint);
      }
    };
    this.codeLabel.setLabelAlignment(PositionConstants.CENTER);
    this.codeLabel.setOpaque(true);
    this.codeLabel.setFont(FontHelper.FLOW_CODE_FONT);
    this.add(this.codeLabel, codeEndpointLocator);
    // Only removal of an ancestor matters here: it disposes the code flow figure. Moves and
    // additions are ignored.
    this.addAncestorListener(new AncestorListener() {

      @Override
      public void ancestorMoved(IFigure ancestor) {}

      @Override
      public void ancestorRemoved(IFigure ancestor) {
        fCodeFlowFigure.dispose();
      }

      @Override
      public void ancestorAdded(IFigure ancestor) {}});
    // The colour is set last, after the decorations exist.
    this.setFlowColor(color);
  }

  final CodeFlowFigure getCodeFlowFigure() {
    return fCodeFlowFigure;
  }
  
  /**
   * Objects.equal is null-safe, so repeating the current colour, or passing null at first, returns
   * early. Otherwise the line, its target arrow fill and outline, and the foreground all take the
   * colour. The line becomes solid and any source decoration is removed.
   */
  protected final void setFlowColor(Color color) {
    if (Objects.equal(this.fFlowColor, color)) {
      return;
    }
    this.fFlowColor = color;
    this.setUnselectedColor(color);
    FigureHelper.setTargetArrow(this, getUnselectedColor(), getUnselectedColor());
    setLineStyle(SWT.LINE_SOLID);
    setForegroundColor(getUnselectedColor());
    setSourceDecoration(null);
  }

	public void dispose() {}

	/**
	 * Children are added directly to the connection, so it acts as its own content pane.
	 */
	public final IFigure getContentPane() {
		return this;
	}

	/**
	 * Returns the target decoration only when it is a PolygonDecoration, and null otherwise.
	 */
	@Override
	public final PolygonDecoration getTargetArrow() {
		RotatableDecoration endArrow = getTargetDecoration();
		if (endArrow instanceof PolygonDecoration) {
			return (PolygonDecoration) endArrow;
		}
		return null;
	}
	
	/**
	 * Same rule as getTargetArrow, applied to the source decoration.
	 */
	@Override
	public final PolygonDecoration getSourceArrow() {
		RotatableDecoration startArrow = getSourceDecoration();
		if(startArrow instanceof PolygonDecoration){
			return (PolygonDecoration)startArrow;
		}
		return null;
	}

	/**
	 * Builds the comment tooltip: a header, then one line per binding. The model must be an
	 * IParameterFlow. Automatic coupling takes priority for the header even when bindings exist.
	 * Otherwise the count sets the wording, for example 0 gives "No Parameter Bindings", 1 gives
	 * "1 Parameter Binding" and 3 gives "3 Parameter Bindings".
	 */
	public final void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
		contentFigure.setLayoutManager(new ToolbarLayout());
		Label headerLabel = new Label();
	  headerLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
	  headerLabel.setTextPlacement(PositionConstants.EAST);
	  headerLabel.setLabelAlignment(Label.LEFT);
	  headerLabel.setForegroundColor(ColorConstants.darkBlue);
		IParameterFlow flow = (IParameterFlow) model;
		// Boolean.valueOf is true only for "true", ignoring case. Null or any other text gives
		// false.
		boolean automaticCoupling = Boolean.valueOf(flow.valueOf("@automaticCoupling"));
		List<IParameterBinding> parameterBindings = flow.getParameterBindingList();
		// Sorting happens before both the count and the listing, so the shown lines follow
		// WebMLTreeChildrenComparator order.
		Collections.sort(parameterBindings, WebMLTreeChildrenComparator.INSTANCE);
		if(automaticCoupling) {
			headerLabel.setText("Automatic Binding");
		} else if (parameterBindings.isEmpty()){
			headerLabel.setText("No Parameter Bindings");
		} else if (parameterBindings.size() == 1) {
			headerLabel.setText("1 Parameter Binding");
		} else {
			headerLabel.setText(parameterBindings.size() + " Parameter Bindings");
		}
		contentFigure.add(headerLabel);
		headerLabel.setBorder(BorderProvider.getMarginBorder(2));
		// long binding lists are truncated, followed by a summary line
		int cnt = parameterBindings.size();
		// Lists of 22 or more show only 20 lines, and the summary then counts the rest. For
		// example, 25 bindings give 20 lines plus "... and other 5 parameters". A list of 21 is
		// shown in full, so the summary always covers at least two.
		boolean exced = cnt >= 22;
		if (cnt > 0) {
			if (exced) {
				cnt = 20;
			}
			int i = 0;
			// Any exception while resolving the project or labels is logged. Lines added before it
			// stay in place, and the summary is still appended.
			try {
				IProject project = MFPlugin.getDefault().getFile(flow.getRootElement()).getProject();
			  ParametersLabels parametersLabels = ParametersLabels.get(flow, project);
				for (IParameterBinding parameterBinding : parameterBindings) {
					// The post-increment stops the loop after exactly cnt labels.
					if (i++ >= cnt) break;
					Label parameterBindingLabel = new Label();
				  parameterBindingLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
				  parameterBindingLabel.setTextPlacement(PositionConstants.EAST);
				  parameterBindingLabel.setLabelAlignment(Label.LEFT);
				  parameterBindingLabel.setForegroundColor(ColorConstants.darkBlue);
				  String label = WebMLElementLabelProvider.ParameterBindingProvider.computeLabel(parameterBinding, parametersLabels, project);
				  parameterBindingLabel.setText(label);
					contentFigure.add(parameterBindingLabel);
				}
			} catch (Exception e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
		if (exced) {
			Label parameterBindingLabel = new Label();
		  parameterBindingLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
		  parameterBindingLabel.setTextPlacement(PositionConstants.EAST);
		  parameterBindingLabel.setLabelAlignment(Label.LEFT);
		  parameterBindingLabel.setForegroundColor(ColorConstants.darkBlue);
		  parameterBindingLabel.setText("... and other " + (parameterBindings.size() - cnt) + " parameters");
			contentFigure.add(parameterBindingLabel);
		}
	}
	
	/**
	 * Returns early when the flow has no source element, which leaves every decoration and the
	 * alpha state as they were. The cast to F is unchecked.
	 */
	protected final void updateManhattanPolylineConnection(IMFElement model, GraphicalViewer editPartViewer) {
		F flow = (F) model;
		if (flow.getSourceElement() == null) {
			return;
		}
		// The alpha state is refreshed first so the next paint uses the current model.
		computeMustBeHidden(flow, editPartViewer);
		if (infoFig != null && flow != null) {
			((Figure)infoFig).removeAll();
			Label nameLabel = new Label();
			infoFig.add(nameLabel);
			nameLabel.setLabelAlignment(PositionConstants.CENTER);
			nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(flow));
			List<String> list = new ArrayList<String>();
			for (IParameterBinding parameterBinding : flow.getParameterBindingList()) {
				String sourceName = parameterBinding.valueOf("@source");
				try {
					IMFElement elem = 
							flow.getElementById(sourceName);
					sourceName = new StringBuilder(
							String.valueOf(WebMLElementLabelProvider.INSTANCE.getText(elem.getParentElement())))
							.append('.').append(WebMLElementLabelProvider.INSTANCE.getText(elem)).toString();
				} catch (Throwable e) {}
				String sourceValue = parameterBinding.valueOf("@sourceValue");
				try {
					boolean blank = "true".equals(parameterBinding.valueOf("@blank"));
					sourceValue = StringUtils.isBlank(sourceValue) ? (blank ? "''" : "") : ("'" + sourceValue + "'");
				} catch (Throwable e) {}
				String sourceParameter = parameterBinding.valueOf("@sourceParameterBinding");
				try {
					sourceParameter = WebMLElementLabelProvider.INSTANCE.getText(
							flow.getElementById(sourceParameter));
				} catch (Throwable e) {}
				String sourceText = new StringBuilder(String.valueOf(sourceName)).append('/')
	    		.append(sourceValue).append('/').append(sourceParameter).toString();
				String targetName = parameterBinding.valueOf("@target");
				try {
					IMFElement elem = 
							flow.getElementById(targetName);
					targetName = new StringBuilder(
							String.valueOf(WebMLElementLabelProvider.INSTANCE.getText(elem.getParentElement())))
							.append('.').append(WebMLElementLabelProvider.INSTANCE.getText(elem)).toString();
				} catch (Throwable e) {}
				String passingPrefix = "";
				try {
					if ("true".equals(parameterBinding.valueOf("@passing"))) {
						passingPrefix = "PASS.";
					}
				} catch (Throwable e) {}
				String targetVariable = parameterBinding.valueOf("@targetVariable");
				try {
					targetVariable = WebMLElementLabelProvider.INSTANCE.getText(
							flow.getElementById(targetVariable));
				} catch (Throwable e) {}
				String targetText = new StringBuilder(String.valueOf(targetName)).append('/')
	    		.append(passingPrefix).append('/').append(targetVariable).toString();
				
				list.add(new StringBuilder(
						String.valueOf(WebMLElementLabelProvider.INSTANCE.getText(parameterBinding))).
						append("   [").append(sourceText).append(" - ").append(targetText).append("]").toString());
			}
			Collections.sort(list);
			
			for (String text : list) {
				Label parameterBindingLabel = new Label();
			  parameterBindingLabel.setTextPlacement(PositionConstants.EAST);
			  parameterBindingLabel.setLabelAlignment(Label.LEFT);
			  parameterBindingLabel.setForegroundColor(ColorConstants.darkBlue);
			  parameterBindingLabel.setText(text);
				infoFig.add(parameterBindingLabel);
			}
		}
		// Unlike the tooltip's Boolean.valueOf, this test is case-sensitive. Only exactly "true"
		// hides the parameter symbol.
		this.parameterSymbol.show(!"true".equals(flow.valueOf("@automaticCoupling")));
		updateCodeLabel(flow);
		
		
		// Only the icon is set here, with no text. Clearing it in the else branch removes an icon
		// left over from an earlier update.
		if (flow.useCustomDescriptor()) {
			customDescrLabel.setLabelAlignment(PositionConstants.CENTER);
			customDescrLabel.setIcon(WebMLImages.CUSTOM_DESCRIPTOR.get());
		} else {
			customDescrLabel.setIcon(null);
		}

		// The window icon shows only for a window-targeted flow that is not intra-page and has
		// @ajaxOpenWindow set to "true". The icon is REPLACE_WINDOW when @ajaxReplaceWindow is
		// "true" and OPEN_WINDOW otherwise. In all other cases it is cleared.
		if (LinkHelper.isWindowTarget(flow) && !LinkHelper.isIntraPage(flow) && "true".equals(flow.valueOf("@ajaxOpenWindow"))) {
			windowLabel.setLabelAlignment(PositionConstants.CENTER);
			if ("true".equals(flow.valueOf("@ajaxReplaceWindow"))) {
				windowLabel.setIcon(WebMLImages.REPLACE_WINDOW.get());
			} else {
				windowLabel.setIcon(WebMLImages.OPEN_WINDOW.get());
			}
		} else {
			windowLabel.setIcon(null);
		}
		// The subclass hook runs after all the shared decorations are up to date.
		this.doUpdateFigure(flow, editPartViewer);
	}
	
	private void updateCodeLabel(F flow) {
		if (flow == null) {
			return;
		}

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
		// The code flow figure receives the text even when it is blank. Only the inline label is
		// hidden in that case.
		this.fCodeFlowFigure.setCodeLabelText(code);
		// StringUtils.isWhitespace counts the empty string as whitespace, so an empty code hides
		// the label and resets its text.
		if (!StringUtils.isWhitespace(code)) {
			this.codeLabel.setText(code);
			this.codeLabel.setVisible(true);
		} else {
			this.codeLabel.setText("");
			this.codeLabel.setVisible(false);
		}
	}

	/**
	 * Subclass hook for flow-specific updates. It is called at the end of
	 * updateManhattanPolylineConnection.
	 */
	protected abstract void doUpdateFigure(F flow, EditPartViewer viewer);

	public final void initToolTip(IMFElement model) {
		CommentableFigureHelper.setCommentAsToolTip(this, model, WebMLElementLabelProvider.INSTANCE);
	}
	
	public final String getCommentXPath(IMFRootElement root) {
		return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

	/**
	 * The doUpdate hook runs before each paint. The graphics state is pushed so that alpha changes
	 * apply only to this figure, and it is restored in finally even if painting throws.
	 */
	@Override
	public final void paint(Graphics graphics) {
		doUpdate();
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

	protected void doUpdate() {}

	/**
	 * Replaces the alpha state from the model and viewer. It is called only from
	 * updateManhattanPolylineConnection.
	 */
	private final void computeMustBeHidden(IMFElement model, EditPartViewer editPartViewer) {
		this.alphaFigureInfoState = AlphaFigureInfoState.create(model, editPartViewer);
	}
	
	/**
	 * Paints the line using the graphics' current line width, copied into the figure for the call,
	 * and the local foreground colour when one is set. The state is restored before the client
	 * area is painted. The figure's own width is put back in finally.
	 */
	@Override
	public final void paintFigureBorder(Graphics graphics) {
		graphics.pushState();
		float width = graphics.getLineWidth();
		float oldWidth = getLineWidth();
		try {
			if (getLocalForegroundColor() != null) {
	      graphics.setForegroundColor(getLocalForegroundColor());
			}
			setLineWidth((int) width);
			paintFigure(graphics);
			graphics.restoreState();
			paintClientArea(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();
			setLineWidth((int) oldWidth);
		}
	}

	/**
	 * Copies the source arrow's points into the border figure's own source decoration. When zoom
	 * is not 1.0, each point is scaled, so zoom 2.0 turns (3,4) into (6,8). The copied arrow is
	 * filled and drawn in the line's colour and width.
	 */
	@Override
  public final PolylineConnection getBorderFigure(double zoom) {
		final PolylineConnection lineFigure = super.getBorderFigure(zoom);
    final PointList sourceArrowTempPoints = new PointList();
    PointList sourceArrowPoints = null;
    if (this instanceof IPolylineConnectionFigure) {
      PolygonDecoration sourceArrow = ((IPolylineConnectionFigure) this).getSourceArrow();
      if (sourceArrow != null) {
        sourceArrowPoints = sourceArrow.getPoints();
      }
      if (zoom != 1.0d) {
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
	
	/**
	 * The empty setReferencePoint means the polygon is never rotated or moved by the connection.
	 * It stays at exactly the points set on it.
	 */
	protected final static class _PolygonDecoration extends Polygon implements RotatableDecoration {
    @Override
    public void setReferencePoint(Point p) {
    }
	}

	/**
	 * Bookmark figures are created by the debug location manager.
	 */
	public final List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(GraphicalEditPart child,
			MFScrollingGraphicalViewer viewer) {
		return this.breakpointFigureManager.createMFBookmarkFigures(child, viewer);
	}

	/**
	 * Bookmarks on this figure are never placed automatically.
	 */
	public final boolean hasAutomaticPlacing() {
	  return false;
	}

	/**
	 * The index comes from the manager alone. The given bookmark figure is not consulted.
	 */
	public final int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		return this.breakpointFigureManager.getBookmarkIndex();
	}

	/**
	 * Relocation is delegated without the scroll bar visibility flags.
	 */
	public final void relocateBookmarkFigure(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer, boolean horizontalBarVisible, boolean verticalBarVisible) {
		this.breakpointFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);
	}

}
