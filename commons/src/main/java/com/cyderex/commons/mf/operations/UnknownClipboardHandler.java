/*
 * A clipboard handler that takes no part in any clipboard operation: its one shared instance
 * reports no attributes to copy and no child node types, refuses every deletion, and answers null
 * to both a copy request and a paste request.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The handler of types that cannot be copied: it copies nothing and pastes nothing.
 */
public final class UnknownClipboardHandler extends AbstractMFClipboardHandler {

	/**
	 * The only instance; the private constructor keeps any other from being made.
	 */
	public static final UnknownClipboardHandler INSTANCE = new UnknownClipboardHandler();

	private UnknownClipboardHandler() {
		super(Collections.<Class<? extends IMFElement>, IMFClipboardHandler>emptyMap(), null, null);
	}

	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return Collections.emptyList();
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return Collections.emptyMap();
	}

	@Override
	public boolean canDelete(IMFElement elem, java.util.Set<IMFElement> selection) {
		return false;
	}

	@Override
	public Copy createCopy(IMFElement elem, java.util.Collection<UnknownElement> unknownElements, java.util.Set<String> allInputElements) {
		// Null rather than an empty Copy, so a caller has to check the result before using it.
		return null;
	}

	public PasteOperationInfo getPasteOperations(IMFElement mainTargetElem, ClipboardElementSet copiedElements,
			Map<String, Object> params, IProgressMonitor monitor) {
		return null;
	}
}
