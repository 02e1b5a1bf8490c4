package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table of a page: named columns and rows of cells.
 */
public abstract class Card extends AbstractContainer {

	/** A row of a card: its cells by column key. */
	public final class Row {
		private final Map<String, Cell> cells = new LinkedHashMap<String, Cell>();

		/** The cell of the column (the column is added to the card on first use). */
		public Cell addCell(String columnKey, String className) {
			Cell cell = cells.get(columnKey);
			if (cell == null) {
				cell = createCell(columnKey, className, modelDocContext);
				cell.setMasterCell(cells.isEmpty());
				cells.put(columnKey, cell);
				if (!columns.containsKey(columnKey)) {
					columns.put(columnKey, columnKey);
				}
			}
			return cell;
		}

		public Map<String, Cell> getCells() {
			return Collections.unmodifiableMap(cells);
		}
	}

	private final String name;
	private final Map<String, String> columns = new LinkedHashMap<String, String>();
	private final List<Row> rows = new ArrayList<Row>();
	private boolean hideCardHeader;

	protected Card(String name, String className, IModelDocContext modelDocContext) {
		super(className, modelDocContext);
		this.name = name;
	}

	/** Adds a column whose title is its key. */
	public final void addColumn(String columnKey) {
		addColumn(columnKey, columnKey);
	}

	public final void addColumn(String columnKey, String title) {
		columns.put(columnKey, title);
	}

	/** The title of a column (its key when it was added by a cell). */
	public final String getColumnTitle(String columnKey) {
		String title = columns.get(columnKey);
		return title != null ? title : columnKey;
	}

	public final void setHideCardHeader(boolean hideCardHeader) {
		this.hideCardHeader = hideCardHeader;
	}

	/** Whether the column titles are not shown. */
	public final boolean isHideCardHeader() {
		return hideCardHeader;
	}

	public final String getName() {
		return name;
	}

	/** The column keys, in the order they were first used. */
	public final List<String> getColumnKeys() {
		return new ArrayList<String>(columns.keySet());
	}

	/** Adds count columns without titles (keys "Column1", "Column2", ...); returns their keys. */
	public final String[] generateColumns(int count) {
		String[] keys = new String[count];
		for (int i = 0; i < count; i++) {
			keys[i] = "Column" + (i + 1);
			addColumn(keys[i], "");
		}
		return keys;
	}

	public final Row addRow() {
		Row row = new Row();
		rows.add(row);
		return row;
	}

	public final List<Row> getRows() {
		return Collections.unmodifiableList(rows);
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty() && super.isEmpty();
	}

	public abstract Cell createCell(String columnKey, String className, IModelDocContext modelDocContext);

	@Override
	protected Div addDiv(String className, boolean addAnyway) {
		throw new UnsupportedOperationException("A card holds rows");
	}

	@Override
	protected Card createCard(String name, String className) {
		throw new UnsupportedOperationException("A card holds rows");
	}

	@Override
	protected Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
			List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext modelDocContext) {
		return new Item(label, elementToRef, tag, isElementName, img, comments, sheetKind, modelDocContext);
	}

	@Override
	protected boolean canHaveReference(IMFElement node) {
		return node != null;
	}

	@Override
	protected void addPathElements(IMFElement element, Set<IMFElement> containerModels, Set<IMFElement> endingModelSet,
			boolean alwaysEnableHRef) {
		throw new UnsupportedOperationException("A card holds rows");
	}
}
