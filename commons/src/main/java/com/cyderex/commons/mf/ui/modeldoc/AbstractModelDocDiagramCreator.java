package com.cyderex.commons.mf.ui.modeldoc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.commons.Pair;

/**
 * Draws the diagrams of the documentation as images: for each diagram element, its diagram
 * children as boxes (where their figures are in an open editor of the model, else where their
 * coordinate attributes put them), the connections (the link figures of the editor, and the
 * virtual connections the subclass derives), or, for a layout page, the page the subclass draws.
 * Each image goes to the path the context gives for the diagram of its sheet, and the title,
 * box coordinates and order of the figures of each diagram are returned for the image maps.
 */
public abstract class AbstractModelDocDiagramCreator {

	/** The relative size of a part of a layout page. */
	public static final class Weight {

		public final float width;

		public final float height;

		public Weight(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}

	/** A layout page, as the subclass models it for {@link AbstractModelDocDiagramCreator#drawLayoutPage}. */
	public interface IWPage {
	}

	/** The boxes drawn so far, by element (and diagram), to attach connections to. */
	public interface ICenterPointMap {

		Rectangle getRectangle(IMFElement element, IMFElement diagramElem, Object rectangleExtraInfo);

		void register(IMFElement element, IMFElement diagramElem, Rectangle rectangle, Object rectangleExtraInfo);
	}

	/** What is kept of a node figure of an editor: its colours and bounds. */
	public static class FigureInfo {

		public final Color bgColor;

		public final Color fgColor;

		public final Rectangle bounds;

		public FigureInfo(Color bgColor, Color fgColor, Rectangle bounds) {
			this.bgColor = bgColor;
			this.fgColor = fgColor;
			this.bounds = bounds == null ? null : bounds.getCopy();
		}
	}

	/** What is kept of a connection figure: its line and its target arrow. */
	public static class PolylineFigureInfo extends FigureInfo {

		public final int lineStyle;

		public final PointList points;

		public final PointList targetArrowPointList;

		public PolylineFigureInfo(Color bgColor, Color fgColor, Rectangle bounds, int lineStyle, PointList points,
				PointList targetArrowPointList) {
			super(bgColor, fgColor, bounds);
			this.lineStyle = lineStyle;
			this.points = points == null ? null : points.getCopy();
			this.targetArrowPointList = targetArrowPointList == null ? null : targetArrowPointList.getCopy();
		}

		/** The colours the link is drawn with: its foreground. */
		protected void setColorsForLink(Graphics g, IMFElement link, PolylineFigureInfo polylineFigureInfo) {
			g.setForegroundColor(polylineFigureInfo.fgColor != null ? polylineFigureInfo.fgColor : ColorConstants.black);
			g.setBackgroundColor(polylineFigureInfo.fgColor != null ? polylineFigureInfo.fgColor : ColorConstants.black);
		}

		/** Draws the line and its arrow, moved by delta and scaled. */
		public void draw(Graphics g, IMFElement link, Point delta, float scaleFactor) {
			if (points == null) {
				return;
			}
			setColorsForLink(g, link, this);
			g.setLineStyle(lineStyle);
			g.drawPolyline(transform(points, delta, scaleFactor));
			g.setLineStyle(SWT.LINE_SOLID);
			if (targetArrowPointList != null) {
				g.fillPolygon(transform(targetArrowPointList, delta, scaleFactor));
			}
		}

		private static PointList transform(PointList list, Point delta, float scaleFactor) {
			PointList copy = list.getCopy();
			copy.translate(delta);
			copy.performScale(scaleFactor);
			return copy;
		}
	}

	/** The elements a diagram element is virtually connected to. */
	public static class ConnectionInfo {

		public final boolean drawArrow;

		public final Set<IMFElement> targetSet = new LinkedHashSet<IMFElement>();

		public ConnectionInfo(boolean drawArrow) {
			this.drawArrow = drawArrow;
		}
	}

	private static final int MARGIN = 20;

	private static final Dimension DEFAULT_SIZE = new Dimension(120, 50);

	// ---- what a subclass may change

	/** A factor applied to the diagrams' scale (1 by default). */
	protected float getExtraScaleFactor() {
		return 1f;
	}

	/** The place and size of the first box of an element outside a diagram that links into it. */
	protected Rectangle getExternalExtraRect() {
		return new Rectangle(10, 10, 100, 30);
	}

