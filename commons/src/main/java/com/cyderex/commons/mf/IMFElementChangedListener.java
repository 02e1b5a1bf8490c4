package com.cyderex.commons.mf;

/**
 * Notified at the end of each operation session with the deltas of the session.
 */
public interface IMFElementChangedListener {

	void elementChanged(MFElementChangedEvent event);
}
