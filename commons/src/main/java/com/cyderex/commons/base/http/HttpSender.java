/*
 * Collects request settings in a Builder; send then creates a commons-httpclient method for the
 * chosen type, applies the protocol parameters and then the headers in insertion order, executes
 * it, and copies the status, Content-Type and body into an HttpResponse before releasing the
 * connection. build checks the settings once: a uri is required, file parts are allowed only with
 * MULTIPART_RELATED_POST, and an HttpClient is created when none was given. The sender keeps the
 * builder itself and reads its fields on every send, so the builder's state is shared with each
 * send.
 */
package com.cyderex.commons.base.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

/**
 * Sends one HTTP request with commons-httpclient and reads the whole response.
 * <ul>
 * <li>GET: the parameters go in the query string.</li>
 * <li>POST: the entity, if any, is the body; otherwise the parameters are sent as a form.</li>
 * <li>MULTIPART_RELATED_POST: a multipart/related body whose first part is the entity (its
 * Content-ID is &lt;root&gt;) followed by one part per file parameter, each with its
 * Content-ID, name and file name.</li>
 * </ul>
 */
public final class HttpSender {

	public enum MethodType {
		GET, POST, MULTIPART_RELATED_POST
	}

	private final Builder builder;

	private HttpSender(Builder builder) {
		this.builder = builder;
	}

	public static final class Builder {

		private final MethodType methodType;

		private HttpClient client;

		private String uri;

		/**
		 * Header names are map keys, so giving the same name again replaces the earlier value.
		 */
		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		/**
		 * Parameters are kept in a list, so repeated names are all sent, in order.
		 */
		private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		private final List<FilePart> files = new ArrayList<FilePart>();

		private final Map<String, Object> protocolParameters = new LinkedHashMap<String, Object>();

		private String entity;

		private String entityContentType;

		private String entityCharset;

		public Builder(MethodType methodType) {
			this.methodType = Preconditions.checkNotNull(methodType);
		}

		public Builder client(HttpClient client) {
			this.client = client;
			return this;
		}

		public Builder uri(String uri) {
			this.uri = uri;
			return this;
		}

		public Builder header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public Builder parameter(String name, String value) {
			parameters.add(new NameValuePair(name, value));
			return this;
		}

		/** A file part of a multipart request. */
		public Builder parameter(String name, File file, String fileName, String contentId) {
			// The contentId is later written inside angle brackets as the part's Content-ID
			// header.
			files.add(new FilePart(name, file, fileName, contentId));
			return this;
		}

		/** A parameter of the HTTP method (commons-httpclient's HttpMethodParams). */
		public Builder protocolParameter(String name, Object value) {
			protocolParameters.put(name, value);
			return this;
		}

		public Builder entity(String content, String contentType, String charset) {
			this.entity = content;
			this.entityContentType = contentType;
			this.entityCharset = charset;
			return this;
		}

		public HttpSender build() {
			Preconditions.checkState(uri != null, "No uri");
			Preconditions.checkState(files.isEmpty() || methodType == MethodType.MULTIPART_RELATED_POST,
					"File parameters need a multipart request");
			// The created client is stored in the builder, so later builds from the same builder
			// share it.
			if (client == null) {
				client = new HttpClient();
			}
			return new HttpSender(this);
		}
	}

	private static final class FilePart {

		final String name;

		final File file;

		final String fileName;

		final String contentId;

		FilePart(String name, File file, String fileName, String contentId) {
			this.name = name;
			this.file = file;
			this.fileName = fileName;
			this.contentId = contentId;
		}
	}

	/** Sends the request and reads the response; the connection is released before returning. */
	public HttpResponse send() throws IOException {
		HttpMethod method = createMethod();
		try {
			for (Map.Entry<String, Object> e : builder.protocolParameters.entrySet()) {
				method.getParams().setParameter(e.getKey(), e.getValue());
			}
			for (Map.Entry<String, String> e : builder.headers.entrySet()) {
				method.setRequestHeader(e.getKey(), e.getValue());
			}
			int status = builder.client.executeMethod(method);
			// The whole body is read into memory; a null body is replaced by an empty array before
			// the response is built.
			byte[] body = method.getResponseBody();
			org.apache.commons.httpclient.Header contentType = method.getResponseHeader("Content-Type");
			// Falls back to the bare status code as text when no status line is available.
			return new HttpResponse(status, method.getStatusLine() != null ? method.getStatusLine().toString() : Integer.toString(status),
					contentType != null ? contentType.getValue() : null, body != null ? body : new byte[0]);
		} finally {
			// Runs even when executing or reading fails, so the connection is always given back.
			method.releaseConnection();
		}
	}

