package com.cyderex.ide.store.core.model;

import com.cyderex.mf.core.IModelProperty;

import java.util.List;

/**
 * Interface for XML model element {@code Store}.
 */
public interface IStore extends IStoreElement {

	/**
	 * Name: {@code Name}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Name extends IModelProperty {
	}

	/*
	 * List methods for property Item.
	 */

	/**
	 * Gets the list of property {@code Item}.
	 * <pre><code>
     * &lt;xs:element name="Item" type="Item"maxOccurs="unbounded"/&gt;
     * </code></pre>
	 */
	public List<IItem> getItemList();

	/*
	 * Methods for property Name.
	 */

	/**
	 * Gets the value for property {@code Name}.
	 * <pre><code>
     * &lt;xs:attribute name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getName();

	/**
	 * Sets the value for property {@code Name}.
	 * <pre><code>
     * &lt;xs:attribute name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setName(String value);

}
