package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ITable;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Represents ISchema element.
 * 
 * @see ISchema
 */
public final class Schema extends WebMLElement implements ISchema {

	/**
	 * Creates a new WebML DOM element.
	 * 
	 * @param elem
	 *            The wrapped DOM element.
	 * @param modelId
	 *            The identifier of the model that contains this element.
	 */
	public Schema( Element elem, String modelId ) {
		super(elem, modelId);
	}

	/**
	 * QName of this element.
	 */
	public static final QName QNAME = getQName( "temp:Schema" );
	/**
	 * The public API interface of this element.
	 */
	private static final Class<ISchema> PUBLIC_TYPE = ISchema.class;

	/**
	 * Returns the element public interface type.
	 */
	@Override
	public final Class<ISchema> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<ITable> getTableList() {
		// Binds $schema to this element's name attribute, then selects temp:Table siblings under
		// the same parent whose schema attribute equals it. Tables with another or no schema
		// attribute are left out.
		final MFElement.XPathVariableSet variables = new MFElement.XPathVariableSet( this );
		variables.addVariable("schema", "@name");
		return selectElements("../temp:Table[@schema = $schema]", variables.evaluate(this) );
	}

}
