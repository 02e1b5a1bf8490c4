/*
 * Reads a page layout whose grid has two rows, with the first cell spanning both, then inserts
 * rows through InsertRowsCommand and undoes it. The command works on the editor's Grid built by
 * GridHelper, while the assertions read the model, so they show that both execute and undo write
 * through to the model's rows and rowspan.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebProject;

import java.io.StringReader;

import org.dom4j.Document;
import org.junit.Test;

/**
 * Grid-system layout: inserting rows (Add Rows) inside a cell spanning two rows makes
 * that cell span the new rows too; undo restores the grid.
 */
public class InsertRowsCommandTest {

	@Test
	public void spanningCellGrowsAndUndoRestores() throws Exception {
		// Row 0's first cell has rowspan 2, so the second row holds that cell's lower half next to
		// its own two cells.
		String xml = "<WebProject id='prj' xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'>"
				+ "<SiteView id='sv1'><Page id='page1' name='Home'><layout:Grid>"
				+ "<layout:Row><layout:Cell rowspan='2'/><layout:Cell/></layout:Row>"
				+ "<layout:Row><layout:Cell/><layout:Cell/></layout:Row>"
				+ "</layout:Grid></Page></SiteView></WebProject>";
		Document doc = MFPlugin.createReader("webml").read(new StringReader(xml));
		IWebProject root = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(doc);
		IPage page = (IPage) root.getElementById("page1");
		IGrid modelGrid = (IGrid) page.selectSingleElement(IGrid.QUALIFIED_NAME);
		ICell spanning = modelGrid.getRowList().get(0).getCellList().get(0);
		// The command takes this editor-side Grid built over the model grid, not the model grid
		// itself.
		Grid grid = new GridHelper(page).getGridItem(modelGrid);

		// The arguments are the Grid, 1 and 0; the assertions below show that a single row is
		// added inside the spanning cell.
		InsertRowsCommand command = new InsertRowsCommand(grid, 1, 0);
		command.execute();
		assertEquals(3, modelGrid.getRowList().size());
		// A true second argument reads the row span: it goes from 2 to 3 because the new row falls
		// inside the cell.
		assertEquals(3, GridCell.getSpan(spanning, true));

		// Undo must remove the inserted row and bring the rowspan back to 2.
		command.undo();
		assertEquals(2, modelGrid.getRowList().size());
		assertEquals(2, GridCell.getSpan(spanning, true));
	}
}
