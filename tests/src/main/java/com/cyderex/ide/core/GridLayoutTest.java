/*
 * Checks page grids, the choice of layout system and the layout parts a page or component offers.
 * Before each test the licence is accepted, a fresh "grids" project is created from MODEL, and its
 * model is read into root. After each test the project is deleted and the licence is withdrawn, so
 * no test depends on another's changes. The `get` helper looks up elements by id in that model.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.grid.managers.StandardSystem;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The grid of a page (spans, hidden cells, first free cell), the layout system in
 * force for an element and the grids it creates, and the layout parts a panel or component offers.
 */
public class GridLayoutTest {

	/**
	 * page1 has a two-row grid: the first row has one cell with colspan 2 that places vc1, and the
	 * second row has two empty cells. page1 also declares one OnLoad event, pe1. page2 names the
	 * standard layout manager through the layout namespace attribute and has no grid.
	 */
	private static final String MODEL = "<WebProject id='prj' xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'>"
			+ "<WebModel id='wm'><SiteView id='sv1' name='Public'>"
			+ "<Page id='page1' name='Home'><Events id='evs1'><OnLoadEvent id='pe1' name='load'/></Events>"
			+ "<ViewComponents id='vcs1'><ViewComponent id='vc1' name='A'/><ViewComponent id='vc2' name='B'/></ViewComponents>"
			+ "<layout:Grid><layout:Row><layout:Cell colspan='2'><layout:Component id='lc1' componentId='vc1'/></layout:Cell>"
			+ "</layout:Row><layout:Row><layout:Cell/><layout:Cell/></layout:Row></layout:Grid></Page>"
			+ "<Page id='page2' name='Plain' layout:layoutManager='standard'/></SiteView></WebModel></WebProject>";

	private IProject project;

	private IWebProject root;

	@Before
	public void open() throws Exception {
		CoreTests.acceptLicence(true);
		project = CoreTests.project("grids", "com.cyderex.ide.wrprojectnature", "Model.wr", MODEL);
		root = CoreTests.model(project);
	}

	@After
	public void close() throws Exception {
		CoreTests.delete(project);
		CoreTests.acceptLicence(false);
	}

	private IMFElement get(String id) {
		return root.getElementById(id);
	}

	/** A spanning cell hides the position it covers; the first empty cell is the free location. */
	@Test
	public void pageGridWithSpanAndFreeCell() {
		IPage page = (IPage) get("page1");
		IGrid modelGrid = page.getGrid();
		GridHelper helper = new GridHelper(page);
		// The model grid is turned into a Grid whose row and column counts count the span. One row
		// holds a colspan-2 cell and the other holds two cells, giving 2 by 2.
		Grid grid = helper.getGridItem(modelGrid);
		assertEquals(2, grid.rowCount);
		assertEquals(2, grid.columnCount);
		assertFalse(grid.isHidden(0, 0));
		// Cell (0,0) spans two columns, so position (0,1) is covered and reported hidden. Position
		// (5,5) lies outside the 2 by 2 grid and is also reported hidden, not rejected.
		assertTrue("covered by the span", grid.isHidden(0, 1));
		assertTrue("out of the grid", grid.isHidden(5, 5));
		// The single cell of row 0 already holds lc1, so the first free location is the first cell
		// of row 1.
		ICell firstEmpty = modelGrid.getRowList().get(1).getCellList().get(0);
		assertSame(firstEmpty, helper.getFirstFreeLocation(page));
	}

	/** Three layout systems; the grid system unless the model names another; grids made by each. */
	@Test
	public void layoutSystemInForce() {
		List<String> names = new ArrayList<String>();
		for (ILayoutSystem system : LayoutSystemManager.INSTANCE.getAvailableLayoutSystems()) {
			names.add(system.getName());
		}
		// The list order is checked too, not just membership.
		assertEquals(Arrays.asList("standard", "grid", "mobile"), names);
		ILayoutSystem system = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(get("page1"));
		assertTrue(system instanceof GridSystem);
		// page1 names no layout manager, so the grid system applies, with 12 columns by default.
		assertEquals("the default column count", 12, system.getGridColumnCount(get("page1")));
		assertTrue(LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(get("page2")) instanceof StandardSystem);

		// createGrid takes the element, a row count and a column count. Under the grid system 1 by
		// 3 gives one row of three cells; for page2 under the standard system 2 by 2 gives two
		// rows of two cells.
		IGrid grid = WebMLElementHelper.createGrid(get("page1"), 1, 3);
		assertEquals(GridType.GRID, GridType.getType(grid));
		assertEquals(3, grid.getRowList().get(0).getCellList().size());
		IGrid plain = WebMLElementHelper.createGrid(get("page2"), 2, 2);
		assertEquals(2, plain.getRowList().size());
		assertEquals(2, plain.getRowList().get(1).getCellList().size());
	}

	/** The events a page offers to its layout; a component of unknown type offers nothing. */
	@Test
	public void layoutPartsOfPanelsAndComponents() {
		// page1's only event is pe1, so it is the only id offered to the panel layout.
		assertEquals(Arrays.asList("pe1"),
				new AvailableLayoutPanelPartIdsProvider((IPage) get("page1")).getAvailableLayoutPanelEventIds());
		// vc2 carries no type in the model, so both its attribute and its event lists come back
		// empty.
		AvailableLayoutComponentPartIdsProvider parts = new AvailableLayoutComponentPartIdsProvider(
				(IViewComponent) get("vc2"), ComponentsProjectType.getSupportedType(project));
		assertTrue(parts.getAvailableLayoutAttributeIds().isEmpty());
		assertTrue(parts.getAvailableLayoutEventIds().isEmpty());
	}
}
