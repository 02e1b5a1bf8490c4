/*
 * Draws a model association as a Manhattan-routed connection with a cardinality label near each
 * end, dashed when the association is derived. updateManhattanPolylineConnection reads the model,
 * records the alpha state that paint applies later, sets line style and dash, and writes the two
 * labels, optionally with data-service ids or server properties. paintFigureBorder and
 * getBorderFigure redraw the line at another width or zoom for a border. Every bookmark and
 * debug-location call is forwarded to a manager built around this figure.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.IBendpointConnection;
import com.cyderex.commons.mf.ui.figures.IPolylineConnectionFigure;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionEndpointLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

public final class AssociationFigure
	extends AbstractWebMLManhattanPolylineConnectionFigure<IAssociation>
	implements MFDebugLocationLayer.IMFDebugLocationFigureManager, ISelfBordableFigure, IBendpointConnection, IAlphaFigure {
	

	/**
	 * Integer dash pattern, 8 units drawn then 4 skipped, applied by paintFigure whenever the line
	 * style is not solid.
	 */
	private static final int[] DASHES = new int[] { 8, 4 };

	/**
	 * Owns the debug-location bookmark figures for this connection; the three bookmark methods at
	 * the end delegate to it.
	 */
	private final DebugLocationFigureManager breakpointFigureManager = new DebugLocationFigureManager(
			this);

	/**
	 * Set on each model update and read by paint; it stays null until the first update, and paint
	 * then skips the alpha adjustment.
	 */
	private IAlphaFigure.AlphaFigureInfoState alphaFigureInfoState;

	/**
	 * Cardinality label kept near the source end by its locator; its text is replaced on each
	 * update.
	 */
	private Label sourceCardLabel;

	private Label targetCardLabel;

	/**
	 * Each label is attached with a ConnectionEndpointLocator offset 5 pixels along and 5 across
	 * the line from its end, so it follows the route as it changes.
	 */
	public AssociationFigure() {
		setUnselectedColor(ColorConstants.black);
		ConnectionEndpointLocator sourceEndpointLocator = new ConnectionEndpointLocator(
				this, true);
		sourceEndpointLocator.setVDistance(5);
		sourceEndpointLocator.setUDistance(5);
		sourceCardLabel = new Label();
		add(sourceCardLabel, sourceEndpointLocator);

		ConnectionEndpointLocator targetEndpointLocator = new ConnectionEndpointLocator(
				this, false);
		targetEndpointLocator.setVDistance(5);
		targetEndpointLocator.setUDistance(5);
		targetCardLabel = new Label();
		add(targetCardLabel, targetEndpointLocator);
	}

	public IFigure getContentPane() {
		return this;
	}

	/**
	 * Returns null when there is no target decoration or it is some other RotatableDecoration
	 * type; getSourceArrow follows the same rule for the source end.
	 */
	@Override
	public final PolygonDecoration getTargetArrow() {
		RotatableDecoration endArrow = getTargetDecoration();
		if(endArrow instanceof PolygonDecoration) {
			return (PolygonDecoration) endArrow;
		}
		return null;
	}

	@Override
	public final PolygonDecoration getSourceArrow() {
		RotatableDecoration startArrow = getSourceDecoration();
		if(startArrow instanceof PolygonDecoration) {
			return (PolygonDecoration) startArrow;
		}
		return null;
	}

	/**
	 * Models without a root element are skipped entirely, leaving labels, line style and alpha
	 * state as they were.
	 */
	protected final void updateManhattanPolylineConnection(
			IMFElement model, GraphicalViewer editPartViewer) {

		if(model.getRootElement() == null) {
			return;
		}
		IAssociation association = (IAssociation)model;
		computeMustBeHidden(association, editPartViewer);

		// Derived means a derivation query exists or db:isView is exactly the string "true";
		// derived lines get the custom dash, others a solid line with the dash cleared.
		boolean isDerived = association.hasDerivationQuery() || "true".equals(association.valueOf("@db:isView"));
		setLineStyle(isDerived ? Graphics.LINE_CUSTOM : Graphics.LINE_SOLID);
		setLineDash(isDerived ? DASHES_AS_FLOAT : null);
		String maxCard1 = association.valueOf("AssociationRole1/@maxCard");
		String maxCard2 = association.valueOf("AssociationRole2/@maxCard");
		IMFRootElement rootElement = association.getRootElement();
		// Each maxCard becomes "*" when it equals N in any case and "1" otherwise, and the two
		// results swap ends: role1 "N" with role2 "1" gives source "*" and target "1".
		if(rootElement != null) {
			String tmp = "N".equalsIgnoreCase(maxCard2) ? "*" : "1";
			maxCard2 = "N".equalsIgnoreCase(maxCard1) ? "*" : "1";
			maxCard1 = tmp;
		}

		String srcLabel = maxCard2;
		String tgxLabel = maxCard1;
		// With exposed data-service info on, role ids listed by a service class are appended in
		// brackets, role1 to the target label and role2 to the source label; with no data
		// services, non-empty server properties are appended the same way.
		if(DomainClassFigure.SHOW_EXPOSED_DS_INFO) {
			IDataServices dataServices = association.getWebProject()
					.getDomainModel().getDataServices();
			if(dataServices != null) {
				IAssociationRole1 r1 = association.getAssociationRole1();
				IAssociationRole2 r2 = association.getAssociationRole2();
				String r1Id = r1.valueOf("@id");
				String r2Id = r2.valueOf("@id");
				boolean f1 = false;
				boolean f2 = false;
				for(IServiceClass serviceClass : dataServices
						.getServiceClassList()) {
					// The associationRoles attribute is a space-separated id list; empty pieces
					// from repeated spaces are dropped before matching.
					Set<String> ids = Sets.newHashSet(Splitter.on(' ')
							.omitEmptyStrings().split(
									serviceClass.valueOf("@associationRoles")));
					if(ids.contains(r1Id)) {
						tgxLabel = tgxLabel + " [" + r1Id + "]";
						f1 = true;
					}
					if(ids.contains(r2Id)) {
						srcLabel = srcLabel + " [" + r2Id + "]";
						f2 = true;
					}
					// Scanning stops once both role ids have been seen, so later service classes
					// are not examined.
					if(f1 && f2) {
						break;
					}
				}
			} else {
				IAssociationRole1 r1 = association.getAssociationRole1();
				IAssociationRole2 r2 = association.getAssociationRole2();
				String p1Id = r1.valueOf("@serverProperty");
				String p2Id = r2.valueOf("@serverProperty");
				if(!Strings.isNullOrEmpty(p1Id)) {
					tgxLabel = tgxLabel + " [" + p1Id + "]";
				}
				if(!Strings.isNullOrEmpty(p2Id)) {
					srcLabel = srcLabel + " [" + p2Id + "]";
				}
			}
		}
		sourceCardLabel.setText(srcLabel);
		targetCardLabel.setText(tgxLabel);
	}

	/**
	 * A non-solid style pushes the graphics state, sets the integer dash pattern, paints, then
	 * pops, so the dash does not carry into later painting.
	 */
	@Override
	public void paintFigure(Graphics graphics) {
		if (getLineStyle() == Graphics.LINE_SOLID) {
			super.paintFigure(graphics);
		} else {
			graphics.pushState();
			graphics.setLineDash(DASHES);
			super.paintFigure(graphics);
			graphics.popState();
		}
	}

	public void dispose() {
	}

	public final void initToolTip(IMFElement model) {
		CommentableFigureHelper.setCommentAsToolTip(this, model, WebMLElementLabelProvider.INSTANCE);
	}

	public final String getCommentXPath(IMFRootElement root) {
		return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

	/**
	 * doUpdate runs before the push; the alpha adjustment and the superclass paint are both undone
	 * by the restore and pop in finally, even if painting throws.
	 */
	@Override
	public final void paint(Graphics graphics) {
		doUpdate();
		graphics.pushState();
		try {
			if(alphaFigureInfoState != null) {
				alphaFigureInfoState.updateFigureGraphics(this, graphics);
			}
			super.paint(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}


	private final void computeMustBeHidden(IMFElement model, EditPartViewer editPartViewer) {
		alphaFigureInfoState = IAlphaFigure.AlphaFigureInfoState.create(model, editPartViewer);
	}

	protected void doUpdate() {
	}
	
	/**
	 * The figure's own line width is set to the graphics width for this paint and put back in
	 * finally; paintClientArea runs after a restore, so it draws with the state pushed at entry,
	 * without the foreground change.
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
			// use the same line width of the graphics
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
	 * Adds to the superclass border line a filled copy of this figure's source arrow in the line's
	 * color and width; the target arrow is not copied. Points are scaled by zoom, so (10,4) at
	 * zoom 2 becomes (20,8); at zoom 1 they are copied unchanged, and with no source arrow the
	 * line is returned as the superclass built it.
	 */
	@Override
	public final PolylineConnection getBorderFigure(double zoom) {
		PolylineConnection lineFigure = super.getBorderFigure(zoom);
		
		PointList sourceArrowTempPoints = new PointList();
		PointList sourceArrowPoints = null;
		if(this instanceof IPolylineConnectionFigure) {
			PolygonDecoration sourceArrow = ((IPolylineConnectionFigure) this).getSourceArrow();
			if(sourceArrow != null) {
				sourceArrowPoints = sourceArrow.getPoints();
			}
			if(zoom != 1) {
				if(sourceArrowPoints != null) {
					for(int i = 0; i < sourceArrowPoints.size(); i++) {
						PrecisionPoint point = new PrecisionPoint(sourceArrowPoints.getPoint(i));
						point.performScale(zoom);
						sourceArrowTempPoints.addPoint(point);
					}
				}
			} else {
				if(sourceArrowPoints != null) {
					sourceArrowTempPoints.addAll(sourceArrowPoints);
				}
			}
		}
		if(sourceArrowTempPoints.size() > 0) {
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
	 * Ignores reference points, so the precomputed arrow points are drawn exactly where they were
	 * placed instead of being rotated toward the line.
	 */
	protected static final class _PolygonDecoration extends Polygon implements
			RotatableDecoration {

		@Override
		public void setReferencePoint(Point p) {
			
		}
	}

	public final List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(
			GraphicalEditPart child, MFScrollingGraphicalViewer viewer) {
		return breakpointFigureManager.createMFBookmarkFigures(child, viewer);
	}
	
	/**
	 * The index comes from the manager alone; the bookmark figure passed in is not consulted.
	 */
	public final int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
		return breakpointFigureManager.getBookmarkIndex();
	}
	
	/**
	 * Only the bookmark figure and viewer are forwarded; the scroll bar visibility flags are not
	 * used.
	 */
	public final void relocateBookmarkFigure(
			AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
			MFScrollingGraphicalViewer viewer, boolean horizontalBarVisible,
			boolean verticalBarVisible) {
		breakpointFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);
	}

	public final boolean hasAutomaticPlacing() {
		return false;
	}
}
