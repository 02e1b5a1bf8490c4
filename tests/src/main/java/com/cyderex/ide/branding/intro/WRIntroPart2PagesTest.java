/*
 * Drives the branding intro inside the running workbench. Before each test, the intro registered
 * under the branding id is bound to the workbench and shown in the active window, and after each
 * test it is closed. Tests find the intro's SWT Browser by walking the window's widget tree, and
 * they spin the display loop until a condition holds, so page loads and link handling run on the
 * UI thread the test occupies. Links are triggered by setting window.location.href through
 * Browser.execute, and results are read from the URL, the opened shells or a local HTTP server.
 */
package com.cyderex.ide.branding.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin.IntroId;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.intro.IntroDescriptor;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Welcome page of the branding bundle shows the edition's home page and, in
 * standby, its standby page; a {@code cyderex:InstallStoreItem} link is not loaded but sent to the local control
 * server; a page's {@code window.open} gets a window of its own. The tests bind the intro as the product binding
 * does (the test application runs without the product).
 */
@SuppressWarnings("restriction")
public class WRIntroPart2PagesTest {

	/**
	 * Set by showIntro before each test and used by closeIntro after it.
	 */
	private IIntroManager introManager;
	private IIntroPart intro;

	@Before
	public void showIntro() {
		Workbench workbench = (Workbench) PlatformUI.getWorkbench();
		// The intro descriptor is bound by id as the product binding does; without it the test
		// application has no intro to show.
		workbench.setIntroDescriptor((IntroDescriptor) WorkbenchPlugin.getDefault().getIntroRegistry()
				.getIntro("com.cyderex.ide.branding.intro"));
		introManager = workbench.getIntroManager();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		// The second argument is the standby flag, so false asks for the full intro and the home
		// page is expected first.
		intro = introManager.showIntro(window, false);
		assertTrue(intro instanceof WRIntroPart2Pages);
	}

	@After
	public void closeIntro() {
		introManager.closeIntro(intro);
	}

	@Test
	public void homePageAndStandbyPage() throws Exception {
		Browser home = waitForVisibleBrowser("intropage.html");
		// the edition's page of the installed bundle, its release-notes link set to the edition's release notes
		IntroId introId = WRUIStartupPlugin.EDITION_ID.introId;
		// The URL must end in the edition's own subfolder,
		// intro/html/<subFolderName>/intropage.html, not just in any intropage.html.
		assertTrue(home.getUrl(), home.getUrl().endsWith("intro/html/" + introId.subFolderName + "/intropage.html"));
		// The HTML file is read from disk through its file URI, so the release-notes href is
		// checked in the installed page.
		String page = new String(Files.readAllBytes(Paths.get(new URI(home.getUrl()))), StandardCharsets.UTF_8);
		assertTrue(page.contains("href=\"" + introId.releaseNotesUrl + "\""));

		introManager.setIntroStandby(intro, true);
		waitForVisibleBrowser("intropage_standby.html");
		introManager.setIntroStandby(intro, false);
		// Leaving standby must bring back the same Browser instance, showing the home page again.
		assertEquals(home, waitForVisibleBrowser("intropage.html"));
	}

