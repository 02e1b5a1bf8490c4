package com.cyderex.debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.Socket;
import java.net.SocketException;

/**
 * Debug connections over a socket. Messages travel as Java serialized objects; the reading side
 * accepts only the protocol's own classes, strings, boxed values, enums and java.util
 * collections.
 */
public final class DebugConnections {

	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config
			.createFilter("com.cyderex.debug.**;com.cyderex.rtx.debug.*;java.lang.*;java.util.*;maxdepth=64;!*");

	private DebugConnections() {
	}

	/** The IDE end: it sends first (the start message), so its output is opened first. */
	public static IDebugConnection newClientConnection(Socket socket) throws IOException {
		return new SocketConnection(socket);
	}

	/** The application end. */
	public static IDebugConnection newServerConnection(Socket socket) throws IOException {
		return new SocketConnection(socket);
	}

	private static final class SocketConnection implements IDebugConnection {

		private final Socket socket;
		private final ObjectOutputStream out;
		private ObjectInputStream in;

		SocketConnection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			this.out.flush();
		}

		public synchronized void send(IDebugMessage message) throws IOException {
			out.writeObject(message);
			out.reset();
			out.flush();
		}

		public IDebugMessage receive() throws IOException {
			try {
				if (in == null) {
					in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
					in.setObjectInputFilter(FILTER);
				}
				Object obj = in.readObject();
				if (!(obj instanceof IDebugMessage)) {
					throw new StreamCorruptedException("Not a debug message: " + obj);
				}
				return (IDebugMessage) obj;
			} catch (EOFException e) {
				return null;
			} catch (SocketException e) {
				if (socket.isClosed()) {
					return null;
				}
				throw e;
			} catch (ClassNotFoundException e) {
				throw new InvalidClassException(e.getMessage());
			}
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
