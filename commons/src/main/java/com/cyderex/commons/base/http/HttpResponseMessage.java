package com.cyderex.commons.base.http;

import java.nio.charset.Charset;

/** The main content of a response: its whole body, or the first part of a multipart body. */
public final class HttpResponseMessage {

	private final byte[] content;

	private final String contentType;

	HttpResponseMessage(byte[] content, String contentType) {
		this.content = content;
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	/** The content as text, in the charset of its content type (UTF-8 when none is given). */
	public String getBody() {
		return new String(content, charsetOf(contentType));
	}

	static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				String p = param.trim();
				if (p.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(p.substring(8).replace("\"", "").trim());
					} catch (RuntimeException e) {
						break;
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}
}
