/*
 * Finds local instances by probing a range of ports, each in its own thread, and writes one
 * "name|install-url" line per port that answers to the file named by "-filePath". The threads add
 * lines to a shared set and decrement a shared counter. doStart polls that counter every 100 ms
 * until it reaches zero, then joins the lines with newlines and writes them in UTF-8. The file is
 * still written, empty, when no port answers.
 */
package com.cyderex.ide.store.installer;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

public class RetrieveRunningCydeRexApplication extends AbstractCydeRexApplication {
	
	private static final String SUPPORT_CYDEREX_STORE_INSTALLER_ID = "SupportCydeRexStoreInstaller";

	private static final String INSTALL_STORE_ITEM_ID = "InstallStoreItem";

	@Override
	protected void doStart(String[] args, boolean wrdebug) throws Exception {
		// read file path
		String filePathValue = null;
		int argIndex = ArrayUtils.indexOf(args, "-filePath");
		if (argIndex != -1 && argIndex + 1 < args.length) {
			filePathValue = StringUtils.trim(args[argIndex + 1]);
		}
		if (wrdebug) {
			System.out.println("File path = " + filePathValue);
		}
		if (Strings.isNullOrEmpty(filePathValue)) {
			throw new RuntimeException("Missing file path");
		}
		
		// port range
		int startPort = 4480;
		int endPort = 4489;
		if (wrdebug) {
			System.out.println("Default Port Range = " + startPort + " - " + endPort);
		}
		
		// store retrieved data, one probing thread per port
		final MutableInt cnt = new MutableInt(endPort - startPort);
		// A hash set drops duplicate lines and gives no fixed order to the lines in the file.
		final Set<String> set = Sets.newHashSet();
		
		for (int port = startPort; port < endPort; port++) {
			tryOnPort(port, set, wrdebug, cnt);
		}
		
		// wait
		while(remaining(cnt) > 0) {
			Thread.sleep(100);
		}
		// write file
		String data = Joiner.on("\n").join(set);
		if (wrdebug) {
			System.out.println("Data:\n" + data);
		}
		File file = new File(filePathValue);
		Files.write(data, file, Charsets.UTF_8);
	}
	
	/**
	 * Reads under the same lock that the threads use to decrement, so the main thread sees their
	 * updates.
	 */
	private static int remaining(MutableInt cnt) {
		synchronized (cnt) {
			return cnt.intValue();
		}
	}

	private static void tryOnPort(final int port, final Set<String> set, final boolean wrdebug, final MutableInt cnt) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String cydeRexName = sendRequest("http://localhost:" + port + "/" + SUPPORT_CYDEREX_STORE_INSTALLER_ID, null, wrdebug);
					// A null or empty body, from no listener, an error or a non-200 status, adds
					// no line.
					if (!Strings.isNullOrEmpty(cydeRexName)) {
						String action = "http://localhost:" + port + "/" + INSTALL_STORE_ITEM_ID + "/?itemId=";
						String line = cydeRexName + "|" + action;
						synchronized (set) {
							set.add(line);
						}
						if (wrdebug) {
							System.out.println("Add line: " + line);
						}
					}
				} catch (Throwable e) {
					// Failures are swallowed so the finally block still decrements the counter.
					if (wrdebug) {
						e.printStackTrace();
					}
				} finally {
					// The nine probing threads share the counter and the set: each change is made
					// under their lock, or a lost decrement leaves the wait above running forever.
					synchronized (cnt) {
						cnt.decrement();
					}
				}
			}
		}).start();	
	}

}
