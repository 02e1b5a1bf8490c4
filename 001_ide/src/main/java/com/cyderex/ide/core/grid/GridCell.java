/*
 * Represents one cell of a Grid: its position, its row and column span and the items placed in it.
 * The public constructor reads the spans from the model cell's rowspan and colspan attributes. The
 * protected one takes the spans explicitly for virtual cells. Both constructors validate the spans
 * and indexes through check.
 */
package com.cyderex.ide.core.grid;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.ide.model.ICell;

import java.util.Collections;
import java.util.List;

public class GridCell extends GridItem
{
	/**
	 * Always at least 1, because getSpan never returns less and check rejects lower values.
	 */
	public final int rowSpan,columnSpan;
	private final List<GridItem> children = Lists.newArrayList();
	public final int rowIndex,columnIndex;
	public final ICell modelCell;
	public final Grid parentGrid;
	
	public GridCell(GridHelper gridHelper, ICell modelCell, int rowIndex, int columnIndex, Grid parentGrid){
		super(gridHelper);
		Preconditions.checkNotNull(modelCell);
		Preconditions.checkNotNull(parentGrid);
		this.parentGrid = parentGrid;
		// Spans come from the model attributes, defaulting to 1 when missing or unparseable.
		rowSpan = getSpan(modelCell, true);
		columnSpan = getSpan(modelCell, false);
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.modelCell = modelCell;
		
		// Rejects a negative position or a span below 1 with IllegalArgumentException.
		check();
	}
	
	
	/**
	 * Use this only to make virtual grid cells
	 * 
	 * @param gridHelper
	 * @param modelCell
	 * @param rowIndex
	 * @param columnIndex
	 * @param parentGrid
	 * @param rowSpan
	 * @param columnSpan
	 */
	protected GridCell(
		GridHelper gridHelper,
		ICell modelCell,
		int rowIndex, int columnIndex,
		Grid parentGrid,
		int rowSpan, int columnSpan)
	{
		super(gridHelper);
		Preconditions.checkNotNull(modelCell);
		Preconditions.checkNotNull(parentGrid);
		this.parentGrid = parentGrid;
		// Spans are taken as given instead of read from the model, but check still requires them
		// to be positive.
		this.rowSpan =rowSpan;
		this.columnSpan = columnSpan;
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.modelCell = modelCell;
		check();
	}
	
	
	private void check() {
		Preconditions.checkArgument(rowSpan>0, "Invalid row span: %s", rowSpan);
		Preconditions.checkArgument(columnSpan>0, "Invalid column span: %s", columnSpan);
		Preconditions.checkArgument(rowIndex>=0, "Invalid row index: %s", rowIndex);
		Preconditions.checkArgument(columnIndex>=0, "Invalid col index: %s", columnIndex);
	}
	

	/**
	 * Children keep insertion order; null is rejected.
	 */
	final void addChild(GridItem item)
	{
		if(item==null) throw new IllegalArgumentException("Unable to add a null child item");
		children.add( item );
	}
	
	
	/**
	 * Read-only view, used here only to count children for toString.
	 */
	private List<GridItem> getChildren(){
		return Collections.unmodifiableList(children);
	}
	
	
	@Override
	public String toString(){
		return getClass().getSimpleName()+" ( r="+rowIndex+" , c="+columnIndex+" ) = [ h="+rowSpan+"  x  w="+columnSpan+" ] : "+getChildren().size()+" children";
	}

	
	/**
	 * Reads the span attribute with an XPath expression on the model cell. An empty value gives 1,
	 * a non-number such as "abc" gives 1, "0" or "-3" is raised to 1 by Math.max, and "3" gives 3.
	 */
	public static final int getSpan(ICell cell, boolean isRow)
	{
		final String xpath = isRow?"@rowspan":"@colspan";
		final String str_span = cell.valueOf(xpath);
		if(!str_span.equals("")) try{
			return Math.max(Integer.parseInt(str_span), 1) ;
		}catch(NumberFormatException e){}// DO NOTHING
		return 1;
	}
	
}
