/*
 * Starts an Equinox application by reading an optional "-wrdebug" flag from the platform command
 * line, telling the launcher the application is running, and then handing the arguments and the
 * flag to the subclass's doStart. sendRequest is the shared helper that subclasses use to send an
 * HTTP GET and read back the body, printing to standard output only when the flag is set.
 */
package com.cyderex.ide.store.installer;

import com.cyderex.commons.base.http.HttpResponse;
import com.cyderex.commons.base.http.HttpSender;
import com.cyderex.commons.base.io.Closeables2;

import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public abstract class AbstractCydeRexApplication implements IApplication {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	public final Object start(IApplicationContext context) throws Exception {
		String[] args = Platform.getCommandLineArgs();
		boolean wrdebug = false;
		int argIndex = ArrayUtils.indexOf(args, "-wrdebug");
		// The flag counts only when a value follows it: "-wrdebug TRUE" turns it on, while a
		// trailing "-wrdebug" with no value leaves it false.
		if (argIndex != -1 && argIndex + 1 < args.length) {
			wrdebug = "true".equalsIgnoreCase(StringUtils.trim(args[argIndex + 1]));
		}
		// The application runs: the launcher takes its splash down now (left up to the exit, it
		// hangs there once a display has been made meanwhile).
		context.applicationRunning();
		doStart(args, wrdebug);
		// Reached only when doStart returns normally; an exception from doStart propagates out of
		// start instead.
		return EXIT_OK;
	}

	protected abstract void doStart(String[] args, boolean wrdebug) throws Exception;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
		// nothing to do
	}
	
	
	/**
	 * Returns the body of a GET to url, with params added as query parameters, or null when
	 * building, sending or reading fails or the status is not 200; no exception escapes.
	 */
	static final String sendRequest(String url, Map<String, String> params, boolean wrdebug) {
		HttpSender sender = null;
		try {
			HttpClient client = new HttpClient();
			HttpSender.Builder builder = new HttpSender.Builder(HttpSender.MethodType.GET).client(client).uri(url);
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					builder.parameter(entry.getKey(), entry.getValue());
				}
			}
			sender = builder.build();
		} catch (Throwable e) {
			if (wrdebug) {
				System.out.println("Cannot build " + HttpSender.class.getSimpleName() + " using url " + url);
			}
		}
		String response = null;
		HttpResponse httpResponse = null;
		try {
			httpResponse = sender.send();
			int statusCode = httpResponse.getStatusCode();
			// A non-200 status is turned into an exception so it takes the same silent catch as
			// transport errors, leaving response null.
			if (statusCode != HttpStatus.SC_OK) {
				throw new HttpException("Method failed: " + httpResponse.getStatusLine());
			}
			response = httpResponse.getMessage().getBody();
		} catch (Throwable e) {
		} finally {
			// Runs on every path, so the response is closed whether or not the body was read.
			Closeables2.closeQuietly(httpResponse);
		}
		if (wrdebug) {
			System.out.println(url + " : " + response);
		}
		return response;
	}

}
