package com.cyderex.ide.store.core.model;

import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.DefaultIntegerValue;

/**
 * Interface for XML model element {@code ToolVersion}.
 */
public interface IToolVersion extends IStoreElement {

	/**
	 * Name: {@code Id}, type: {@code Integer}.
	 * <pre><code>
     * &lt;xs:attribute name="Id" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	@DefaultIntegerValue(Integer.MIN_VALUE)
	public interface Id extends IModelProperty {
	}

	/**
	 * Name: {@code Name}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="Name" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Name extends IModelProperty {
	}

	/*
	 * Methods for property Id.
	 */

	/**
	 * Gets the value for property {@code Id}.
	 * <pre><code>
     * &lt;xs:attribute name="Id" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	public int getId();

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

}
