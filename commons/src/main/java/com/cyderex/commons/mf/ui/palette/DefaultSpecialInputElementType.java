/*
 * Identifies a kind of shown element by its public type alone, so two instances for the same class
 * are equal and hash alike and can serve as set or map keys.
 */
package com.cyderex.commons.mf.ui.palette;

import com.cyderex.commons.mf.IMFElement;

/** The kind of the elements of one public type. */
public class DefaultSpecialInputElementType implements ISpecialInputElementType {

	private final Class<? extends IMFElement> publicType;

	public DefaultSpecialInputElementType(Class<? extends IMFElement> publicType) {
		this.publicType = publicType;
	}

	public Class<? extends IMFElement> getPublicType() {
		return publicType;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DefaultSpecialInputElementType
				&& ((DefaultSpecialInputElementType) obj).publicType == publicType;
	}

	@Override
	public int hashCode() {
		// A null type hashes to 0, which agrees with equals treating two null types as equal.
		return publicType == null ? 0 : publicType.hashCode();
	}
}
