/*
 * Sends five lines over a loopback socket to an event socket server whose four message callbacks
 * append level-tagged strings to a shared list. A latch counts the callbacks, so the test waits at
 * most five seconds for every line to be handled before it stops the server.
 */
package com.cyderex.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventSocketServerTest {

	@Test
	public void routesEachLineToItsLevel() throws Exception {
		final List<String> events = new CopyOnWriteArrayList<String>();
		// Five counts, one for each line written below; the latch releases only after all five
		// callbacks have run.
		final CountDownLatch latch = new CountDownLatch(5);
		EventSocketServer server = new EventSocketServer() {
			private void add(String event) {
				events.add(event);
				latch.countDown();
			}

			public void debugMessage(String message) {
				add("debug:" + message);
			}

			public void infoMessage(String message) {
				add("info:" + message);
			}

			public void warningMessage(String message) {
				add("warn:" + message);
			}

			public void errorMessage(String message) {
				add("error:" + message);
			}
		};
		server.start();
		try {
			assertTrue(server.getPort() > 0);
			Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			// Level prefixes match in any case and inside brackets, the prefix is stripped from
			// the message, and a line with no known prefix goes to info unchanged.
			out.write("DEBUG compiling\nINFO 2 files\nwarn deprecated\n[error] table missing\nplain text\n");
			out.flush();
			assertTrue(latch.await(5, TimeUnit.SECONDS));
			socket.close();
		} finally {
			server.stopServerSocket();
		}
		assertEquals("[debug:compiling, info:2 files, warn:deprecated, error:table missing, info:plain text]", events.toString());
	}
}
