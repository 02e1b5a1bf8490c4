package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML Elements which can customize
 * their URL path definitions.
 * <p>
 * It captures the general structural and reachability definitions shared between every IFML Elements which can host
 * other viewcontainers, thus being capable of defining a structure of contents used to identify what should be rendered
 * into a surface (not necessarily related to the rendering action presents in the interaction lifecycle of the web
 * application deployed from the IFML representation).
 * 
 *
 */
public interface IURLPathCustomer extends IMFElement, IWebMLElement {

	/**
	 * The name of the XML Attribute in every IFML concepts implementing {@link IURLPathCustomer} for storing the path of
	 * the resource used to locate identify from a (possibly Smart Cross Platform) URI and used to access and locate the
	 * reference resource
	 */
	public static final String URL_PATH_ATTRIBUTE_NAME = "urlPath";
}
