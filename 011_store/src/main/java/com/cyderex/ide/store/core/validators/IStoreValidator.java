package com.cyderex.ide.store.core.validators;

import org.eclipse.core.runtime.IStatus;

/**
 * Implementations return null when the input is valid, or a status describing the error otherwise.
 */
public interface IStoreValidator {

    /**
     * Validates a store input.
     * 
     * @return An <code>IStatus</code> describing the detected error, or null
     *         if no errors are detected
     */
    IStatus validate();
}
