package com.cyderex.commons.db.config;

import java.util.List;

/** The known database types. */
public interface IDBConfig {

	List<IDBType> getDBTypes();

	/** The type of that name, null when there is none. */
	IDBType getDBTypeByName(String name);
}
