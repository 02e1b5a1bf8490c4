/*
 * Wraps a db:Database element and exposes its temp:DBMetaData and temp:DBError children plus a
 * property list computed by a helper. It supplies one update strategy shared by all instances but,
 * unlike DataServices, no post-update strategy of its own.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.DatabaseUpdateStrategy;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IProperty;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Database extends WebMLElement implements IDatabase {

	public static final QName QNAME = getQName("db:Database"); //$NON-NLS-1$

	private static final Class<IDatabase> PUBLIC_TYPE = IDatabase.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new DatabaseUpdateStrategy();

	public Database(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	@Override
	public final Class<IDatabase> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	@Override
	public final IDBMetaData getDBMetaData() {
		// Reads a single temp:DBMetaData child, with no XPath variables bound; callers should be
		// ready for the element to be absent.
		return selectSingleElement("temp:DBMetaData", null); //$NON-NLS-1$
	}
	
	@Override
	public final IDBError getDBError() {
		return selectSingleElement("temp:DBError", null); //$NON-NLS-1$
	}
	
	@Override
	public final List<IProperty> getPropertyList() {
		// The property list is not selected from this element's children but delegated to
		// WebModelHelper, which receives this database as its argument.
		return WebModelHelper.getDeployingPropertyList(this);
	}
	
	

}
