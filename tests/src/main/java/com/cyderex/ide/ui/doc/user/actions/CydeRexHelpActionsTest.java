/*
 * Three tests run the Help menu actions against recorders instead of the workbench's help UI,
 * workbench page and browser support, and compare what the shared calls list holds afterwards. The
 * help UI and the browser support are swapped by reflection on private fields of the workbench's
 * objects, and the old values are put back in a finally block so later tests see the real
 * services. The PDF action instead gets a proxy window whose active page is a proxy page. Each
 * recorder only appends strings, so the expected strings fix both the content and the order of the
 * calls.
 */
package com.cyderex.ide.ui.doc.user.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.help.IContext;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.AbstractWebBrowser;
import org.eclipse.ui.browser.AbstractWorkbenchBrowserSupport;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.help.AbstractHelpUI;
import org.junit.Test;

/**
 * The Help menu actions hand the user guide, the PDF guide, What's New, the
 * release notes and the wiki to the help system, the workbench page and the browser support. The test puts
 * recorders in place of the help window, the page and the browser, so no window or outside page opens.
 */
public class CydeRexHelpActionsTest {

	/**
	 * Log that every recorder appends to; JUnit makes a new test instance for each test method, so
	 * each test starts with it empty.
	 */
	private final List<String> calls = new ArrayList<String>();

	/** Runs the action with the workbench's help UI replaced by one that records what it is asked to show. */
	private void runWithHelpRecorder(org.eclipse.ui.IWorkbenchWindowActionDelegate action) throws Exception {
		Object helpSystem = PlatformUI.getWorkbench().getHelpSystem();
		Field helpUI = helpSystem.getClass().getDeclaredField("pluggableHelpUI");
		Field initialized = helpSystem.getClass().getDeclaredField("isInitialized");
		helpUI.setAccessible(true);
		initialized.setAccessible(true);
		// The previous help UI and flag are kept so the finally block can put them back even when
		// the action throws.
		Object oldUI = helpUI.get(helpSystem);
		boolean oldInitialized = initialized.getBoolean(helpSystem);
		helpUI.set(helpSystem, new AbstractHelpUI() {
			@Override
			public void displayHelp() {
				// A fixed token stands for the contents view, since this call carries no resource
				// to record.
				calls.add("help contents");
			}

			@Override
			public void displayHelpResource(String href) {
				calls.add(href);
			}

			@Override
			public void displayContext(IContext context, int x, int y) {
			}

			@Override
			public boolean isContextHelpDisplayed() {
				return false;
			}
		});
		initialized.setBoolean(helpSystem, true);
		try {
			// The action gets the active window before run; run receives null as its action
			// argument.
			action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			action.run(null);
		} finally {
			helpUI.set(helpSystem, oldUI);
			initialized.setBoolean(helpSystem, oldInitialized);
		}
	}

	@Test
	public void userGuideWhatsNewAndReleaseNotesOpenInTheHelpWindow() throws Exception {
		runWithHelpRecorder(new CydeRexUserGuideAction());
		runWithHelpRecorder(new CydeRexWhatsNewAction());
		runWithHelpRecorder(new CydeRexReleaseNotesAction());

		// The three entries follow the order of the three runs above: the user guide shows the
		// contents, and the other two name their page.
		assertEquals("[help contents, /com.cyderex.ide.ui.doc.user/HTML/WhatsNew.html, /com.cyderex.ide.ui.doc.user/HTML/ReleaseNotes.html]",
				calls.toString());
		// the pages they name ship with the doc bundle
		for (String page : new String[] { "HTML/WhatsNew.html", "HTML/ReleaseNotes.html" }) {
			assertTrue(page, org.eclipse.core.runtime.Platform.getBundle("com.cyderex.ide.ui.doc.user").getEntry(page) != null);
		}
	}

	@Test
	public void thePdfGuideIsExtractedAndHandedToTheSystemViewer() throws Exception {
		final IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchPage.class }, (proxy, method, args) -> {
					// Only openEditor is recorded, as the input's URI and the editor id joined by
					// a space; every other call on the page returns null.
					if ("openEditor".equals(method.getName())) {
						calls.add(((IURIEditorInput) args[0]).getURI() + " " + args[1]);
					}
					return null;
				});
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, (proxy, method, args) -> "getActivePage".equals(method.getName()) ? page : null);
		CydeRexUserGuidePDFAction action = new CydeRexUserGuidePDFAction();
		action.init(window);
		action.run(null);

		assertEquals(1, calls.size());
		String[] call = calls.get(0).split(" ");
		// The URI is turned back into a File to check that the guide was extracted to a non-empty
		// file with the expected name.
		File pdf = new File(new java.net.URI(call[0]));
		assertEquals("CydeRex_User_Guide.pdf", pdf.getName());
		assertTrue(pdf.isFile() && pdf.length() > 0);
		assertEquals("org.eclipse.ui.systemExternalEditor", call[1]);
	}

	@Test
	public void theWikiOpensInTheExternalBrowser() throws Exception {
		Object support = PlatformUI.getWorkbench().getBrowserSupport();
		Field active = support.getClass().getDeclaredField("activeSupport");
		Field initialized = support.getClass().getDeclaredField("initialized");
		active.setAccessible(true);
		initialized.setAccessible(true);
		Object oldSupport = active.get(support);
		boolean oldInitialized = initialized.getBoolean(support);
		active.set(support, new AbstractWorkbenchBrowserSupport() {
			@Override
			public IWebBrowser createBrowser(int style, String browserId, String name, String tooltip) {
				calls.add("style " + style + ", id " + browserId);
				return new AbstractWebBrowser(browserId) {
					@Override
					public void openURL(URL url) {
						calls.add(String.valueOf(url));
					}
				};
			}

			@Override
			public IWebBrowser createBrowser(String browserId) {
				// The one-argument form delegates with style 0, so either entry point is logged
				// the same way.
				return createBrowser(0, browserId, null, null);
			}
		});
		initialized.setBoolean(support, true);
		try {
			new CydeRexWikiAction().run(null);
		} finally {
			active.set(support, oldSupport);
			initialized.setBoolean(support, oldInitialized);
		}

		// The createBrowser entry comes before the openURL entry, since the URL is opened on the
		// browser that call returned.
		assertEquals("[style 128, id org.eclipse.ui.externalBrowser, http://wiki.product.example]", calls.toString());
	}
}
