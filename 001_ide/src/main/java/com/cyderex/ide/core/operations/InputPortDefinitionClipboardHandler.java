/*
 * Clipboard handler for input port definitions that refuses to paste into an action definition
 * that already has an input port definition. Any other target, including an action with none, goes
 * on to the inherited paste logic.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IActionDefinition;

import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class InputPortDefinitionClipboardHandler extends
		AbstractPortDefinitionClipboardHandler {

	public InputPortDefinitionClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	public Pair<IMFElement, IMFElement> getElementToPaste(Element copy,
			ClipboardContext context, String elementName, IMFElement node,
			String id, IProgressMonitor progressMonitor) {
		if (node instanceof IActionDefinition) {
			IActionDefinition actionDefinition = (IActionDefinition) node;
			if (actionDefinition.getInputPortDefinition() != null) {
				// Returning null here, instead of an element pair, skips the superclass for this
				// target; for example, an action whose getInputPortDefinition() is non-null gets
				// null, while one returning null goes on to super.
				return null;
			}
		}
		return super.getElementToPaste(copy, context, elementName, node, id,
				progressMonitor);
	}
}
