package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISubEventElement;

import org.dom4j.Element;

/**
 * Model wrapper for a sub-event child element. It only reports ISubEventElement as its public type
 * and defines no update strategies.
 */
public class SubEventElement extends WebMLElement implements ISubEventElement {

	/**
	 * IFLM public interface.
	 */
	private static final Class<ISubEventElement> PUBLIC_TYPE = ISubEventElement.class;

	/**
	 * Create a <code>SubEventElement</code> on one {@link Element}.
	 * 
	 * @param fElem
	 *            The {@link Element} to be hosted.
	 * @param modelId
	 *            The model identifier.
	 * 
	 */
	public SubEventElement(final Element fElem, final String modelId) {
		super(fElem, modelId);
	}

	/**
	 * The <code>Class</code> representing this element using the associated IFLM
	 * interface.
	 * 
	 * @return The {@link Class} of this object.
	 */
	@Override
	public final Class<ISubEventElement> getPublicType() {
		return PUBLIC_TYPE;
	}

}
