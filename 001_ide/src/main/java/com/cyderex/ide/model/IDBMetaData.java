/*
 * Groups the schemas, sequences, tables and stored procedures of a DB metadata element, keeping
 * each kind in its own list under a temp-prefixed name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IDBMetaData extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "temp:DBMetaData";
    
    public List<ISchema> getSchemaList();
    
    public List<ISequence> getSequenceList();
    
    public List<ITable> getTableList();
    
    public List<IStoredProcedure> getStoredProcedureList();

}
