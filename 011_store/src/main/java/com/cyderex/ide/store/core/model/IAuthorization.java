package com.cyderex.ide.store.core.model;

import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.DefaultEnumValue;

/**
 * Interface for XML model element {@code Authorization}.
 */
public interface IAuthorization extends IStoreElement {

	/**
	 * Name: {@code UserId}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="UserId" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface UserId extends IModelProperty {
	}

	/**
	 * Name: {@code DisplayName}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="DisplayName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface DisplayName extends IModelProperty {
	}

	/**
	 * Name: {@code Signature}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="Signature" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Signature extends IModelProperty {
	}

	/**
	 * Name: {@code Role}, type: {@code Role}.
	 * <pre><code>
     * &lt;xs:element name="Role" default="public_user"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="public_user" /&gt;
     *      &lt;xs:enumeration value="publisher" /&gt;
     *      &lt;xs:enumeration value="manager" /&gt;
     *      &lt;xs:enumeration value="suspended" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public static enum Role implements IModelProperty {
		/**
		 * Default constant, in line with the schema default public_user, so a Role left unset is
		 * expected to come back as PUBLIC_USER rather than null.
		 */
		@DefaultEnumValue
		PUBLIC_USER,
		/**
		 * Constants follow the schema tokens in the same order: public_user, publisher, manager,
		 * suspended. Each constant name is its token in upper case, so keep them paired when
		 * renaming.
		 */
		PUBLISHER,
		/**
		 * Adding a role needs a new constant here and a matching xs:enumeration entry in the
		 * schema shown above, or the two lists stop agreeing.
		 */
		MANAGER,
		/**
		 * SUSPENDED is the last schema value and has no special handling in this enum; any meaning
		 * it carries comes from callers of getRole.
		 */
		SUSPENDED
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

	/**
	 * Sets the value for property {@code UserId}.
	 * <pre><code>
     * &lt;xs:element name="UserId" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setUserId(String value);

	/*
	 * Virtual methods for property UserId.
	 */

	/**
	 * Gets the username.
	 */
	public String getUsername();

	/*
	 * Methods for property DisplayName.
	 */

	/**
	 * Gets the value for property {@code DisplayName}.
	 * <pre><code>
     * &lt;xs:element name="DisplayName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getDisplayName();

	/**
	 * Sets the value for property {@code DisplayName}.
	 * <pre><code>
     * &lt;xs:element name="DisplayName" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setDisplayName(String value);

	/*
	 * Methods for property Signature.
	 */

	/**
	 * Gets the value for property {@code Signature}.
	 * <pre><code>
     * &lt;xs:element name="Signature" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getSignature();

	/**
	 * Sets the value for property {@code Signature}.
	 * <pre><code>
     * &lt;xs:element name="Signature" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setSignature(String value);

	/*
	 * Methods for property Role.
	 */

	/**
	 * Gets the value for property {@code Role}.
	 * <pre><code>
     * &lt;xs:element name="Role" default="public_user"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="public_user" /&gt;
     *      &lt;xs:enumeration value="publisher" /&gt;
     *      &lt;xs:enumeration value="manager" /&gt;
     *      &lt;xs:enumeration value="suspended" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public Role getRole();

	/**
	 * Sets the value for property {@code Role}.
	 * <pre><code>
     * &lt;xs:element name="Role" default="public_user"&gt;
     *   &lt;xs:simpleType&gt;
     *     &lt;xs:restriction base="xs:NMTOKEN"&gt;
     *      &lt;xs:enumeration value="public_user" /&gt;
     *      &lt;xs:enumeration value="publisher" /&gt;
     *      &lt;xs:enumeration value="manager" /&gt;
     *      &lt;xs:enumeration value="suspended" /&gt;
     *     &lt;/xs:restriction&gt;
     *   &lt;/xs:simpleType&gt;
     * &lt;/xs:element&gt;
     * </code></pre>
	 */
	public void setRole(Role value);

}
