/*
 * Models the temp:DBMetaData element and lists its schemas, sequences, tables and stored
 * procedures. Each list comes from a path query on the matching temp-prefixed child name.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ITable;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public final class DBMetaData extends WebMLElement implements IDBMetaData {
    
    public static final QName QNAME = WebMLElement.getQName("temp:DBMetaData");

    private static final Class<IDBMetaData> PUBLIC_TYPE = IDBMetaData.class;
    
    public DBMetaData(final Element elem, final String modelId) {
	super(elem, modelId);
    }
    
    @Override
    public final Class<IDBMetaData> getPublicType() {
	return PUBLIC_TYPE;
    }
    
    @Override
    public final List<ISchema> getSchemaList() {
	// The temp prefix is part of each path, so child elements with the same local name but without
	// that prefix are not matched.
	return selectElements("temp:Schema", null);
    }
    
    @Override
    public final List<ISequence> getSequenceList() {
	return selectElements("temp:Sequence", null);
    }

    @Override
    public final List<ITable> getTableList() {
	return selectElements("temp:Table", null);
    }
    
    @Override
    public final List<IStoredProcedure> getStoredProcedureList() {
	return selectElements("temp:StoredProcedure", null);
    }
}
