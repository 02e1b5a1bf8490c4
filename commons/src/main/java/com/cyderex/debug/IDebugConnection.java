package com.cyderex.debug;

import java.io.IOException;

/** One end of a debug session. */
public interface IDebugConnection {

	void send(IDebugMessage message) throws IOException;

	/** Blocks until a message arrives; null when the other end closed the connection. */
	IDebugMessage receive() throws IOException;

	void close() throws IOException;
}
