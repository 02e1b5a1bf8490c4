/*
 * Command handler that opens the store editor on the active workbench page, using the editor's
 * shared input and the editor class's canonical name as the editor id. A PartInitException is
 * logged with a message instead of being rethrown, and null is returned either way.
 */
package com.cyderex.ide.store.ui.handlers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.store.ui.editors.StoreEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class OpenStoreEditorHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			IDE.openEditor(Workbenches.getActivePage(), StoreEditor.EDITOR_INPUT, StoreEditor.class.getCanonicalName());
		} catch (PartInitException e) {
			Logs.logError(e, "Unable to open the CydeRex Add-ons editor", Bundles.getDeclaringBundle(getClass()));
		}
		return null;
	}

}
