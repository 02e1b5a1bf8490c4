package com.cyderex.commons.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives log events on a loopback port and hands each to the method of its level. A client
 * (an Ant script, the generator) connects to {@link #getPort()} and writes UTF-8 lines
 * "LEVEL message", LEVEL being DEBUG, INFO, WARN (or WARNING) or ERROR, in any case and
 * optionally in brackets ("[error] message"); a line without a known level is an INFO message.
 * Several clients may be connected at once; events of one client arrive in order.
 */
public abstract class EventSocketServer {

	private ServerSocket serverSocket;

	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	public abstract void debugMessage(String message);

	public abstract void infoMessage(String message);

	public abstract void warningMessage(String message);

	public abstract void errorMessage(String message);

	/** Opens the server socket on a free loopback port and starts accepting clients. */
	public synchronized void start() throws IOException {
		if (serverSocket != null) {
			throw new IllegalStateException("Already started");
		}
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final ServerSocket server = serverSocket;
		Thread acceptor = new Thread(getClass().getName() + " on port " + server.getLocalPort()) {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket client = server.accept();
						clients.add(client);
						Thread reader = new Thread(getName() + " client") {
							@Override
							public void run() {
								read(client);
							}
						};
						reader.setDaemon(true);
						reader.start();
					} catch (IOException e) {
						// closed by stopServerSocket
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The port the server listens on; -1 before {@link #start()}. */
	public synchronized int getPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	/** Closes the server socket and the clients' connections. */
	public synchronized void stopServerSocket() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// ignored
			}
		}
		for (Socket client : clients) {
			try {
				client.close();
			} catch (IOException e) {
				// ignored
			}
		}
		clients.clear();
	}

	private void read(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				dispatch(line);
			}
		} catch (SocketException e) {
			// closed
		} catch (IOException e) {
			errorMessage("Event connection failed: " + e.getMessage());
		} finally {
			clients.remove(client);
			try {
				client.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/** Routes one event line to the method of its level. */
	protected void dispatch(String line) {
		String trimmed = line.trim();
		int space = trimmed.indexOf(' ');
		String head = space < 0 ? trimmed : trimmed.substring(0, space);
		String level = head.replace("[", "").replace("]", "").replace(":", "").toUpperCase();
		String message = space < 0 ? "" : trimmed.substring(space + 1);
		if ("DEBUG".equals(level)) {
			debugMessage(message);
		} else if ("INFO".equals(level)) {
			infoMessage(message);
		} else if ("WARN".equals(level) || "WARNING".equals(level)) {
			warningMessage(message);
		} else if ("ERROR".equals(level)) {
			errorMessage(message);
		} else {
			infoMessage(line);
		}
	}
}
