package com.cyderex.ide.store.core.model;

import java.util.List;

/**
 * Interface for XML model element {@code ToolVersions}.
 */
public interface IToolVersions extends IStoreElement {

	/*
	 * List methods for property ToolVersion.
	 */

	/**
	 * Gets the list of property {@code ToolVersion}.
	 * <pre><code>
     * &lt;xs:element name="ToolVersion" type="ToolVersion"maxOccurs="unbounded"/&gt;
     * </code></pre>
	 */
	public List<IToolVersion> getToolVersionList();

}
