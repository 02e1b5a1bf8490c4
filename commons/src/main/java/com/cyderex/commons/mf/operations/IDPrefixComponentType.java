package com.cyderex.commons.mf.operations;

/**
 * Marks which id scheme applies to a pasted element (instances are compared by identity).
 */
public interface IDPrefixComponentType {
}
