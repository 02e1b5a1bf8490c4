/*
 * Describes the conditional visibility for cells, whose condition settings come from
 * IConditionalVisibility.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalCellVisibility
extends IMFElement, IConditionalVisibility {

    public static final String QUALIFIED_NAME = "layout:ConditionalCellVisibility";

}
