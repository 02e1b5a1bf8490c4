package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.Toolbar read-only model} of the <code>&lt;Toolbar></code>
 * <em>IFML Concept</em>.
 * <p>
 * It is a special IFML Element used to create <em>bars</em> including a collection of <em>Actions</em>.
 * 
 * 
 */
public interface IToolbar extends IMFElement, IMobileViewContainer, IBoundaryEventsContainer<IBoundaryEvent>,
		ITargetNavigationFlowElement {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;Toolbar></code> <em>IFML Concept</em>.
	 */
	public static final String QUALIFIED_NAME = "Toolbar";
	/**
	 * The name of the XML attribute <code>overrides</code> of the {@link #QUALIFIED_NAME <code>&lt;Toolbar></code>
	 * <em>IFML Concept</em>} storing a value to indicate whether this toolbar is overrides a parent one or not.
	 * 
	 * 
	 */
	public static final String OVERRIDES_ATTRIBUTE_NAME = "overrides";

	/**
	 * Tells whether this toolbar is a top-level one. This is a separate property from the
	 * overrides attribute, which records whether the toolbar overrides a parent one.
	 */
	boolean isTopLevel();
}