	protected ICenterPointMap createCenterPointMap() {
		final Map<IMFElement, Rectangle> map = new HashMap<IMFElement, Rectangle>();
		return new ICenterPointMap() {
			public Rectangle getRectangle(IMFElement element, IMFElement diagramElem, Object rectangleExtraInfo) {
				return element == null ? null : map.get(element);
			}

			public void register(IMFElement element, IMFElement diagramElem, Rectangle rectangle, Object rectangleExtraInfo) {
				map.put(element, rectangle);
			}
		};
	}

	/** The boxes of the diagram of the element. */
	protected List<IMFElement> getDiagramChildren(IMFElement element, IMFElement diagramElement, boolean first,
			IModelDocContext modelDocContext) {
		return new ArrayList<IMFElement>(modelDocContext.getDiagramChildren(diagramElement, element));
	}

	protected IMFElement getOwnerMainModel(IMFElement elem, IModelDocContext modelDocContext) {
		return modelDocContext.getOwnerMainModel(elem);
	}

	/**
	 * The virtual connections of the diagram of the element: from each box to the boxes that the
	 * outgoing links of its contents (attribute "to") end in.
	 */
	protected void fillVirtualConnectionMap(IMFElement elem, Map<IMFElement, ConnectionInfo> connectionInfoMap,
			IModelDocContext modelDocContext) {
		List<IMFElement> children = getDiagramChildren(elem, elem, false, modelDocContext);
		for (IMFElement child : children) {
			for (IMFElement link : getOutgoingLinks(child, true)) {
				IMFElement target = link.getRootElement() == null ? null : link.getRootElement().getElementById(link.valueOf("@to"));
				while (target != null && !children.contains(target)) {
					target = target.getParentElement();
				}
				if (target != null && target != child) {
					ConnectionInfo info = connectionInfoMap.get(child);
					if (info == null) {
						info = new ConnectionInfo(true);
						connectionInfoMap.put(child, info);
					}
					info.targetSet.add(target);
				}
			}
		}
	}

	protected List<IMFElement> getIncomingLinks(IMFElement elem) {
		return Collections.emptyList();
	}

	protected List<IMFElement> getOutgoingLinks(IMFElement elem, boolean deep) {
		return Collections.emptyList();
	}

	/**
	 * The diagrams to draw (sheet kind and element) with the figures of their elements: the
	 * diagram elements of the context, with the figures of the open editor page that shows them
	 * (none when no page shows them).
	 */
	protected void fillEditPartRegMap(Map<Pair<DocSheetKind, IMFElement>, Map<IMFElement, FigureInfo>> editPartRegMap,
			IFile projectFile, IModelDocContext modelDocContext, List<MFGraphEditor> editors) {
		for (IMFElement element : modelDocContext.getDiagramModels()) {
			Map<IMFElement, FigureInfo> figures = new LinkedHashMap<IMFElement, FigureInfo>();
			for (MFGraphEditor editor : editors) {
				if (editor.getGraphEditorInputElement() == element && editor.getGraphicalViewer() != null) {
					for (Object entry : editor.getGraphicalViewer().getEditPartRegistry().entrySet()) {
						Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
						if (e.getKey() instanceof IMFElement && e.getValue() instanceof GraphicalEditPart
								&& e.getKey() != element) {
							figures.put((IMFElement) e.getKey(), createFigureInfo(((GraphicalEditPart) e.getValue()).getFigure()));
						}
					}
				}
			}
			editPartRegMap.put(new Pair<DocSheetKind, IMFElement>(ModelDocSheet.STANDARD_SHEET_KIND, element), figures);
		}
	}

	/** Whether the diagram is a layout page (drawn by {@link #drawLayoutPage}). */
	protected boolean isLayoutPage(IMFElement elem, Map<IMFElement, FigureInfo> reg) {
		return false;
	}

	/** The layout page of the element (none by default). */
	protected IWPage createWPage(IMFElement elem) {
		return null;
	}

	/** Draws a layout page into the clip (nothing by default). */
	protected void drawLayoutPage(IWPage page, Graphics g, Rectangle clip, Map<String, String> id2title,
			Map<String, Set<String>> id2coord, List<String> idFigure, ICenterPointMap centerPointMap,
			IModelDocContext modelDocContext) {
	}

