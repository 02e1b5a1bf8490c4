/*
 * Reads small page layouts from XML with the webml reader and model factory, then runs grid
 * commands on model cells. The assertions check spans, cell counts, the identity of cells and
 * where layout items end up, both after execute and after undo. loadGrid returns a two-by-two grid
 * with component lc1 in the top-right cell, and the two column tests build uneven grids inline.
 * Each test reads its own model, so no state is shared between them.
 */
package com.cyderex.ide.ui.grid.std.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IWebProject;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Document;
import org.junit.Test;

/**
 * Merging cells of a page's layout grid (the layout editor's Merge Cells command) on a
 * model read as the IDE reads Model.wr, and its undo; a selection that is no rectangle is refused.
 */
public class MergeCellsCommandTest {

	/**
	 * Each call parses a new document, so each test changes its own copy of the grid.
	 */
	private static IGrid loadGrid() throws Exception {
		String xml = "<WebProject id='prj' xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'>"
				+ "<SiteView id='sv1'><Page id='page1' name='Home'><layout:Grid>"
				+ "<layout:Row><layout:Cell/><layout:Cell><layout:Component id='lc1' component='cmp1'/></layout:Cell></layout:Row>"
				+ "<layout:Row><layout:Cell/><layout:Cell/></layout:Row>"
				+ "</layout:Grid></Page></SiteView></WebProject>";
		Document doc = MFPlugin.createReader("webml").read(new StringReader(xml));
		IWebProject root = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(doc);
		Set<IGrid> grids = root.getElementsByQualifiedName(IGrid.QUALIFIED_NAME);
		// The page holds exactly one grid, so the first element of the set is that grid.
		assertEquals(1, grids.size());
		return grids.iterator().next();
	}

	/**
	 * Rows and cells are addressed by list index, not by column position, so a spanning cell
	 * counts as one index.
	 */
	private static ICell cell(IGrid grid, int row, int column) {
		return grid.getRowList().get(row).getCellList().get(column);
	}

	@Test
	public void mergesARowAndUndoes() throws Exception {
		IGrid grid = loadGrid();
		ICell first = cell(grid, 0, 0);
		ICell second = cell(grid, 0, 1);
		// A HashSet has no order, so the command cannot depend on the order in which cells were
		// selected.
		Set<ICell> selection = new HashSet<ICell>();
		selection.add(first);
		selection.add(second);

		MergeCellsCommand command = new MergeCellsCommand(selection);
		assertTrue(command.canExecute());
		command.execute();
		// With false, getSpan reads the column span: the first cell now covers both columns of row
		// 0 and still only one row.
		assertEquals(2, GridCell.getSpan(first, false));
		assertEquals(1, GridCell.getSpan(first, true));
		// The merge moves component lc1 out of the second cell and into the merged cell.
		assertEquals(1, first.getLayoutItemList().size());
		assertTrue(second.getLayoutItemList().isEmpty());

		command.undo();
		assertEquals(1, GridCell.getSpan(first, false));
		assertTrue(first.getLayoutItemList().isEmpty());
		// Undo returns lc1 to the second cell, checked through the id attribute of the layout
		// item.
		assertEquals("lc1", second.getLayoutItemList().get(0).valueOf("@id"));
	}

	@Test
	public void refusesASelectionThatIsNoRectangle() throws Exception {
		IGrid grid = loadGrid();
		Set<ICell> selection = new HashSet<ICell>();
		selection.add(cell(grid, 0, 0));
		selection.add(cell(grid, 0, 1));
		// Three cells of the two-by-two grid form an L shape, so no rectangle covers exactly the
		// selection.
		selection.add(cell(grid, 1, 0));

		MergeCellsCommand command = new MergeCellsCommand(selection);
		assertTrue(command.isInvalidSelection());
		assertFalse(command.canExecute());
	}

	@Test
	public void undoesAColumnAddedAfterTheLastCellOfAShorterRow() throws Exception {
		// Row 0 has two cells and row 1 only one, so the clicked cell at row 0, index 1 has
		// nothing below it.
		String xml = "<WebProject id='prj' xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'>"
				+ "<SiteView id='sv1'><Page id='page1' name='Home'><layout:Grid>"
				+ "<layout:Row><layout:Cell/><layout:Cell/></layout:Row><layout:Row><layout:Cell/></layout:Row>"
				+ "</layout:Grid></Page></SiteView></WebProject>";
		IWebProject root = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(
				MFPlugin.createReader("webml").read(new StringReader(xml)));
		Set<IGrid> grids = root.getElementsByQualifiedName(IGrid.QUALIFIED_NAME);
		IGrid grid = grids.iterator().next();
		ICell kept = cell(grid, 1, 0);

		AddColumnAfterCommand command = new AddColumnAfterCommand(cell(grid, 0, 1));
		command.execute();
		// Adding the column still gives the shorter row a new cell, going from one cell to two.
		assertEquals(2, grid.getRowList().get(1).getCellList().size());

		command.undo();
		assertEquals(2, grid.getRowList().get(0).getCellList().size());
		assertEquals(1, grid.getRowList().get(1).getCellList().size());
		// assertSame proves undo removed only the added cell and kept the original object at row
		// 1, index 0.
		assertSame(kept, cell(grid, 1, 0));
	}

	@Test
	public void addsAColumnBeforeACellPastTheEndOfASpannedRowAndUndoes() throws Exception {
		// Row 1's single cell spans all three columns, so the clicked cell at row 0, index 2 lies
		// past the last cell index of row 1.
		String xml = "<WebProject id='prj' xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'>"
				+ "<SiteView id='sv1'><Page id='page1' name='Home'><layout:Grid>"
				+ "<layout:Row><layout:Cell/><layout:Cell/><layout:Cell/></layout:Row><layout:Row><layout:Cell colspan='3'/></layout:Row>"
				+ "</layout:Grid></Page></SiteView></WebProject>";
		IWebProject root = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(
				MFPlugin.createReader("webml").read(new StringReader(xml)));
		Set<IGrid> grids = root.getElementsByQualifiedName(IGrid.QUALIFIED_NAME);
		IGrid grid = grids.iterator().next();
		ICell clicked = cell(grid, 0, 2);
		ICell spanned = cell(grid, 1, 0);

		AddColumnBeforeCommand command = new AddColumnBeforeCommand(clicked);
		command.execute();
		assertEquals(4, grid.getRowList().get(0).getCellList().size());
		// The new cell goes in at index 2, which pushes the clicked cell to index 3.
		assertSame(clicked, cell(grid, 0, 3));
		assertEquals(2, grid.getRowList().get(1).getCellList().size());
		// Row 1 gains a cell after the spanning one, which stays at index 0.
		assertSame(spanned, cell(grid, 1, 0));

		// Undo must restore both row lengths and put the same cell objects back at their original
		// indices.
		command.undo();
		assertEquals(3, grid.getRowList().get(0).getCellList().size());
		assertSame(clicked, cell(grid, 0, 2));
		assertEquals(1, grid.getRowList().get(1).getCellList().size());
		assertSame(spanned, cell(grid, 1, 0));
	}
}
