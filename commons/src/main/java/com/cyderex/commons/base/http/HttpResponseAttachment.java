package com.cyderex.commons.base.http;

import com.google.common.io.ByteSource;

/** A part of a multipart response after the first one. */
public final class HttpResponseAttachment {

	private final String contentId;

	private final String contentType;

	private final byte[] content;

	HttpResponseAttachment(String contentId, String contentType, byte[] content) {
		this.contentId = contentId;
		this.contentType = contentType;
		this.content = content;
	}

	/** The Content-ID header without its angle brackets, null when the part has none. */
	public String getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public ByteSource asByteSource() {
		return ByteSource.wrap(content);
	}
}
