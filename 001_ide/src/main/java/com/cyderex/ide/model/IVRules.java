package com.cyderex.ide.model;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Implemented by the {@link com.cyderex.rtx.model.VRules read-only model} of the <code>&lt;VRules></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface IVRules extends IMFElement, IWebMLElement, IBag {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;VRules</code> IFML Concept
	 */
	public static final String QUALIFIED_NAME = "VRules"; //$NON-NLS-1$

	/**
	 * Gets the contained VRules
	 * 
	 * @return the list of contained VRule IFML concept
	 */
	List<IVRule> getVRuleList();

	/**
	 * Returns this <code>&lt;VRules></code>'s parent element, that is the object which owns this object through a
	 * <code>&lt;VRules></code> XML Element
	 */
	@Override
	@Deprecated
	IMFElement getParentElement();

	/**
	 * Returns this <code>&lt;VRules></code>'s {@link IVRulesContainer parent}
	 * 
	 * @return the <code>&lt;IVRulesContainer></code> IFML Concept to which this object is directly attached
	 */
	IVRulesContainer getParentVRulesContainer();
}
