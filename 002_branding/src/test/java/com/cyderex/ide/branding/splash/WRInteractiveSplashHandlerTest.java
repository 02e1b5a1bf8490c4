/*
 * Drives the interactive splash handler through a refused activation from inside SWT's event loop.
 * Setup starts a local licence service, points the engine's service URL property at it and moves
 * user.home to a new temporary directory; teardown stops the service and restores user.home. The
 * test queues nested timer callbacks that fill in the credentials, press Activate, accept and
 * finish the wizard, read and close the message, then record the splash state and dispose the
 * splash. init only returns once the splash is gone, and the assertions then check the recorded
 * state, the request the service got and the stored credentials.
 */
package com.cyderex.ide.branding.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.commons.dialogs.StartupWizardFields;
import com.cyderex.stubs.licensing.LicenceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start's activation against the licence service stand-in, which refuses: the
 * splash handler's wizard sends the entered credentials, shows the refusal and keeps startup
 * waiting in the splash. Needs a display (Xvfb).
 */
public class WRInteractiveSplashHandlerTest {

	private static LicenceServer licenceServer;
	private static String oldUserHome;

	@BeforeClass
	public static void startLicenceService() throws Exception {
		// Port 0 lets the service pick a free port, whose URL is then read back.
		licenceServer = LicenceServer.start(0);
		System.setProperty(Engine.LICENSE_SERVICE_URL_PROPERTY, licenceServer.getUrl());
		oldUserHome = System.getProperty("user.home");
		// Each run starts with an empty home directory instead of the user's own.
		System.setProperty("user.home", Files.createTempDirectory("cyderex-home").toString());
	}

	@AfterClass
	public static void stopLicenceService() {
		licenceServer.stop();
		System.setProperty("user.home", oldUserHome);
	}

	@Test
	public void refusedActivationKeepsStartupInTheSplash() {
		final Display display = Display.getDefault();
		final Shell splash = new Shell(display, SWT.NO_TRIM);
		splash.setSize(600, 400);
		splash.open();
		final List<String> errors = new ArrayList<String>();
		// A one-element array, because the lambdas can only capture effectively final locals yet
		// must write a result.
		final boolean[] waitingAfterRefusal = new boolean[1];

		// the user's steps, each run from the event loop of the dialog open at that moment
		display.timerExec(1000, () -> {
			StartupWizardFields.findUsernameField(splash).setText("alice");
			StartupWizardFields.findPasswordField(splash).setText("secret");
			display.timerExec(1000, () -> {
				Shell wizard = display.getActiveShell();
				// Every button labelled Accept is checked and then given a selection event.
				for (Button accept : find(wizard, Button.class, "Accept")) {
					accept.setSelection(true);
					select(accept);
				}
				// Scheduled before Finish at the end of this step, since Finish leads to the
				// refusal message and blocks until it is closed.
				display.timerExec(1000, () -> {
					Shell message = display.getActiveShell();
					for (Label label : find(message, Label.class, null)) {
						errors.add(label.getText());
					}
					// Closing the message hands control back to the handler, which must leave the
					// splash with its fields.
					message.close();
					display.timerExec(500, () -> {
						Control field = StartupWizardFields.findUsernameField(splash);
						// True only if the username field is still visible and the splash still
						// exists after the refusal.
						waitingAfterRefusal[0] = field.isVisible() && !splash.isDisposed();
						// the splash goes away: the handler's event loop ends on its error path
						splash.dispose();
					});
				});
				select(find(wizard, Button.class, "&Finish").get(0));
			});
			select(find(splash, Button.class, "Activate").get(0));
		});

		new WRInteractiveSplashHandler().init(splash);

		assertTrue("startup kept waiting in the splash after the refusal", waitingAfterRefusal[0]);
		assertTrue("the refusal was shown: " + errors, errors.toString().contains("refused the activation of alice"));
		assertFalse(licenceServer.getRequests().isEmpty());
		Map<String, String> request = licenceServer.getRequests().get(0);
		assertEquals("alice", request.get("name"));
		assertEquals("Web Platform Community Edition", request.get("edition"));
		// The refusal leaves no configuration, while the entered name is still kept in the stored
		// credentials.
		assertNull(Engine.getCurrentConfiguration());
		assertEquals("alice", SerialTypeHelper.getCredentials().name);
	}

	/**
	 * Sends a synthetic Selection event straight to the listeners; it does not change the button's
	 * checked state, which is why Accept is set first.
	 */
	private static void select(Button button) {
		Event event = new Event();
		event.widget = button;
		button.notifyListeners(SWT.Selection, event);
	}

	/**
	 * Depth-first search of all descendants: with text null every control of the type matches,
	 * otherwise only buttons whose text is exactly equal, mnemonic '&' included as in "&Finish".
	 */
	private static <T extends Control> List<T> find(Composite composite, Class<T> type, String text) {
		List<T> found = new ArrayList<T>();
		for (Control control : composite.getChildren()) {
			if (type.isInstance(control) && (text == null
					|| (control instanceof Button && text.equals(((Button) control).getText())))) {
				found.add(type.cast(control));
			}
			if (control instanceof Composite) {
				found.addAll(find((Composite) control, type, text));
			}
		}
		return found;
	}
}
