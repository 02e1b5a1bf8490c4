/*
 * Produces model documentation diagrams for web projects by filling in the hooks of
 * AbstractModelDocDiagramCreator. It picks diagram children and owner models, and adds virtual
 * connections between the children of a domain model or package, taken from the project's
 * associations and generalizations. Incoming and outgoing links come from Flows, and master
 * containers and top-level pages are registered for a separate layout sheet. Layout pages are
 * drawn by walking the WebMLDocGridHelper element tree from the page through its children, then
 * grids, cells and their children, splitting each clip rectangle by weight. The entityRels cache
 * is filled on the first domain model or package call and then shared by later calls, and
 * rectangles drawn for elements are looked up through a WebMLCenterPointMap.
 */
package com.cyderex.ide.ui.jobs.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocDiagramCreator;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.modeldoc.sheets.LayoutDocSheet;
import com.cyderex.ide.core.operations.AbstractContainerClipboardHandler;
import com.cyderex.ide.core.operations.PackageClipboardHandler;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.grid.std.editparts.AbstractLayoutElementEditPart;
import com.cyderex.ide.ui.grid.std.editparts.CellEditPart;
import com.cyderex.ide.ui.grid.std.editparts.CustomLocationEditPart;
import com.cyderex.ide.ui.grid.std.editparts.GridEditPart;
import com.cyderex.ide.ui.grid.std.editparts.LayoutSubPageEditPart;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.ComponentsImages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class WebMLModelDocDiagramCreator extends AbstractModelDocDiagramCreator {

  /**
   * Vertical offset that leaves room for a container's title below its top edge; it is also added
   * to the width computed for domain class boxes.
   */
  private static final int CELL_HEADER_SPACING = 6;

  /**
   * Inset in pixels applied to each side when a rectangle is shrunk, so nested layout boxes do not
   * touch their parent's border.
   */
  private static final int CELL_SPACING = 4;

  /**
   * Each entry is a (source class, target class) pair with a flag: TRUE for a generalization,
   * which is drawn with an arrow, and FALSE for an association. It is computed lazily from the
   * root project's domain model and is never reset in this class, so later diagrams from the same
   * instance reuse the first result.
   */
  private List<UnmodifiablePair<UnmodifiablePair<IDomainClass, IDomainClass>, Boolean>> entityRels;

  @Override
  protected final float getExtraScaleFactor() {
    try {
      // Fixed at 80, so the method returns 80 / 100 = 0.8; the 0.1 fallback is returned only if
      // something in the block throws, for example if Assert.isTrue fails.
      float percentage = 80f;

      Assert.isTrue(percentage >= 0f);

      return percentage / 100f;
    }
    catch (Throwable e) {
      return 0.1f;
    }
  }

  @Override
  protected Rectangle getExternalExtraRect() {
    return new Rectangle(15, 15, 120, 40);
  }

  @Override
  protected AbstractModelDocDiagramCreator.ICenterPointMap createCenterPointMap() {
    // A new map is returned on each call, so rectangles registered while drawing one diagram are
    // kept apart from those of another map instance.
    return new WebMLCenterPointMap();
  }

  @Override
  protected final List<IMFElement> getDiagramChildren(IMFElement element,
                                                      IMFElement diagramElement,
                                                      boolean first,
                                                      IModelDocContext modelDocContext) {
    // The context's children are copied into a new list so that adding the element below does not
    // change the list held by the context.
    List<IMFElement> children = new ArrayList<>(modelDocContext.getDiagramChildren(diagramElement, element));

    // The parameter is already typed IMFElement, so this test only filters out null.
    if (element instanceof IMFElement) {
      IMFClipboardHandler clipboardHandler = element.getClipboardHandler();

      // On the first pass, and only when the diagram is drawn for the element itself and that
      // element has a container clipboard handler, the element is added to its own children so it
      // appears in its own diagram.
      if (first && (diagramElement == element) && (clipboardHandler instanceof AbstractContainerClipboardHandler)) {
        children.add(element);
      }
    }

    return children;
  }

  @Override
  protected final IMFElement getOwnerMainModel(IMFElement elem, IModelDocContext modelDocContext) {
    IMFElement ownerMainModel = modelDocContext.getOwnerMainModel(elem);

    // A plugin component whose owner main model is a site view, service view or module view is
    // reported to the base class as having no owner main model.
    if ((elem instanceof IPluginComponent) && ((ownerMainModel instanceof ISiteView) || (ownerMainModel instanceof IServiceView) || (ownerMainModel instanceof IModuleView))) {
      ownerMainModel = null;
    }

    return ownerMainModel;
  }

  @Override
  protected final void fillVirtualConnectionMap(IMFElement elem,
                                                Map<IMFElement, AbstractModelDocDiagramCreator.ConnectionInfo> connectionInfoMap,
                                                IModelDocContext modelDocContext) {
    // The base class adds its connections first; the rest of this method only adds entity
    // relationship connections, and only when the diagram element is a domain model or a package.
    super.fillVirtualConnectionMap(elem, connectionInfoMap, modelDocContext);

    if (!(elem instanceof IDomainModel) && !(elem instanceof IPackage)) {
      return;
    }

    {
        // Selects the child elements whose id attribute is non-empty; only these can be endpoints
        // of the virtual connections.
        final List<IMFElement> children = elem.selectElements("*[string(@id) != '']");

        if (entityRels == null) {
          // Assumes the root element is an IWebProject; any other root would throw
          // ClassCastException here.
          entityRels = computeEntitiesPairs((IWebProject) elem.getRootElement());
        }

        for (UnmodifiablePair<UnmodifiablePair<IDomainClass, IDomainClass>, Boolean> pair : entityRels) {
          UnmodifiablePair<IDomainClass, IDomainClass> entities = pair.first;
          // The arrow flag follows the pair's kind: generalizations yield true, associations
          // false.
          boolean drawArrow = Boolean.TRUE.equals(pair.second);

          // The loop below climbs from the source class through its parents until it reaches an
          // element in children. Example: class A sits in package P, and P is a child of the
          // diagram, so srcMainModel becomes P. If no ancestor is in children it ends at null.
          // When ENABLE_STANDALONE is false the condition fails at once, so srcMainModel stays the
          // class itself.
          IMFElement srcMainModel;

          // climb up to the nearest ancestor that is one of the diagram children
          for (srcMainModel = (IMFElement) (entities.first); PackageClipboardHandler.ENABLE_STANDALONE && (srcMainModel != null) && !children.contains(srcMainModel); srcMainModel = srcMainModel.getParentElement())
          {
            ;
          }

          // Same climb for the target class, so both ends of the relationship are mapped to the
          // diagram child that contains them.
          IMFElement tgxMainModel;

          for (tgxMainModel = (IMFElement) (entities.second); PackageClipboardHandler.ENABLE_STANDALONE && (tgxMainModel != null) && !children.contains(tgxMainModel); tgxMainModel = tgxMainModel.getParentElement())
          {
            ;
          }

          // The pair is skipped if either end has no containing child, or if both ends map to the
          // same child; two classes in one package therefore make no self-connection on that
          // package.
          if ((srcMainModel != null) && (tgxMainModel != null) && (srcMainModel != tgxMainModel)) {
            // There is one ConnectionInfo per source child, and its arrow flag comes from the
            // first pair that created it; later pairs for the same source only add targets and do
            // not change the flag.
            AbstractModelDocDiagramCreator.ConnectionInfo connectionInfo = connectionInfoMap.get(srcMainModel);

            if (connectionInfo == null) {
              connectionInfo = new ConnectionInfo(drawArrow);
              connectionInfoMap.put(srcMainModel, connectionInfo);
            }

            // Each target is recorded once per source, however many relationships link the same
            // two children.
            if (!connectionInfo.targetSet.contains(tgxMainModel)) {
              connectionInfo.targetSet.add(tgxMainModel);
            }
          }
        }
      }
  }

  /**
   * Builds the list in a fixed order: every association first, with FALSE and its source and
   * target classes, then every generalization, with TRUE and the subclass and its superclass. Both
   * sets are read from the project's domain model by qualified element name.
   */
  private final static List<UnmodifiablePair<UnmodifiablePair<IDomainClass, IDomainClass>, Boolean>> computeEntitiesPairs(IWebProject webProject) {
    IDomainModel dataModel = webProject.getDomainModel();
    List<UnmodifiablePair<UnmodifiablePair<IDomainClass, IDomainClass>, Boolean>> entityRels = new ArrayList<>();

    {
      final Set<IAssociation> entityRelationships = dataModel.getElementsByQualifiedName("Association");

      for (IAssociation rel : entityRelationships) {
        IDomainClass srcEntity = rel.getSourceDomainClass();
        IDomainClass tgxEntity = rel.getTargetDomainClass();

        entityRels.add(new UnmodifiablePair<>(new UnmodifiablePair<>(srcEntity, tgxEntity),
                                              Boolean.FALSE));
      }
    }

    {
      final Set<IMFElement> generalizations = dataModel.getElementsByQualifiedName("Generalization");

      for (IMFElement child : generalizations) {
        IGeneralization generalization = (IGeneralization) child;
        // A generalization element is nested inside its subclass, so its parent element is taken
        // as the subclass; a parent of any other type would fail this cast.
        IDomainClass srcEntity = (IDomainClass) generalization.getParentElement();
        IDomainClass tgxEntity = generalization.getSuperDomainClass();

        entityRels.add(new UnmodifiablePair<>(new UnmodifiablePair<>(srcEntity, tgxEntity),
                                              Boolean.TRUE));
      }
    }

    return entityRels;
  }

  @Override
  protected final List<IMFElement> getIncomingLinks(IMFElement elem) {
    List<IMFElement> incomingFlows = new ArrayList<>();

    // Only flows physically attached to the element are counted as incoming links.
    incomingFlows.addAll(Flows.getIncomingFlowsPhysically(elem));

    return incomingFlows;
  }

  @Override
  protected final List<IMFElement> getOutgoingLinks(IMFElement elem, boolean deep) {
    List<IMFElement> outgoingLinks = new ArrayList<IMFElement>();

    // With deep set, flows leaving nested elements are gathered through
    // Flows.getOutgoingFlowsDeeply; otherwise only flows physically attached to the element are
    // used.
    if (deep) {
      outgoingLinks.addAll(Flows.getOutgoingFlowsDeeply(elem));
    }
    else {
      outgoingLinks.addAll(Flows.getOutgoingFlowsPhysically(elem));
    }

    return outgoingLinks;
  }

  @Override
  protected final void fillEditPartRegMap(Map<Pair<DocSheetKind, IMFElement>, Map<IMFElement, AbstractModelDocDiagramCreator.FigureInfo>> editPartRegMap,
                                          IFile projectFile,
                                          IModelDocContext modelDocContext,
                                          List<MFGraphEditor> editors) {
    // After the base registrations, a layout sheet key is added for each master container and each
    // top-level page, unless page layout generation is switched off.
    super.fillEditPartRegMap(editPartRegMap, projectFile, modelDocContext, editors);

    if (!ModelDocSheet.DISABLE_PAGE_LAYOUT_GENERATION) {
      for (IMFElement element : modelDocContext.getDiagramModels()) {
        if ((element instanceof IMasterContainer) || ((element instanceof IPage) && ((IPage) element).isTopLevel())) {
          // The figure map is stored as null on purpose: isLayoutPage treats a null registration
          // as the sign of a layout page.
          editPartRegMap.put(new Pair<>(LayoutDocSheet.SHEET_KIND, element), (Map<IMFElement, AbstractModelDocDiagramCreator.FigureInfo>) null);
        }
      }
    }
  }

  @Override
  protected boolean isLayoutPage(IMFElement elem, Map<IMFElement, AbstractModelDocDiagramCreator.FigureInfo> reg) {
    // The type test must match the one in fillEditPartRegMap. An element that is registered there
    // with a null map but fails this test would not be treated as a layout page.
    if ((reg == null) && ((elem instanceof IMasterContainer) || ((elem instanceof IPage) && ((IPage) elem).isTopLevel()))) {
      return true;
    }

    return false;
  }

  protected AbstractModelDocDiagramCreator.IWPage createWPage(IMFElement elem) {
    // The returned object is a WebMLDocGridHelper element; drawLayoutPage later casts it back to
    // WGElement, so both casts rely on this factory.
    return (AbstractModelDocDiagramCreator.IWPage) WebMLDocGridHelper.createWGElement((IWebMLElement) elem);
  }

  @Override
  protected void adjustRectangleFigure(Rectangle r, Point delta, Graphics g, float scaleFactor, IMFElement elem) {
    // Domain class boxes get a fixed height of 35 before scaling, so with the 0.8 extra factor
    // alone they would end up 28 pixels high.
    if (elem instanceof IDomainClass) {
      r.height = 35;
    }

    r.translate(delta);
    r.scale(scaleFactor);

    if (elem instanceof IDomainClass) {
      // The width is recomputed after scaling from the class name with a 12-point font. For
      // example, a 10-character name with an average char width of 7 gives 10 * 1.5 * 7 + 6 = 111.
      // The font stays set on g after the method returns.
      g.setFont(FontManager.getFont(12));

      int  titleChars = elem.valueOf("@name").length();
      r.width = (int) (titleChars * 1.5 * g.getFontMetrics().getAverageCharWidth() + CELL_HEADER_SPACING);
    }

  }

  @Override
  protected FigureInfo createFigureInfo(IFigure figure) {
    // Connection figures keep their line style, points and target arrow points (null when there is
    // no arrow) so the polyline can be redrawn; all other figures keep only their colors and
    // bounds.
    if (figure instanceof AbstractPolylineConnectionFigure) {
      AbstractPolylineConnectionFigure polylineConnectionFigure = (AbstractPolylineConnectionFigure) figure;
      PolygonDecoration polygonDecoration = polylineConnectionFigure.getTargetArrow();

      return new WebMLPolylineFigureInfo(figure.getBackgroundColor(),
                                         figure.getForegroundColor(),
                                         figure.getBounds(),
                                         polylineConnectionFigure.getLineStyle(),
                                         polylineConnectionFigure.getPoints(),
                                         (polygonDecoration != null) ? polygonDecoration.getPoints() : null);
    }

    return new AbstractModelDocDiagramCreator.FigureInfo(figure.getBackgroundColor(),
                                    figure.getForegroundColor(),
                                    figure.getBounds());
  }

  protected final void drawLayoutPage(final AbstractModelDocDiagramCreator.IWPage page,
                                      Graphics g,
                                      Rectangle clip,
                                      Map<String, String> id2title,
                                      Map<String, Set<String>> id2coord,
                                      final List<String> idFigure,
                                      final AbstractModelDocDiagramCreator.ICenterPointMap centerPointMap,
                                      IModelDocContext modelDocContext) {
    // Pages are handled like any container; because the element is a WPage, drawLayoutChildren
    // insets the clip only vertically, by CELL_SPACING.
    drawLayoutChildren((WebMLDocGridHelper.WGElement) page, g, clip, id2title, id2coord, idFigure, centerPointMap, modelDocContext);
  }

  private final Rectangle drawLayoutGrid(final WebMLDocGridHelper.WGrid grid,
                                         Graphics g,
                                         Rectangle clip,
                                         Map<String, String> id2title,
                                         Map<String, Set<String>> id2coord,
                                         final List<String> idFigure,
                                         final AbstractModelDocDiagramCreator.ICenterPointMap centerPointMap,
                                         IModelDocContext modelDocContext) {
    final AbstractModelDocDiagramCreator.Weight weight = grid.getWeight();

    // A grid with no weight, or with a weight that is zero or negative in either direction, draws
    // nothing and returns an empty rectangle, so the caller moves its cursor down by 0. This test
    // also prevents a division by zero below.
    if ((weight == null) || (weight.width <= 0f) || (weight.height <= 0f)) {
      return new Rectangle();
    }

    // Draw2d shrink(h, v) moves the origin by (h, v) and reduces the size by (2h, 2v). For a clip
    // of (0,0,200,100), gridRect becomes (4,4,192,92), the content becomes (8,14,184,72), and y
    // then moves to 20 to leave room for the header.
    final Rectangle   gridRect         = new Rectangle(clip).shrink(CELL_SPACING, CELL_SPACING);
    final Rectangle   gridContentRect  = new Rectangle(gridRect).shrink(CELL_SPACING, 10);
    gridContentRect.y += CELL_HEADER_SPACING;

    // Pixels per weight unit. For example, a content width of 184 and a grid weight width of 4
    // give 46 pixels per unit.
    final float       scaleFactorX     = gridContentRect.width  / weight.width;
    final float       scaleFactorY     = gridContentRect.height / weight.height;

    // Multiplying back gives roughly the content size again, truncated to int.
    gridContentRect.width  = (int) (weight.width  * scaleFactorX);
    gridContentRect.height = (int) (weight.height * scaleFactorY);

    drawLayoutGO(grid.element, g, gridRect, GridEditPart.FG_COLOR, GridEditPart.BG_COLOR, id2title, id2coord, idFigure, centerPointMap, modelDocContext, modelDocContext.getText(grid.element));

    final WebMLDocGridHelper.WCell[][] matrix = grid.matrix;
    final int         colCount       = grid.colCount;
    final int         rowCount       = grid.rowCount;
    // Each master cell stores the same Dimension instance in every slot it spans, so the row and
    // column equalization below updates all of that cell's slots at once.
    final Dimension[][] dimensions  = new Dimension[rowCount][colCount];

    for (int r = 0; r < rowCount; ++r) {
      for (int c = 0; c < colCount; ++c) {
        final WebMLDocGridHelper.WCell cell = matrix[r][c];

        if ((cell != null) && (cell.isMasterCell())) {
          final Weight        cellWeight = cell.getWeight();
          final Dimension dim        = new Dimension((int) (cellWeight.width * scaleFactorX), (int) (cellWeight.height * scaleFactorY));

          for (int rr = 0; rr < cell.vSpan; ++rr) {
            for (int cc = 0; cc < cell.hSpan; ++cc) {
              dimensions[r+rr][c+cc] = dim;
            }
          }
        }
      }
    }

    // Every slot in a row takes the height of the row's tallest slot. Every slot must have been
    // filled by some master cell's span; an empty slot would throw NullPointerException here.
    for (int r = 0; r < rowCount; ++r) {
      int size = 0;

      for (int c = 0; c < colCount; ++c) {
        Dimension dim = dimensions[r][c];
        size = Math.max(size, dim.height);
      }

      for (int c = 0; c < colCount; ++c) {
        Dimension dim = dimensions[r][c];
        dim.height = size;
      }
    }

    // In the same way, every slot in a column takes the width of the column's widest slot.
    for (int c = 0; c < colCount; ++c) {
      int size = 0;

      for (int r = 0; r < rowCount; ++r) {
        Dimension dim = dimensions[r][c];
        size = Math.max(size, dim.width);
      }

      for (int r = 0; r < rowCount; ++r) {
        Dimension dim = dimensions[r][c];
        dim.width = size;
      }
    }

    // The cursor moves left to right through each row, starting again at the content's left edge
    // for each row, and moves down by the row height after the last column.
    final Point startingCellPoint = new Point(gridContentRect.x, gridContentRect.y);

    for (int r = 0; r < rowCount; ++r) {
      startingCellPoint.x = gridContentRect.x;

      for (int c = 0; c < colCount; ++c) {
        WebMLDocGridHelper.WCell cell = grid.matrix[r][c];
        Dimension baseCellDim = dimensions[r][c];
        Dimension cellDim     = new Dimension(baseCellDim);

        // Only master cells are drawn, with their clip set to the slot size times the span: a
        // 50x30 slot with hSpan 2 gives a 100x30 clip. Slots covered by a span are not drawn but
        // still move the cursor.
        if (cell.isMasterCell()) {
          cellDim.width  *= cell.hSpan;
          cellDim.height *= cell.vSpan;

          final Rectangle cellClip = new Rectangle(startingCellPoint, cellDim);

          drawLayoutCell(cell, g, cellClip, id2title, id2coord, idFigure, centerPointMap, modelDocContext);
        }

        startingCellPoint.x += baseCellDim.width;
        
        if (c == colCount -1) {
          startingCellPoint.y += baseCellDim.height;
        }
      }
    }

    // Returns the grid box, that is the clip less CELL_SPACING on each side, and the caller
    // advances its y by this height. For a 100-pixel-high clip that is 92.
    return new Rectangle(gridRect);
  }

  private final void drawLayoutCell(final WebMLDocGridHelper.WCell cell,
                                    Graphics g,
                                    Rectangle clip,
                                    Map<String, String> id2title,
                                    Map<String, Set<String>> id2coord,
                                    final List<String> idFigure,
                                    final AbstractModelDocDiagramCreator.ICenterPointMap centerPointMap,
                                    IModelDocContext modelDocContext) {
    // Null cells, and slots that only belong to another cell's span, are ignored.
    if ((cell == null) || (cell.isMasterCell() == false)) {
      return;
    }

    IWebMLElement elem = cell.element;
    Rectangle     rect = new Rectangle(clip).shrink(CELL_SPACING, CELL_SPACING);

    drawLayoutGO(elem, g, rect, CellEditPart.FG_COLOR, CellEditPart.BG_COLOR, id2title, id2coord, idFigure, centerPointMap, modelDocContext, modelDocContext.getText(elem));

    // The box is drawn inset by 4. The area for the children then starts 6 below the clip's top
    // and is narrowed by 4 on each side, while its height is kept from the inset box.
    rect.y = clip.y + CELL_HEADER_SPACING;
    rect.shrink(CELL_SPACING, 0);

    drawLayoutChildren(cell, g, rect, id2title, id2coord, idFigure, centerPointMap, modelDocContext);
  }

  private final Rectangle drawLayoutCustomLocation(final WebMLDocGridHelper.WCustomLocation customLocation,
                                                   Graphics g,
                                                   Rectangle clip,
                                                   Map<String, String> id2title,
                                                   Map<String, Set<String>> id2coord,
                                                   final List<String> idFigure,
                                                   final AbstractModelDocDiagramCreator.ICenterPointMap centerPointMap,
                                                   IModelDocContext modelDocContext) {
    IWebMLElement elem = customLocation.element;
    Rectangle     rect = new Rectangle(clip).shrink(CELL_SPACING, CELL_SPACING);

    // Custom locations draw their box and their children in the same inset rectangle, and return
    // the full clip so the caller advances by the whole height.
    drawLayoutGO(elem, g, rect, CustomLocationEditPart.FG_COLOR, CustomLocationEditPart.BG_COLOR, id2title, id2coord, idFigure, centerPointMap, modelDocContext, modelDocContext.getText(elem));

    drawLayoutChildren(customLocation, g, rect, id2title, id2coord, idFigure, centerPointMap, modelDocContext);

    return new Rectangle(clip);
  }

  private final Rectangle drawLayoutSubPage(final WebMLDocGridHelper.WSubPage subPage,
                                            Graphics g,
                                            Rectangle clip,
                                            Map<String, String> id2title,
                                            Map<String, Set<String>> id2coord,
                                            final List<String> idFigure,
                                            final AbstractModelDocDiagramCreator.ICenterPointMap centerPointMap,
                                            IModelDocContext modelDocContext) {

    IWebMLElement elem = subPage.element;
    // Subpages are inset only vertically, so they keep the full width of their slot.
    Rectangle     rect = new Rectangle(clip).shrink(0, CELL_SPACING);

    drawLayoutGO(elem, g, rect, LayoutSubPageEditPart.FG_COLOR, LayoutSubPageEditPart.BG_COLOR, id2title, id2coord, idFigure, centerPointMap, modelDocContext, modelDocContext.getText(elem));

    drawLayoutChildren(subPage, g, rect, id2title, id2coord, idFigure, centerPointMap, modelDocContext);

    return new Rectangle(clip);
  }

  private final Rectangle drawLayoutNode(final WebMLDocGridHelper.WNode node,
                                         Graphics g,
                                         Rectangle freeClip,
                                         Map<String, String> id2title,
                                         Map<String, Set<String>> id2coord,
                                         final List<String> idFigure,
                                         final AbstractModelDocDiagramCreator.ICenterPointMap centerPointMap,
                                         IModelDocContext modelDocContext) {
    // Nodes are leaves: only their box is drawn, inset by CELL_SPACING, and the full clip is
    // returned.
    Rectangle nodeRect = new Rectangle(freeClip).shrink(CELL_SPACING, CELL_SPACING);

    drawLayoutGO(node.element, g, nodeRect, AbstractLayoutElementEditPart.FG_COLOR, AbstractLayoutElementEditPart.BG_COLOR, id2title, id2coord, idFigure, centerPointMap, modelDocContext, modelDocContext.getText(node.element));

    return new Rectangle(freeClip);
  }

  private final void drawLayoutChildren(final WebMLDocGridHelper.WGElement wgElement,
                                        Graphics g,
                                        Rectangle clip,
                                        Map<String, String> id2title,
                                        Map<String, Set<String>> id2coord,
                                        final List<String> idFigure,
                                        final AbstractModelDocDiagramCreator.ICenterPointMap centerPointMap,
                                        IModelDocContext modelDocContext) {
    final List<WebMLDocGridHelper.WGElement> children = (wgElement != null) ? wgElement.getChildren() : null;

    // A missing or empty child list leaves the container's area empty.
    if ((children == null) || children.isEmpty()) {
      return;
    }

    final AbstractModelDocDiagramCreator.Weight containerWeight = wgElement.getWeight();

    // An invalid container weight stops here, which prevents division by zero in the share
    // computation below.
    if ((containerWeight == null) || (containerWeight.width <= 0f) || (containerWeight.height <= 0f)) {
      return;
    }

    Rectangle freeClip = new Rectangle(clip);

    // Non-page containers lose 10 pixels at top and bottom and are then moved down by 6 to leave
    // room for their title; pages only lose CELL_SPACING at top and bottom.
    if (! (wgElement instanceof WebMLDocGridHelper.WPage)) {
      freeClip.shrink(0, 10);
      freeClip.y += CELL_HEADER_SPACING;
    }
    else {
      freeClip.shrink(0, CELL_SPACING);
    }

    // Set once a grid or custom location has been drawn, so that every later custom location gets
    // an extra vertical gap.
    boolean       customLocationSpacingFlag = false;

    // Children are stacked top to bottom, all starting at freeClip.x, and each returned height
    // moves freeClip.y down. A child of any other type is skipped without moving the cursor.
    for (WebMLDocGridHelper.WGElement child : children) {
      Weight        weight    = child.getWeight();
      Rectangle     localClip = new Rectangle(freeClip);

      // Each child gets the share of the free area given by its weight ratio. For example, a free
      // area of 300x200, a container weight of 3x4 and a child weight of 3x1 give the child
      // 300x50.
      localClip.width  = (int) (freeClip.width  * (weight.width  / containerWeight.width));
      localClip.height = (int) (freeClip.height * (weight.height / containerWeight.height));

      if (child instanceof WebMLDocGridHelper.WGrid) {
        final Rectangle childClip = drawLayoutGrid((WebMLDocGridHelper.WGrid) child, g, localClip, id2title, id2coord, idFigure, centerPointMap, modelDocContext);

        freeClip.y += childClip.height;
        customLocationSpacingFlag = true;
      }
      else if (child instanceof WebMLDocGridHelper.WNode) {
        final Rectangle childClip = drawLayoutNode((WebMLDocGridHelper.WNode) child, g, localClip, id2title, id2coord, idFigure, centerPointMap, modelDocContext);

        freeClip.y += childClip.height;
      }
      else if (child instanceof WebMLDocGridHelper.WSubPage) {
        final Rectangle childClip = drawLayoutSubPage((WebMLDocGridHelper.WSubPage) child, g, localClip, id2title, id2coord, idFigure, centerPointMap, modelDocContext);

        freeClip.y += childClip.height;
      }
      else if (child instanceof WebMLDocGridHelper.WCustomLocation) {
        if (customLocationSpacingFlag) {
          // shrink(0, 8) moves the top down 8 and removes 16 from the height, and the next line
          // adds 4 more. A 50-pixel clip at y 0 therefore becomes 34 pixels high at y 12.
          localClip.shrink(0, CELL_SPACING * 2);
          localClip.y += CELL_SPACING;
        }

        customLocationSpacingFlag = true;

        final Rectangle childClip = drawLayoutCustomLocation((WebMLDocGridHelper.WCustomLocation) child, g, localClip, id2title, id2coord, idFigure, centerPointMap, modelDocContext);

        freeClip.y += childClip.height;
      }
    }
  }

  private final void drawLayoutGO(IMFElement                                          elem,
                                  Graphics                                            g,
                                  Rectangle                                           r,
                                  Color                                               fgColor,
                                  Color                                               bgColor,
                                  Map<String, String>                                 id2title,
                                  Map<String, Set<String>>                            id2coord,
                                  final List<String>                                  idFigure,
                                  final AbstractModelDocDiagramCreator.ICenterPointMap centerPointMap,
                                  IModelDocContext                                    modelDocContext,
                                  String                                              defaultTitle) {
    // Layout boxes use the base drawGO with a scale of 1 and no figure info or extra data, with
    // the element's context text as the default title.
    drawGO(elem, g, r, fgColor, bgColor, id2title, id2coord, idFigure, centerPointMap, modelDocContext, defaultTitle, null, null, 1f, null, null, null);
  }

  /* Non-layout Drawing Phase */

  @Override
  public final Rectangle getRefRectangle(IMFElement extElem,
                                         IMFElement diagramElem,
                                         AbstractModelDocDiagramCreator.ICenterPointMap centerPointMap,
                                         Object rectangleExtraInfo) {
    // Walks up the parents until it finds an element with a registered rectangle, so an element
    // nested in an unregistered container resolves to its nearest registered ancestor. It stops
    // with null at a null element or at the web model.
    if ((extElem == null) || (extElem instanceof IWebModel)) {
      return null;
    }

    Rectangle rect = centerPointMap.getRectangle(extElem, diagramElem, rectangleExtraInfo);

    if (rect != null) {
      return rect;
    }

    return getRefRectangle(extElem.getParentElement(), diagramElem, centerPointMap, rectangleExtraInfo);
  }

  @Override
  protected final Pair<Dimension, Boolean> drawRectangleFigure(IMFElement elem,
                                                              Graphics g,
                                                              Rectangle r,
                                                              AbstractModelDocDiagramCreator.FigureInfo figureInfo,
                                                              Point delta,
                                                              float scaleFactor,
                                                              String title,
                                                              Object drawingData) {
    boolean titleWritten = false;
    // The returned size is 90% of the box less 6 pixels; a 100x50 box gives 84x39. The title flag
    // stays false, so this method never writes the title itself.
    int maxWidth  = ((int) (r.width  * 0.9)) - 6;
    int maxHeight = ((int) (r.height * 0.9)) - 6;

    g.fillRectangle(r);

    // Operations are drawn with rounded corners of radius 7; every other element gets a plain
    // rectangle.
    if (elem instanceof IOperation) {
      g.drawRoundRectangle(r, 7, 7);
    }
    else {
      g.drawRectangle(r);
    }

    return new Pair<>(new Dimension(maxWidth, maxHeight), titleWritten);
  }

  @Override
  protected final void drawExtraDecoration(IMFElement elem,
                                           Graphics  g,
                                           Rectangle r,
                                           int textHeight) {
    // The image area is the box below the text. The 32-pixel unit image is drawn only when the
    // area is strictly larger than the image in both directions.
    if (elem instanceof IPluginComponent) {
      Rectangle rImg = new Rectangle(r);
      rImg.y += textHeight;
      rImg.height -= textHeight;

      Image     img = WebMLElementLabelProvider.getUnitImage((IPluginComponent) elem, "32", null, false, ComponentsProjectType.WEB_OLD, null);
      Rectangle imgBounds = new Rectangle(img.getBounds());

      if ((rImg.width < imgBounds.width) || (rImg.height < imgBounds.height)) {
        imgBounds = new Rectangle(img.getBounds());
      }

      if ((rImg.width > imgBounds.width) && (rImg.height > imgBounds.height)) {
        Point posImg = rImg.getCenter().translate(-(imgBounds.width/2), -(imgBounds.height/2));
        // Centered, but its top is capped so that the image's bottom never falls below the area's
        // bottom.
        posImg = new Point(posImg.x, Math.min(posImg.y, rImg.getBottom().translate(0, -imgBounds.height).y));

        g.drawImage(img, posImg);
      }
    }
    else if (elem instanceof ILayoutComponent) {
      IViewComponent refElem = ((ILayoutComponent) elem).getReferenceElement();
      Rectangle rImg = new Rectangle(r);
      rImg.y += textHeight;
      rImg.height -= textHeight;

      // Layout components show the image of the plugin component they refer to, or the
      // unknown-component image when they refer to anything else.
      Image     img = refElem instanceof IPluginComponent
                      ? WebMLElementLabelProvider.getUnitImage((IPluginComponent) refElem, "32",null,false, ComponentsProjectType.WEB_OLD,null)
                      : ComponentsImages.UNKNOWN_COMPONENT_32.get();
      Rectangle imgBounds = new Rectangle(img.getBounds());

      if ((rImg.width < imgBounds.width) || (rImg.height < imgBounds.height)) {
        imgBounds = new Rectangle(img.getBounds());
      }

      if ((rImg.width > imgBounds.width) && (rImg.height > imgBounds.height)) {
        Point posImg = rImg.getCenter().translate(-(imgBounds.width/2), -(imgBounds.height/2));
        posImg = new Point(posImg.x, Math.min(posImg.y, rImg.getBottom().translate(0, -imgBounds.height).y));

        g.drawImage(img, posImg);
      }
    }
    else if (elem instanceof ILayoutComponentPart) {
      Rectangle rImg = new Rectangle(r);
      rImg.y += textHeight;
      rImg.height -= textHeight;

      Image     img = WebMLElementLabelProvider.INSTANCE.getGenericImage(elem.getPublicType());
      Rectangle imgBounds = new Rectangle(img.getBounds());

      if ((rImg.width < imgBounds.width) || (rImg.height < imgBounds.height)) {
        imgBounds = new Rectangle(img.getBounds());
      }

      if ((rImg.width > imgBounds.width) && (rImg.height > imgBounds.height)) {
        // The part's generic image is drawn 1.2 times larger by translating and scaling the
        // Graphics, and the centering offsets use the scaled size.
        double scale = 1.2;

        Point posImg = rImg.getCenter().translate((int)-(imgBounds.width*scale/2), (int)-(imgBounds.height*scale/2));
        posImg = new Point(posImg.x, Math.min(posImg.y, rImg.getBottom().translate(0, -imgBounds.height).y));

        g.translate(posImg);
        g.scale(scale);

        g.drawImage(img, 0, 0);

        // The scale and the translation are undone in reverse order so that later drawing on g
        // uses the original transform.
        g.scale(1 / scale);
        g.translate(posImg.getCopy().negate());
      }
    }

    // Landmark contributors get a 12-pixel "L" badge, inset 2 pixels from the bottom-right corner
    // and drawn in a 9-point font, but only when the box is larger than the badge in both
    // directions.
    if ((elem instanceof IGenericLandmarkContributor) && ((IGenericLandmarkContributor) elem).contributeLandmarks()) {
      int signLandmarkWidth = 12;

      if ((r.width > signLandmarkWidth) && (r.height > signLandmarkWidth)) {
        g.setForegroundColor(ColorConstants.blue);

        Rectangle signLandrmarkRect = new Rectangle((r.x + r.width - signLandmarkWidth - 2),
                                                    (r.y + r.height - signLandmarkWidth - 2),
                                                    signLandmarkWidth,
                                                    signLandmarkWidth);

        g.drawRectangle(signLandrmarkRect);
        g.setFont(FontManager.getFont(signLandmarkWidth - 3));
        g.drawText("L", signLandrmarkRect.getTopLeft().translate(2, 0));
      }
    }

    // Home pages get an "H" badge in the top-right corner. Both badges can appear together, and
    // each leaves the foreground color set to blue on g.
    if ((elem instanceof IPage) && ((IPage) elem).isHome()) {
      int signLandmarkWidth = 12;

      if ((r.width > signLandmarkWidth) && (r.height > signLandmarkWidth)) {
        g.setForegroundColor(ColorConstants.blue);

        Rectangle signLandrmarkRect = new Rectangle((r.x + r.width - signLandmarkWidth - 2),
                                                    (r.y + 2),
                                                    signLandmarkWidth,
                                                    signLandmarkWidth);

        g.drawRectangle(signLandrmarkRect);
        g.setFont(FontManager.getFont(signLandmarkWidth - 3));
        g.drawText("H", signLandrmarkRect.getTopLeft().translate(2, 0));
      }
    }
  }

  /* Utility Classes */

  private static final class WebMLPolylineFigureInfo
       extends
         AbstractModelDocDiagramCreator.PolylineFigureInfo {

    public WebMLPolylineFigureInfo(Color bgColor, Color fgColor, Rectangle bounds, int lineStyle, PointList points, PointList targetArrowPointList) {
      super(bgColor, fgColor, bounds, lineStyle, points, targetArrowPointList);
    }

    @Override
    protected final void setColorsForLink(Graphics g, IMFElement link, AbstractModelDocDiagramCreator.PolylineFigureInfo polylineFigureInfo) {
        // Action flows use the figure's foreground color for both line and fill; every other link
        // uses its background color for both.
        if (link instanceof IActionFlow) {
          g.setForegroundColor(polylineFigureInfo.fgColor);
          g.setBackgroundColor(polylineFigureInfo.fgColor);
        }
        else {
          g.setForegroundColor(polylineFigureInfo.bgColor);
          g.setBackgroundColor(polylineFigureInfo.bgColor);
        }
    }
  }

  private static final class WebMLCenterPointMap
       implements
         AbstractModelDocDiagramCreator.ICenterPointMap {
    /**
     * Keyed by element only. The diagram element and the extra info are ignored, so registering
     * the same element again replaces its earlier rectangle.
     */
    private final Map<IMFElement, Rectangle> map = new HashMap<>();

    @Override
    public Rectangle getRectangle(IMFElement element, IMFElement diagramElem, Object rectangleExtraInfo) {
      // A null element returns null, which lets getRefRectangle go on climbing.
      return (element != null) ? map.get(element) : null;
    }

    @Override
    public void register(IMFElement element, IMFElement diagramElem, Rectangle rectangle, Object rectangleExtraInfo) {
      // Assert.isNotNull throws when the element or rectangle is null, so nulls are never stored.
      Assert.isNotNull(element);
      Assert.isNotNull(rectangle);

      map.put(element, rectangle);
    }
  }
}
