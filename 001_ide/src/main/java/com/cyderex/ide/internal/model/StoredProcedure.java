package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IStoredProcedure;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Model wrapper for the temp:StoredProcedure element. It only reports IStoredProcedure as its
 * public type and defines no update strategies.
 */
public final class StoredProcedure extends WebMLElement implements IStoredProcedure {

	/**
	 * The {@link QName} associated to the StoredProcedure <b>temp</b> element.
	 */
	public static final QName QNAME = getQName("temp:StoredProcedure");

	/**
	 * IFLM public interface.
	 */
	private static final Class<IStoredProcedure> PUBLIC_TYPE = IStoredProcedure.class;

	/**
	 * Create a <code>StoredProcedure</code> for on {@link Element}.
	 * 
	 * @param fElem
	 *            The {@link Element} to host.
	 * @param modelId
	 *            The model identifier.
	 */
	public StoredProcedure(Element fElem, String modelId) {
		super(fElem, modelId);
	}

	/**
	 * Gets the <code>Class</code> representing this <b>temp</b> element using the
	 * associated IFLM interface.
	 * 
	 * @return The {@link Class} of this object.
	 */
	@Override
	public final Class<IStoredProcedure> getPublicType() {
		return PUBLIC_TYPE;
	}
}
