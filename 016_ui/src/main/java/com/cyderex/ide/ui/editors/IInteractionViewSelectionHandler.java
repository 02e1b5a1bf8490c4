/*
 * Package-private selection handler type that adds nothing to IMFSelectionHandler.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;

interface IInteractionViewSelectionHandler extends IMFSelectionHandler {

}
