package com.cyderex.ide.units.core;

/**
 * A 5.x selector sub-unit type: the expression of the entity its conditions select. No type of
 * the current component model is a selector (conditions are conditional expressions there).
 */
public interface ISelector extends ISubUnitType {

	String getEntityIdExpr();
}
