/*
 * Wraps a DOM element as a RunningProfiles container that reports IRunningProfiles as its public
 * type and returns its RunningProfile child elements as IRunningProfile objects.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class RunningProfiles extends WebMLElement implements IRunningProfiles {

	public RunningProfiles( Element elem, String modelId ) {
		super(elem, modelId);
	}
	
	/**
	 * Return the XMLName that characterizes this WebML element.
	 */
	public static final QName QNAME = getQName( "RunningProfiles" );
	
	/**
	 * One shared constant for all instances, so getPublicType returns the interface class, not
	 * this implementation class.
	 */
	private static final Class<IRunningProfiles> PUBLIC_TYPE = IRunningProfiles.class;
	
	public final Class<IRunningProfiles> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	/**
	 * The relative path "RunningProfile" matches only direct children, and null passes no XPath
	 * variable bindings.
	 */
	public final List<IRunningProfile> getRunningProfileList() {
		return selectElements( "RunningProfile", null );
	}
	
}
