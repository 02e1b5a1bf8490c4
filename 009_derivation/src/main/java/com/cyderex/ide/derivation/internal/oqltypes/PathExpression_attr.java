/*
 * Public-field holder for a path: an untyped OQL step list, its SQL FROM path, and lists of
 * starting and target SQL variables.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLVariable;

import java.util.ArrayList;
import java.util.List;

public class PathExpression_attr {

	public final static int ENT_TARG = 1;
	public final static int ATT_TARG = 2;
	public final static int SING_CARD = 1;
	public final static int MULT_CARD = 2;
	
	public ArrayList OQLPath = null;
	public SQLFromClause SQLPath = null;
	public List<SQLVariable> SQLStartingPoint;
	public List<SQLVariable> SQLTarget = null;
	public int targetType;
	public int targetMaxCard;
	
	{
		// Both fields start at 0, which equals none of the constants declared above.
		targetType = 0;
		targetMaxCard = 0;
	}
		
	
}
