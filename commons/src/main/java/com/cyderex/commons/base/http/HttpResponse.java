/*
 * Holds a status and a body read in full, and splits a multipart body at its MIME boundary into
 * parts whose Content-ID and Content-Type headers are parsed. The constructor does the split: the
 * first part becomes the message and the rest the attachments. A body without a boundary
 * parameter, or in which no complete part is found, becomes the message whole under the response's
 * own content type.
 */
package com.cyderex.commons.base.http;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A response read whole. A multipart body (e.g. multipart/related) is split: its first part is
 * the message and the others are the attachments.
 */
public final class HttpResponse implements Closeable {

	private final int statusCode;

	private final String statusLine;

	private final HttpResponseMessage message;

	private final List<HttpResponseAttachment> attachments;

	HttpResponse(int statusCode, String statusLine, String contentType, byte[] body) {
		this.statusCode = statusCode;
		this.statusLine = statusLine;
		String boundary = boundaryOf(contentType);
		List<HttpResponseAttachment> parts = boundary != null ? splitParts(body, boundary) : null;
		if (parts == null || parts.isEmpty()) {
			this.message = new HttpResponseMessage(body, contentType);
			this.attachments = Collections.emptyList();
		} else {
			HttpResponseAttachment first = parts.get(0);
			this.message = new HttpResponseMessage(read(first), first.getContentType());
			// The sub-list is copied into an unmodifiable list, so callers cannot add or remove
			// attachments.
			this.attachments = Collections.unmodifiableList(new ArrayList<HttpResponseAttachment>(parts.subList(1, parts.size())));
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusLine() {
		return statusLine;
	}

	public HttpResponseMessage getMessage() {
		return message;
	}

	public List<HttpResponseAttachment> getAttachments() {
		return attachments;
	}

	/** Nothing to release: the connection was released when the response was read. */
	@Override
	public void close() {
	}

	private static byte[] read(HttpResponseAttachment part) {
		try {
			return part.asByteSource().read();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String boundaryOf(String contentType) {
		// Lower-casing first lets "Multipart/Related" match as well.
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			return null;
		}
		for (String param : contentType.split(";")) {
			String p = param.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				// Skips the nine characters of "boundary=" and strips quotes: boundary="abc" gives
				// abc.
				return p.substring(9).replace("\"", "").trim();
			}
		}
		return null;
	}

	/** The parts of a MIME multipart body, each with its headers parsed. */
	static List<HttpResponseAttachment> splitParts(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<HttpResponseAttachment> parts = new ArrayList<HttpResponseAttachment>();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int afterDelimiter = start + delimiter.length;
			// A delimiter directly followed by "--" is the closing one and ends the scan.
			if (afterDelimiter + 1 < body.length && body[afterDelimiter] == '-' && body[afterDelimiter + 1] == '-') {
				break;
			}
			// Moves past the rest of the delimiter line, including its line break, to where the
			// part's headers begin.
			int headersStart = skipLine(body, afterDelimiter);
			int next = indexOf(body, delimiter, headersStart);
			// A part with no later delimiter is incomplete and is dropped.
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int contentStart;
			String headers;
			// The blank line counts only when it comes before the next delimiter; otherwise the
			// part has no headers and its content starts right after the delimiter line.
			if (headersEnd >= 0 && headersEnd < next) {
				headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
				contentStart = headersEnd + 4;
			} else {
				headers = "";
				contentStart = headersStart;
			}
			int contentEnd = next;
			// The line break before a delimiter belongs to the delimiter, not to the content.
			if (contentEnd >= 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
				contentEnd -= 2;
			}
			String contentId = null;
			String contentType = null;
			for (String line : headers.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if ("Content-ID".equalsIgnoreCase(name)) {
					// Angle brackets are stripped: "<root>" gives root.
					contentId = value.startsWith("<") && value.endsWith(">") ? value.substring(1, value.length() - 1) : value;
				} else if ("Content-Type".equalsIgnoreCase(name)) {
					contentType = value;
				}
			}
			// Math.max guards an empty part: with "\r\n\r\n" right before the next delimiter,
			// contentStart is two past contentEnd, and the part gets zero bytes.
			parts.add(new HttpResponseAttachment(contentId, contentType, Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd))));
			// The next round starts at the delimiter just found, which opens the following part.
			start = next;
		}
		return parts;
	}

	private static int skipLine(byte[] body, int from) {
		for (int i = from; i < body.length; i++) {
			if (body[i] == '\n') {
				return i + 1;
			}
		}
		return body.length;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		// A plain byte-by-byte search; a negative start is treated as 0, and -1 is returned when
		// the pattern is longer than the data left.
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
