/*
 * Declares an empty interface, so implementing it adds no methods to a class.
 */
package com.cyderex.commons.mf.ui.commands;

public interface IMFCreationCommandHelper {
}
