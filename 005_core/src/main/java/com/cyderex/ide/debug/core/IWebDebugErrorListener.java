/*
 * Callback contract through which implementers are handed an ErrorMessageException.
 */
package com.cyderex.ide.debug.core;

import com.cyderex.ide.debug.core.model.ErrorMessageException;

public interface IWebDebugErrorListener {
    
    public abstract void errorMessgeExceptionOccurred(ErrorMessageException error);

}
