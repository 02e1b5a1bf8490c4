package com.cyderex.ide.store.core.model;

import com.cyderex.mf.core.IModelProperty;

/**
 * Interface for XML model element {@code Profile}.
 */
public interface IProfile extends IStoreElement {

	/**
	 * Name: {@code UserId}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="UserId" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface UserId extends IModelProperty {
	}

	/**
	 * Name: {@code FirstName}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="FirstName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface FirstName extends IModelProperty {
	}

	/**
	 * Name: {@code LastName}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="LastName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface LastName extends IModelProperty {
	}

	/*
	 * Methods for property UserId.
	 */

	/**
	 * Gets the value for property {@code UserId}.
	 * <pre><code>
     * &lt;xs:element name="UserId" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getUserId();

	/*
	 * Methods for property FirstName.
	 */

	/**
	 * Gets the value for property {@code FirstName}.
	 * <pre><code>
     * &lt;xs:element name="FirstName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getFirstName();

	/*
	 * Methods for property LastName.
	 */

	/**
	 * Gets the value for property {@code LastName}.
	 * <pre><code>
     * &lt;xs:element name="LastName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getLastName();

}
