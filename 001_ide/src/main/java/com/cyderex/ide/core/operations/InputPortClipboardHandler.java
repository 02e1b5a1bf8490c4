/*
 * Clipboard handler for input ports that adds nothing of its own; all copy and paste behaviour
 * comes from the generic port handler typed to IInputPort.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IInputPort;

import java.util.Map;

public final class InputPortClipboardHandler extends
		AbstractPortClipboardHandler<IInputPort> {

	public InputPortClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

}
