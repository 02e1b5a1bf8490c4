package com.cyderex.commons.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.HttpClient;
import org.junit.Test;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpSenderTest {

	/** Answers a multipart/related request with its own body and content type, as a SOAP server with attachments does. */
	@Test
	public void sendsAndReadsMultipartRelated() throws Exception {
		// Port 0 makes the system choose a free port, which the request reads back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/store", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				byte[] body = ByteStreams.toByteArray(in);
				// The echoed content type keeps its boundary parameter, so the response can be
				// split into the same parts that were sent.
				exchange.getResponseHeaders().add("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// A temporary file serves as the attachment; its bytes must come back unchanged, as
		// compared below.
		File zip = File.createTempFile("binary", ".zip");
		zip.deleteOnExit();
		Files.write(new byte[] { 'P', 'K', 0, 13, 10, 1 }, zip);
		try {
			// The message holds a non-ASCII character sent as UTF-8, and the attachment is given
			// the content id "1".
			HttpResponse response = new HttpSender.Builder(HttpSender.MethodType.MULTIPART_RELATED_POST).client(new HttpClient())
					.uri("http://127.0.0.1:" + server.getAddress().getPort() + "/store").header("SOAPAction", "")
					.entity("<Envelope>\u00e9</Envelope>", "text/xml", "UTF-8").parameter("binary", zip, "binary.zip", "1").build()
					.send();
			assertEquals(200, response.getStatusCode());
			// The character survives both directions, so the charset is applied when sending and
			// when reading.
			assertEquals("<Envelope>\u00e9</Envelope>", response.getMessage().getBody());
			assertEquals(1, response.getAttachments().size());
			assertEquals("1", response.getAttachments().get(0).getContentId());
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// The attachment's bytes are copied out and compared with the file itself.
			response.getAttachments().get(0).asByteSource().copyTo(content);
			assertTrue(java.util.Arrays.equals(Files.toByteArray(zip), content.toByteArray()));
			response.close();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void getSendsParametersInTheQuery() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/_debug.jsp", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The raw query and the header value are joined with "|", so one body shows both.
				byte[] body = (exchange.getRequestURI().getRawQuery() + "|" + exchange.getRequestHeaders().getFirst("com.cyderex.rtx.debug"))
						.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			HttpResponse response = new HttpSender.Builder(HttpSender.MethodType.GET).client(new HttpClient())
					.uri("http://127.0.0.1:" + server.getAddress().getPort() + "/app/_debug.jsp")
					.header("com.cyderex.rtx.debug", "true").parameter("op", "start").parameter("port", "9 1").build().send();
			// Parameters appear in the order added, form-encoded: the space in "9 1" becomes "+".
			assertEquals("op=start&port=9+1|true", response.getMessage().getBody());
		} finally {
			server.stop(0);
		}
	}
}
