package com.cyderex.ide.ui.propagation;

/** The ids of the propagation view's parts. */
public interface IPropagationConstants {

	String MESSAGE = "MESSAGE"; //$NON-NLS-1$

	String LINK_SEQUENCE = "LINK_SEQUENCE"; //$NON-NLS-1$

	String SEQUENCE_ASSOCIATION = "SEQUENCE_ASSOCIATION"; //$NON-NLS-1$
}
