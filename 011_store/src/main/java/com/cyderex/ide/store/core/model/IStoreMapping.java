package com.cyderex.ide.store.core.model;

import com.cyderex.ide.store.internal.core.model.StoreModelHelper;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;
import com.cyderex.mf.core.annotations.Namespace;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Interface for XML model element {@code StoreMapping}.
 */
public interface IStoreMapping extends IStoreElement {

	/**
	 * Name: {@code Project}, type: {@code XsString}.
	 * <pre><code>
     * &lt;xs:element name="Project" type="xs:string" /&gt;
     * </code></pre>
	 */
	@Namespace(TempNamespace.class)
	public interface Project extends IModelProperty {
	}

	/*
	 * List methods for property ResourceBinding.
	 */

	/**
	 * Gets the list of property {@code ResourceBinding}.
	 * <pre><code>
     * &lt;xs:element name="ResourceBinding" type="ResourceBinding"maxOccurs="unbounded"/&gt;
     * </code></pre>
	 */
	public List<IResourceBinding> getResourceBindingList();

	/**
	 * Adds a value to the list of property {@code ResourceBinding}.
	 * <pre><code>
     * &lt;xs:element name="ResourceBinding" type="ResourceBinding"maxOccurs="unbounded"/&gt;
     * </code></pre>
	 */
	public void addResourceBinding(IResourceBinding value);

	/*
	 * Virtual methods for property Project.
	 */

	/**
	 * Gets the accessed project (virtually stored in 'Project' temp sub-tree) as a workspace item with same path name.
	 */
	@CustomMethod(StoreModelHelper.class)
	public IProject getProject();

	/**
	 * Sets the accessed project (virtually stored in a 'Project' temp sub-tree) with the path name of a workspace item.
	 */
	@CustomMethod(StoreModelHelper.class)
	public void setProject(IProject resource);

}
