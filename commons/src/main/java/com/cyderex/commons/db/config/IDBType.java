package com.cyderex.commons.db.config;

import java.util.List;

/** A kind of database (MySQL, PostgreSQL, Derby...) with what the tools need to know of it. */
public interface IDBType {

	String getName();

	/** The JDBC driver jar names, comma-separated, in the driver folder. */
	String getDriverFileNames();

	String getDriverClass();

	String getSampleURL();

	/** The Hibernate dialect class. */
	String getSQLDialectClass();

	String getMetaDataProviderClass();

	int getNameMaxLength();

	int getConstraintNameMaxLength();

	int getInClauseMaxCardinality();

	boolean isUpperCaseStyle();

	boolean forceAutoCommitOnSQLScripts();

	boolean generateIndexOnForeignKey();

	List<String> getSystemColumnNames();

	String getFormatNumberFunction();

	String getFormatDateFunction();

	String getFormatTimeFunction();

	String getFormatTimestampFunction();

	String getIntervalToSecondsFunction();

	String getExtractTimeFunction();

	String getBlobReaderClass();

	String getBlobPersisterClass();

	String getClobPersisterClass();

	String getQuartzDelegateClass();

	/** The Quartz DDL file in the database bundle, null when the type has none. */
	String getQuartzSQLFileName();

	/** The data services DDL file in the database bundle, null when the type has none. */
	String getDataServicesSQLFileName();
}
