package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISequence;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This class is a concrete implementation of the interface {@link ISequence}
 */
public final class Sequence extends WebMLElement implements ISequence {

	/**
	 * QName of this element
	 */
	public static final QName QNAME = getQName("temp:Sequence");

	private static final Class<ISequence> PUBLIC_TYPE = ISequence.class;

	/**
	 * Constructs a new Sequence instance
	 * @param elem
	 * @param modelId
	 */
	public Sequence(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public final Class<ISequence> getPublicType() {
		// Returns the public model interface, not this implementation class.
		return PUBLIC_TYPE;
	}

}
