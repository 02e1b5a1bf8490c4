package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML Elements which can customize
 * their URL path definitions.
 * <p>
 * It captures the IFML Elements which natively support the customization of their URL paths.
 * 
 *
 */
public interface IURLNameCustomer extends IMFElement, IEntranceElement, IURLPathCustomer {

	/**
	 * XML attribute holding the custom URL name, kept apart from urlPath.
	 */
	String URL_NAME_ATTRIBUTE_NAME = "urlName";
}
