package com.cyderex.ide.ui.jobs.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocDiagramCreator;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocDiagramCreator.Weight;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

/**
 * The layout of a page (or master container) as nested weighted boxes, for the layout diagrams of
 * the documentation: grids (a matrix of cells with their spans), cells, custom locations, sub-pages
 * and the layout elements they hold. A leaf weighs 1x1; a container is as wide as its widest child
 * and as high as its children together; a grid is as wide as its columns and as high as its rows.
 */
final class WebMLDocGridHelper {

	private WebMLDocGridHelper() {
	}

	/** The layout page of a top-level page or master container. */
	static WGElement createWGElement(IWebMLElement element) {
		return new WPage(element);
	}

	/** A box of the layout: its element, children and weight. */
	abstract static class WGElement {

		final IWebMLElement element;

		private final List<WGElement> children = new ArrayList<WGElement>();

		private Weight weight;

		WGElement(IWebMLElement element) {
			this.element = element;
		}

		List<WGElement> getChildren() {
			return children;
		}

		public final Weight getWeight() {
			if (weight == null) {
				weight = computeWeight();
			}
			return weight;
		}

		/** Stacked children: the widest one's width, the heights summed; 1x1 at least. */
		Weight computeWeight() {
			float width = 1f;
			float height = 0f;
			for (WGElement child : children) {
				Weight w = child.getWeight();
				width = Math.max(width, w.width);
				height += w.height;
			}
			return new Weight(width, Math.max(1f, height));
		}

		/** Adds the layout children of an element: grids, sub-pages, custom locations and nodes. */
		final void addLayoutChildren(IMFElement parent, boolean nodes) {
			for (IMFElement child : parent.selectElements("*")) {
				if (child instanceof IGrid) {
					children.add(new WGrid((IGrid) child));
				} else if (child instanceof ISubPage) {
					children.add(new WSubPage((ISubPage) child));
				} else if (child instanceof ICustomLocation) {
					children.add(new WCustomLocation((ICustomLocation) child));
				} else if (nodes && child instanceof IWebMLElement && child.getQName().getNamespacePrefix().equals("layout")) {
					children.add(new WNode((IWebMLElement) child));
				}
			}
		}
	}

	/** The page: its grids, sub-pages and custom locations. */
	static final class WPage extends WGElement implements AbstractModelDocDiagramCreator.IWPage {

		WPage(IWebMLElement element) {
			super(element);
			addLayoutChildren(element, false);
		}
	}

	/** A layout element shown in a cell or location (component, attribute, field, event...). */
	static final class WNode extends WGElement {

		WNode(IWebMLElement element) {
			super(element);
		}

		@Override
		List<WGElement> getChildren() {
			return Collections.emptyList();
		}
	}

	static final class WSubPage extends WGElement {

		WSubPage(ISubPage element) {
			super(element);
			addLayoutChildren(element, true);
		}
	}

	static final class WCustomLocation extends WGElement {

		WCustomLocation(ICustomLocation element) {
			super(element);
			addLayoutChildren(element, true);
		}
	}

	/** A slot of a grid: the cell starting there (master) or covered by a span of another one. */
	static final class WCell extends WGElement {

		final int hSpan;

		final int vSpan;

		private final boolean master;

		WCell(IWebMLElement element, int hSpan, int vSpan, boolean master, boolean withChildren) {
			super(element);
			this.hSpan = hSpan;
			this.vSpan = vSpan;
			this.master = master;
			if (withChildren) {
				addLayoutChildren(element, true);
			}
		}

		boolean isMasterCell() {
			return master;
		}
	}

	/** A grid: its cells placed in a matrix by their column and row spans. */
	static final class WGrid extends WGElement {

		final WCell[][] matrix;

		final int rowCount;

		final int colCount;

		WGrid(IGrid grid) {
			super(grid);
			List<IRow> rows = grid.getRowList();
			rowCount = Math.max(1, rows.size());
			int cols = 1;
			for (IRow row : rows) {
				int width = 0;
				for (ICell cell : row.getCellList()) {
					width += span(cell, "@colspan");
				}
				cols = Math.max(cols, width);
			}
			colCount = cols;
			matrix = new WCell[rowCount][colCount];
			for (int r = 0; r < rows.size(); r++) {
				int c = 0;
				for (ICell cell : rows.get(r).getCellList()) {
					while (c < colCount && matrix[r][c] != null) {
						c++;
					}
					if (c >= colCount) {
						break;
					}
					int hSpan = Math.min(span(cell, "@colspan"), colCount - c);
					int vSpan = Math.min(span(cell, "@rowspan"), rowCount - r);
					WCell master = new WCell(cell, hSpan, vSpan, true, true);
					for (int rr = 0; rr < vSpan; rr++) {
						for (int cc = 0; cc < hSpan; cc++) {
							matrix[r + rr][c + cc] = rr == 0 && cc == 0 ? master : new WCell(cell, hSpan, vSpan, false, false);
						}
					}
					c += hSpan;
				}
			}
			// Slots no cell reaches (short rows) are empty cells of the grid, so every slot is drawn.
			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < colCount; c++) {
					if (matrix[r][c] == null) {
						matrix[r][c] = new WCell(grid, 1, 1, true, false);
					}
				}
			}
		}

		/** The grid is drawn through its matrix: it has no stacked children. */
		@Override
		List<WGElement> getChildren() {
			return Collections.emptyList();
		}

		/** Columns as wide as their widest cell share, rows as high as their highest one. */
		@Override
		Weight computeWeight() {
			float[] colWidths = new float[colCount];
			float[] rowHeights = new float[rowCount];
			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < colCount; c++) {
					WCell cell = matrix[r][c];
					if (cell.isMasterCell()) {
						Weight w = cell.getWeight();
						for (int cc = 0; cc < cell.hSpan; cc++) {
							colWidths[c + cc] = Math.max(colWidths[c + cc], w.width / cell.hSpan);
						}
						for (int rr = 0; rr < cell.vSpan; rr++) {
							rowHeights[r + rr] = Math.max(rowHeights[r + rr], w.height / cell.vSpan);
						}
					}
				}
			}
			float width = 0f;
			for (float w : colWidths) {
				width += w;
			}
			float height = 0f;
			for (float h : rowHeights) {
				height += h;
			}
			return new Weight(Math.max(1f, width), Math.max(1f, height));
		}
	}

	private static int span(IMFElement cell, String attribute) {
		return Math.max(1, NumberUtils.toInt(cell.valueOf(attribute), 1));
	}
}
