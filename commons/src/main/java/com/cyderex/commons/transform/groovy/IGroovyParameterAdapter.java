package com.cyderex.commons.transform.groovy;

/**
 * Adapts the parameters that a script receives from its caller; handed to the script verification
 * of the builders.
 */
public interface IGroovyParameterAdapter {
}
