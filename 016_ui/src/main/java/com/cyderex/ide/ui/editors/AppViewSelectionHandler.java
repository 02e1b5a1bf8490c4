/*
 * Selection handling for app views, inherited unchanged from InteractionViewSelectionHandler.
 */
package com.cyderex.ide.ui.editors;

public final class AppViewSelectionHandler extends
    InteractionViewSelectionHandler {

}
