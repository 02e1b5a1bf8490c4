/*
 * Table element carrying a name, join information, SQL aliases, join columns and a self flag.
 */
package com.cyderex.ide.derivation.internal.sqldom;

import java.util.List;

public interface SQLTable extends SQLDomElement {

	static final String TAG = "Table";

	public void setName(String name);

	public void setJoin(String join);

	/**
	 * Overloads Object.equals for table arguments; only calls whose argument has the static type
	 * SQLTable reach this comparison.
	 */
	public boolean equals(SQLTable table);

	public void addSQLAlias(String alias);

	public void addSQLAliases(List aliases);

	public List getSQLAliases();

	public void addAliasAttribute(String alias);

	public int getJoinType();

	public void setJoinType(int type);

	public void addJoinColumn(SQLJoinColumn joinCol);

	public void setSelf(boolean b);
}
