/*
 * Clipboard handler for data flows. It adds no flow-specific attributes to the copy, and it pastes
 * a flow only when the flow's target can be found.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class DataFlowClipboardHandler extends ParameterFlowClipboardHandler {

	/**
	 * Left empty on purpose, so no attributes are added to the copy list here.
	 */
	@Override
	void fillFlowAttributesToCopy(List<IClipboardAttributeDescriptor> attrs) {
		// do nothing
	}

	public DataFlowClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> idHandlers, Class<? extends IMFElement> publicType) {
		super(idHandlers, publicType);
	}

	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext, 
		String sourcePath, IMFElement parent, String destinationPath, IProgressMonitor monitor) {
		// The "to" attribute names the flow's target. The paste goes ahead if that target is in
		// the set being pasted, or if it exists in the project and external connections are not
		// excluded. Otherwise the result is null and this flow is skipped.
		String toName = copy.attributeValue("to");
		if (clipboardContext.isUsedInClipboardElementSet(toName)) {
			return super.getElementToPaste(copy, clipboardContext, sourcePath,  parent, destinationPath, monitor);
		}
		
		if (clipboardContext.isUsedInProject(toName)) {
			boolean excludeExternalConnections = clipboardContext.excludeExternalConnections();
			if (!excludeExternalConnections) {
				return super.getElementToPaste(copy, clipboardContext, sourcePath,  parent, destinationPath, monitor);
			}
		}
		
		return null;
	}

}