	/** Places a box: moved by delta, then scaled. */
	protected void adjustRectangleFigure(Rectangle r, Point delta, Graphics g, float scaleFactor, IMFElement elem) {
		r.translate(delta);
		r.scale(scaleFactor);
	}

	protected FigureInfo createFigureInfo(IFigure figure) {
		if (figure instanceof PolylineConnection) {
			PolylineConnection connection = (PolylineConnection) figure;
			return new PolylineFigureInfo(figure.getBackgroundColor(), figure.getForegroundColor(), figure.getBounds(),
					connection.getLineStyle(), connection.getPoints(), null);
		}
		return new FigureInfo(figure.getBackgroundColor(), figure.getForegroundColor(), figure.getBounds());
	}

	/** The box a connection to the element attaches to: its own, else the nearest ancestor's. */
	public Rectangle getRefRectangle(IMFElement extElem, IMFElement diagramElem, ICenterPointMap centerPointMap,
			Object rectangleExtraInfo) {
		for (IMFElement e = extElem; e != null; e = e.getParentElement()) {
			Rectangle rect = centerPointMap.getRectangle(e, diagramElem, rectangleExtraInfo);
			if (rect != null) {
				return rect;
			}
		}
		return null;
	}

	/**
	 * Draws the box; answers the room left for the title and whether the title was written
	 * (a filled rectangle with its outline, title not written, by default).
	 */
	protected Pair<Dimension, Boolean> drawRectangleFigure(IMFElement elem, Graphics g, Rectangle r, FigureInfo figureInfo,
			Point delta, float scaleFactor, String title, Object drawingData) {
		g.fillRectangle(r);
		g.drawRectangle(r);
		return new Pair<Dimension, Boolean>(new Dimension(r.width - 6, r.height - 6), Boolean.FALSE);
	}

	/** Draws more in the box, below its title (nothing by default). */
	protected void drawExtraDecoration(IMFElement elem, Graphics g, Rectangle r, int textHeight) {
	}

	// ---- drawing

	/**
	 * Draws the box of an element with its title, and records it: for connections
	 * (centerPointMap) and for the image map (title, coordinates, order).
	 */
	protected final void drawGO(IMFElement elem, Graphics g, Rectangle r, Color fgColor, Color bgColor,
			Map<String, String> id2title, Map<String, Set<String>> id2coord, List<String> idFigure,
			ICenterPointMap centerPointMap, IModelDocContext modelDocContext, String defaultTitle, FigureInfo figureInfo,
			Point delta, float scaleFactor, Object drawingData, IMFElement diagramElem, Object rectangleExtraInfo) {
		String title = modelDocContext.getText(elem);
		if (title == null || title.isEmpty()) {
			title = defaultTitle;
		}
		g.setForegroundColor(fgColor != null ? fgColor
				: figureInfo != null && figureInfo.fgColor != null ? figureInfo.fgColor : ColorConstants.black);
		g.setBackgroundColor(bgColor != null ? bgColor
				: figureInfo != null && figureInfo.bgColor != null ? figureInfo.bgColor : ColorConstants.white);
		Pair<Dimension, Boolean> drawn = drawRectangleFigure(elem, g, r, figureInfo, delta, scaleFactor, title, drawingData);
		int textHeight = 0;
		if (title != null && !Boolean.TRUE.equals(drawn.second)) {
			org.eclipse.swt.graphics.Font font = g.getFont() != null ? g.getFont() : Display.getDefault().getSystemFont();
			String text = fit(title, font, drawn.first != null ? drawn.first.width : r.width - 6);
			g.setForegroundColor(ColorConstants.black);
			g.drawText(text, r.x + 3, r.y + 3);
			textHeight = FigureUtilities.getFontMetrics(font).getHeight() + 3;
		}
		drawExtraDecoration(elem, g, r, textHeight);
		centerPointMap.register(elem, diagramElem, r.getCopy(), rectangleExtraInfo);
		String id = modelDocContext.getIdentifier(elem);
		if (id != null) {
			if (id2title != null) {
				id2title.put(id, title);
			}
			if (id2coord != null) {
				Set<String> coords = id2coord.get(id);
				if (coords == null) {
					coords = new LinkedHashSet<String>();
					id2coord.put(id, coords);
				}
				coords.add(r.x + "," + r.y + "," + r.right() + "," + r.bottom());
			}
			if (idFigure != null) {
				idFigure.add(id);
			}
		}
	}

