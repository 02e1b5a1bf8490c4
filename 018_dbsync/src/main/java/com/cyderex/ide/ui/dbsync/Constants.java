package com.cyderex.ide.ui.dbsync;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Constants {
	
	/**
	 * Separator placed between two compared names; it is not final, so it can be reassigned at
	 * runtime.
	 */
	public static String		COMPARATOR_SYMBOL	= " <=> ";
	
	// folder name for storing generated DBScripts
	public static final String	DB_SCRIPTS_FOLDER 	= "DBScripts";
	
	/** 
	 *  Synchronization error title 
	 */
	public static String SYNC_ERROR_MSG			= "Database Synchronization Error";
	
	/** 
	 *  Sql script generation error title 
	 */
	public static String DDL_ERROR_MSG			= "SQL Generation Error";

	public static final String SQL_STATEMENT_SEP = ";";
	
	/**
	 * Categories of the synchronization tree: classes and associations
	 */
	public static final String[] TREE_CATEGORIES = { "Classes", "Associations" };
	
	/**
	 * Suffix for the View table
	 */
	public static final String VIEW_SUFFIX = "_VIEW";
	
	/** Key to get setting that indicates if the generation of the FOREIGN KEY constraints should be ignored or not **/
	public static final String IGNORE_FOREIGN_KEYS_SETTING_KEY = "ignoreForeignKeys";
	
	/** Key to get setting that indicates if the generation of the INDEXes should be ignored or not **/
	public static final String IGNORE_INDEXES_SETTING_KEY = "ignoreIndexes";

	/** Set of attributes that get indexed by default during the DB synchronization **/
	public static final Set<String> DEFAULT_INDEXED_ATTRIBUTES = new HashSet<String>(Arrays.asList("processUUID",
																								   "activityTypeUUID",
																								   "activityTypeType",
																								   "activityTypeExecution",
																								   "parameterTypeName",
																								   "processInstanceStatus",
																								   "activityInstanceStatus",
																								   "parameterInstanceCurrent"));

	/**
	 * Sync direction of a node. DBSyncImages adds an arrow overlay only for IN (with onleft true)
	 * and OUT. INOUT and NONE get no arrow.
	 */
	public static enum Status {
		IN,
		OUT,
		INOUT,
		NONE,
		;
	}

	public static enum Operation {
		IMPORT,
		EXPORT,
		REMOVE,
		;
	}
}
