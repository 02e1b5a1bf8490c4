/*
 * Handles clipboard operations for module definitions on top of the container handler. Its main
 * change is in getElementToPaste. A paste onto a definitions bag is redirected to that project's
 * top-level generic module definitions container, which is found through the subclass's
 * getDefinitionsBag, before the inherited paste logic runs. isTopLevelView returns true for every
 * element.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebProject;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

abstract class AbstractModuleDefinitionClipboardHandler extends
		AbstractContainerClipboardHandler {

	public AbstractModuleDefinitionClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> delegates,
			Class<? extends IMFElement> publicType) {
		super(delegates, publicType);
	}

	protected final boolean isTopLevelView(IMFElement elem) {
		return true;
	}

	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		super.fillAttributesToCopy(attributesToCopy);
	}

	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
		super.fillChildNodeTypesMap(childNodeTypes);
	}

	@Override
	final public Pair<IMFElement, IMFElement> getElementToPaste(Element node,
			ClipboardContext clipboardContext, String unitUri, IMFElement target,
			String targetId, IProgressMonitor monitor) {
		// For example, pasting onto a definitions bag swaps target for the container and targetId
		// for the container's @id value. Any other target passes through unchanged.
		if (target instanceof IDefinitionsBag) {
			IDefinitionsBag db = getDefinitionsBag(((IDefinitionsBag)target).getWebProject());
			// If either lookup yields null, an error is logged and null is returned, so nothing is
			// pasted.
			if (db == null) {
				Logs.logError("Missing definitions bag", WRCorePlugin.getDefault().getBundle());
				return null;
			}
			IModuleView container = db.getTopLevelGenericModuleDefinitionsContainer();
			if (container == null) {
				Logs.logError("Top level generic module definitions container is not available for " + target, WRCorePlugin.getDefault().getBundle());
				return null;
			}
			target = container;
			targetId = container.valueOf("@id");
		}
		return super.getElementToPaste(node, clipboardContext, unitUri, target, targetId, monitor);
	}

	abstract IDefinitionsBag getDefinitionsBag(IWebProject project);
}
