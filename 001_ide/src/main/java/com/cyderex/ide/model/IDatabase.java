package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * WebML database represents the element where the database information are
 * retrieved and used for data mapping and business logics. It is composed by
 * database properties and database meta data extracted from a jdbc connection.
 * <p>
 * The WebML DomainModel package contains databases related information that
 * contains the following information in its represented subtree:
 * <p>
 * <ul>
 * <li>Database meta data, used to retrieve data mapping between logical object
 * model and physical database
 * <li>Database properties, used to connect to the given database
 * <li>Database error element, used as repository of error related to the
 * database setup
 * </ul>
 * 
 */
public interface IDatabase extends IMFElement, IWebMLElement {

	/**
	 * Unlike the DataServices name, this qualified name carries the db: prefix, so element lookups
	 * must include it.
	 */
	public static final String QUALIFIED_NAME = "db:Database";

	IDBMetaData getDBMetaData();

	IDBError getDBError();

	/**
	 * Redeclared here with IProperty as the list's element type.
	 */
	@Override
	List<IProperty> getPropertyList();

}
