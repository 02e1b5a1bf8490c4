/*
 * Text label provider configured with element Message, file attribute messageFile and priority 0.
 */
package com.cyderex.ide.units.ui.viewers;

public final class MessageComponentLabelProvider extends AbstractTextComponentLabelProvider {

	public MessageComponentLabelProvider() {
		super("Message", "messageFile", 0); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
