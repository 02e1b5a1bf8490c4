package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;

/**
 * Base of the post-update strategies.
 */
public abstract class AbstractPostUpdateStrategy<T extends IMFElement> implements IMFPostUpdateStrategy<T> {
}
