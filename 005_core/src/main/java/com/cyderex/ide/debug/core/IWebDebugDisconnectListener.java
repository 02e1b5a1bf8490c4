/*
 * Callback contract given a protocol disconnect message and the affected debug target, returning
 * the disconnect reason it determines.
 */
package com.cyderex.ide.debug.core;

import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.protocol.DisconnectMessage;
import com.cyderex.ide.debug.core.model.WebDebugTarget;

public interface IWebDebugDisconnectListener {

    public abstract DisconnectReason perform(DisconnectMessage message, WebDebugTarget target);

}