	private HttpMethod createMethod() throws IOException {
		NameValuePair[] params = builder.parameters.toArray(new NameValuePair[builder.parameters.size()]);
		switch (builder.methodType) {
		case GET: {
			GetMethod get = new GetMethod(builder.uri);
			if (params.length > 0) {
				String query = get.getQueryString();
				GetMethod tmp = new GetMethod();
				tmp.setQueryString(params);
				get.setQueryString(query == null || query.isEmpty() ? tmp.getQueryString() : query + "&" + tmp.getQueryString());
			}
			return get;
		}
		case POST: {
			PostMethod post = new PostMethod(builder.uri);
			if (builder.entity != null) {
				post.setRequestEntity(new StringRequestEntity(builder.entity, builder.entityContentType, builder.entityCharset));
				// The entity takes the body, so any parameters go into the query string instead.
				if (params.length > 0) {
					post.setQueryString(params);
				}
			} else {
				// Without an entity the parameters form a url-encoded form body.
				post.addParameters(params);
			}
			return post;
		}
		default:
			// Reached only for MULTIPART_RELATED_POST.
			return multipart();
		}
	}

	private EntityEnclosingMethod multipart() throws IOException {
		PostMethod post = new PostMethod(builder.uri);
		// The multipart body leaves no room for form fields, so parameters go into the query
		// string.
		if (builder.parameters.size() > 0) {
			post.setQueryString(builder.parameters.toArray(new NameValuePair[builder.parameters.size()]));
		}
		// A fresh boundary is made for each request from a random UUID with its hyphens removed.
		String boundary = "MIMEBoundary_" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With no entity no root part is written, and text/xml is used only in the type parameter
		// of the request's content type.
		String rootType = "text/xml";
		if (builder.entity != null) {
			rootType = builder.entityContentType != null ? builder.entityContentType : "text/plain";
			// The same charset names the part's encoding in its header and encodes its bytes, so
			// the two agree; an unknown name makes getBytes throw UnsupportedEncodingException.
			String charset = builder.entityCharset != null ? builder.entityCharset : "UTF-8";
			writeHeaders(out, boundary, rootType + "; charset=" + charset, "<root>", null);
			out.write(builder.entity.getBytes(charset));
			ascii(out, "\r\n");
		}
		for (FilePart part : builder.files) {
			writeHeaders(out, boundary, "application/octet-stream", "<" + part.contentId + ">",
					"attachment; name=\"" + part.name + "\"; filename=\"" + part.fileName + "\"");
			// Each file is read whole into memory.
			out.write(Files.toByteArray(part.file));
			ascii(out, "\r\n");
		}
		// The closing delimiter, followed by "--", ends the body.
		ascii(out, "--" + boundary + "--\r\n");
		post.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray(),
				"multipart/related; type=\"" + rootType + "\"; start=\"<root>\"; boundary=\"" + boundary + "\""));
		return post;
	}

	private static void writeHeaders(OutputStream out, String boundary, String contentType, String contentId, String disposition)
			throws IOException {
		ascii(out, "--" + boundary + "\r\n");
		ascii(out, "Content-Type: " + contentType + "\r\n");
		ascii(out, "Content-ID: " + contentId + "\r\n");
		if (disposition != null) {
			ascii(out, "Content-Disposition: " + disposition + "\r\n");
		}
		// The empty line separates the part's headers from its content.
		ascii(out, "\r\n");
	}

	private static void ascii(OutputStream out, String s) throws IOException {
		// ISO-8859-1 writes one byte per character up to U+00FF; other characters become '?'.
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
