package com.cyderex.ide.store.core.model;

import com.cyderex.ide.store.internal.core.model.StoreModelHelper;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;
import com.cyderex.mf.core.annotations.DefaultIntegerValue;
import com.cyderex.mf.core.annotations.XPath;

import java.util.List;

import org.eclipse.core.resources.IResource;

/**
 * Interface for XML model element {@code ResourceBinding}.
 */
public interface IResourceBinding extends IStoreElement {

	/**
	 * Name: {@code Path}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="Path" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Path extends IModelProperty {
	}

	/**
	 * Name: {@code VersionId}, type: {@code Integer}.
	 * <pre><code>
     * &lt;xs:attribute name="VersionId" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	@DefaultIntegerValue(Integer.MIN_VALUE)
	public interface VersionId extends IModelProperty {
	}

	/**
	 * Name: {@code ItemId}, type: {@code Integer}.
	 * <pre><code>
     * &lt;xs:attribute name="ItemId" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	@DefaultIntegerValue(Integer.MIN_VALUE)
	public interface ItemId extends IModelProperty {
	}

	/**
	 * Name: {@code Store}, type: {@code String}.
	 * <pre><code>
     * &lt;xs:attribute name="Store" type="xs:string" /&gt;
     * </code></pre>
	 */
	public interface Store extends IModelProperty {
	}

	/*
	 * Methods for property Path.
	 */

	/**
	 * Gets the value for property {@code Path}.
	 * <pre><code>
     * &lt;xs:attribute name="Path" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getPath();

	/*
	 * Methods for property /StoreMapping.
	 */

	/**
	 * Gets the value for property {@code /StoreMapping}.
	 */
	@XPath("/StoreMapping")
	public IStoreMapping getMapping();

	/*
	 * Methods for property VersionId.
	 */

	/**
	 * Gets the value for property {@code VersionId}.
	 * <pre><code>
     * &lt;xs:attribute name="VersionId" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	public int getVersionId();

	/*
	 * Methods for property ItemId.
	 */

	/**
	 * Gets the value for property {@code ItemId}.
	 * <pre><code>
     * &lt;xs:attribute name="ItemId" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	public int getItemId();

	/*
	 * Methods for property Store.
	 */

	/**
	 * Gets the value for property {@code Store}.
	 * <pre><code>
     * &lt;xs:attribute name="Store" type="xs:string" /&gt;
     * </code></pre>
	 */
	public String getStore();

	/*
	 * Single virtual methods.
	 */

	/**
	 * Gets project's resource corresponding to the binding path (store web-resource) or ProjectNature (store studio).
	 */
	@CustomMethod(StoreModelHelper.class)
	public IResource getResource();

	/*
	 * List virtual methods.
	 */

	/**
	 * Gets project's resources corresponding to the binding path extension (store web-resource) or empty (store studio).
	 */
	@CustomMethod(StoreModelHelper.class)
	public List<IResource> getSecondaryResources();

	/*
	 * Single virtual methods.
	 */

	/**
	 * Gets the binding resource type corresponding to binding's path prefix, the project type in the path.
	 */
	@CustomMethod(StoreModelHelper.class)
	public IItem.ResourceType getResourceType();

	/*
	 * Methods for property Path.
	 */

	/**
	 * Sets the value for property {@code Path}.
	 * <pre><code>
     * &lt;xs:attribute name="Path" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setPath(String value);

	/*
	 * Methods for property Store.
	 */

	/**
	 * Sets the value for property {@code Store}.
	 * <pre><code>
     * &lt;xs:attribute name="Store" type="xs:string" /&gt;
     * </code></pre>
	 */
	public void setStore(String value);

	/*
	 * Methods for property VersionId.
	 */

	/**
	 * Sets the value for property {@code VersionId}.
	 * <pre><code>
     * &lt;xs:attribute name="VersionId" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	public void setVersionId(int value);

	/*
	 * Methods for property ItemId.
	 */

	/**
	 * Sets the value for property {@code ItemId}.
	 * <pre><code>
     * &lt;xs:attribute name="ItemId" type="xs:int" default="-2147483648" /&gt;
     * </code></pre>
	 */
	public void setItemId(int value);

	/*
	 * Destroy method.
	 */

	/**
	 * Destroys the receiver from its parent structure
	 */
	public void delete();

}