	private static String fit(String text, org.eclipse.swt.graphics.Font font, int width) {
		if (width <= 0 || FigureUtilities.getTextWidth(text, font) <= width) {
			return text;
		}
		String s = text;
		while (s.length() > 1 && FigureUtilities.getTextWidth(s + "...", font) > width) {
			s = s.substring(0, s.length() - 1);
		}
		return s + "...";
	}

	/**
	 * Draws the diagrams of the context into the folder (each at the path the context gives for
	 * the diagram of its sheet) and fills the maps by diagram id (the path of its image): titles
	 * and coordinates of the boxes by element identifier, identifiers in drawing order.
	 */
	public void createDiagrams(final IFile projectFile, final String tgDirPath, final Map<String, Map<String, String>> id2titleMaps,
			final Map<String, Map<String, Set<String>>> id2coordMaps, final Map<String, List<String>> idFigureMaps,
			final IProgressMonitor monitor, final Set<String> diagramIds, final IModelDocContext modelDocContext,
			final Map<String, String> imgId2fileRelPath, final MFUIPlugin.ImageFormat imageFormat) {
		final Display display = Display.getDefault();
		display.syncExec(() -> {
			Map<Pair<DocSheetKind, IMFElement>, Map<IMFElement, FigureInfo>> regMap = new LinkedHashMap<Pair<DocSheetKind, IMFElement>, Map<IMFElement, FigureInfo>>();
			fillEditPartRegMap(regMap, projectFile, modelDocContext, openEditors(projectFile));
			for (Map.Entry<Pair<DocSheetKind, IMFElement>, Map<IMFElement, FigureInfo>> entry : regMap.entrySet()) {
				if (monitor != null && monitor.isCanceled()) {
					return;
				}
				IMFElement element = entry.getKey().second;
				String sheetId = ModelDoc.getPageId(element, modelDocContext);
				if (diagramIds != null && !diagramIds.contains(sheetId)) {
					continue;
				}
				String relPath = modelDocContext.getDiagramImagePath(element, sheetId, entry.getKey().first);
				Map<String, String> id2title = new LinkedHashMap<String, String>();
				Map<String, Set<String>> id2coord = new LinkedHashMap<String, Set<String>>();
				List<String> idFigure = new ArrayList<String>();
				Image image = isLayoutPage(element, entry.getValue())
						? drawLayout(display, element, id2title, id2coord, idFigure, modelDocContext)
						: drawDiagram(display, element, entry.getValue(), id2title, id2coord, idFigure, modelDocContext);
				if (image == null) {
					continue;
				}
				try {
					File file = new File(tgDirPath, relPath);
					file.getParentFile().mkdirs();
					ImageLoader loader = new ImageLoader();
					loader.data = new ImageData[] { image.getImageData() };
					loader.save(file.getAbsolutePath(), formatOf(relPath, imageFormat));
				} finally {
					image.dispose();
				}
				imgId2fileRelPath.put(relPath, relPath);
				id2titleMaps.put(relPath, id2title);
				id2coordMaps.put(relPath, id2coord);
				idFigureMaps.put(relPath, idFigure);
			}
		});
	}

	private static int formatOf(String path, MFUIPlugin.ImageFormat imageFormat) {
		String lower = path.toLowerCase();
		for (MFUIPlugin.ImageFormat format : MFUIPlugin.ImageFormat.values()) {
			if (lower.endsWith("." + format.extension)) {
				return format.swtFormat;
			}
		}
		return imageFormat != null ? imageFormat.swtFormat : SWT.IMAGE_PNG;
	}

