/*
 * Decides whether a layout grid is a plain grid or a single-cell container from its containerType
 * attribute, then checks grids and layout locations against that kind's rules. Each check returns
 * a PageValidation for the first rule broken, or null when none is. The two constants GRID and
 * CELL route evaluate to private static checks, and the public predicates reuse those checks but
 * exempt cells whose parent grid is a CELL. isUselessCustomLocation runs one structural test
 * twice, once over the model interfaces and once over the raw dom4j tree, and logs when the two
 * disagree.
 */
package com.cyderex.ide.core.grid.grsys.converter;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.managers.PageValidation;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.IRow;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class GridType {

  /**
   * A grid passes here whenever it is non-null; a layout location must have at most one
   * layout-item child and, only after that passes, no attribute outside the lenient set.
   */
  public static final GridType GRID = new GridType("grid") {

    @Override
    public PageValidation evaluate(IGrid grid) {
      return GridType.evaluateAsGrid(grid);
    }

    @Override
    public PageValidation evaluate(ILayoutLocation layoutLocation) {
      // Children are checked before attributes, so a location that breaks both rules reports
      // INVALID_CELL_CHILDREN rather than the attribute result.
      final PageValidation childrenValidation = GridType.evaluateChildrenAsGrid(layoutLocation);
      if (childrenValidation != null) {
        return childrenValidation;
      }
      final PageValidation attributesValidation = GridType
          .evaluateAttributesAsGrid(layoutLocation);
      return attributesValidation;
    }

  };

  /**
   * A CELL grid must hold exactly one row with exactly one cell and no column-count layoutManager
   * parameter, while a layout location inside it only has to be non-null.
   */
  public static final GridType CELL = new GridType("cell") {

    @Override
    public PageValidation evaluate(IGrid grid) {
      return GridType.evaluateAsCell(grid);
    }

    @Override
    public PageValidation evaluate(ILayoutLocation layoutLocation) {
      return GridType.evaluateAsCell(layoutLocation);
    }

  };

  /**
   * Compared against the containerType attribute of grid elements, both through the model and
   * through the raw DOM tree.
   */
  public final String attributeValue;

  /**
   * Built once in the constructor, e.g. "GridType.cell", so toString does no work per call.
   */
  private final String asString;

  /**
   * Private, so GRID and CELL are the only instances and the code below can compare types with ==
   * instead of equals.
   */
  private GridType(String attributeValue) {
    this.attributeValue = attributeValue;
    Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeValue));
    asString = new StringBuilder().append(GridType.class.getSimpleName()).append(".")
        .append(attributeValue).toString();
  }

  @Override
  public String toString() {
    return asString;
  }

  /**
   * Reads the grid's containerType through Strings2.defaultIfEmpty with GRID's value as the
   * default. A value of "cell" gives CELL and "grid" gives GRID; any other value, or a null grid,
   * is logged as an error and also gives GRID. The result is therefore never null.
   */
  public static final GridType getType(IGrid grid) {
    if (grid != null) {
      final String containerType = Strings2.defaultIfEmpty(grid.valueOf("@containerType"),
          GRID.attributeValue);
      if (CELL.attributeValue.equals(containerType)) {
        return CELL;
      }
      if (GRID.attributeValue.equals(containerType)) {
        return GRID;
      }
    }
    Logs.logError(new Exception(new StringBuilder()
        .append("Unsupported container type for grid:\n").append(grid).toString()),
        "Unsupported container type", WRCorePlugin.getDefault().getBundle());
    return GRID;
  }

  /**
   * Any Throwable raised while finding or typing the parent grid is logged and turned into null.
   * Callers only compare the result with ==, so a failed lookup counts as "not CELL".
   */
  public static GridType getParentGridType(ICell cell) {
    try {
      final IGrid grid = GridHelper.getParentGrid(cell);
      return getType(grid);
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(),
          WRCorePlugin.getDefault().getBundle());
    }
    return null;
  }

  /**
   * A null result means the grid passes every rule for this kind.
   */
  public abstract PageValidation evaluate(IGrid grid);

  /**
   * A null result means the location passes every rule for this kind.
   */
  public abstract PageValidation evaluate(ILayoutLocation layoutLocation);

  /**
   * Each failing check returns one of these shared instances instead of building a new
   * PageValidation, and all of them carry the CONVERTABLE_AUTOMATICALLY type.
   */
  private static final PageValidation NULL_GRID = new PageValidation(
      PageValidation.PageValidationType.CONVERTABLE_AUTOMATICALLY, "Not available grid", 0);

  private static final PageValidation NULL_CELL = new PageValidation(
      PageValidation.PageValidationType.CONVERTABLE_AUTOMATICALLY, "Not available cell", 0);

  private static final PageValidation INVALID_CELLS_COUNT = new PageValidation(
      PageValidation.PageValidationType.CONVERTABLE_AUTOMATICALLY, "Invalid cells count (only one is required)", 0);

  private static final PageValidation INVALID_LAYOUT_PARAMETERS = new PageValidation(
      PageValidation.PageValidationType.CONVERTABLE_AUTOMATICALLY, "Invalid LayoutParameters", 0);

  private static final PageValidation INVALID_CELL_CHILDREN = new PageValidation(
      PageValidation.PageValidationType.CONVERTABLE_AUTOMATICALLY, "Invalid cell children", 0);

  private static final PageValidation LAYOUT_LOCATION_WITH_UNAVAILABLE_ATTRIBUTES = new PageValidation(
      PageValidation.PageValidationType.CONVERTABLE_AUTOMATICALLY, "Layout location with unavailable attributes", 0);

  /**
   * A plain grid has no structural rule, so null is the only failure.
   */
  private static PageValidation evaluateAsGrid(IGrid grid) {
    if (grid == null) {
      return NULL_GRID;
    }
    return null;
  }

  /**
   * Null gives false here, whereas the private check returns NULL_CELL. Cells of a CELL grid are
   * exempt, matching CELL.evaluate, which ignores attributes.
   */
  public static boolean hasUnavailableAttributes(ILayoutLocation layoutLocation) {
    if (layoutLocation == null) {
      return false;
    }
    if (layoutLocation instanceof ICell && GridType.CELL == getParentGridType((ICell) layoutLocation)) {
      return false;
    }
    final PageValidation validation = evaluateAttributesAsGrid(layoutLocation);
    if (validation != null) {
      return true;
    }

    return false;
  }

  /**
   * Casts the location to MFElement to reach its dom4j element. It returns the shared failure for
   * the first attribute that has a non-empty value and is not exempt; attributes with empty values
   * are skipped. For example, an element carrying colspan="2" and width="10" passes the colspan
   * but fails on width.
   */
  private static PageValidation evaluateAttributesAsGrid(ILayoutLocation layoutLocation) {
    if (layoutLocation == null) {
      return NULL_CELL;
    }
    // An element with an empty name is let through without looking at its attributes.
    final String localName = ((MFElement) layoutLocation).getDOMElement().getName();
    if ("".equals(localName)) {
      return null;
    }
    final Element element = ((MFElement) layoutLocation).getDOMElement();
    final Iterator<?> attributes = element.attributeIterator();
    while (attributes.hasNext()) {
      final Attribute attribute = (Attribute) attributes.next();
      final String qualifiedName = attribute.getQualifiedName();
      final String value = attribute.getValue();
      if (!Strings.isNullOrEmpty(value)) {
        /*
         * Lenient rules.
         */
        if (layoutLocation instanceof ICustomLocation && "name".equals(qualifiedName)) {
          continue;
        }
        if ("colspan".equals(qualifiedName) || "rowspan".equals(qualifiedName)) {
          continue;
        }
        // The warning is only a debug aid; the result is the same whether logging is enabled or
        // not.
        if (MFDebugHelper.ENABLED) {
          Logs.logWarning(new StringBuilder().append("Unavailable attribute ").append(qualifiedName)
              .append(" for ").append(layoutLocation).toString(), WRCorePlugin.getDefault().getBundle());
        }
        return LAYOUT_LOCATION_WITH_UNAVAILABLE_ATTRIBUTES;
      }
    }
    return null;
  }

  /**
   * Null and cells of a CELL grid give false. A custom location must also wrap exactly one layout
   * item, and that item must be a CELL grid. After that, the same children rule as GRID.evaluate
   * applies.
   */
  public static boolean hasInvalidChildren(ILayoutLocation layoutLocation) {
    if (layoutLocation == null) {
      return false;
    }
    if (layoutLocation instanceof ICell && GridType.CELL == getParentGridType((ICell) layoutLocation)) {
      return false;
    }
    if (layoutLocation instanceof ICustomLocation) {
      // getOnlyChild yields null for both zero and several layout items, so the instanceof test
      // below reports both cases as invalid.
      final IMFElement child = getOnlyChild(layoutLocation);
      if (!(child instanceof IGrid)) {
        return true;
      }
      final IGrid grid = (IGrid) child;
      if (GridType.CELL != getType(grid)) {
        return true;
      }
    }
    final PageValidation validation = evaluateChildrenAsGrid(layoutLocation);
    if (validation != null) {
      return true;
    }
    return false;
  }

  /**
   * Only children implementing ILayoutItem count, and other child elements are ignored. Zero or
   * one item passes, and the second item found fails at once.
   */
  private static PageValidation evaluateChildrenAsGrid(ILayoutLocation layoutLocation) {
    if (layoutLocation == null) {
      return NULL_CELL;
    }
    boolean cellFound = false;
    for (IMFElement child : layoutLocation.selectElements("*")) {
      if (child instanceof ILayoutItem) {
        if (cellFound) {
          return INVALID_CELL_CHILDREN;
        }
        cellFound = true;
      }
    }
    return null;
  }

  /**
   * Rows are counted before cells. For example, one row holding two cells fails with
   * INVALID_CELLS_COUNT, and so do two rows of one cell each.
   */
  private static PageValidation evaluateAsCell(IGrid grid) {
    if (grid == null) {
      return NULL_GRID;
    }
    final List<IRow> rowList = grid.getRowList();
    if (rowList.size() != 1) {
      return INVALID_CELLS_COUNT;
    }
    final IRow row = rowList.iterator().next();
    if (row.getCellList().size() != 1) {
      return INVALID_CELLS_COUNT;
    }
    // A column-count layout manager parameter directly under the grid makes it invalid as a
    // single-cell container even when the row and cell counts are right.
    if (grid
        .selectSingleElement("layout:LayoutParameter[@type = 'layoutManager'][@name = 'column-count']") != null) {
      return INVALID_LAYOUT_PARAMETERS;
    }
    return null;
  }

  private static PageValidation evaluateAsCell(ILayoutLocation layoutLocation) {
    if (layoutLocation == null) {
      return NULL_CELL;
    }
    // nothing to check
    return null;
  }

  /**
   * Returns the single child implementing ILayoutItem. Null means the location is null, has no
   * such child, or has more than one, and callers cannot tell these cases apart.
   */
  public static IMFElement getOnlyChild(ILayoutLocation layoutLocation) {
    if (layoutLocation == null) {
      return null;
    }
    IMFElement onlyChild = null;
    for (IMFElement child : layoutLocation.selectElements("*")) {
      if (child instanceof ILayoutItem) {
        if (onlyChild != null) {
          return null;
        } else {
          onlyChild = child;
        }
      }
    }
    return onlyChild;
  }

  /**
   * Takes the first cell of the first row. An empty row or cell list, or a null grid, throws
   * inside the try; the exception is logged and null is returned.
   */
  public static ICell getCoreCell(IGrid grid) {
    try {
      final ICell cell = grid.getRowList().iterator().next().getCellList().iterator().next();
      return cell;
    } catch (Throwable exception) {
      Logs.logError(exception, new StringBuilder().append("Missing core cell for ").append(grid).toString(),
          WRCorePlugin.getDefault().getBundle());
    }
    return null;
  }

  /**
   * True only when the parent grid resolves to CELL; a failed parent lookup yields null and so
   * gives false.
   */
  public static boolean isCoreCell(ICell cell) {
    if (cell == null) {
      return false;
    }
    if (GridType.CELL == getParentGridType(cell)) {
      return true;
    }
    return false;
  }

  /**
   * Only the model-based answer is returned. The DOM-based answer serves as a cross-check, and a
   * mismatch is logged together with the custom location's content.
   */
  public static boolean isUselessCustomLocation(ICustomLocation customLocation) {
    final boolean uselessCustomLocation1 = GridType
        .doIsUselessCustomLocation(customLocation);
    final boolean uselessCustomLocation2 = GridType
        .isUselessCustomLocation(((MFElement) customLocation).getDOMElement());
    if (uselessCustomLocation1 != uselessCustomLocation2) {
      Logs.logError(new StringBuilder().append("Invalid state: ").append(uselessCustomLocation1)
          .append(" vs ").append(uselessCustomLocation2).append("\nCL:\n").append(customLocation)
          .toString(), WRCorePlugin.getDefault().getBundle());
      GridType.doIsUselessCustomLocation(customLocation);
      GridType.isUselessCustomLocation(((MFElement) customLocation).getDOMElement());
    }
    return uselessCustomLocation1;
  }

  /**
   * Works on raw dom4j names. The location is useless when customizeContent is not "true" and it
   * holds nothing but an optional name. Below it, each level must be either empty, which ends the
   * test with true, or a single element: a layout:Grid with containerType="cell" and no other set
   * attribute, then a layout:Row with no set attribute, then a layout:Cell with no set attribute
   * and no children. Any exception is logged and gives false.
   */
  public static boolean isUselessCustomLocation(Element customLocation) {
    try {
      // customizeContent is itself an attribute, so any other non-empty value of it fails the
      // name-only loop below.
      if ("true".equalsIgnoreCase(customLocation.attributeValue("customizeContent"))) {
        return false;
      }
      Preconditions.checkNotNull(customLocation);
      for (Attribute customLAttribute : Elements.attributes(customLocation)) {
        final String value = customLAttribute.getValue();
        if (Strings.isNullOrEmpty(value)) {
          continue;
        }
        final String qualifiedName = customLAttribute.getQualifiedName();
        if (!"name".equals(qualifiedName)) {
          return false;
        }
      }
      final List<Element> gridL = Elements.elements(customLocation);
      if (gridL.isEmpty()) {
        return true;
      }
      if (gridL.size() > 1) {
        return false;
      }
      final Element gridE = gridL.iterator().next();
      // Qualified names are compared literally, so the element must use exactly the "layout"
      // prefix.
      if (!"layout:Grid".equals(gridE.getQualifiedName())) {
        return false;
      }
      final Element grid = gridE;
      // The attribute must literally be "cell"; a missing containerType fails here, which matches
      // getType mapping missing or empty values to GRID.
      if (!CELL.attributeValue.equals(grid.attributeValue("containerType"))) {
        return false;
      }
      for (Attribute gridAttribute : Elements.attributes(grid)) {
        final String value = gridAttribute.getValue();
        if (Strings.isNullOrEmpty(value)) {
          continue;
        }
        final String qualifiedName = gridAttribute.getQualifiedName();
        if (!"containerType".equals(qualifiedName)) {
          return false;
        }
      }
      final List<Element> rowL = Elements.elements(grid);
      if (rowL.isEmpty()) {
        return true;
      }
      if (rowL.size() > 1) {
        return false;
      }
      final Element rowE = rowL.iterator().next();
      if (!"layout:Row".equals(rowE.getQualifiedName())) {
        return false;
      }
      final Element row = rowE;
      for (Attribute rowAttribute : Elements.attributes(row)) {
        final String value = rowAttribute.getValue();
        if (Strings.isNullOrEmpty(value)) {
          continue;
        }
        return false;
      }
      final List<Element> cellL = Elements.elements(row);
      if (cellL.isEmpty()) {
        return true;
      }
      if (cellL.size() > 1) {
        return false;
      }
      final Element cellE = cellL.iterator().next();
      if (!"layout:Cell".equals(cellE.getQualifiedName())) {
        return false;
      }
      final Element cell = cellE;
      for (Attribute rowAttribute : Elements.attributes(cell)) {
        final String value = rowAttribute.getValue();
        if (Strings.isNullOrEmpty(value)) {
          continue;
        }
        return false;
      }
      if (cell.elements().isEmpty()) {
        return true;
      }
      return false;
    } catch (Throwable exception) {
      Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
    }
    return false;
  }

  @Deprecated
  private static boolean doIsUselessCustomLocation(ICustomLocation customLocation) {
    try {
      if ("true".equalsIgnoreCase(customLocation.valueOf("@customizeContent"))) {
        return false;
      }
      Preconditions.checkNotNull(customLocation);
      for (Attribute customLAttribute : Elements
          .attributes(((MFElement) customLocation).getDOMElement())) {
        final String value = customLAttribute.getValue();
        if (Strings.isNullOrEmpty(value)) {
          continue;
        }
        final String qualifiedName = customLAttribute.getQualifiedName();
        if (!"name".equals(qualifiedName)) {
          return false;
        }
      }
      // Here every child element counts towards the single-child rule, not only layout items as in
      // getOnlyChild.
      final List<IMFElement> gridL = customLocation.selectElements("*");
      if (gridL.isEmpty()) {
        return true;
      }
      if (gridL.size() > 1) {
        return false;
      }
      final IMFElement gridE = gridL.iterator().next();
      if (!(gridE instanceof IGrid)) {
        return false;
      }
      final IGrid grid = (IGrid) gridE;
      if (GridType.CELL != getType(grid)) {
        return false;
      }
      for (Attribute gridAttribute : Elements.attributes(((MFElement) grid).getDOMElement())) {
        final String value = gridAttribute.getValue();
        if (Strings.isNullOrEmpty(value)) {
          continue;
        }
        final String qualifiedName = gridAttribute.getQualifiedName();
        if (!"containerType".equals(qualifiedName)) {
          return false;
        }
      }
      final List<IMFElement> rowL = grid.selectElements("*");
      if (rowL.isEmpty()) {
        return true;
      }
      if (rowL.size() > 1) {
        return false;
      }
      final IMFElement rowE = rowL.iterator().next();
      if (!(rowE instanceof IRow)) {
        return false;
      }
      final IRow row = (IRow) rowE;
      for (Attribute rowAttribute : Elements.attributes(((MFElement) row).getDOMElement())) {
        final String value = rowAttribute.getValue();
        if (Strings.isNullOrEmpty(value)) {
          continue;
        }
        return false;
      }
      final List<IMFElement> cellL = row.selectElements("*");
      if (cellL.isEmpty()) {
        return true;
      }
      if (cellL.size() > 1) {
        return false;
      }
      final IMFElement cellE = cellL.iterator().next();
      if (!(cellE instanceof ICell)) {
        return false;
      }
      final ICell cell = (ICell) cellE;
      for (Attribute rowAttribute : Elements.attributes(((MFElement) cell).getDOMElement())) {
        final String value = rowAttribute.getValue();
        if (Strings.isNullOrEmpty(value)) {
          continue;
        }
        return false;
      }
      // Any child element of the cell, whatever its kind, makes the location useful.
      if (cell.selectSingleElement("*") == null) {
        return true;
      }
      return false;
    } catch (Throwable exception) {
      Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
    }
    return false;
  }

}
