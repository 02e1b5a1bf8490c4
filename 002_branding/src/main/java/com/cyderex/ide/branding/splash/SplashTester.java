/*
 * Drives a product-activation dialog shown on a splash shell through to completion and then exits
 * the process with status -1 if any step fails. Once the shell is visible, a background thread
 * sleeps between steps and posts each UI action to the display thread with asyncExec. Those
 * actions fill or verify the user, password and serial fields from a credentials properties file
 * in the user's home folder, press Activate, press Next twice unless the edition is community,
 * tick two Accept check boxes and press Finish. The last step polls until a current configuration
 * appears. Controls are found by polling the widget tree for up to TIMEOUT, and every failure path
 * ends in logError.
 */
package com.cyderex.ide.branding.splash;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.StartupWizardFields;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.osgi.framework.Bundle;

@SuppressWarnings("restriction")
final class SplashTester {

	/**
	 * Upper bound in milliseconds for one getControls search before it gives up.
	 */
	private static final long TIMEOUT = 5000;
	/**
	 * Base wait unit in milliseconds; the other delays are multiples of it, e.g. 2 * INTERVAL =
	 * 1000 ms before each click and 4 * INTERVAL = 2000 ms before ticking the Accept boxes.
	 */
	private static final long INTERVAL = 500;

	private SplashTester() {}
	
	/**
	 * If the shell is not yet shown, registers a Show listener that re-enters this method once it
	 * is visible, then returns without testing; otherwise starts the run directly.
	 */
	public static void test(final Shell splash) {
		try {
			if (!splash.isVisible()) {
				splash.addListener(SWT.Show, new Listener() {
					@Override
					public void handleEvent(Event event) {
						checkArgument(splash.isVisible());
						test(splash);
					}
				});
				return;
			}
			testSplash(splash);
		} catch (Throwable exception) {
			logError(exception, null);
		}
	}

	/**
	 * Falls back to the exception's localized message when the given message is null or empty,
	 * logs it, then terminates the JVM with -1, so a failing step stops the whole run.
	 */
	static void logError(Throwable exception, String message) {
		exception.printStackTrace();
		if (Strings.isNullOrEmpty(message) && exception != null) {
			message = exception.getLocalizedMessage();
		}
		Logs.logError(exception, message, null);
		System.exit(-1);
	}

