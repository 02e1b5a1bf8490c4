/*
 * Dynamic comparator for IGrid elements whose id combines the element's position id with the
 * grid's cell layout. setElement passes an empty attribute list. createId then joins the
 * getPositionId result, a "$" separator and the string form of a list of rows, where each row is a
 * list of (colspan, rowspan) pairs.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractDynamicComparator;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public final class GridComparator
  extends AbstractDynamicComparator
{
  public GridComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  protected String createId(Object data)
  {
    // The element must be an IGrid, or this cast throws. Two grids with the same position but
    // different span layouts therefore get different ids.
    return getPositionId(getElement(), null) + "$" + getStructure((IGrid)getElement());
  }
  
  public final void setElement(IMFElement elem, IProject project)
  {
    setElement(elem, project, new String[0]);
  }
  
  private static final List<List<Pair<Integer, Integer>>> getStructure(IGrid grid)
  {
    List<List<Pair<Integer, Integer>>> rowList = new ArrayList<List<Pair<Integer, Integer>>>();
    
    for (IRow row : grid.getRowList())
    {
      List<Pair<Integer, Integer>> cellList = Lists.newArrayList();
      rowList.add(cellList);
      
      for (ICell cell : row.getCellList())
      {
        // A missing or non-numeric span falls back to 1, because catching Throwable also swallows
        // any failure from valueOf. For example, a cell with colspan "2" and no rowspan yields the
        // pair (2, 1).
        int c = 1;
        try
        {
          c = Integer.parseInt(cell.valueOf("@colspan"));
        }
        catch (Throwable e) {}
        int r = 1;
        try
        {
          r = Integer.parseInt(cell.valueOf("@rowspan"));
        }
        catch (Throwable e) {}
        cellList.add(new Pair(Integer.valueOf(c), Integer.valueOf(r)));
      }
    }
    return rowList;
  }
}
