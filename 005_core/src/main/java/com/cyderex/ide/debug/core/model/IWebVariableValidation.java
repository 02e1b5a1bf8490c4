/*
 * Checks a proposed new value for a web variable and answers with a string.
 */
package com.cyderex.ide.debug.core.model;

public interface IWebVariableValidation {

    String verify(WebVariable variable, String newValue);

}
