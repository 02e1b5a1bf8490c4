package com.cyderex.ide.store.core.model;

import com.cyderex.ide.store.internal.core.model.StoreModelHelper;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;
import com.cyderex.mf.core.annotations.DefaultIntegerValue;

/**
 * Interface for XML model element {@code Review}.
 */
public interface IReview extends IModelElement {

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
	 * Name: {@code Timestamp}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="Timestamp" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Timestamp extends IModelProperty {
	}

	/**
	 * Name: {@code UserId}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="UserId" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface UserId extends IModelProperty {
	}

	/**
	 * Name: {@code Fullname}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="Fullname" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Fullname extends IModelProperty {
	}

	/**
	 * Name: {@code Text}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:element name="Text" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Text extends IModelProperty {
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
	 * Methods for property Text.
	 */

	/**
	 * Gets the value for property {@code Text}.
	 * <pre><code>
     * &lt;xs:element name="Text" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getText();

	/*
	 * Single virtual methods.
	 */

	/**
	 * Gets timestamp attribute as a temporal data type.
	 */
	@CustomMethod(StoreModelHelper.class)
	public java.sql.Timestamp getTimestamp();

	/*
	 * Methods for property UserId.
	 */

	/**
	 * Gets the value for property {@code UserId}.
	 * <pre><code>
     * &lt;xs:attribute name="UserId" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getUserId();

	/*
	 * Methods for property Fullname.
	 */

	/**
	 * Gets the value for property {@code Fullname}.
	 * <pre><code>
     * &lt;xs:attribute name="Fullname" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getFullname();

}
