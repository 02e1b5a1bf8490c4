package com.cyderex.commons.mf.ui.browsercontrol;

import java.util.Map;

/**
 * The actions that the browser extension can ask the IDE for (by id, over the local browser
 * control server), and their results.
 */
public final class BrowserControlActionResultHelper {

	private BrowserControlActionResultHelper() {
	}

	/** An action; its id is the path of the request (http://127.0.0.1:port/ID?param=value...). */
	public interface IBrowserControlAction {

		String getId();

		IBrowserControlActionResult execute(Map<String, String> parameters);
	}

	/** The answer sent back to the browser: a text, and whether the action succeeded. */
	public interface IBrowserControlActionResult {

		String getContent();

		String getContentType();

		boolean isSuccess();
	}

	public abstract static class AbstractBrowserControlAction implements IBrowserControlAction {

		private final String id;

		protected AbstractBrowserControlAction(String id) {
			this.id = id;
		}

		public final String getId() {
			return id;
		}
	}

	public static IBrowserControlActionResult getBrowserControlActionResult(String content, boolean success) {
		return getBrowserControlActionResult(content, "text/plain; charset=UTF-8", success);
	}

	public static IBrowserControlActionResult getBrowserControlActionResult(final String content,
			final String contentType, final boolean success) {
		return new IBrowserControlActionResult() {
			public String getContent() {
				return content;
			}

			public String getContentType() {
				return contentType;
			}

			public boolean isSuccess() {
				return success;
			}

			@Override
			public String toString() {
				return (success ? "OK " : "FAILED ") + content;
			}
		};
	}
}
