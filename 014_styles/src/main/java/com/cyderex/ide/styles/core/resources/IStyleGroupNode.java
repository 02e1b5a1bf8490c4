package com.cyderex.ide.styles.core.resources;

/**
 * The resource provider of a style group
 *
 */
public interface IStyleGroupNode {

	/**
	 * @return the children of this node as resources
	 */
	public Object [] getChildrenAsResources();
}