	/**
	 * Each New link of the edition's page runs RunNewWizardAction (020_samples), which opens the New wizard
	 * the link names.
	 */
	@Test
	public void newProjectLinksOpenTheirWizards() throws Exception {
		Browser home = waitForVisibleBrowser("intropage.html");
		String page = new String(Files.readAllBytes(Paths.get(new URI(home.getUrl()))), StandardCharsets.UTF_8);
		// Group 1 is the whole runAction URL and group 2 the wizard id up to the next quote or
		// ampersand.
		Matcher link = Pattern.compile("href=\"(http://org.eclipse.ui.intro/runAction\\?[^\"]*newWizardId=([^\"&]*))\"").matcher(page);
		List<String> named = new ArrayList<>();
		List<String> opened = new ArrayList<>();
		Display display = Display.getCurrent();
		// the wizard dialog is modal: note which wizard it shows and close it
		Runnable closeWizard = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof WizardDialog) {
						// Records the wizard's class name, and the final assertion compares it to
						// the link's newWizardId, so each id must equal its wizard's class name.
						opened.add(((WizardDialog) shell.getData()).getCurrentPage().getWizard().getClass().getName());
						((WizardDialog) shell.getData()).close();
					}
				}
				// Reschedules itself so that later wizards are caught too; the finally block
				// cancels it with timerExec(-1, ...).
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, closeWizard);
		try {
			while (link.find()) {
				named.add(link.group(2));
				home.execute("window.location.href = '" + link.group(1).replace("&amp;", "&") + "'");
				// Waits for one more recorded wizard before following the next link, which keeps
				// opened in the same order as named.
				waitFor(() -> opened.size() == named.size());
			}
		} finally {
			display.timerExec(-1, closeWizard);
		}
		// With no matching link, both lists would be empty and equal, so emptiness must fail on
		// its own.
		assertFalse(page, named.isEmpty());
		assertEquals(named, opened);
	}

	@Test
	public void installLinkGoesToTheLocalServerAndTheIntroToStandby() throws Exception {
		Browser home = waitForVisibleBrowser("intropage.html");
		List<String> requests = new ArrayList<>();
		// Port 0 picks a free loopback port, and the system property below points the cyderex:
		// link handling at it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			synchronized (requests) {
				requests.add(exchange.getRequestURI().toString());
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String oldPort = System.getProperty("BrowserControlManagerServerPort");
		System.setProperty("BrowserControlManagerServerPort", String.valueOf(server.getAddress().getPort()));
		try {
			// The expected request /InstallStoreItem?itemId=42 shows that the slash before "?",
			// the empty parameter and the value-less flag are dropped.
			home.execute("window.location.href = 'cyderex:InstallStoreItem/?itemId=42&empty=&flag'");
			waitFor(() -> {
				synchronized (requests) {
					return !requests.isEmpty();
				}
			});
			assertEquals("/InstallStoreItem?itemId=42", requests.get(0));
			// The intro is expected to go to standby while the browser stays on intropage.html,
			// since the cyderex: link is not loaded.
			waitFor(() -> introManager.isIntroStandby(intro));
			assertTrue(home.getUrl().endsWith("intropage.html"));
		} finally {
			if (oldPort != null) {
				System.setProperty("BrowserControlManagerServerPort", oldPort);
			}
			server.stop(0);
		}
	}

	@Test
	public void windowOpenedByThePageGetsAShellOfItsOwn() {
		Browser home = waitForVisibleBrowser("intropage.html");
		// The shell count before window.open; any shell beyond it is the popup's own.
		int shells = Display.getCurrent().getShells().length;
		home.execute("window.open('about:blank', '_blank', 'width=300,height=200')");
		waitFor(() -> Display.getCurrent().getShells().length > shells);
		for (Shell shell : Display.getCurrent().getShells()) {
			// Closes every other shell that holds a browser, keeping the intro's own shell.
			if (!findBrowsers(shell).isEmpty() && shell != home.getShell()) {
				shell.close();
			}
		}
	}

	/**
	 * The one-element array carries the matching browser out of the lambda.
	 */
	private Browser waitForVisibleBrowser(String page) {
		Browser[] found = new Browser[1];
		waitFor(() -> {
			for (Browser browser : findBrowsers(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())) {
				if (browser.isVisible() && browser.getUrl().endsWith(page)) {
					found[0] = browser;
					return true;
				}
			}
			return false;
		});
		assertNotNull(found[0]);
		return found[0];
	}

	private static List<Browser> findBrowsers(Composite parent) {
		List<Browser> browsers = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (child instanceof Browser) {
				browsers.add((Browser) child);
			} else if (child instanceof Composite) {
				browsers.addAll(findBrowsers((Composite) child));
			}
		}
		return browsers;
	}

	/**
	 * Spins the UI thread's event loop until the condition holds, failing after 20 s. When nothing
	 * is pending, a 50 ms no-op timer is queued before sleep so the loop wakes and rechecks the
	 * condition.
	 */
	private static void waitFor(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}
}
