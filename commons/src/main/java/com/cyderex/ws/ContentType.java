package com.cyderex.ws;

/** The media types of message bodies the IDE tells apart. */
public enum ContentType {

	XML("application/xml"), JSON("application/json"), OCTET_STREAM("application/octet-stream"), FORM("application/x-www-form-urlencoded");

	public final String mediaType;

	private ContentType(String mediaType) {
		this.mediaType = mediaType;
	}

	/** The content type of a media type ("text/xml" and "+xml" types count as XML); null when other. */
	public static ContentType get(String mediaType) {
		if (mediaType == null) {
			return null;
		}
		String type = mediaType.toLowerCase();
		int semicolon = type.indexOf(';');
		if (semicolon != -1) {
			type = type.substring(0, semicolon);
		}
		type = type.trim();
		for (ContentType contentType : values()) {
			if (contentType.mediaType.equals(type)) {
				return contentType;
			}
		}
		if (type.equals("text/xml") || type.endsWith("+xml")) {
			return XML;
		}
		if (type.endsWith("+json") || type.equals("text/json")) {
			return JSON;
		}
		return null;
	}
}