	private static void testSplash(final Shell splash) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Gives the splash time to build its activation controls before the first
					// lookup.
					Thread.sleep(4000);
					// A configuration already being present means the product is activated, so the
					// run ends without touching the dialog.
					if (Engine.getCurrentConfiguration() != null) {
						return;
					}
					initUpdateInfoURLsForTest();
					final Display display = splash.getDisplay();
					final boolean isCommunity = WRUIStartupPlugin.EDITION_ID.isCommunity;
					// True if in follow-up WR-RC restart of a new installation.
					final boolean isRestarting = isRestartingTest();
					fillOrCheckFields(splash, isCommunity, isRestarting);
					// Suppliers are called inside the UI-thread runnable, so the target composite
					// is resolved when the step runs, not when it is scheduled.
					click(display, new Supplier<Composite>() {
						@Override
						public Composite get() {
							return splash;
						}
					}, new ButtonFinderByTest("Activate"));
					if (!isCommunity) {
						// Later pages open in other shells, so these steps search the shell active
						// at that moment rather than the splash.
						click(display, new Supplier<Composite>() {
							@Override
							public Composite get() {
								return display.getActiveShell();
							}
						}, new ButtonFinderByTest("&Next >"));
						click(display, new Supplier<Composite>() {
							@Override
							public Composite get() {
								return display.getActiveShell();
							}
						}, new ButtonFinderByTest("&Next >"));
					}
					checkAllAccepts(display, new Supplier<Composite>() {
						@Override
						public Composite get() {
							return display.getActiveShell();
						}
					});
					// Extra 2000 ms so the page reached after the Accept boxes are ticked can
					// update before Finish is looked up.
					Thread.sleep(4 * INTERVAL);
					click(display, new Supplier<Composite>() {
						@Override
						public Composite get() {
							return display.getActiveShell();
						}
					}, new ButtonFinderByTest("&Finish"));
					checkActivation(splash);
				} catch (Throwable exception) {
					logError(exception, null);
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * If the tests activation test case is available at runtime, initializes the various
	 * URLs of the update service.
	 */
	static void initUpdateInfoURLsForTest() {
		Bundle toolTestsBundle = Platform.getBundle("com.cyderex.ide.tool.tests");
		if (toolTestsBundle == null) {
			return;
		}
		try {
			// Looks up a public static no-argument method by reflection and calls it with a null
			// receiver; any lookup or invocation failure only logs a warning and the run
			// continues.
			Class<?> clazz = toolTestsBundle.loadClass("com.cyderex.ide.tool.tests.cases.ActivationTest");
			Method m = clazz.getMethod("initUpdateInfoURLsForTest");
			m.invoke(null);
		} catch (Exception e) {
			Logs.logWarning("Activation test case not available");
		}
	}
	
	/**
	 * If the tests activation test case is available at runtime, returns the result of its static method
	 * "isRestarting". Returns false if not available.
	 */
	static boolean isRestartingTest() {
		Bundle toolTestsBundle = Platform.getBundle("com.cyderex.ide.tool.tests");
		if (toolTestsBundle == null) {
			return false;
		}
		try {
			Class<?> clazz = toolTestsBundle.loadClass("com.cyderex.ide.tool.tests.cases.ActivationTest");
			Method m = clazz.getMethod("isRestarting");
			// A null result fails when unboxed to boolean; that NullPointerException is caught
			// below, so the method returns false.
			return (Boolean) m.invoke(null);
		} catch (Exception e) {
			Logs.logWarning("Activation test case not available");
			return false;
		}
	}

	static void checkActivation(final Shell splash) throws InterruptedException {
		final Display display = splash.getDisplay();
		// Waits up to 5 * 500 = 2500 ms while the splash is still visible, then checks for a
		// configuration 10 times at 1000 ms intervals, about 10 s in all, before failing.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					consumeUIEvents(display);
					// Wait a few seconds and at most for splash to close
					for (int i = 0; i < 5 && splash != null && !splash.isDisposed() && splash.isVisible(); i++) {
						Thread.sleep(INTERVAL);
					}
					consumeUIEvents(display);
					// Wait a few seconds and at most for configuration to become available
					for (int i = 0; i < 10; i++) {
						if (Engine.getCurrentConfiguration() != null) {
							return;
						}
						Thread.sleep(2 * INTERVAL);
					}
					// Thrown here so the catch below routes it to logError, which exits the
					// process.
					throw new RuntimeException("Activation failed");
				} catch (Throwable exception) {
					logError(exception, null);
				}
			}
		});
	}
	
	/**
	 * Finds the credentials file in the ".wrdev" folder of the user's home directory.
	 * Returns null if not found.
	 */
	private static File getSourceCredentialsFile() {
		File sourceCredentialsFile = null;
		// listFiles returns null when the folder is missing or not a directory, which leaves the
		// result null.
		File wrDevFolder = new File(System.getProperty("user.home") + "/.wrdev");
		File[] files = wrDevFolder.listFiles();

		if (files != null) {
			for (File file : files) {
				// The first entry in listing order whose name has this prefix is used;
				// File.listFiles does not guarantee any order.
				if (file.getName().startsWith("Credentials8")) {
					sourceCredentialsFile = file;
					break;
				}
			}
		}

		return sourceCredentialsFile;
	}

	/**
	 * Get user and password required for activation.
	 */
	private static Properties getCredentials() {
		Properties credentials = new Properties();
		InputStream inStream = null;
		try {
			File propFile = getSourceCredentialsFile();
			inStream = FileUtils.openInputStream(propFile);
			credentials.load(inStream);
		} catch (IOException e) {
			// Read failures are rethrown unchecked, so the caller's catch sends them to logError.
			throw new RuntimeException("Error reading wrdev properties file", e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return credentials;
	}

	/**
	 * Two modes: on a non-community restart the user and password fields must already hold the
	 * stored values; otherwise they must be empty and are filled in. For community the serial
	 * field must be absent or hidden. Any checkState failure raises IllegalStateException, which
	 * ends the run.
	 */
	static void fillOrCheckFields(final Shell splash, final boolean isCommunity, final boolean isRestarting) {
		splash.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					splash.forceActive();
					splash.forceFocus();

					Properties credentials = getCredentials();

					// User

					String username = (String) credentials.get("Name");

					Text usernameField = StartupWizardFields.findUsernameField(splash);
					checkState(usernameField.isVisible());
					String usernameFieldText = usernameField.getText();
					if (isRestarting && !isCommunity) {
						// Full activation (professional, academic) of a new installation of WR-RC.
						checkState(username.equals(usernameFieldText));
					} else {
						checkState(Strings.isNullOrEmpty(usernameFieldText));
						usernameField.setText(username);
					}

					// Password

					String password = new String(Base64.decodeBase64((String) credentials.get("Password")),
						Charsets.UTF_8);

					Text passwordField = StartupWizardFields.findPasswordField(splash);
					checkState(passwordField.isVisible());
					String passwordFieldText = passwordField.getText();
					if (isRestarting && !isCommunity) {
						// Full activation (professional, academic) of a new installation of WR-RC.
						checkState(password.equals(passwordFieldText));
					} else {
						checkState(Strings.isNullOrEmpty(passwordFieldText));
						passwordField.setText(password);
					}

					// Serial code

					String serial = (String) credentials.get("Serial");

					Text serialField = StartupWizardFields.findSerialField(splash);
					// Example: community with restart true still fills user and password but never
					// touches the serial field; non-community with restart true only compares the
					// three values.
					if (isCommunity) {
						checkState(serialField == null || !serialField.isVisible());
					} else {
						checkState(serialField.isVisible());
						String serialFieldText = serialField.getText();
						if (isRestarting) {
							// Full activation (professional, academic) of a new installation of WR-RC.
							checkState(serial.equals(serialFieldText));
						} else {
							checkState(Strings.isNullOrEmpty(serialFieldText));
							serialField.setText(serial);
						}
					}
				} catch (Throwable exception) {
					logError(exception, "Error filling fields of splash screen");
				}
			}
		});
	}

	/**
	 * Pairs a match predicate with a text used in timeout and error messages.
	 */
	interface IControlFinder {

		boolean test(Control ctrl);

		String getDescription();
	}

	/**
	 * Matches any Button whose label equals the text exactly, including the mnemonic ampersand, as
	 * in "&Next >".
	 */
	static final class ButtonFinderByTest implements IControlFinder {

		private final String buttonText;

		public ButtonFinderByTest(String buttonText) {
			this.buttonText = buttonText;
		}

		@Override
		public boolean test(Control ctrl) {
			if (!(ctrl instanceof Button)) {
				return false;
			}
			if (((Button) ctrl).getText().equals(buttonText)) {
				return true;
			}
			return false;
		}
		
		@Override
		public String getDescription() {
			return "Button with text '" + buttonText + "'";
		}
	}

	/**
	 * Collects every match rather than the first and requires exactly two visible Accept boxes,
	 * each still unticked.
	 */
	static void checkAllAccepts(final Display display, final Supplier<Composite> compositeSupplier)
			throws InterruptedException {
		final IControlFinder acceptFinder = new IControlFinder() {
			@Override
			public boolean test(Control ctrl) {
				if (!(ctrl instanceof Button)) {
					return false;
				}
				Button btn = (Button) ctrl;
				// Excludes push buttons labelled Accept by requiring the SWT.CHECK style bit.
				if ((btn.getStyle() & SWT.CHECK) == 0) {
					return false;
				}
				return btn.getText().equals("Accept");
			}

			@Override
			public String getDescription() {
				return "Accept check box";
			}
		};
		Thread.sleep(4 * INTERVAL);
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					consumeUIEvents(display);
					Collection<Control> ctrls = getControls(compositeSupplier.get(), acceptFinder, false);
					checkState(ctrls.size() == 2);
					for (Control ctrl : ctrls) {
						checkState(!((Button) ctrl).getSelection());
						((Button) ctrl).setSelection(true);
						// setSelection does not send a Selection event in SWT, so the listener is
						// called directly to let the dialog react to the tick.
						notifySelection(ctrl);
					}
				} catch (Throwable exception) {
					logError(exception, "Error: " + acceptFinder.getDescription());
				}
			}
		});
	}

	static void click(final Display display, final Supplier<Composite> compositeSupplier,
			final IControlFinder finder) throws InterruptedException {
		// Gives the previous step's posted runnable and any new shell time to appear before
		// searching.
		Thread.sleep(2 * INTERVAL);
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					consumeUIEvents(display);
					notifySelection(getControl(compositeSupplier.get(), finder));
				} catch (Throwable exception) {
					logError(exception, "Error: " + finder.getDescription());
				}
			}
		});
	}

	/**
	 * Requires exactly one Selection listener and calls it with a synthesized event; the
	 * millisecond clock is cast to int because Event.time is an int.
	 */
	private static void notifySelection(Widget widget) {
		Listener[] ll = widget.getListeners(SWT.Selection);
		checkState(ll.length == 1);
		Event event = new Event();
		event.type = SWT.Selection;
		event.display = widget.getDisplay();
		event.widget = widget;
		event.time = (int) System.currentTimeMillis();
		ll[0].handleEvent(event);
	}

	/**
	 * Requests a single match and returns the first one found.
	 */
	private static Control getControl(Composite composite, IControlFinder finder) {
		Collection<Control> ctrls = getControls(composite, finder, true);
		if (ctrls != null && !ctrls.isEmpty()) {
			return ctrls.iterator().next();
		}
		return null;
	}

	/**
	 * Each attempt forces the shell active and walks the tree. Exceptions from an attempt are
	 * swallowed and retried. Starting at time t, with 500 ms sleeps, it makes about 11 attempts
	 * until the clock passes t + 5000 and then throws with the finder's description.
	 */
	private static Collection<Control> getControls(Composite composite, IControlFinder finder, boolean single) {
		checkNotNull(composite);
		long limit = System.currentTimeMillis() + TIMEOUT;
		do {
			try {
				composite.getShell().forceActive();
				Collection<Control> ctrls = Lists.newArrayList();
				findControls(ctrls, composite, finder, single);
				if (!ctrls.isEmpty()) {
					return ctrls;
				}
			} catch (Throwable e) {
				// Ignored, retried until the timeout expires.
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				throw new RuntimeException("Could not sleep", e);
			}
		} while (System.currentTimeMillis() <= limit);
		throw new RuntimeException("Timeout after: " + TIMEOUT + " ms. : " + finder.getDescription());
	}

	/**
	 * Depth-first over visible children only, so controls inside hidden composites are never
	 * matched. A false return means a single match was found and tells each caller level to stop
	 * searching.
	 */
	private static boolean findControls(Collection<Control> ctrls, Composite composite, IControlFinder finder,
			boolean single) {
		for (Control ctrl : composite.getChildren()) {
			if (ctrl.isVisible()) {
				if (finder.test(ctrl)) {
					ctrls.add(ctrl);
					if (single) {
						return false;
					}
				}
				if (ctrl instanceof Composite) {
					if (!findControls(ctrls, (Composite) ctrl, finder, single)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Dispatches queued UI events until none remain, so widgets reflect the previous step before
	 * the next search.
	 */
	private static void consumeUIEvents(Display display) throws InterruptedException {
		while (display.readAndDispatch()) {
		}
	}
}
