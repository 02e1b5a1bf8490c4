/*
 * Base of all grid items, each tied to a non-null GridHelper fixed at construction.
 */
package com.cyderex.ide.core.grid;

import com.google.common.base.Preconditions;

public abstract class GridItem
{
	public final GridHelper gridHelper;
	
	
	public GridItem(GridHelper gridHelper)
	{
		this.gridHelper = gridHelper;
		Preconditions.checkNotNull(gridHelper);
	}
}
