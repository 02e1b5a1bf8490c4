/*
 * Models a temp:DBError element and only exposes its qualified name and its public type, IDBError.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDBError;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public final class DBError extends WebMLElement implements IDBError {
    
    public static final QName QNAME = WebMLElement.getQName("temp:DBError");
    private static final Class<IDBError> PUBLIC_TYPE = IDBError.class;
    
    public DBError(final Element elem, final String modelId) {
	super(elem, modelId);
    }
    
    @Override
    public final Class<IDBError> getPublicType() {
	return PUBLIC_TYPE;
    }
}
