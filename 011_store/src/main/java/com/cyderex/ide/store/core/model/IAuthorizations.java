package com.cyderex.ide.store.core.model;

import java.util.List;

/**
 * Interface for XML model element {@code Authorizations}.
 */
public interface IAuthorizations extends IStoreElement {

	/*
	 * List methods for property Authorization.
	 */

	/**
	 * Gets the list of property {@code Authorization}.
	 * <pre><code>
     * &lt;xs:element name="Authorization" type="Authorization"maxOccurs="unbounded"/&gt;
     * </code></pre>
	 */
	public List<IAuthorization> getAuthorizationList();

}
