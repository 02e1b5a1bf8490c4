/*
 * Sends a GET to the "-url" argument with an itemId parameter, which Strings2.substringAfterLast
 * takes from the url using "=", and discards the reply.
 */
package com.cyderex.ide.store.installer;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class CallCydeRexStoreInstallerApplication extends AbstractCydeRexApplication {

	@Override
	protected void doStart(String[] args, boolean wrdebug) throws Exception {
		// read url
		String url = null;
		int argIndex = ArrayUtils.indexOf(args, "-url");
		if (argIndex != -1 && argIndex + 1 < args.length) {
			url = StringUtils.trim(args[argIndex + 1]);
		}
		if (wrdebug) {
			System.out.println("URL = " + url);
		}
		// A missing "-url", or one with no value after it, ends the run with an exception thrown
		// out of start.
		if (Strings.isNullOrEmpty(url)) {
			throw new RuntimeException("Missing url");
		}
		// read itemId
		String itemId = Strings2.substringAfterLast(url, "=");
		// invoke
		Map<String, String> params = Maps.newHashMap();
		params.put("itemId", itemId);
		// The returned body is ignored, so a failed call shows only in debug output.
		sendRequest(url, params, wrdebug);
	}


}
