package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISQLDefinition;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Represents ISQLDefinition element.
 * 
 * @see ISQLDefinition
 */
public final class SQLDefinition extends WebMLElement implements ISQLDefinition {

	/**
	 * Creates a new WebML DOM element.
	 * 
	 * @param elem
	 *            The wrapped DOM element.
	 * @param modelId
	 *            The identifier of the model that contains this element.
	 */
	public SQLDefinition( Element elem, String modelId ) {
		super(elem, modelId);
	}

	/**
	 * QName of this element.
	 */
	public static final QName QNAME = getQName( "temp:SQLDefinition" );
	/**
	 * The public API interface of this element.
	 */
	private static final Class<ISQLDefinition> PUBLIC_TYPE = ISQLDefinition.class;

	/**
	 * Returns the element public interface type.
	 */
	@Override
	public final Class<ISQLDefinition> getPublicType() {
		// This element is named under the temp: prefix, like Schema; its public type is still the
		// ISQLDefinition interface, not this class.
		return PUBLIC_TYPE;
	}

}
