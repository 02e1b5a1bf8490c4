package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDomainClass;

/**
 * Filters a property section in order to accept only persistent entities.
 */
public abstract class AbstractPersistentPropertySectionFilter extends WebMLBulkPropertySectionFilter{
	/**
	 * Controls whether the filter is passing for persistent or volatile entities.
	 */
	private boolean persistent;

	/**
	 * Constructs a filter that is passing for persistent entities.
	 */
	public AbstractPersistentPropertySectionFilter() {
		this(true);
	}
	
	/**
	 * Constructs a filter.
	 * @param persistent true if the filter is passing for persistent entities.
	 */
	public AbstractPersistentPropertySectionFilter(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * persistent=true passes non-volatile entities, and false passes volatile ones. A null entity
	 * never passes.
	 */
	protected final boolean check(IDomainClass entity) {
		if(entity != null && DomainModelHelper.isVolatile(entity) != persistent){
			return true;
		}
		return false;
	}
}