	/** The pages of the open editors of the model file. */
	private static List<MFGraphEditor> openEditors(IFile projectFile) {
		List<MFGraphEditor> editors = new ArrayList<MFGraphEditor>();
		if (!PlatformUI.isWorkbenchRunning()) {
			return editors;
		}
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference reference : page.getEditorReferences()) {
					Object part = reference.getPart(false);
					if (part instanceof MFMultiEditor && projectFile != null
							&& projectFile.equals(((MFMultiEditor) part).getModelFile())) {
						editors.addAll(((MFMultiEditor) part).getGraphEditorList());
					}
				}
			}
		}
		return editors;
	}

	private int maxWidth(IModelDocContext modelDocContext) {
		int width = modelDocContext instanceof AbstractModelDocContext
				&& ((AbstractModelDocContext) modelDocContext).getGenerationSettings() != null
						? ((AbstractModelDocContext) modelDocContext).getGenerationSettings().getMaxDiagramWidth() : 0;
		return width > 0 ? width : 1000;
	}

	private Image drawLayout(Display display, IMFElement element, Map<String, String> id2title, Map<String, Set<String>> id2coord,
			List<String> idFigure, IModelDocContext modelDocContext) {
		IWPage page = createWPage(element);
		if (page == null) {
			return null;
		}
		int width = maxWidth(modelDocContext);
		int height = width * 3 / 4;
		Image image = new Image(display, width, height);
		GC gc = new GC(image);
		SWTGraphics g = new SWTGraphics(gc);
		try {
			g.setBackgroundColor(ColorConstants.white);
			g.fillRectangle(0, 0, width, height);
			drawLayoutPage(page, g, new Rectangle(0, 0, width - 1, height - 1), id2title, id2coord, idFigure,
					createCenterPointMap(), modelDocContext);
		} finally {
			g.dispose();
			gc.dispose();
		}
		return image;
	}

	private Image drawDiagram(Display display, IMFElement element, Map<IMFElement, FigureInfo> figures,
			Map<String, String> id2title, Map<String, Set<String>> id2coord, List<String> idFigure,
			IModelDocContext modelDocContext) {
		List<IMFElement> children = getDiagramChildren(element, element, true, modelDocContext);
		Map<IMFElement, FigureInfo> infos = figures != null ? figures : Collections.<IMFElement, FigureInfo> emptyMap();
		Map<IMFElement, Rectangle> boxes = new LinkedHashMap<IMFElement, Rectangle>();
		int column = 0;
		for (IMFElement child : children) {
			FigureInfo info = infos.get(child);
			Rectangle r = info != null && info.bounds != null && !(info instanceof PolylineFigureInfo) ? info.bounds.getCopy() : null;
			if (r == null) {
				try {
					r = new Rectangle((int) Float.parseFloat(child.valueOf("@gr:x")), (int) Float.parseFloat(child.valueOf("@gr:y")),
							DEFAULT_SIZE.width, DEFAULT_SIZE.height);
				} catch (NumberFormatException e) {
					// no place of its own: in a row below the others
					r = new Rectangle(column++ * (DEFAULT_SIZE.width + MARGIN), -1, DEFAULT_SIZE.width, DEFAULT_SIZE.height);
				}
			}
			boxes.put(child, r);
		}
		Rectangle extent = null;
		for (Rectangle r : boxes.values()) {
			if (r.y >= 0) {
				extent = extent == null ? r.getCopy() : extent.union(r);
			}
		}
		int rowY = extent == null ? 0 : extent.bottom() + MARGIN;
		for (Rectangle r : boxes.values()) {
			if (r.y < 0) {
				r.y = rowY;
				extent = extent == null ? r.getCopy() : extent.union(r);
			}
		}
		// the links of the diagram are drawn when the sheet provider of its element shows them
		Object handler = element.getClipboardHandler();
		boolean links = !(handler instanceof ModelDocSheetProvider) || ((ModelDocSheetProvider) handler).showLinksInDiagram(element);
		List<IMFElement> externals = new ArrayList<IMFElement>();
		for (IMFElement child : links ? children : Collections.<IMFElement> emptyList()) {
			for (IMFElement link : getIncomingLinks(child)) {
				IMFElement owner = getOwnerMainModel(link.getParentElement(), modelDocContext);
				if (owner != null && !boxes.containsKey(owner) && !externals.contains(owner)) {
					externals.add(owner);
				}
			}
		}
		if (extent == null && externals.isEmpty()) {
			return null;
		}
		if (extent == null) {
			extent = new Rectangle(0, 0, 1, 1);
		}
		Rectangle ext = getExternalExtraRect();
		int externalsY = extent.bottom() + MARGIN;
		for (int i = 0; i < externals.size(); i++) {
			Rectangle r = new Rectangle(extent.x + ext.x + i * (ext.width + MARGIN), externalsY + ext.y, ext.width, ext.height);
			boxes.put(externals.get(i), r);
			extent.union(r);
		}
		float scale = Math.min(1f, (float) (maxWidth(modelDocContext) - 2 * MARGIN) / Math.max(1, extent.width)) * getExtraScaleFactor();
		Point delta = new Point(MARGIN - extent.x, MARGIN - extent.y);
		int width = Math.max(1, (int) ((extent.width + 2 * MARGIN) * scale) + 1);
		int height = Math.max(1, (int) ((extent.height + 2 * MARGIN) * scale) + 1);
		Image image = new Image(display, width, height);
		GC gc = new GC(image);
		SWTGraphics g = new SWTGraphics(gc);
		try {
			g.setBackgroundColor(ColorConstants.white);
			g.fillRectangle(0, 0, width, height);
			ICenterPointMap centerPointMap = createCenterPointMap();
			for (Map.Entry<IMFElement, Rectangle> box : boxes.entrySet()) {
				Rectangle r = box.getValue().getCopy();
				adjustRectangleFigure(r, delta, g, scale, box.getKey());
				boolean external = externals.contains(box.getKey());
				drawGO(box.getKey(), g, r, null, external ? ColorConstants.lightGray : null, id2title, id2coord, idFigure,
						centerPointMap, modelDocContext, box.getKey().getQualifiedName(), infos.get(box.getKey()), delta, scale,
						null, element, null);
			}
			for (Map.Entry<IMFElement, FigureInfo> info : infos.entrySet()) {
				if (links && info.getValue() instanceof PolylineFigureInfo) {
					((PolylineFigureInfo) info.getValue()).draw(g, info.getKey(), delta, scale);
				}
			}
			Map<IMFElement, ConnectionInfo> connections = new LinkedHashMap<IMFElement, ConnectionInfo>();
			if (links) {
				fillVirtualConnectionMap(element, connections, modelDocContext);
			}
			g.setForegroundColor(ColorConstants.gray);
			g.setBackgroundColor(ColorConstants.gray);
			for (Map.Entry<IMFElement, ConnectionInfo> connection : connections.entrySet()) {
				Rectangle from = getRefRectangle(connection.getKey(), element, centerPointMap, null);
				for (IMFElement target : connection.getValue().targetSet) {
					Rectangle to = getRefRectangle(target, element, centerPointMap, null);
					if (from != null && to != null && from != to) {
						drawConnection(g, from, to, connection.getValue().drawArrow);
					}
				}
			}
			for (IMFElement external : externals) {
				Rectangle from = centerPointMap.getRectangle(external, element, null);
				for (IMFElement child : children) {
					for (IMFElement link : getIncomingLinks(child)) {
						if (getOwnerMainModel(link.getParentElement(), modelDocContext) == external) {
							Rectangle to = getRefRectangle(child, element, centerPointMap, null);
							if (from != null && to != null) {
								drawConnection(g, from, to, true);
							}
						}
					}
				}
			}
		} finally {
			g.dispose();
			gc.dispose();
		}
		return image;
	}

	/** A line between the boxes' borders, from centre to centre, with an arrow head at the target when asked. */
	private static void drawConnection(Graphics g, Rectangle from, Rectangle to, boolean arrow) {
		Point start = border(from, to.getCenter());
		Point end = border(to, from.getCenter());
		g.drawLine(start, end);
		if (arrow) {
			double angle = Math.atan2(end.y - start.y, end.x - start.x);
			PointList head = new PointList();
			head.addPoint(end);
			head.addPoint(new Point(end.x - (int) (8 * Math.cos(angle - 0.4)), end.y - (int) (8 * Math.sin(angle - 0.4))));
			head.addPoint(new Point(end.x - (int) (8 * Math.cos(angle + 0.4)), end.y - (int) (8 * Math.sin(angle + 0.4))));
			g.fillPolygon(head);
		}
	}

	/** Where the line from the box's centre towards the point leaves the box. */
	private static Point border(Rectangle box, Point towards) {
		Point c = box.getCenter();
		double dx = towards.x - c.x;
		double dy = towards.y - c.y;
		if (dx == 0 && dy == 0) {
			return c;
		}
		double sx = dx == 0 ? Double.MAX_VALUE : (box.width / 2.0) / Math.abs(dx);
		double sy = dy == 0 ? Double.MAX_VALUE : (box.height / 2.0) / Math.abs(dy);
		double s = Math.min(sx, sy);
		return new Point(c.x + (int) (dx * s), c.y + (int) (dy * s));
	}
}
