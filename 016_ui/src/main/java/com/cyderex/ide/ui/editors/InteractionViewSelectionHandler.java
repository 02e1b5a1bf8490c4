/*
 * Interaction-view selection handler that takes all its behaviour from
 * AbstractViewSelectionHandler.
 */
package com.cyderex.ide.ui.editors;

class InteractionViewSelectionHandler extends AbstractViewSelectionHandler
		implements IInteractionViewSelectionHandler {

}
