/*
 * Exposes a table model element's columns, foreign keys, indexes and SQL definition under a
 * prefixed qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface ITable extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "temp:Table";

    List<IColumn> getColumnList();

    List<IForeignKey> getForeignKeyList();

    List<IIndex> getIndexList();

    ISQLDefinition getSQLDefinition();

}
